/*
 * Turns incoming Netty HTTP messages into SimpleRequest and SimpleResponse pairs and dispatches
 * them. A GET is dispatched as soon as its HttpRequest arrives. Other methods get an
 * HttpPostRequestDecoder, and each following HttpContent chunk is both copied into a raw body
 * buffer and fed to the decoder, whose form fields and uploads are gathered in two lists. On the
 * last chunk the request is built with the raw body and dispatched, and then buffer, decoder and
 * lists are reset for the next request on the connection. Dispatch passes through an optional
 * per-host router class before SimpleRouter, and an access log entry follows.
 */
package com.snail.http.server;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;
import com.snail.http.SimpleRouter;
import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.KV;
import com.snail.http.utils.LoggerFactory;
import com.snail.http.utils.Tools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 事件处理
 */
public class ServerHandle extends SimpleChannelInboundHandler<HttpObject> {

    private ConfigUtil ServerConfig;
    private HttpRequest request;
    private boolean readingChunks;
    private final SimpleRouter router = new SimpleRouter();
    /**
     * Router classes are cached by host and shared by all handler instances. An entry is added
     * only after its class loads, so a failed lookup is retried on the next request.
     */
    private static final ConcurrentHashMap<String, Object> routers = new ConcurrentHashMap<>();
    private static final HttpDataFactory factory = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE);
    private HttpPostRequestDecoder decoder;

    /**
     * Form fields and uploads of the request being decoded; reset clears them.
     */
    private final ArrayList<KV<String, String>> postHttpData = new ArrayList<>();
    private final ArrayList<KV<String, FileUpload>> postFileData = new ArrayList<>();

    /**
     * Raw bytes of the current non-GET body, kept alongside the decoder's parsed view of the same
     * bytes.
     */
    private final ByteBuf rawPostBody = Unpooled.buffer();

    /**
     * 请求控制
     *
     * @param response
     */
    private void callRouter(SimpleResponse response, SimpleRequest request) {
        String host = request.hostname();
        String hostRouter = ServerConfig.getDomainConfig(host, "router");
        // With no router setting for the host, the request goes straight to SimpleRouter.
        if (hostRouter != null && !hostRouter.isEmpty()) {
            //有中央控制
            String info[] = Tools.parseClassMethod(hostRouter);
            if (!routers.containsKey(host)) {
                Object object = null;
                try {
                    if (info.length > 0) {
                        object = Class.forName(info[0]);
                    }
                } catch (ClassNotFoundException ex) {
                    // The response is ended with an empty body and the failure is logged under the
                    // host.
                    response.write("");
                    LoggerFactory.write(host, new Exception("router method not found.\n[" + host + ":" + hostRouter + "]", ex));
                    SimpleRouter.callMethod(response, "end");
                    return;
                }
                routers.put(host, object);
            }

            if (routers.get(host) != null) {
                boolean stop = true;
                try {
                    // The router method's boolean result decides who finishes: false passes the
                    // request on to SimpleRouter, and true means the router class handled it. stop
                    // starts as true, so a failed call also ends the response here.
                    stop = Tools.callMethod((Class) routers.get(host), info[1], new Class<?>[]{response.getClass(), request.getClass()}, new Object[]{response, request}, boolean.class, true);
                    if (!stop) {
                        this.router.onRequest(response, request);
                    }
                } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException ex) {
                    LoggerFactory.write(host, new Exception("router method not found.\n[" + host + ":" + hostRouter + "]", ex));
                    response.write("");
                }
                //SimpleRouter has already ended the response when it dispatched
                if (stop) {
                    SimpleRouter.callMethod(response, "end");
                }
            }
        } else {
            this.router.onRequest(response, request);
        }
        // Access logging follows every path except a router class that fails to load, which
        // returns early.
        LoggerFactory.writeAccess(request, response);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // reset dereferences the decoder, so it runs only when a non-GET body was still being
        // decoded as the connection dropped; it also deletes stored uploads.
        if (decoder != null) {
            reset();
        }
        ctx.channel().close();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, HttpObject msg) {
        if (msg instanceof HttpRequest) {
            // The request is kept in a field because body chunks arrive in later calls and need
            // its method and headers.
            HttpRequest request = this.request = (HttpRequest) msg;
            SimpleRequest simpleRequest = new SimpleRequest(ctx, ServerConfig, request, postHttpData, postFileData, "");
            SimpleResponse simpleResponse = new SimpleResponse(ctx, ServerConfig, simpleRequest);

            if (request.getMethod().equals(HttpMethod.GET)) {
                //终止
                callRouter(simpleResponse, simpleRequest);

                return;
            }

            try {
                // Decoder creation fails on a malformed body encoding; the client then gets a 500
                // and the connection is closed.
                decoder = new HttpPostRequestDecoder(factory, request);
            } catch (HttpPostRequestDecoder.ErrorDataDecoderException e1) {
                //终止
                sendError(ctx.channel(), e1);
                LoggerFactory.write(simpleRequest.hostname(), e1);
                ctx.channel().close();
                return;
            }

            readingChunks = HttpHeaders.isTransferEncodingChunked(request);
        }

        //POST及其他非GET请求的数据
        if (!this.request.getMethod().equals(HttpMethod.GET) && decoder != null && msg instanceof HttpContent) {
            HttpContent chunk = (HttpContent) msg;
            // duplicate shares the bytes but has its own reader index, so this copy does not
            // consume the chunk before the decoder reads it.
            rawPostBody.writeBytes(chunk.content().duplicate());

            try {
                // Decoding errors are ignored; the raw body is still collected and dispatched.
                decoder.offer(chunk);
                try {
                    while (decoder.hasNext()) {
                        InterfaceHttpData data = decoder.next();
                        if (data != null) {
                            try {
                                //写内容
                                parseFormField(data);
                            } finally {
                                // Each decoded item is released after use; uploads that must
                                // outlive it are copied in parseFormField.
                                data.release();
                            }
                        }
                    }
                } catch (HttpPostRequestDecoder.EndOfDataDecoderException e1) {
                }
            } catch (Exception e1) {
            }

            if (chunk instanceof LastHttpContent) {
                // The raw body is decoded as UTF-8 regardless of any charset the request declares.
                String postBody = rawPostBody.toString(CharsetUtil.UTF_8);

                //终止
                SimpleRequest simpleRequest = new SimpleRequest(ctx, ServerConfig, request, postHttpData, postFileData, postBody);
                SimpleResponse simpleResponse = new SimpleResponse(ctx, ServerConfig, simpleRequest);
                simpleRequest.setPostHttpData(postHttpData);
                simpleRequest.setPostFileData(postFileData);
                callRouter(simpleResponse, simpleRequest);

                // Cleanup follows dispatch because reset clears the collected fields and deletes
                // the stored uploads.
                readingChunks = false;
                rawPostBody.clear();
                reset();
            }
        }
    }

    /**
     * Returns the handler to its idle state between requests; deleting each stored FileUpload copy
     * frees its memory or temporary file.
     */
    private void reset() {
        request = null;
        decoder.destroy();
        decoder = null;
        postHttpData.clear();
        for (KV<String, FileUpload> kv : postFileData) {
            kv.getValue().delete();
        }
        postFileData.clear();
    }

    /**
     * Keeps attribute fields as name/value pairs and skips one whose value cannot be read. An
     * upload is kept only when it is complete, has a non-empty file name, and is either in memory
     * or backed by an existing file. A copy is stored because the caller releases the original;
     * other data types are ignored.
     */
    private void parseFormField(InterfaceHttpData data) {
        if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
            Attribute attribute = (Attribute) data;
            String value;
            try {
                value = attribute.getValue();
            } catch (IOException e1) {
                return;
            }
            String name = attribute.getName();
            postHttpData.add(new KV<>(name, value));
        } else {
            String name = data.getName();
            if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
                FileUpload fileUpload = (FileUpload) data;
                try {
                    if (!fileUpload.isCompleted() || !(fileUpload.isInMemory() || fileUpload.getFile().isFile()) || fileUpload.getFilename().isEmpty()) {
                        return;
                    }
                    postFileData.add(new KV<String, FileUpload>(name, fileUpload.copy()));
                } catch (IOException ex) {
                    return;
                }
            }
        }
    }

    /**
     * Writes a fixed 500 page. The connection closes after the write when there is no current
     * request, when the client sent Connection: close, or when an HTTP/1.0 client did not ask for
     * keep-alive. Content-Length is set only when the connection stays open, since otherwise the
     * close marks the end of the body.
     */
    private void sendError(Channel channel, Throwable e) {
        ByteBuf buf = Unpooled.copiedBuffer("Internal Server Error", CharsetUtil.UTF_8);
        boolean close = request == null || request.headers().contains(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE, true)
                || (request.getProtocolVersion().equals(HttpVersion.HTTP_1_0)
                && !request.headers().contains(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE, true));
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR, buf);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");

        if (!close) {
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, buf.readableBytes());
        }

        ChannelFuture future = channel.writeAndFlush(response);
        if (close) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Failures while sending the error page are ignored so the cause is still logged below.
        try {
            sendError(ctx.channel(), cause);
            ctx.channel().close();
        } catch (Exception e) {
        }

        // The log key is the Host header without its port, so "localhost:8080" logs under
        // "localhost"; with no current request the key is null.
        String host = request == null ? null : request.headers().get(HttpHeaders.Names.HOST);
        LoggerFactory.write(host == null ? null : host.split(":")[0], cause);
    }

    public ConfigUtil getServerConfig() {
        return ServerConfig;
    }

    /**
     * Returns this so the handler can be configured and registered in one expression; the router
     * receives the same config.
     */
    public ServerHandle setServerConfig(ConfigUtil ServerConfig) {
        this.ServerConfig = ServerConfig;
        this.router.setServerConfig(ServerConfig);
        return this;
    }

}
