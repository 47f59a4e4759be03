package com.snail.http;

import com.snail.http.utils.AccessLogger;
import com.snail.http.utils.ExceptionLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Error and access logger, and start-up hook, of the tests' own: records one line per call. */
public class RecordingLogger implements ExceptionLogger, AccessLogger {

    public static final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    public void write(String domain, Throwable e) {
        lines.add("error " + domain + " " + e.getMessage());
    }

    @Override
    public void write(SimpleRequest request, SimpleResponse response) {
        lines.add("access " + request.hostname() + " " + request.getUri() + " " + response.http().getStatus().code());
    }

    public void init() {
        lines.add("init");
    }
}
