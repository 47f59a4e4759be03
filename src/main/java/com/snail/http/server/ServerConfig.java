package com.snail.http.server;

import com.snail.http.utils.ConfigUtil;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.stream.ChunkedWriteHandler;

/**
 * 每个连接的处理链
 */
public class ServerConfig extends ChannelInitializer<SocketChannel> {

    private static ConfigUtil serverConfig;

    public static ConfigUtil getServerConfig() {
        return serverConfig;
    }

    public ServerConfig setServerConfig(ConfigUtil config) {
        serverConfig = config;
        return this;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("decoder", new HttpRequestDecoder());
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
        // ServerHandle keeps per-connection state, so every connection gets its own.
        pipeline.addLast("handler", new ServerHandle().setServerConfig(serverConfig));
    }
}
