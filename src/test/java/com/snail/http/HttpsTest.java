/*
 * Starts the server with https on, using a key store made by the JDK's keytool, and fetches "/"
 * over TLS with a client that accepts the self-signed certificate.
 */
package com.snail.http;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsTest extends ServerTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        // keytool gets a path where no file exists yet, so it creates the store there itself.
        File keystore = new File(File.createTempFile("keystore", "").getPath() + ".jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
                "-keystore", keystore.getPath(), "-storepass", "storepass", "-keypass", "keypass").inheritIO().start();
        // The store password and key password passed to keytool are the same ones the server is
        // given below for opening the store and unlocking the key.
        assertEquals(0, keytool.waitFor());
        start("server/https=true", "server/https_keystore_path=" + keystore.getPath(),
                "server/https_cert_keystore_password=storepass", "server/https_cert_password=keypass");
    }

    @Test
    public void httpsRoundTrip() throws Exception {
        // Accepts any server chain, since no trusted authority signed the generated certificate.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // The certificate names localhost, but any host name is accepted here.
        connection.setHostnameVerifier((host, session) -> true);
        assertEquals("It works!", read(connection.getInputStream()));
    }
}
