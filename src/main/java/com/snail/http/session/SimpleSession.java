/*
 * Defines a session backed by some store. init binds the request and config and caches whether the
 * request's session ID has live data in the store. Subclasses supply storage, lookup, expiry and
 * cleanup.
 */
package com.snail.http.session;

import com.snail.http.SimpleRequest;
import com.snail.http.utils.ConfigUtil;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SimpleSession {

    protected String sessionId;
    protected boolean isNewSession;
    protected SimpleRequest request;
    protected ConfigUtil ServerConfig;

    public String getSessionId() {
        return sessionId;
    }

    public SimpleSession init(SimpleRequest request, ConfigUtil ServerConfig) {
        this.request = request;
        this.ServerConfig = ServerConfig;
        this.sessionId = request.getSessionID();
        // Must run after sessionId is set, because subclasses look up the store by that ID.
        this.isNewSession = this.isNewSession();
        return this;
    }

    public abstract SimpleSession write();

    public abstract boolean isNewSession();

    public abstract boolean isExpired();

    public abstract SimpleSession updateSessionLastActiveTime();

    public abstract ConcurrentHashMap<String, Object> getAll();

    public abstract <T> T get(String key, Class<T> type);

    public abstract SimpleSession set(String key, Object data);

    public abstract SimpleSession destroy();

    /**
     * The factory calls this repeatedly from a background thread.
     */
    public abstract void gc();

    public abstract String getType();
}
