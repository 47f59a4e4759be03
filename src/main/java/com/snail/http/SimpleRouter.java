/*
 * Routes one HTTP request at a time. Paths that are neither "/" nor end in the host's servlet
 * suffix go to a file handler. All other paths are mapped to a class name and a method name, which
 * are then invoked through reflection. onRequest stores the request and response in fields and
 * resets the per-request state, then runs an optional before hook, the handler and an optional
 * after hook. It finishes through end, which settles gzip and then calls the response's end
 * method, while failures at any step go to error, which writes an HTML page and also calls end.
 */
package com.snail.http;

import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.LoggerFactory;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.exception.ExceptionUtil;

/**
 * http请求控制器
 */
public class SimpleRouter {

    private ConfigUtil ServerConfig;
    /**
     * Request and response of the call in progress are held in fields, so one instance can serve
     * only one request at a time.
     */
    private SimpleResponse response;
    private SimpleRequest request;

    private final RequestFile fileRouter = new RequestFile();

    /**
     * Error codes written into the error page body, one per failure kind, so a page can be traced
     * back to the step that failed.
     */
    private static final String ERR_NoSuchMethodException = "10001";
    private static final String ERR_ServletPathLengthError = "10002";
    private static final String ERR_ServletPathNull = "10003";
    private static final String ERR_SecurityException = "10004";
    private static final String ERR_IllegalArgumentException = "10005";
    private static final String ERR_IllegalAccessException = "10006";
    private static final String ERR_InvocationTargetException = "10007";
    private static final String ERR_ClassNotFoundException = "10008";
    private static final String ERR_InstantiationException = "10009";
    private static final String ERR_IllegalAccessExceptionForClass = "10010";
    private static final String ERR_InstantiationExceptionForClass = "10011";
    private static final String ERR_RequestException = "100012";
    
    //异常标识，如果处理抛出异常，则不调用after方法
    private boolean error = false;

    /**
     * Class name and method name parsed from the path by parseServletPath; both stay empty when
     * the path cannot be parsed.
     */
    private String servletClassPath = "";
    private String servletMethodName = "";

    /**
     * handle a request
     *
     * @param response
     * @param request
     */
    public void onRequest(SimpleResponse response, SimpleRequest request) {
        // All five fields are reset first because the same instance serves successive requests; a
        // stale error flag would otherwise suppress the after hook.
        this.response = response;
        this.request = request;
        this.error = false;
        this.servletClassPath = "";
        this.servletMethodName = "";

        String servletSubfix = getServletSubfix();
        // getUrlPath returns null when the URL cannot be built; a null path skips the file branch
        // below and is handled as a servlet request.
        String uri = getUrlPath(request);
        //如果为文件访问，则交给对应的handler处理
        if (uri != null && !"/".equals(uri) && !uri.endsWith(servletSubfix)) {
            this.fileRouter.onRequest(response, request);
            end();
            return;
        }

        try {
            //获取请求的对应servlet
            parseServletPath(request);
            // Empty when parseServletPath matched nothing or swallowed an exception: "/login.do"
            // with no base value makes substring(1, 0) throw, leaving the class path empty and
            // giving a 404 with code 10003.
            if (this.servletClassPath.isEmpty()) {
                error(request.hostname(), HttpResponseStatus.NOT_FOUND, ERR_ServletPathNull, null);
                return;
            }

            // The class path needs at least one dot. With no base value, "/user/login.do" gives
            // "user", a single part, and a 404 with code 10002; with base "app." it gives
            // "app.user".
            String info[] = this.servletClassPath.split("\\.");
            if (info.length < 2) {
                error(request.hostname(), HttpResponseStatus.NOT_FOUND, ERR_ServletPathLengthError, null);
                return;
            }

            // Handler methods are looked up as prefix plus parsed name, so prefix "do_" and path
            // "/user/login.do" look for do_login.
            String methodPrefix = getMethodPrefix();

            //请求的方法名和对应类
            String _method = methodPrefix + this.servletMethodName;
            //only a class that declares the requested method is initialized and instantiated
            Class<?> _class = Class.forName(this.servletClassPath, false, SimpleRouter.class.getClassLoader());
            // getDeclaredMethod sees only methods declared by that class itself, and the parameter
            // types must match the runtime classes of the response and request exactly.
            Method method = _class.getDeclaredMethod(_method, response.getClass(), request.getClass());
            Object _obj = _class.newInstance();

            //获取before/after方法
            Method before;
            try {
                // Hooks are optional public methods, and getMethod also finds inherited ones. A
                // hook takes the unprefixed method name, the response and the request; a missing
                // hook is skipped.
                before = _obj.getClass().getMethod("before", String.class, response.getClass(), request.getClass());
            } catch (NoSuchMethodException e) {
                before = null;
            }
            Method after;
            try {
                after = _obj.getClass().getMethod("after", String.class, response.getClass(), request.getClass());
            } catch (NoSuchMethodException e) {
                after = null;
            }

            //调用before方法，如果返回false，则不调用处理方法
            if (before != null) {
                // replaceFirst treats the prefix as a regular expression and strips its first
                // match, so do_login is passed as login. A false result ends the response without
                // running the handler or the after hook.
                boolean status = (boolean) before.invoke(_obj, _method.replaceFirst(methodPrefix, ""), response, request);
                if (!status) {
                    end();
                    return;
                }
            }

            //调用实际处理方法
            try {
                // Failures of the handler call are caught here so they get their own codes;
                // InvocationTargetException wraps whatever the handler itself threw.
                method.invoke(_obj, response, request);
            } catch (SecurityException ex) {
                error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_SecurityException, ex);
                return;
            } catch (IllegalAccessException ex) {
                error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_IllegalAccessException, ex);
                return;
            } catch (IllegalArgumentException ex) { 
                error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_IllegalArgumentException, ex);
                return;
            } catch (InvocationTargetException ex) {
                error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_InvocationTargetException, ex);
                return;
            }
            
            //调用after
            if(!this.error && after!=null){
                // after gets the same unprefixed name that before received.
                after.invoke(_obj, _method.replaceFirst(methodPrefix, ""), response, request);
            }
            end();
        } catch (ClassNotFoundException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_ClassNotFoundException, ex);
            return;
        } catch (NoSuchMethodException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_NoSuchMethodException, ex);
            return;
        } catch (InstantiationException ex) {
            // InstantiationException and IllegalAccessException reaching this level come from
            // creating the handler instance or from invoking a hook. They therefore get the
            // ForClass codes, not the codes used for the handler call.
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_InstantiationExceptionForClass, ex);
            return;
        } catch (IllegalAccessException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_IllegalAccessExceptionForClass, ex);
            return;
        } catch (IllegalArgumentException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_IllegalArgumentException, ex);
            return;
        } catch (InvocationTargetException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_InvocationTargetException, ex);
            return;
        } catch (SecurityException ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_SecurityException, ex);
            return;
        } catch (Exception ex) {
            error(request.hostname(), HttpResponseStatus.INTERNAL_SERVER_ERROR, ERR_RequestException, ex);
            return;
        }
    }
    
    /**
     * Marks the request failed, sets the status and writes a short HTML page. The heading is Not
     * Found for 404 and Internal Server Error for any other status, followed by the code in
     * brackets. When the host's debug setting is "true", the exception chain is appended with each
     * newline turned into <br>.
     */
    private void error(String hostname, HttpResponseStatus status, String code, Exception e){
        this.error = true;
        this.response.http().setStatus(status);
        String text = status==HttpResponseStatus.NOT_FOUND?"Not Found":"Internal Server Error";
        boolean isDebug = "true".equalsIgnoreCase(ServerConfig.getDomainConfig(hostname, "debug"));
        this.response.write("<h1>"+text+"</h1>[" + code + "]"+(isDebug?"<br>StackTrace:<br>"+ExceptionUtil.exceptionChainToString(e).replaceAll("\\n", "<br>"):""));
        // 404s are not logged; other errors are, using a new Exception that carries the code when
        // no exception was given.
        if(status!=HttpResponseStatus.NOT_FOUND){
            LoggerFactory.write(hostname, e==null?new Exception(code):e);
        }
        end();
    }

    private void end() {
        this.checkCompress(response, request);
        callMethod(response, "end");
    }
    
    /**
     * Decides gzip at three levels: a value set on the response wins, then the host's gizp key,
     * then the default section's key. Example: default true, host "false" and response unset gives
     * false; response "true" gives true regardless of the other two.
     */
    private void checkCompress(SimpleResponse response, SimpleRequest request) {
        //全局配置
        boolean rootDefaultIsCompress = ServerConfig.config().get("default", "gizp", boolean.class);
        
        //虚拟主机配置
        String defaultIsCompress = ServerConfig.config().get(request.hostname(), "gizp");
        boolean defaultCompress;
        if (defaultIsCompress != null) {
            defaultCompress = "true".equalsIgnoreCase(defaultIsCompress);
        } else {
            defaultCompress = rootDefaultIsCompress;
        }
        
        String isSetCompress = response.isGzip();
        if (isSetCompress == null) {
            response.setGzip(defaultCompress);
        } else {
            response.setGzip(isSetCompress.equalsIgnoreCase("true"));
        }
    }
    
    /**
     * Derives class and method names for "/" or suffixed paths and prepends the host's base value.
     * With suffix ".do" and base "app.", "/user/login.do" gives class app.user and method login.
     * For "/", the host's default value is split at the last dot followed by the method prefix, so
     * "user.do_index" with prefix "do_" gives class user and method index. Any exception is
     * swallowed.
     */
    private void parseServletPath(SimpleRequest request) {
        try {
            String subfix = getServletSubfix();
            URL url = getUrl(request);
            String path = url.getPath();

            if (path.equals("/") || path.endsWith(subfix)) {
                String methodPrefix = getMethodPrefix();
                String prefix = ServerConfig.getDomainConfig(request.hostname(), "base");
                prefix = prefix == null ? "" : prefix;
                if (path.equals("/")) {
                    String config = ServerConfig.getDomainConfig(request.hostname(), "default");
                    this.servletClassPath = prefix + config.substring(0, config.lastIndexOf("." + methodPrefix));
                    this.servletMethodName = config.substring(config.lastIndexOf("." + methodPrefix) + methodPrefix.length() + 1);
                } else {
                    // Each directory becomes a package part: "/a/b/c.do" gives "a.b" and method c.
                    this.servletClassPath = prefix + path.substring(1, path.lastIndexOf("/")).replaceAll("\\/", ".");
                    int lastIndex = path.lastIndexOf(subfix);
                    if (lastIndex >= 0) {
                        this.servletMethodName = path.substring(path.lastIndexOf("/") + 1, lastIndex);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public static URL getUrl(SimpleRequest request) throws MalformedURLException {
        String path = request.getProtocolVersion().protocolName().toLowerCase() + "://" + request.headers().get(HttpHeaders.Names.HOST) + request.getUri();
        return new URL(path);
    }

    public static String getUrlPath(SimpleRequest request) {
        try {
            return getUrl(request).getPath();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * 获取url后缀
     *
     * @return url后缀
     */
    private String getServletSubfix() {
        return ServerConfig.getDomainConfig(request.hostname(), "url_subfix");
    }

    /**
     * 获取方法名前缀, "" when the host has none
     */
    private String getMethodPrefix() {
        String methodPrefix = ServerConfig.getDomainConfig(request.hostname(), "method_prefix");
        return methodPrefix == null ? "" : methodPrefix;
    }

    /**
     * Calls a no-argument method by name, including private ones through setAccessible.
     * getDeclaredMethod finds only methods declared on the object's own runtime class, not
     * inherited ones. Failures are logged at SEVERE and not rethrown.
     */
    public static void callMethod(Object _obj, String _method) {
        try {
            Method method = _obj.getClass().getDeclaredMethod(_method);
            method.setAccessible(true);
            method.invoke(_obj);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger(SimpleRouter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public ConfigUtil getServerConfig() {
        return ServerConfig;
    }

    /**
     * Must run before the first request, since every config lookup dereferences this field; the
     * file handler receives the same settings.
     */
    public void setServerConfig(ConfigUtil ServerConfig) {
        this.ServerConfig = ServerConfig;
        this.fileRouter.setServerConfig(ServerConfig);
    }
}
