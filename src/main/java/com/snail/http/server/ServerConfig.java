/*
 * Builds the handler chain for each accepted connection. When the [server] https setting is true,
 * a TLS layer comes first, then request decoding, response encoding, selective compression,
 * chunked writing of file bodies, and a fresh ServerHandle. The ConfigUtil sits in a static field,
 * so setServerConfig must run before the first connection is set up, and the last call wins for
 * every instance. The TLS context is built on first need from the key store that SecureKeyStore
 * supplies, then reused by every later connection.
 */
package com.snail.http.server;

import com.snail.http.ssl.SecureKeyStore;
import com.snail.http.utils.ConfigUtil;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * 每个连接的处理链
 */
public class ServerConfig extends ChannelInitializer<SocketChannel> {

    private static ConfigUtil serverConfig;
    private SSLContext sslContext;

    public static ConfigUtil getServerConfig() {
        return serverConfig;
    }

    /**
     * Writes the shared static field, not one per instance; returns this so the call can be
     * chained where the initializer is created.
     */
    public ServerConfig setServerConfig(ConfigUtil config) {
        serverConfig = config;
        return this;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // The https flag is read again for each connection; when it is on, the SslHandler goes at
        // the head so every later handler sees plain bytes.
        if (serverConfig.config().get("server", "https", boolean.class)) {
            SSLEngine engine = sslContext().createSSLEngine();
            // Server mode: the engine waits for the client's hello and presents the certificate
            // from the key managers.
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("decoder", new HttpRequestDecoder());
        pipeline.addLast("encoder", new HttpResponseEncoder());
        // Outbound messages go from the tail toward the head, so a response passes the chunked
        // writer, then this compressor, then the encoder, then TLS. The compressor also reads
        // Accept-Encoding from the decoded inbound request, which is why it sits after the
        // decoder.
        pipeline.addLast("compressor", new HttpContentCompressor() {
            // Compresses only a full response whose "compress" marker (SimpleResponse.setGzip) is
            // "true", and takes the marker off; a file response's ChunkedFile passes untouched.
            @Override
            protected Result beginEncode(HttpResponse response, CharSequence acceptEncoding) throws Exception {
                String compress = response.headers().get("compress");
                // The marker is removed before either branch returns, so it never reaches the
                // client even when compression is skipped; returning null sends the response
                // unchanged.
                response.headers().remove("compress");
                return "true".equals(compress) && response instanceof FullHttpResponse ? super.beginEncode(response, acceptEncoding) : null;
            }
        });
        // Splits a chunked input such as a file into content pieces, written as fast as the
        // channel can accept them.
        pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        // ServerHandle keeps per-connection state, so every connection gets its own.
        pipeline.addLast("handler", new ServerHandle().setServerConfig(serverConfig));
    }

    /**
     * Synchronized so that connections set up at the same time on different event-loop threads
     * build only one context. The store password opens the key store, and the certificate password
     * unlocks the private key. Null trust managers and a null random fall back to the JDK
     * defaults.
     */
    private synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(SecureKeyStore.asInputStream(), SecureKeyStore.getKeyStorePassword());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, SecureKeyStore.getCertificatePassword());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
        }
        return sslContext;
    }
}
