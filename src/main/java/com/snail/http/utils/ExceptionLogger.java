/*
 * Contract for reporting a throwable under the domain it arose in.
 */
package com.snail.http.utils;

public interface ExceptionLogger {
    public void write(String domain, Throwable e);
}
