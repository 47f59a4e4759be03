/*
 * Static registry that routes error reports and access records to loggers keyed by domain. Loggers
 * must be registered with the add methods before anything is written. Each write then goes to
 * every logger whose key equals the domain ignoring case, plus any logger registered under the
 * empty string.
 */
package com.snail.http.utils;

import com.snail.http.SimpleRequest;
import com.snail.http.SimpleResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoggerFactory {

    /**
     * Holds one logger per key, so adding under an existing key replaces the earlier logger. The
     * synchronized wrappers lock the map itself for both put and forEach.
     */
    private static volatile Map<String, ExceptionLogger> loggers = Collections.synchronizedMap(new HashMap<>());
    private static volatile Map<String, AccessLogger> accessLoggers = Collections.synchronizedMap(new HashMap<>());


    public static void addLogger(String domain, ExceptionLogger logger) {
        loggers.put(domain, logger);
    }

    public static void write(String domain, Throwable e) {
        loggers.forEach((domain_, logger) -> {
            // The empty key acts as a catch-all that receives entries for every domain. A null
            // domain matches only that catch-all, because equalsIgnoreCase(null) is false.
            if (domain_.equalsIgnoreCase(domain) || domain_.isEmpty()) {
                logger.write(domain, e);
            }
        });
    }

    public static void addAccessLogger(String domain, AccessLogger logger) {
        accessLoggers.put(domain, logger);
    }

    public static void writeAccess(SimpleRequest request, SimpleResponse response) {
        // Only the hostname is matched, without the port. So "example.com:8080" is routed to
        // loggers keyed "example.com".
        String domain = request.hostname();
        accessLoggers.forEach((domain_, logger) -> {
            if (domain_.equalsIgnoreCase(domain) || domain_.isEmpty()) {
                logger.write(request, response);
            }
        });
    }
}
