/*
 * Mutable generic key-value pair. Both setters return the pair itself, so a value can be built as
 * new KV<>().setKey(k).setValue(v). Either half may be null.
 */
package com.snail.http.utils;

public final class KV<T1, T2> {

    private T1 key;
    private T2 value;

    public KV() {
    }

    public KV(T1 key, T2 value) {

        this.setKey(key);
        this.setValue(value);
    }

    public T1 getKey() {
        return key;
    }

    public KV<T1, T2> setKey(T1 key) {
        this.key = key;
        return this;
    }

    public T2 getValue() {
        return value;
    }

    public KV<T1, T2> setValue(T2 value) {
        this.value = value;
        return this;
    }
}
