/*
 * Checks files served from wwwroot. Content-Type comes from the file name, and missing files,
 * directories and paths that escape the root give 404. Also covered: Range, If-Modified-Since,
 * cache headers for the extension that has them (app.js, while a.txt has none), and writeFile with
 * a download name.
 */
package com.snail.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class StaticFileTest extends ServerTestBase {

    private static File file;

    @BeforeClass
    public static void startServer() throws Exception {
        // HTTP dates are GMT whatever the server's own zone
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        start();
        file = new File(wwwroot, "a.txt");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(wwwroot, "app.js").toPath(), "var x;".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fileWithContentAndMime() throws Exception {
        String response = get("/a.txt");
        assertTrue(response.startsWith("HTTP/1.1 200 OK"));
        assertTrue(response.contains("\r\nContent-Type: text/plain\r\n"));
        assertEquals("0123456789", body(response));
        assertFalse(response.contains("Cache-Control"));
        assertTrue(get("/app.js").contains("\r\nContent-Type: application/javascript\r\n"));
    }

    @Test
    public void missingFileOrDirectoryIs404() throws Exception {
        assertTrue(get("/missing.txt").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(new File(wwwroot, "dir").mkdir());
        assertTrue(get("/dir").startsWith("HTTP/1.1 404 Not Found"));
        File outside = File.createTempFile("outside", ".txt", wwwroot.getParentFile());
        // "/../" plus the name points at a file next to wwwroot; RequestFile then serves the root,
        // which as a directory is a 404.
        assertTrue(get("/../" + outside.getName()).startsWith("HTTP/1.1 404 Not Found"));
    }

    @Test
    public void rangeGivesPartialContent() throws Exception {
        // "bytes=4-" has no end, so it runs to the last byte: bytes 4 to 9 of the 10-byte file,
        // six bytes.
        String response = http("GET /a.txt HTTP/1.1\nRange: bytes=4-", "");
        assertTrue(response.startsWith("HTTP/1.1 206 Partial Content"));
        assertTrue(response.contains("\r\nContent-Range: bytes 4-9/10\r\n"));
        assertEquals("456789", body(response));
    }

    @Test
    public void ifModifiedSinceGives304() throws Exception {
        // The same second as the file's own time counts as not modified.
        assertTrue(http("GET /a.txt HTTP/1.1\nIf-Modified-Since: " + gmt(file), "").startsWith("HTTP/1.1 304 Not Modified"));
    }

    @Test
    public void cacheHeadersForConfiguredExtension() throws Exception {
        String response = get("/app.js");
        assertTrue(response.contains("\r\nCache-Control: private, max-age=60\r\n"));
        assertTrue(response.contains("\r\nExpires: "));
        assertTrue(response.contains("\r\nLast-Modified: " + gmt(new File(wwwroot, "app.js")) + "\r\n"));
    }

    /** A file's time as a client writes it (RFC 1123). */
    private static String gmt(File file) {
        // HTTP dates hold whole seconds, so the file's milliseconds drop out of the comparison.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(file.lastModified()));
    }

    @Test
    public void writeFileWithDownloadName() throws Exception {
        String response = get("/com/snail/http/TestServlet/Download.do?path=" + file.getPath());
        // The space in "my file.txt" appears as "+" in the quoted name.
        assertTrue(response.contains("\r\nContent-Disposition: attachment; filename=\"my+file.txt\"\r\n"));
        assertEquals("0123456789", body(response));
    }
}
