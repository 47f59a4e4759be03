/*
 * Keeps sessions in a static map that every instance shares, keyed by session ID, so requests
 * carrying the same ID see the same SessionBean. write creates a bean with the host's configured
 * lifetime only when none exists. Reads and writes do nothing or return null when the bean is
 * missing, and gc removes each expired bean from the whole map.
 */
package com.snail.http.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleSessionWithMemory extends SimpleSession {

    private final static ConcurrentHashMap<String, SessionBean> sessions = new ConcurrentHashMap<>();
    private final static String type = "memory";

    @Override
    public SimpleSession write() {
        if (sessions.get(this.sessionId) == null) {
            // session_alive_seconds must parse as a long; otherwise NumberFormatException
            // propagates out of write.
            long keepTime = Long.parseLong(ServerConfig.getDomainConfig(request.hostname(), "session_alive_seconds"));
            sessions.put(this.sessionId, new SessionBean(keepTime));
        }

        return this;
    }

    @Override
    public SimpleSession set(String key, Object data) {
        // A no-op if write has not yet created the bean or gc has removed it.
        if (sessions.get(this.sessionId) != null) {
            sessions.get(this.sessionId).add(key, data);
        }
        return this;
    }

    @Override
    public SimpleSession destroy() {
        sessions.remove(this.sessionId);
        return this;
    }

    @Override
    public ConcurrentHashMap<String, Object> getAll() {
        SessionBean sb = sessions.get(this.sessionId);
        if (sb != null) {
            return sb.getAll();
        }
        return null;
    }

    @Override
    public boolean isExpired() {
        if (sessions.get(this.sessionId) != null) {
            return sessions.get(this.sessionId).isExpired();
        }
        // A missing bean counts as expired.
        return true;
    }

    @Override
    public void gc() {
        // ConcurrentHashMap iteration tolerates removals, so this sweep can run alongside request
        // threads.
        for (Map.Entry<String, SessionBean> entry : sessions.entrySet()) {
            String sessionID = entry.getKey();
            SessionBean sessionBean = entry.getValue();
            if (sessionBean.isExpired()) {
                sessions.remove(sessionID);
            }
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        SessionBean sb = sessions.get(this.sessionId);
        if (sb != null) {
            // Unchecked cast; type is ignored, so a mismatch surfaces as ClassCastException at the
            // caller's assignment.
            return (T) sb.get(key);
        }
        return null;
    }

    @Override
    public SimpleSession updateSessionLastActiveTime() {
        SessionBean sessionBean = sessions.get(this.sessionId);
        // An expired bean is not revived; it stays expired until gc removes it.
        if (sessionBean != null && !sessionBean.isExpired()) {
            sessions.get(this.sessionId).setLastActiveTime(System.currentTimeMillis() / 1000L);
        }
        return this;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isNewSession() {
        // True when the ID has no bean or its bean has expired.
        return (sessions.get(this.sessionId) == null) ? true : sessions.get(this.sessionId).isExpired();
    }

}
