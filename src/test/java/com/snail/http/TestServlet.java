/*
 * Test servlet used by the dispatch, cookie, session, gzip and IP tests. before writes a marker
 * with the name from the URL and returns false only for Blocked. after appends a closing marker,
 * and each do method exercises one request or response feature.
 */
package com.snail.http;

import java.io.IOException;

/** A servlet of the tests' own, reached as /com/snail/http/TestServlet/Name.do. */
public class TestServlet {

    public boolean before(String method, SimpleResponse response, SimpleRequest request) {
        response.write("[before " + method + "]");
        // false for Blocked means doBlocked and after never run.
        return !"Blocked".equals(method);
    }

    public void after(String method, SimpleResponse response, SimpleRequest request) {
        response.write("[after]");
    }

    public void doBlocked(SimpleResponse response, SimpleRequest request) {
        response.write("blocked ran");
    }

    public void doThrow(SimpleResponse response, SimpleRequest request) {
        throw new IllegalStateException("servlet failed");
    }

    public void doData(SimpleResponse response, SimpleRequest request) throws IOException {
        // Reads q from the query, the form field a through "A" to test case, and the raw body.
        response.write("get=" + request.get("q") + " all=" + request.getAarry("q")
                + " post=" + request.post("A") + " posts=" + request.postAarray("a")
                + " body=" + request.postBody());
        // Only a multipart request carries the file field f.
        if (request.file("f") != null) {
            response.write(" file=" + request.file("f").getFilename() + ":" + new String(request.file("f").get()));
        }
    }

    public void doDownload(SimpleResponse response, SimpleRequest request) {
        response.writeFile(request.get("path"), "my file.txt");
    }

    public void doPlain(SimpleResponse response, SimpleRequest request) {
        // Turns compression off for this response even on a host with gizp on.
        response.setGzip(false);
        response.write("plain");
    }

    public void doCookie(SimpleResponse response, SimpleRequest request) {
        response.setCookie("c2", "2");
        response.setCookie("c3", "3", 100);
        response.setCookie("c4", "4", 100, "/p");
        response.setCookie("c5", "5", 100, "/p", "example.org");
        // A null domain leaves Domain out, and true adds HTTPOnly.
        response.setCookie("c6", "6", 100, "/p", null, true);
        // cookies() is null when the request has no Cookie header.
        response.write(request.cookies() == null ? "no cookies:" + request.cookie("a") : request.cookie("A") + request.cookieObj("B").getValue());
    }

    public void doSession(SimpleResponse response, SimpleRequest request) {
        request.sessionStart();
        response.write(request.getSession().get("k", String.class));
        // get gives an empty string when k is absent, so only a request with ?k= stores a value.
        if (!request.get("k").isEmpty()) {
            request.getSession().set("k", request.get("k"));
        }
    }

    public void doIp(SimpleResponse response, SimpleRequest request) {
        // Reports the client address, taken from X-Forwarded-For only for hosts that list the
        // connecting proxy.
        response.write(request.remoteIP());
    }
}
