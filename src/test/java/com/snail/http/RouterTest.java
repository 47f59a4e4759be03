/*
 * Checks the per-host central router. TestRouter answers /stop itself by returning true, and
 * returning false lets normal dispatch answer. A host whose router class cannot be found gets an
 * empty 200 and an error log line.
 */
package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RouterTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        start("routed/router=com.snail.http.TestRouter.route",
                "missing/router=com.snail.http.NoSuchRouter.route", "missing/error_logger=com.snail.http.RecordingLogger");
    }

    @Test
    public void routerReturningTrueAnswersItself() throws Exception {
        assertEquals("stopped by router", body(http("GET /stop HTTP/1.1\nHost: routed", "")));
    }

    @Test
    public void routerReturningFalseGivesOneDispatchedResponse() throws Exception {
        // two requests on one keep-alive connection: exactly two responses come back
        String responses = raw("GET / HTTP/1.1\r\nHost: routed\r\n\r\n"
                + "GET /stop HTTP/1.1\r\nHost: routed\r\nConnection: close\r\n\r\n");
        // Splitting on the status line gives one more piece than there are responses, so two means
        // nothing was answered twice.
        assertEquals(responses, 2, responses.split("HTTP/1.1 200 OK").length - 1);
        // The first response is the dispatched "It works!", directly followed by the second
        // response.
        assertTrue(responses, responses.contains("\r\n\r\nIt works!HTTP/1.1 200 OK"));
        assertTrue(responses, responses.endsWith("\r\n\r\nstopped by router"));
    }

    @Test
    public void missingRouterClassGivesEmptyResponseAndErrorLog() throws Exception {
        String response = http("GET / HTTP/1.1\nHost: missing", "");
        assertTrue(response.startsWith("HTTP/1.1 200 OK"));
        assertEquals("", body(response));
        // The logged message names the host and the configured router path.
        assertTrue(RecordingLogger.lines.toString(), RecordingLogger.lines.contains("error missing router method not found.\n[missing:com.snail.http.NoSuchRouter.route]"));
    }
}
