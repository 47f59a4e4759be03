package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostSettingsTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        File vhostRoot = Files.createTempDirectory("vhost").toFile();
        Files.write(new File(vhostRoot, "v.txt").toPath(), "vhost file".getBytes(StandardCharsets.UTF_8));
        String logger = "com.snail.http.RecordingLogger";
        start("default/error_logger=" + logger, "default/access_logger=" + logger, "proxied/proxy_server=::1 127.0.0.1",
                "vhost/access_logger=" + logger, "vhost/wwwroot=" + vhostRoot, "vhost/url_subfix=.x",
                "vhost/init=com.snail.http.RecordingLogger.init");
        awaitLines(1);
    }

    /** A request's access line may be written just after its response went out. */
    private static void awaitLines(int count) throws InterruptedException {
        for (int i = 0; i < 50 && RecordingLogger.lines.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void loggersAndInitHook() throws Exception {
        assertEquals(1, Collections.frequency(RecordingLogger.lines, "init"));
        RecordingLogger.lines.clear();
        get("/");
        http("GET /v.txt HTTP/1.1\nHost: vhost:8080", "");
        get("/com/snail/http/NoSuchServlet/Index.do");
        awaitLines(5);
        assertEquals(Arrays.asList("access localhost / 200", "access vhost /v.txt 200", "access vhost /v.txt 200",
                "error localhost com.snail.http.NoSuchServlet", "access localhost /com/snail/http/NoSuchServlet/Index.do 500"),
                RecordingLogger.lines);
    }

    @Test
    public void hostSectionOverridesDefault() throws Exception {
        assertEquals("vhost file", body(http("GET /v.txt HTTP/1.1\nHost: vhost:8080", "")));
        assertEquals("[before Plain]plain[after]", body(http("GET /com/snail/http/TestServlet/Plain.x HTTP/1.1\nHost: vhost", "")));
        // a host with no section falls back to [default]
        assertTrue(get("/v.txt").startsWith("HTTP/1.1 404"));
        assertTrue(get("/com/snail/http/TestServlet/Plain.x").startsWith("HTTP/1.1 404"));
    }

    @Test
    public void remoteIpTrustsForwardHeaderOnlyFromProxy() throws Exception {
        String ip = "GET /com/snail/http/TestServlet/Ip.do HTTP/1.1\nX-Forward-For: 192.0.2.7\n";
        assertEquals("[before Ip]192.0.2.7[after]", body(http(ip + "Host: proxied", "")));
        assertEquals("[before Ip]127.0.0.1[after]", body(http(ip + "Host: localhost", "")));
    }
}
