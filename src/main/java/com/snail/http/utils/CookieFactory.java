/*
 * Builds Netty cookies for the current request, combining per-domain server settings with values
 * derived from the request's hostname. The short overloads fill in defaults and funnel into the
 * six-argument form. That form sets the lifetime, path, domain, HttpOnly flag and Secure flag.
 * Secure follows the "https" key of the "server" section.
 */
package com.snail.http.utils;

import com.snail.http.SimpleRequest;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultCookie;

public class CookieFactory {

    /**
     * Supplies the per-host "time_zone" value and the server-wide "https" flag.
     */
    private final ConfigUtil ServerConfig;
    /**
     * Its hostname selects the config section and the default cookie domain.
     */
    private final SimpleRequest request;

    public CookieFactory(ConfigUtil sConfigUtil, final SimpleRequest request) {

        this.ServerConfig = sConfigUtil;
        this.request = request;
    }

    /**
     * A positive lifetime sets Max-Age. Zero or a negative lifetime marks the cookie as
     * discard-at-session-end instead. A null domain is replaced by the one derived from the
     * hostname.
     */
    public Cookie getCookie(String key, String value, long aliveSeconds, String path, String domain, boolean httpOnly) {

        Cookie c = new DefaultCookie(key, value);
        if (aliveSeconds > 0) {
            // The host's time_zone value, in hours, is added to the lifetime in seconds. For
            // example, a time_zone of 8 and aliveSeconds of 60 give 8*3600+60 = 28860. A missing
            // or non-numeric value makes parseInt throw NumberFormatException.
            long time_fix = 3600 * Integer.parseInt(ServerConfig.getDomainConfig(request.hostname(), "time_zone"));
            c.setMaxAge(aliveSeconds + time_fix);
        } else {
            c.setDiscard(true);
        }

        c.setPath(path);
        if (domain != null) {
            c.setDomain(domain);
        } else {
            c.setDomain(getCookieDomain());
        }

        c.setHttpOnly(httpOnly);
        boolean https = ServerConfig.config().get("server", "https", boolean.class);
        c.setSecure(https);
        return c;
    }

    public Cookie getCookie(String key, String value, long aliveSeconds, String path, String domain) {
        return this.getCookie(key, value, aliveSeconds, path, domain, false);
    }

    /**
     * Passes the derived domain explicitly, which the six-argument form would also use if it were
     * given null.
     */
    public Cookie getCookie(String key, String value, long aliveSeconds, String path) {
        return this.getCookie(key, value, aliveSeconds, path, this.getCookieDomain(), false);
    }

    public Cookie getCookie(String key, String value, long aliveSeconds) {
        return this.getCookie(key, value, aliveSeconds, "/");
    }

    public Cookie getCookie(String key, String value) {
        // Lifetime 0 gives a session cookie on path "/" with the derived domain.
        return this.getCookie(key, value, 0);
    }

    // IP hosts use the address as is, single-label hosts get no domain, others get a leading dot
    private String getCookieDomain() {
        String domain = request.hostname();

        boolean isIP = request.hostname().matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");
        // Matches a hostname with no dot or backslash anywhere, such as "localhost".
        boolean not_regular_domain = (request.hostname().matches("^[^\\\\.]+$"));
        String setDomain;
        if (isIP) {
            setDomain = domain;
        } else if (not_regular_domain) {
            setDomain = null;
        } else {
            setDomain = "." + domain;
        }
        return setDomain;
    }
}
