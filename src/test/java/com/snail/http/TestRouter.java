package com.snail.http;

/** A central router of the tests' own: answers /stop itself, hands everything else on. */
public class TestRouter {

    public boolean route(SimpleResponse response, SimpleRequest request) {
        if (request.getUri().startsWith("/stop")) {
            response.write("stopped by router");
            return true;
        }
        return false;
    }
}
