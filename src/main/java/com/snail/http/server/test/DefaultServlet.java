/*
 * Two request handlers write plain text to the response; doTest also echoes the request's post
 * body after an HTML line break.
 */
package com.snail.http.server.test;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;

public class DefaultServlet {

    public static int count = 0;

    public void doIndex(SimpleResponse response, SimpleRequest request) {
        response.write("It works!");
    }

    public void doTest(SimpleResponse response, SimpleRequest request) {
        response.write("It works![test]<br>");
        response.write("Post Body : " + request.postBody());
    }
}
