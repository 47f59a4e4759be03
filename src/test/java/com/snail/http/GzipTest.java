package com.snail.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class GzipTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        start("127.0.0.1/gizp=true");
    }

    /** A request to host 127.0.0.1 (gizp = true) accepting gzip; no response carries the marker. */
    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // Reading a header sends the request, so this check is made on the real response.
        assertNull(connection.getHeaderField("compress"));
        return connection;
    }

    @Test
    public void gzipOnForHostCompressesServletText() throws Exception {
        HttpURLConnection connection = open("/");
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
        // HttpURLConnection does not inflate gzip itself, so the stream is wrapped to read the
        // text.
        assertEquals("It works!", read(new GZIPInputStream(connection.getInputStream())));
        // localhost falls back to [default], gizp = false
        assertEquals("It works!", body(http("GET / HTTP/1.1\nAccept-Encoding: gzip", "")));
    }

    @Test
    public void setGzipFalseWinsOverHostSetting() throws Exception {
        HttpURLConnection connection = open("/com/snail/http/TestServlet/Plain.do");
        // doPlain calls setGzip(false), which beats the host's gizp setting.
        assertNull(connection.getHeaderField("Content-Encoding"));
        assertEquals("[before Plain]plain[after]", read(connection.getInputStream()));
    }

    @Test
    public void fileResponseArrivesIntact() throws Exception {
        // A fixed seed gives the same 100000 bytes each run. read keeps them as ISO-8859-1, so
        // getBytes gives back the exact bytes for the comparison.
        byte[] bytes = new byte[100000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(wwwroot, "r.bin").toPath(), bytes);
        HttpURLConnection connection = open("/r.bin");
        assertNull(connection.getHeaderField("Content-Encoding"));
        assertArrayEquals(bytes, read(connection.getInputStream()).getBytes(StandardCharsets.ISO_8859_1));
    }
}
