/*
 * Contract for recording one finished request together with its response.
 */
package com.snail.http.utils;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;

public interface AccessLogger {
    public void write(SimpleRequest request, SimpleResponse response);
}
