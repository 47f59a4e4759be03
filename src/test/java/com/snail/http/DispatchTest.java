/*
 * Drives URL dispatch. A path of the form /package/Class/Name.do loads the class and calls before,
 * then the method named by method_prefix plus Name, then after. A missing class, a missing method
 * and a thrown exception each give a 500 page with a bracketed code, and hosts with debug on add
 * the stack trace. Query, form, multipart and chunked bodies are read through TestServlet.doData.
 * localhost and debughost use prefix do, debughost has debug on, and the override without "="
 * removes [default]'s method_prefix key.
 */
package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class DispatchTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        // a host without a section of its own ("noprefix") has no method_prefix at all
        start("debughost/debug=true", "debughost/method_prefix=do", "localhost/method_prefix=do", "default/method_prefix");
    }

    @Test
    public void rootAnswersDefaultServlet() throws Exception {
        // "/" names no class and goes to the default servlet.
        String response = get("/");
        assertTrue(response.startsWith("HTTP/1.1 200 OK"));
        assertEquals("It works!", body(response));
        // The default servlet's Test method adds a marker and the raw form body after its
        // greeting.
        assertEquals("It works![test]<br>Post Body : a=1&b=2",
                body(http("POST /com/snail/http/server/test/DefaultServlet/Test.do HTTP/1.1\nContent-Type: application/x-www-form-urlencoded", "a=1&b=2")));
    }

    @Test
    public void beforeAndAfterHooksWrapTheMethod() throws Exception {
        // With no query and no form, single lookups give empty strings, array lookups give empty
        // lists and the body is empty.
        assertEquals("[before Data]get= all=[] post= posts=[] body=[after]", body(get("/com/snail/http/TestServlet/Data.do")));
        // before returning false stops the method and after
        assertEquals("[before Blocked]", body(get("/com/snail/http/TestServlet/Blocked.do")));
        // with no method_prefix the URL names the method itself
        assertEquals("[before doPlain]plain[after]", body(http("GET /com/snail/http/TestServlet/doPlain.do HTTP/1.1\nHost: noprefix", "")));
        assertEquals("It works!", body(http("GET / HTTP/1.1\nHost: noprefix", "")));
    }

    @Test
    public void eachRequestOnAConnectionNamesItsOwnServlet() throws Exception {
        // Two pipelined requests on one connection; the second names no class (/Plain.do), so it
        // must get its own 404 with code 10003 rather than reuse the first request's servlet.
        String responses = raw("GET /com/snail/http/TestServlet/Plain.do HTTP/1.1\r\nHost: localhost\r\n\r\n"
                + "GET /Plain.do HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertTrue(responses, responses.endsWith("\r\n\r\n<h1>Not Found</h1>[10003]"));
    }

    @Test
    public void dispatchErrors() throws Exception {
        String noClass = get("/com/snail/http/NoSuchServlet/Index.do");
        // A class that cannot be loaded gives 500 with code 10008.
        assertTrue(noClass.startsWith("HTTP/1.1 500"));
        assertEquals("<h1>Internal Server Error</h1>[10008]", body(noClass));
        // a class without the named method is not instantiated, so before does not run
        assertEquals("<h1>Internal Server Error</h1>[10001]", body(get("/com/snail/http/TestServlet/NoSuch.do")));
        String thrown = get("/com/snail/http/TestServlet/Throw.do");
        assertTrue(thrown.startsWith("HTTP/1.1 500"));
        // Without debug, the exception's message stays out of the response.
        assertFalse(thrown.contains("servlet failed"));
        // debug = true for this host shows the stack trace, and after does not run
        String debug = http("GET /com/snail/http/TestServlet/Throw.do HTTP/1.1\nHost: debughost:80", "");
        assertTrue(debug.contains("[10007]<br>StackTrace:<br>"));
        assertTrue(debug.contains("servlet failed"));
        assertFalse(debug.contains("[after]"));
    }

    @Test
    public void requestData() throws Exception {
        // q appears twice: get returns the first value and getAarry returns both.
        assertEquals("[before Data]get=1 all=[1, 2] post= posts=[] body=[after]", body(get("/com/snail/http/TestServlet/Data.do?q=1&q=2")));
        // post("A") finds the form field a, so form names are matched regardless of case;
        // postAarray keeps both values of a in order, and postBody is the body exactly as sent.
        assertEquals("[before Data]get= all=[] post=1 posts=[1, 3] body=a=1&b=2&a=3[after]",
                body(http("POST /com/snail/http/TestServlet/Data.do HTTP/1.1\nContent-Type: application/x-www-form-urlencoded", "a=1&b=2&a=3")));
        // Multipart body with boundary XyZ: a plain field a=v and a file field f named up.txt; the
        // raw body is still kept, starting with the boundary.
        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nv\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n--XyZ--\r\n";
        String response = body(http("POST /com/snail/http/TestServlet/Data.do HTTP/1.1\nContent-Type: multipart/form-data; boundary=XyZ", multipart));
        assertTrue(response, response.startsWith("[before Data]get= all=[] post=v posts=[v] body=--XyZ"));
        assertTrue(response, response.endsWith(" file=up.txt:file body[after]"));
        // methods other than GET are read like POST; a character split over two chunks stays whole
        assertEquals("[before Data]get= all=[] post=1 posts=[1] body=a=1[after]",
                body(http("PUT /com/snail/http/TestServlet/Data.do HTTP/1.1\nContent-Type: application/x-www-form-urlencoded", "a=1")));
        // The two UTF-8 bytes of é arrive in separate one-byte chunks. raw sends each char as one
        // byte, and the reply is decoded again as UTF-8 to compare characters.
        assertEquals("[before Data]get= all=[] post= posts=[] body=\u00e9[after]", new String(body(raw("POST /com/snail/http/TestServlet/Data.do HTTP/1.1\r\n"
                + "Host: localhost\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n1\r\n\u00c3\r\n1\r\n\u00a9\r\n0\r\n\r\n"))
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
}
