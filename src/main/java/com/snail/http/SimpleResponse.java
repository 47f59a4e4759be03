/*
 * Buffers one HTTP reply and then writes it to the Netty channel. The buffered parts are text or
 * raw bytes, headers, a status held in http(), cookies, or a file to stream. On end(), a pending
 * file goes through sendFile, which handles If-Modified-Since (304), a single start-offset Range
 * (206) and per-extension cache headers. Anything else goes out through sendContent as one full
 * response. Both paths call preEnd, which copies the buffered headers and status onto the real
 * Netty response and adds the session and user cookies. postEndReset then clears only the
 * pending-file fields.
 */
package com.snail.http;

import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.CookieFactory;
import com.snail.http.utils.MimeHelper;
import com.snail.http.utils.WriteFileCallbackInterface;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.ServerCookieEncoder;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 响应结构体
 *
 */
public final class SimpleResponse {
    /**
     * The literal 'GMT' only holds because httpDateFormatter also sets the GMT zone and US locale.
     */
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /**
     * Set by the constructor from the setting for its own request's host.
     */
    private long httpFileCacheSeconds = 60;

    public long getHttpFileCacheSeconds() {
        return httpFileCacheSeconds;
    }

    public SimpleResponse setHttpFileCacheSeconds(long httpFileCacheSeconds) {
        this.httpFileCacheSeconds = httpFileCacheSeconds;
        return this;
    }

    /**
     * Filled by write(); ignored when bytesContent is set, since the bytes take precedence in
     * sendContent.
     */
    private final StringBuilder content = new StringBuilder();
    private byte[] bytesContent;
    /**
     * Passing true turns on Netty's validation of header names and values.
     */
    private final HttpHeaders headers = new DefaultHttpHeaders(true);
    /**
     * Only its version and status are used: preEnd copies them onto each real response, so callers
     * set the status here.
     */
    private final HttpResponse http = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

    private final ChannelHandlerContext ctx;

    /**
     * Collected by the setCookie overloads and written once, as Set-Cookie headers, in preEnd.
     */
    private final ArrayList<Cookie> cookies = new ArrayList<>();

    private final ConfigUtil ServerConfig;
    private final SimpleRequest request;

    private final CookieFactory cookieFactory;

    public SimpleResponse(ChannelHandlerContext ctx, ConfigUtil ServerConfig, SimpleRequest request) {
        this.ctx = ctx;

        // Default type for text output; callers override it through headers().
        this.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");

        this.ServerConfig = ServerConfig;

        this.request = request;

        this.cookieFactory = new CookieFactory(ServerConfig, request);

        // Long.parseLong throws NumberFormatException if the host has no numeric
        // http_file_cache_seconds setting, so every served host needs one.
        httpFileCacheSeconds = Long.parseLong(ServerConfig.getDomainConfig(request.hostname(), "http_file_cache_seconds"));
    }

    /**
     * 发送二进制数组
     *
     * @param bytes bytes
     * @return SimpleResponse
     */
    public SimpleResponse flushBytes(byte[] bytes) {
        // Stored until sendContent copies it into a buffer and clears the field; while set, it
        // replaces the text from write().
        this.bytesContent = bytes;
        return this;
    }

    /**
     * header设置
     *
     * @return HttpHeaders
     */
    public HttpHeaders headers() {
        return this.headers;
    }

    /**
     * 向输出区写入内容
     *
     * @param contentBs content
     * @return SimpleResponse
     */
    public SimpleResponse write(Object contentBs) {
        // StringBuilder.append(Object) uses String.valueOf, so a null argument appends "null".
        this.content.append(contentBs);
        return this;
    }
    
    public SimpleResponse writeFile(String filepath){
        // Only records the file; nothing is read or sent until end() runs sendFile.
        return this.setSendFile(new File(filepath));
    }
    
    public SimpleResponse writeFile(String filepath, String downloadName){
        return this.setSendFile(new File(filepath)).setDownloadName(downloadName);
    }
    
    public SimpleResponse writeFile(String filepath, WriteFileCallbackInterface callback){
        return this.setSendFile(new File(filepath)).setSendFileCallback(callback);
    }
    
    public SimpleResponse writeFile(String filepath, String downloadName, WriteFileCallbackInterface callback){
        return this.setSendFile(new File(filepath)).setDownloadName(downloadName).setSendFileCallback(callback);
    }
    
    public SimpleResponse clear() {
        // Resets only the text buffer; pending bytes, headers, cookies and any pending file
        // remain.
        this.content.setLength(0);
        return this;
    }
    
    /**
     * While non-null, end() streams this file instead of the buffered content.
     */
    private File sendFile = null;
    private String downloadName = null;
    private WriteFileCallbackInterface sendFileCallback = null;

    private void sendFile() {
        // The comparison is at whole-second precision because HTTP dates carry no milliseconds. A
        // file modified at 1700000000999 ms becomes 1700000000 s and matches a header for that
        // second, giving 304. An unparsable header gets 400 with no file sent.
        String ifModifiedSince = this.request.headers().get(HttpHeaders.Names.IF_MODIFIED_SINCE);
        if (ifModifiedSince != null && !ifModifiedSince.isEmpty()) {
            try {
                SimpleDateFormat dateFormatter = httpDateFormatter();
                Date ifModifiedSinceDate = dateFormatter.parse(ifModifiedSince);
                long ifModifiedSinceDateSeconds = ifModifiedSinceDate.getTime() / 1000;
                long fileLastModifiedSeconds = sendFile.lastModified() / 1000;
                if (ifModifiedSinceDateSeconds == fileLastModifiedSeconds) {
                    sendNotModified(ctx);
                    return;
                }
            } catch (ParseException ex) {
                sendError(ctx, HttpResponseStatus.BAD_REQUEST);
                return;
            }
        }

        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        // Runs before the Range handling, because preEnd replaces every header and the status; the
        // 206 status and range headers set below must come after it.
        this.preEnd(response);

        try {
            // A missing or unreadable file surfaces as FileNotFoundException and is answered with
            // 404.
            RandomAccessFile raf = new RandomAccessFile(sendFile, "r");
            long fileLength = raf.length();

            // Only the start offset of the range is honoured, and the reply always runs to end of
            // file. For a 1000-byte file, "bytes=100-199" gives offset 100, Content-Range "bytes
            // 100-999/1000" and length 900. A suffix form such as "bytes=-500" parses "" and
            // fails, and so does a start at or past the file length. In those cases the whole file
            // goes out with the status taken from http().
            String range = this.request.headers().get(HttpHeaders.Names.RANGE);
            long offset = 0;
            if (range != null) {
                try {
                    String spec = range.trim();
                    if (spec.startsWith("bytes=")) {
                        spec = spec.substring("bytes=".length());
                    }
                    int dash = spec.indexOf('-');
                    long start = Long.parseLong((dash >= 0 ? spec.substring(0, dash) : spec).trim());
                    if (start >= 0 && start < fileLength) {
                        offset = start;
                        response.setStatus(HttpResponseStatus.PARTIAL_CONTENT);
                        response.headers().set("Accept-Ranges", "bytes");
                        response.headers().set(HttpHeaders.Names.CONTENT_RANGE, "bytes " + offset + "-" + (fileLength - 1) + "/" + fileLength);
                    }
                } catch (NumberFormatException e) {
                }
            }

            // Length of what is actually sent: the whole file, or the tail from the range start.
            HttpHeaders.setContentLength(response, fileLength - offset);
            response.headers().set(HttpHeaders.Names.CONTENT_TYPE, getFileMimeType(sendFile.getName()));
            setDateAndCacheHeaders(response, sendFile);

            if (HttpHeaders.isKeepAlive(this.request.getOriginalHttpRequest())) {
                response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
            }
            
            if(downloadName != null){
                // The name is URL-encoded as UTF-8, so a space becomes "+" in the header.
                response.headers().set("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(downloadName,"UTF-8") + "\"");
            }

            // Write the initial line and the header.
            ctx.write(response);

            //  写入文件
            ctx.write(new ChunkedFile(raf, offset, fileLength - offset, 8192));

            // Write the end marker.
            ChannelFuture lastContentFuture = ctx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);

            // Once the whole content is written, close the connection unless keep-alive, then run the callback.
            lastContentFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    // The listener fires on completion whether the write succeeded or failed, so
                    // the close and the callback happen in both cases.
                    if (!HttpHeaders.isKeepAlive(SimpleResponse.this.request.getOriginalHttpRequest())) {
                        future.channel().close();
                    }
                    if(sendFileCallback != null){
                        sendFileCallback.called(SimpleResponse.this.sendFile, SimpleResponse.this.downloadName);
                    }
                }
            });
        } catch (FileNotFoundException fnfe) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND);
        } catch (IOException ex) {
            sendError(ctx, HttpResponseStatus.NOT_FOUND);
        }
    }

    private static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status) {
        // Plain-text body such as "Failure: 404 Not Found"; the connection is closed once it is
        // flushed.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer("Failure: " + status.toString() + "\r\n", CharsetUtil.UTF_8));
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");

        // Close the connection as soon as the error message is sent.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
    
    private void sendContent() {
        // && binds tighter than ||: close on an explicit "Connection: close", or on HTTP/1.0
        // unless it asked for keep-alive.
        boolean close = this.request.headers().contains(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE, true)
                || this.request.getProtocolVersion().equals(HttpVersion.HTTP_1_0)
                && !this.request.headers().contains(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE, true);
        ByteBuf buf;
        
        if(this.bytesContent != null){
            // Copies the bytes into a new buffer; clearing the field right after makes the next
            // send fall back to the text buffer.
            buf = Unpooled.copiedBuffer(this.bytesContent);
        } else {
            buf = Unpooled.copiedBuffer(this.content.toString(), CharsetUtil.UTF_8);
        }
        
        this.bytesContent = null;
        
        // The OK status here is overwritten by preEnd with the one held in http().
        HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, buf);
        
        this.preEnd(response);
        
        // Without keep-alive, closing the connection marks the end of the body, so Content-Length
        // is only added when the connection stays open.
        if (!close) {
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, buf.readableBytes());
        }
        
        // Drops the "compress" flag set by setGzip when there is no body.
        if(buf.readableBytes() <= 0){
            response.headers().remove("compress");
        }
        
        ChannelFuture future = this.getCtx().writeAndFlush(response);
        
        if (close) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }
    
    private void preEnd(HttpResponse response){
        // set(HttpHeaders) replaces every header already on the response, so callers must add
        // response-specific headers after this call.
        response.headers().set(this.headers());
        response.setProtocolVersion(this.http().getProtocolVersion());
        response.setStatus(this.http().getStatus());

        // The session cookie is added here, before the cookies check below, so a new session alone
        // is enough to emit Set-Cookie.
        if(this.request.isSessionStarted() && this.request.isNewSession()){
            String session_cookie_name = ServerConfig.getDomainConfig(this.request.hostname(), "session_cookie_name");
            // Cookie name comes from the host's session_cookie_name setting, with path "/", no
            // domain and HttpOnly.
            this.setCookie(session_cookie_name, this.request.getSessionID(), 0, "/", null, true);
        }
        
        if (!cookies.isEmpty()) {
            response.headers().set("P3P","CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
            // encode returns one string per cookie, and adding that list gives each cookie its own
            // Set-Cookie header.
            response.headers().add(HttpHeaders.Names.SET_COOKIE, ServerCookieEncoder.encode(cookies));
        }
    }

    //关闭请求
    private void end() {
        // A pending file takes precedence over any written text or bytes.
        if(this.sendFile != null) {
            sendFile();
        } else {
            sendContent();
        }
        // Only the file and download name are cleared; text, headers, cookies and the file
        // callback carry over to the next reply.
        this.postEndReset();
    }
    
    //关闭请求后重置此对象的状态，准备下一次请求使用
    private void postEndReset(){
        this.sendFile = null;
        this.downloadName = null;
    }

    /**
     * getter ChannelHandlerContext
     *
     * @return io.netty.channel.ChannelHandlerContext
     */
    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public Channel channel(){
        return this.getCtx().channel();
    }

    /**
     * getter HttpResponse
     *
     * @return io.netty.handler.codec.http.HttpResponse
     */
    public HttpResponse http() {
        return http;
    }

    /**
     * 输出响应对象信息
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();

        info.append("\n");
        info.append("Response Info:\n");
        info.append("\n");
        info.append("Response Headers:\n");
        // Lists only the buffered headers, not status or cookies.
        for (Map.Entry<String, String> h : headers) {
            info.append("    " + h.getKey() + ":" + h.getValue() + "\n");
        }

        return info.toString();
    }

    public String isGzip() {
        // Null until setGzip has been called.
        return this.headers().get("compress");
    }

    /**
     * Stored as a header string "true"/"false" that isGzip reads back; sendContent removes it for
     * empty bodies.
     */
    public SimpleResponse setGzip(boolean gzip) {
        if(gzip){
            this.headers().set("compress","true");
        }else {
            this.headers().set("compress","false");
        }
        return this;
    }
    
    public SimpleResponse setCookie(String key, String value, long aliveSeconds, String path, String domain, boolean httpOnly) {
        // Each overload delegates to CookieFactory, which decides the values for omitted
        // arguments.
        this.cookies.add(this.cookieFactory.getCookie(key, value, aliveSeconds, path, domain, httpOnly));
        return this;
    }

    //设置cookie
    public SimpleResponse setCookie(String key, String value, long aliveSeconds, String path, String domain) {
        this.cookies.add(this.cookieFactory.getCookie(key, value, aliveSeconds, path, domain));
        return this;
    }

    //设置cookie
    public SimpleResponse setCookie(String key, String value, long aliveSeconds, String path) {
        this.cookies.add(this.cookieFactory.getCookie(key, value, aliveSeconds, path));
        return this;
    }

    //设置cookie
    public SimpleResponse setCookie(String key, String value, long aliveSeconds) {
        this.cookies.add(this.cookieFactory.getCookie(key, value, aliveSeconds));
        return this;
    }

    //设置cookie
    public SimpleResponse setCookie(String key, String value) {
        this.cookies.add(this.cookieFactory.getCookie(key, value));
        return this;
    }

    /**
     * Sets the Date and Cache headers for the HTTP Response
     *
     * @param response HTTP response
     * @param fileToCache file to extract content type
     */
    private void setDateAndCacheHeaders(HttpResponse response, File fileToCache) {
        // header处理
        String[] filenameInfo = fileToCache.getName().toLowerCase().split("\\.");
        boolean cache = false;
        if (filenameInfo.length > 1) {
            // http_file_cache_ext is a space-separated extension list, looked up per host.
            String[] extToCache = this.ServerConfig.getDomainConfig(this.request.hostname(), "http_file_cache_ext").split(" ");
            for(String ext : extToCache){
                if(ext.toLowerCase().equals(filenameInfo[filenameInfo.length - 1].toLowerCase())){
                    cache = true;
                    break;
                }
            }
        }

        //特定文件类型的响应处理
        if(cache){
            SimpleDateFormat dateFormatter = httpDateFormatter();

            // 设置当前时间和过期时间
            response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(new Date(System.currentTimeMillis())));
            // The setting is in seconds, so 60 puts Expires 60000 ms after the Date header.
            response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(new Date(System.currentTimeMillis() + httpFileCacheSeconds * 1000)));
            response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "private, max-age=" + httpFileCacheSeconds);
            // This Last-Modified value is what a later If-Modified-Since is compared against in
            // sendFile.
            response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
        }
    }

    /**
     * 根据文件规则确定返回MIME类型
     *
     * @param filename 文件名称
     * @return String
     */
    private String getFileMimeType(String filename){
        String[] filenameInfo = filename.toLowerCase().split("\\.");
        // The "mime" setting is a comma-separated list of "ext:type" entries, including one for
        // "default". An entry without a colon makes info[1] throw. The map is rebuilt on every
        // call.
        String[] mimes = ServerConfig.config().get("server", "mime").split(",");

        HashMap<String, String> mimeMap = new HashMap<>();
        for(String mime : mimes){
            String[] info = mime.split(":");
            mimeMap.put(info[0].toLowerCase(), info[1].toLowerCase());
        }

        // Lookup order: the configured type for the extension, then MimeHelper's guess, then the
        // configured "default". A name with no extension skips the first step.
        if(filenameInfo.length < 2) {
            String m = MimeHelper.guessMimeType(filename);
            return m == null ? mimeMap.get("default") : m;
        } else{
            String m = mimeMap.get(filenameInfo[filenameInfo.length - 1]);
            if(m == null) {
                m = MimeHelper.guessMimeType(filename);
                return m == null ? mimeMap.get("default") : m;
            } else {
                return m;
            }
        }
    }

    /**
     * When file timestamp is the same as what the browser is sending up, send a "304 Not Modified"
     *
     * @param ctx Context
     */
    private static void sendNotModified(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
        // Carries only a Date header and closes the connection, even when the client asked for
        // keep-alive.
        setDateHeader(response);
        // Close the connection as soon as the response is sent.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Sets the Date header for the HTTP response
     *
     * @param response HTTP response
     */
    private static void setDateHeader(HttpResponse response) {
        SimpleDateFormat dateFormatter = httpDateFormatter();
        response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(new Date(System.currentTimeMillis())));
    }
    
    /**
     * HTTP dates are always GMT, whatever the server's own time zone.
     */
    private static SimpleDateFormat httpDateFormatter() {
        // A new formatter per call means no SimpleDateFormat instance, whose state is mutable, is
        // shared between threads.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatter;
    }

    /**
     * Private chaining setters; callers reach them only through the writeFile overloads.
     */
    private SimpleResponse setSendFile(File sendFile){
        this.sendFile = sendFile;
        return this;
    }
    
    private SimpleResponse setDownloadName(String downloadName) {
        this.downloadName = downloadName;
        return this;
    }
    
    private SimpleResponse setSendFileCallback(WriteFileCallbackInterface sendFileCallback){
        this.sendFileCallback = sendFileCallback;
        return this;
    }
}
