package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class CookieSessionTest extends ServerTestBase {

    /**
     * COOKIE ends in a newline so a header can follow; SESSION has no version so a query string
     * can come first.
     */
    private static final String COOKIE = "GET /com/snail/http/TestServlet/Cookie.do HTTP/1.1\n";
    private static final String SESSION = "GET /com/snail/http/TestServlet/Session.do";

    @BeforeClass
    public static void startServer() throws Exception {
        start("www.example.com/time_zone=1", "shortlived/session_alive_seconds=1");
    }

    private static String sessionId(String response) {
        // The Domain part is optional because localhost gets none; null means the response set no
        // new session cookie.
        Matcher m = Pattern.compile("\r\nSet-Cookie: SID=(\\w+); Path=/; (Domain=[^;]+; )?HTTPOnly\r\n").matcher(response);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void cookiesOut() throws Exception {
        String local = http(COOKIE + "Host: localhost:80", "");
        assertTrue(local.contains("\r\nSet-Cookie: c2=2; Path=/\r\n"));
        assertTrue(local.contains("\r\nSet-Cookie: c5=5; Expires="));
        assertTrue(local.contains("; Path=/p; Domain=example.org\r\n"));
        assertTrue(local.contains("; Path=/p; HTTPOnly\r\n"));
        assertTrue(local.contains("\r\nP3P: CP=\""));
        assertTrue(http(COOKIE + "Host: 127.0.0.1", "").contains("\r\nSet-Cookie: c2=2; Path=/; Domain=127.0.0.1\r\n"));
        String named = http(COOKIE + "Host: www.example.com", "");
        assertTrue(named.contains("\r\nSet-Cookie: c2=2; Path=/; Domain=.www.example.com\r\n"));
        // max-age is aliveSeconds + 3600 x time_zone: 100 + 3600
        Matcher expires = Pattern.compile("c3=3; Expires=([^;]+);").matcher(named);
        assertTrue(expires.find());
        // The header has whole seconds and some time passes before the check, so 3700 seconds is
        // expected and down to 3691 is allowed.
        long seconds = (new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(expires.group(1)).getTime() - System.currentTimeMillis()) / 1000;
        assertTrue(String.valueOf(seconds), seconds > 3690 && seconds <= 3700);
    }

    @Test
    public void cookiesInIgnoreCase() throws Exception {
        // The servlet asks for "A" and "B" while the request sends a and b, and still gets x and
        // y.
        assertEquals("[before Cookie]xy[after]", body(http(COOKIE + "Cookie: a=x; b=y", "")));
        // trim drops the trailing newline so http adds the Host line itself; with no Cookie
        // header, cookie("a") adds nothing after the colon.
        assertEquals("[before Cookie]no cookies:[after]", body(http(COOKIE.trim(), "")));
    }

    @Test
    public void sessionKeepsDataForItsCookie() throws Exception {
        String first = http(SESSION + "?k=v1 HTTP/1.1", "");
        String id = sessionId(first);
        assertEquals(32, id.length());
        assertEquals("[before Session]null[after]", body(first));
        String second = http(SESSION + " HTTP/1.1\nCookie: SID=" + id, "");
        assertEquals("[before Session]v1[after]", body(second));
        // A known SID is kept, so no new Set-Cookie is sent.
        assertEquals(null, sessionId(second));
        String unknown = http(SESSION + " HTTP/1.1\nCookie: SID=unknown", "");
        assertEquals("[before Session]null[after]", body(unknown));
        // An unknown SID gets no data and is replaced by a freshly made id.
        assertFalse(sessionId(unknown).equals("unknown"));
    }

    @Test
    public void idleSessionGetsNewIdAndNoData() throws Exception {
        String id = sessionId(http(SESSION + "?k=v1 HTTP/1.1\nHost: shortlived", ""));
        // 2100 ms is more than twice the one-second session life on shortlived.
        Thread.sleep(2100);
        String later = http(SESSION + " HTTP/1.1\nHost: shortlived\nCookie: SID=" + id, "");
        assertEquals("[before Session]null[after]", body(later));
        assertFalse(id.equals(sessionId(later)));
    }
}
