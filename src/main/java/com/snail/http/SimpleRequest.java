/*
 * Wraps one Netty HTTP request for handler code, giving lookups over the query string, form
 * fields, uploaded files, cookies, headers and socket addresses. The constructor decodes the URI
 * query and the Cookie header once. Form fields and files arrive later through the two setters.
 * Session state is split between this object and its session factory: the session id and the "new"
 * flag are set from outside, sessionStart fetches the session, and SimpleResponse reads all three
 * when it builds the reply.
 */
package com.snail.http;

import com.snail.http.session.SimpleSession;
import com.snail.http.session.SimpleSessionFactory;
import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.KV;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.FileUpload;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleRequest {
    
    /**
     * Shared with setURI, which changes it in place, so getUri returns the rewritten URI
     * afterwards.
     */
    private final HttpRequest request;
    /**
     * Both lists start empty, so post and file lookups made before the setters run return "" or
     * null instead of failing.
     */
    private ArrayList<KV<String, String>> postHttpData = new ArrayList<>();
    private ArrayList<KV<String, FileUpload>> postFileData = new ArrayList<>();
    /**
     * Each key maps to all of its values in query order, e.g. "/a?x=1&x=2" gives x -> ["1", "2"].
     */
    private final Map<String, List<String>> urlParams;
    private final ChannelHandlerContext ctx;
    /**
     * Null when the request has no Cookie header; cookieObj checks for this, but cookies() hands
     * the null back to callers.
     */
    private final Set<Cookie> cookies;
    private final ConfigUtil ServerConfig;
    
    /**
     * Set from outside through setIsNewSession; SimpleResponse.preEnd sends a session cookie only
     * when this is true and a session was started.
     */
    private boolean isNewSessionID;
    private String SessionID;
    private SimpleSession session;
    private final SimpleSessionFactory simpleSessionFactory;
    private boolean sessionStarted = false;
    
    public HttpRequest getOriginalHttpRequest(){
        return this.request;
    }
    
    public boolean isSessionStarted(){
        return sessionStarted;
    }
    
    /**
     * Each call asks the factory for a session and overwrites the previous one; getSession returns
     * null until this has run.
     */
    public void sessionStart(){
        this.session = simpleSessionFactory.getSession();
        this.sessionStarted = true;
    }
    
    public SimpleSession getSession() {
        return this.session;
    }
    
    public SimpleRequest setSessionID(String sid) {
        this.SessionID = sid;
        return this;
    }
    
    public String getSessionID() {
        return this.SessionID;
    }
    
    public boolean isNewSession() {
        return this.isNewSessionID;
    }
    /**
     * May be null; postBody() turns null into "".
     */
    private final String postBody;
    
    public String postBody(){
        return this.postBody == null ? "" : this.postBody;
    }
    
    /**
     * Returns its argument so the call can be used inside a condition.
     */
    public boolean setIsNewSession(boolean isNew) {
        this.isNewSessionID = isNew;
        return isNew;
    }
    
    public SimpleRequest(ChannelHandlerContext ctx, ConfigUtil ServerConfig, HttpRequest request, ArrayList<KV<String, String>> postHttpData, ArrayList<KV<String, FileUpload>> postFileData, String postBody) {
        this.request = request;
        this.postBody = postBody;
        // Parsed once here; a later setURI does not re-parse, so get() keeps seeing the original
        // query.
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
        this.urlParams = queryStringDecoder.parameters();
        this.ctx = ctx;

        String cookieString = this.request.headers().get(HttpHeaders.Names.COOKIE);
        if (cookieString != null) {
            this.cookies = CookieDecoder.decode(cookieString);
        } else {
            this.cookies = null;
        }
        
        this.ServerConfig = ServerConfig;
        
        // The factory is built per request and given this object, so sessionStart depends on it.
        this.simpleSessionFactory = new SimpleSessionFactory(ServerConfig, this);
    }
    
    public void setPostHttpData(ArrayList<KV<String, String>> postHttpData) {
        this.postHttpData = postHttpData;
    }
    
    public void setPostFileData(ArrayList<KV<String, FileUpload>> postFileData) {
        this.postFileData = postFileData;
    }
    
    /**
     * GET 请求
     *
     * @param key 键
     * @return String
     */
    public String get(String key) {
        // Exact-case map lookup that returns only the first value: for x=1&x=2, get("x") gives
        // "1", and a missing key gives "".
        if (urlParams.containsKey(key) && urlParams.get(key) != null && !urlParams.get(key).isEmpty()) {
            return urlParams.get(key).get(0);
        }
        return "";
    }
    
    /**
     * Flattens the map into one pair per value, so x=1&x=2 yields two pairs with key x.
     */
    public List<KV<String, String>> get(){
        List<KV<String, String>> parameters = new ArrayList();
        for (Map.Entry<String, List<String>> entry : urlParams.entrySet()) {
            String key = entry.getKey();
            List<String> list = entry.getValue();
            for (String val : list) {
                parameters.add(new KV<String, String>(key, val));
            }
        }
        return parameters;
    }
    
    
    /**
     * GET 请求 返回数组
     *
     * @param key key
     * @return List<String>
     */
    public List<String> getAarry(String key) {
        // Returns the list held in urlParams itself; a missing key gets a fresh empty list.
        if (urlParams.containsKey(key) && urlParams.get(key) != null && !urlParams.get(key).isEmpty()) {
            return urlParams.get(key);
        }
        return new ArrayList<>();
    }
    
    /**
     * POST 请求
     *
     * @param key 键
     * @return String
     */
    public String post(String key) {
        // Unlike get(key), the key match ignores case, and the first matching field wins.
        for (KV<String, String> item : postHttpData) {
            if (item.getKey().equalsIgnoreCase(key)) {
                return item.getValue();
            }
        }
        return "";
    }
    
    /**
     * Returns the stored list itself, so changes made by the caller affect later post lookups.
     */
    public List<KV<String, String>> post() {
        return postHttpData;
    }
    
    /**
     * POST 请求, 重名数据数组
     *
     * @param key key
     * @return List<String>
     */
    public List<String> postAarray(String key) {
        ArrayList<String> data = new ArrayList<>();
        for (KV<String, String> item : postHttpData) {
            if (item.getKey().equalsIgnoreCase(key)) {
                data.add(item.getValue());
            }
        }
        return data;
    }
    
    /**
     * POST 请求 获取上传的文件
     *
     * @param key key
     * @return FileUpload
     */
    public FileUpload file(String key) {
        // Case-insensitive; returns the first match, or null when no file has that field name.
        for (KV<String, FileUpload> item : postFileData) {
            if (item.getKey().equalsIgnoreCase(key)) {
                return item.getValue();
            }
        }
        return null;
    }
    
    public ArrayList<KV<String, FileUpload>> file() {
        return postFileData;
    }
    
    /**
     * POST 请求 重名文件数组
     *
     * @param key key
     * @return List<FileUpload>
     */
    public List<FileUpload> fileAarray(String key) {
        ArrayList<FileUpload> data = new ArrayList<>();
        for (KV<String, FileUpload> item : postFileData) {
            if (item.getKey().equalsIgnoreCase(key)) {
                data.add(item.getValue());
            }
        }
        return data;
    }
    
    /**
     * 获取cookie对象
     *
     * @return Set<Cookie>
     */
    public Set<Cookie> cookies() {
        // Null when no Cookie header was sent.
        return this.cookies;
    }
    
    /**
     * 获取cookie对象
     *
     * @param key key
     * @return Cookie
     */
    public Cookie cookieObj(String key) {
        // Cookie names match case-insensitively; the first match in the decoded set's iteration
        // order is returned.
        if (cookies != null && !cookies.isEmpty()) {
            for (Cookie cookie : cookies) {
                if (key.equalsIgnoreCase(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }
    
    /**
     * 获取cookie值
     *
     * @param key key
     * @return String
     */
    public String cookie(String key) {
        Cookie val = this.cookieObj(key);
        // A missing cookie yields "" rather than null.
        return val != null ? val.getValue() : "";
    }
    
    /**
     * 客户端IP
     *
     * @return String
     */
    public String clientIP(){
        // Assumes the channel's remote address is an InetSocketAddress; getAddress is null for an
        // unresolved address, giving "unknown".
        InetAddress address = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress();
        return address == null ? "unknown" : address.getHostAddress();
    }
    
    public int clientPort(){
        return (((InetSocketAddress) ctx.channel().remoteAddress()).getPort());
    }
    
    public String remoteIP() {
        String ip = clientIP();
        boolean ip_is_trust = false;
        // The setting is looked up per host, so this needs a Host header for hostname() to
        // succeed.
        String proxy_servers = ServerConfig.getDomainConfig(this.hostname(), "proxy_server");
        if(proxy_servers != null){
            String[] proxy = proxy_servers.split(" ");
            for(String server : proxy){
                if(ip.equals(server)){
                    ip_is_trust = true;
                    break;
                }
            }
        }
        return ip_is_trust ? this.headers().get("X-Forwarded-For") : this.clientIP();
    }
    
    public String serverIP(){
        InetAddress address = ((InetSocketAddress) ctx.channel().localAddress()).getAddress();
        return address == null ? "unknown" : address.getHostAddress();
    }
    
    public int serverPort(){
        return (((InetSocketAddress) ctx.channel().localAddress()).getPort());
    }
    
    /**
     * 获取请求的header数据
     *
     * @return HttpHeaders
     */
    public HttpHeaders headers() {
        return this.request.headers();
    }
    
    public String getUri(){
        return this.request.getUri();
    }
    
    public HttpMethod getMethod(){
        return this.request.getMethod();
    }
    
    public HttpVersion getProtocolVersion(){
        return this.request.getProtocolVersion();
    }
    
    public String hostname() {
        // Drops everything from the first colon, e.g. "example.com:8080" -> "example.com". A
        // missing Host header makes get return null and split throw.
        return this.request.headers().get(HttpHeaders.Names.HOST).split(":")[0];
    }
    
    public String hostnameAndPort(){
        return this.request.headers().get(HttpHeaders.Names.HOST);
    }
    
    /**
     * 输出请求对象信息
     *
     * @return String
     */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        
        info.append("\n");
        info.append("Request Info:\n");
        info.append("\n");
        // Shows the direct socket address, not the proxy-aware remoteIP().
        info.append("RemoteIP:" + this.clientIP()  + "\n");
        info.append("\n");
        info.append("Headers:\n");
        for (Map.Entry<String, String> kv : request.headers()) {
            info.append("   " + kv.getKey() + ":" + kv.getValue() + "\n");
        }
        info.append("\n");
        info.append("GET Parameters:\n");
        for (KV<String, String> kv : this.get()) {
            info.append("   " + kv.getKey() + ":" + kv.getValue() + "\n");
        }
        info.append("\n");
        info.append("POST Parameters:\n");
        for (KV<String, String> kv : this.post()) {
            info.append("   " + kv.getKey() + ":" + kv.getValue() + "\n");
        }
        info.append("\n");
        info.append("\n");
        info.append("POST File Info:\n");
        for (KV<String, FileUpload> kv : this.file()) {
            // Indents each line of the upload's multi-line description so it lines up under its
            // key.
            info.append("   " + kv.getKey() + ":" + kv.getValue().toString().replaceAll("\\n","\n   ") + "\n");
        }
        
        return info.toString();
    }
    
    /**
     * 在本地置入URI后，返回这个执行过的request对象
     *
     * @param uri uri
     * @return SimpleRequest
     */
    public SimpleRequest setURI(String uri) {
        // Changes the wrapped Netty request in place; urlParams stays as decoded in the
        // constructor.
        this.request.setUri(uri);
        return this;
    }
    
    /**
     * 获取对应域名的web根目录
     * @return String
     */
    public String webRoot(){
        // Reads the "wwwroot" key from the config section named after the request's hostname.
        return ServerConfig.config().get(this.hostname(), "wwwroot");
    }
}
