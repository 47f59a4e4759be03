/*
 * Default logger for both roles, writing every entry to standard output. Errors print as one line
 * carrying the domain and the full exception text. Access records print as one space-separated
 * line per request.
 */
package com.snail.http.utils;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;

import jodd.datetime.JDateTime;
import jodd.exception.ExceptionUtil;

public class DefaultErrorLogger implements ExceptionLogger,AccessLogger {

    @Override
    public void write(String domain, Throwable e) {
        System.out.println("ERROR " + domain + ":" + ExceptionUtil.exceptionToString(e));
    }

    @Override
    public void write(SimpleRequest request, SimpleResponse response) {
        // Fields in order are the local timestamp, method, host and port, URI, status code,
        // Referer and User-Agent. A header that is absent is printed as "null".
        System.out.println(new JDateTime().toString("YYYY-MM-DD hh:mm:ss") + " " + request.getMethod().toString() + " " + request.hostnameAndPort() + " " + request.getUri() + " " + response.http().getStatus().code() + " " + request.headers().get("Referer") + " " + request.headers().get("User-Agent"));
    }
}
