/*
 * Fallback handler that answers every request with status 400 and a short HTML "Bad Request" body,
 * without reading the request.
 */
package com.snail.http.utils;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;

import io.netty.handler.codec.http.HttpResponseStatus;

public class DefaultSimpleServlet {
    public void onRequest(SimpleResponse response, SimpleRequest request) {
        response.http().setStatus(HttpResponseStatus.BAD_REQUEST);
        response.write("<h1>Bad Request</h1>");
    }
}
