/*
 * Checks that a host's section overrides [default]: loggers, wwwroot, the url_subfix that replaces
 * .do, an init hook, and which hosts' X-Forwarded-For is believed. RecordingLogger plays error
 * logger, access logger and init hook, and all share its static list of lines.
 */
package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostSettingsTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        // Only vhost's root holds v.txt, so the default root answers 404 for it.
        File vhostRoot = Files.createTempDirectory("vhost").toFile();
        Files.write(new File(vhostRoot, "v.txt").toPath(), "vhost file".getBytes(StandardCharsets.UTF_8));
        String logger = "com.snail.http.RecordingLogger";
        start("default/error_logger=" + logger, "default/access_logger=" + logger, "proxied/proxy_server=::1 127.0.0.1",
                "vhost/access_logger=" + logger, "vhost/wwwroot=" + vhostRoot, "vhost/url_subfix=.x",
                "vhost/init=com.snail.http.RecordingLogger.init");
        // The init hook runs after the server starts accepting, so wait up to five seconds for its
        // line.
        for (int i = 0; i < 50 && !RecordingLogger.lines.contains("init"); i++) {
            Thread.sleep(100);
        }
    }

    /** The logged lines that contain mark, once count are there; a line may come just after its response. */
    private static List<String> traced(String mark, int count) throws InterruptedException {
        List<String> traced = new ArrayList<>();
        for (int i = 0; i < 50 && traced.size() < count; i++) {
            Thread.sleep(100);
            traced.clear();
            for (String line : RecordingLogger.lines) {
                if (line.contains(mark)) {
                    traced.add(line);
                }
            }
        }
        return traced;
    }

    @Test
    public void loggersAndInitHook() throws Exception {
        // The init hook ran exactly once.
        assertEquals(1, Collections.frequency(RecordingLogger.lines, "init"));
        get("/?trace");
        http("GET /v.txt?trace HTTP/1.1\nHost: vhost:8080", "");
        get("/com/snail/http/trace/NoSuch/Index.do");
        // each connection's access line comes after its response, so lines of different requests may come in any order
        List<String> traced = traced("trace", 5);
        // Sorting makes the comparison independent of arrival order.
        Collections.sort(traced);
        // The vhost request is expected twice, and the failed dispatch gives an access line with
        // 500 and an error line whose message is the missing class's name.
        assertEquals(Arrays.asList("access localhost /?trace 200", "access localhost /com/snail/http/trace/NoSuch/Index.do 500",
                "access vhost /v.txt?trace 200", "access vhost /v.txt?trace 200", "error localhost com.snail.http.trace.NoSuch"), traced);
    }

    @Test
    public void errorOfRequestWithoutHostIsLogged() throws Exception {
        // HTTP/1.0 with no Host header gives 500, and the error is logged under the domain null.
        assertTrue(raw("GET / HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 500"));
        // The count of 1 lets traced return as soon as the single error line is there.
        assertEquals(RecordingLogger.lines.toString(), 1, traced("error null ", 1).size());
    }

    @Test
    public void hostSectionOverridesDefault() throws Exception {
        assertEquals("vhost file", body(http("GET /v.txt HTTP/1.1\nHost: vhost:8080", "")));
        // url_subfix .x makes vhost dispatch Plain.x like Plain.do.
        assertEquals("[before Plain]plain[after]", body(http("GET /com/snail/http/TestServlet/Plain.x HTTP/1.1\nHost: vhost", "")));
        // a host with no section falls back to [default]
        assertTrue(get("/v.txt").startsWith("HTTP/1.1 404"));
        // localhost keeps the default suffix, so the .x URL is treated as a missing file.
        assertTrue(get("/com/snail/http/TestServlet/Plain.x").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void remoteIpTrustsForwardHeaderOnlyFromProxy() throws Exception {
        String ip = "GET /com/snail/http/TestServlet/Ip.do HTTP/1.1\nX-Forwarded-For: 192.0.2.7\n";
        assertEquals("[before Ip]192.0.2.7[after]", body(http(ip + "Host: proxied", "")));
        assertEquals("[before Ip]127.0.0.1[after]", body(http(ip + "Host: localhost", "")));
    }
}
