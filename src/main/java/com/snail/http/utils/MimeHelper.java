package com.snail.http.utils;

import java.net.URLConnection;

public class MimeHelper {

    /**
     * Guesses the MIME type from the file name; null when the JDK does not know the name.
     */
    public static String guessMimeType(String filename) {
        return URLConnection.guessContentTypeFromName(filename);
    }
}
