/*
 * Wraps one ini4j Wini document that is filled from a classpath resource or a file and then
 * queried. Both load methods return this instance, so a load can be chained straight into a
 * lookup.
 */
package com.snail.http.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ini4j.Wini;

public class ConfigUtil {

    private final Wini config = new Wini();

    public ConfigUtil load(Class clazz, String path) throws IOException {
        try (InputStream in = clazz.getResourceAsStream(path)) {
            config.load(in);
        }
        return this;
    }

    public ConfigUtil load(File path) throws IOException {
        config.load(path);
        return this;
    }

    public Wini config() {
        return config;
    }

    /**
     * Tries the section named after the domain first and falls back to the "default" section only
     * when that gives null. Returns null if neither section holds the key.
     */
    public String getDomainConfig(String domain, String key) {

        String domain_value = config.get(domain, key);
        if (domain_value == null) {
            domain_value = config.get("default", key);
        }
        return domain_value;
    }
}
