/*
 * Supplies the HTTPS keystore as an in-memory stream, along with the certificate and keystore
 * passwords, all read from the "server" section of the global server config. asInputStream0
 * instead builds its stream from the embedded DATA array.
 */
package com.snail.http.ssl;

import com.snail.http.server.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class SecureKeyStore {

    // Embedded JKS keystore bytes (placeholder)
    private static final short[] DATA = new short[]{};

    public static InputStream asInputStream0() {
        final byte[] data = new byte[DATA.length];
        for(int i=0;i<data.length;i++)
        {
            // Each short is narrowed to its low 8 bits, so for example 200 becomes the signed byte
            // -56.
            data[i] = (byte)DATA[ i];
        }
        return new ByteArrayInputStream(data);
    }

    public static InputStream asInputStream() throws FileNotFoundException, IOException {
        String path = ServerConfig.getServerConfig().config().get("server", "https_keystore_path");
        // The buffer is sized from the file length cast to int, and the file is read into memory
        // in one call.
        final byte data[] = new byte[(int) new File(path).length()];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(data);
        }
        return new ByteArrayInputStream(data);
    }

    public static char[] getCertificatePassword() {
        String password = ServerConfig.getServerConfig().config().get("server", "https_cert_password");
        // toCharArray returns a new array, so callers can clear it after use without affecting the
        // config.
        return password.toCharArray();
    }

    public static char[] getKeyStorePassword() {
        String password = ServerConfig.getServerConfig().config().get("server", "https_cert_keystore_password");
        return password.toCharArray();
    }

    private SecureKeyStore() {
        // unused
    }
}
