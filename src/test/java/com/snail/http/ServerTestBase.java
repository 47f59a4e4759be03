package com.snail.http;

import com.snail.http.server.SimpleHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ini4j.Wini;

/**
 * Starts one real server per test class (Surefire forks a JVM per class) from the shipped
 * server.ini, on a free port, with the given "section/key=value" overrides ("section/key" removes
 * the key).
 */
public abstract class ServerTestBase {

    protected static int port;
    protected static File wwwroot;

    protected static void start(String... settings) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        wwwroot = Files.createTempDirectory("wwwroot").toFile();
        Wini ini = new Wini(SimpleHttpServer.class.getResource("server.ini"));
        ini.put("server", "port", port);
        ini.put("default", "wwwroot", wwwroot.getPath());
        for (String setting : settings) {
            int slash = setting.indexOf('/'), eq = setting.indexOf('=');
            if (eq < 0) {
                ini.remove(setting.substring(0, slash), setting.substring(slash + 1));
                continue;
            }
            ini.put(setting.substring(0, slash), setting.substring(slash + 1, eq), setting.substring(eq + 1));
        }
        File file = File.createTempFile("server", ".ini");
        ini.store(file);
        final SimpleHttpServer server = new SimpleHttpServer(file);
        Thread thread = new Thread(server::run);
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // initApp registers the loggers on the boss thread just after the bind
                Thread.sleep(200);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    /** One request on its own connection; head is the request line and headers, one a line. */
    protected static String http(String head, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String request = head + (head.contains("\nHost:") ? "" : "\nHost: localhost") + "\nConnection: close\n"
                + (content.length > 0 ? "Content-Length: " + content.length + "\n" : "") + "\n";
        return raw(request.replace("\n", "\r\n") + new String(content, StandardCharsets.ISO_8859_1));
    }

    /** Sends the request as it is, a byte a char, on its own connection; returns all that comes back. */
    protected static String raw(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return read(socket.getInputStream());
        }
    }

    protected static String get(String path) throws IOException {
        return http("GET " + path + " HTTP/1.1", "");
    }

    /** Everything until the server closes, as ISO-8859-1 so bytes survive. */
    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    protected static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }
}
