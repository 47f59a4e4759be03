/*
 * Holds one session's timestamps, in whole seconds since the epoch, and a concurrent key-value map
 * of its data. Expiry compares the time since the last activity with a keep time given in seconds.
 */
package com.snail.http.session;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class SessionBean implements Serializable {

    private long keepTime;
    private long createTime;

    private long lastActiveTime;

    private final ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();

    public SessionBean(long keepTime) {
        this.createTime = System.currentTimeMillis() / 1000L;
        this.lastActiveTime = System.currentTimeMillis() / 1000L;
        this.keepTime = keepTime;
    }

    public long getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(long keepTime) {
        this.keepTime = keepTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * Expired only when strictly more than keepTime seconds have passed; e.g. keepTime 1800 and
     * lastActiveTime 1000 give expiry once the clock reads 2801.
     */
    public boolean isExpired() {
        return (System.currentTimeMillis() / 1000L) - lastActiveTime > keepTime;
    }

    public Object get(String key) {
        return data.get(key);
    }

    /**
     * Returns the live map itself, so changes made by callers are seen by this session.
     */
    public ConcurrentHashMap<String, Object> getAll() {
        return data;
    }

    /**
     * Returns this so that adds can be chained; ConcurrentHashMap rejects a null key or value with
     * an exception.
     */
    public SessionBean add(String key, Object val) {
        data.put(key, val);
        return this;
    }
}
