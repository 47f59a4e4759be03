/*
 * Resolves the session for one request. It reads the session cookie named in the host's config and
 * reuses that ID when the store still holds live data for it. Otherwise it assigns a fresh random
 * 32-character ID and marks the session new. The chosen session is then written to the store, a
 * per-class cleanup thread is started once, and the last-active time is refreshed.
 */
package com.snail.http.session;

import com.snail.http.SimpleRequest;
import com.snail.http.utils.ConfigUtil;
import com.snail.http.utils.Tools;

import java.util.concurrent.ConcurrentHashMap;

public class SimpleSessionFactory {

    /**
     * Shared by every factory and keyed by session class simple name, so each store class gets at
     * most one cleanup thread.
     */
    private static final ConcurrentHashMap<String, Boolean> gcMap = new ConcurrentHashMap<>();
    private final ConfigUtil ServerConfig;
    private final SimpleRequest request;

    public SimpleSessionFactory(ConfigUtil ServerConfig, SimpleRequest request) {
        this.ServerConfig = ServerConfig;
        this.request = request;
    }

    public SimpleSession getSession() {

        String session_cookie_name = this.ServerConfig.getDomainConfig(this.request.hostname(), "session_cookie_name");
        String session_id = this.request.cookie(session_cookie_name);
        String rid = Tools.getRandomString(32);
        SimpleSession session = null;
        // An empty cookie value means the client sent no session, so the random ID is used.
        if (session_id.isEmpty()) {
            this.request.setSessionID(rid);
            this.request.setIsNewSession(true);
            session = this.newSessionForStoreType();
        } else {
            this.request.setSessionID(session_id);
            session = this.newSessionForStoreType();
            // init looks up the store by the cookie's ID; when that ID has no live data (absent or
            // expired), it is swapped for the random one.
            boolean noSessionData = session != null && session.init(this.request, this.ServerConfig).isNewSession();
            if (noSessionData) {
                this.request.setSessionID(rid);
                this.request.setIsNewSession(true);
            }
        }
        // Null when the configured store type is unknown; no write, cleanup or touch then happens,
        // and the caller gets null.
        if (session != null) {
            // Write
            session.init(this.request, this.ServerConfig).write();

            // Run GC task
            gcRunner(session);

            // Update LastActiveTime
            session.updateSessionLastActiveTime();
        }

        return session;
    }

    private SimpleSession newSessionForStoreType() {
        String session_store_type = this.ServerConfig.getDomainConfig(this.request.hostname(), "session_store_type");
        SimpleSession session = null;
        // Only "memory" is recognised; any other value leaves session null.
        switch (session_store_type) {
            case "memory":
                session = new SimpleSessionWithMemory();
                break;
            default:
        }

        return session;
    }

    private void gcRunner(final SimpleSession session) {
        String clazz = session.getClass().getSimpleName();
        // putIfAbsent returns null only for the first caller, so concurrent requests cannot start
        // two threads for one class.
        if (gcMap.putIfAbsent(clazz, true) == null) {
            Runnable t = new Runnable() {
                @Override
                public void run() {
                    // Sweeps every 500 ms until the thread is interrupted.
                    while (true) {
                        session.gc();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
            };

            new Thread(t).start();
        }
    }

}
