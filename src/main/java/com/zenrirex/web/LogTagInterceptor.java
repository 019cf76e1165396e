/*
 * Times each call with System.nanoTime around chain.proceed and logs one debug line under logTag
 * on success or on an IOException. The exception is rethrown unchanged, so callers and retry logic
 * see it as before.
 */
package com.zenrirex.web;

import com.zenrirex.util.RBLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call under the builder's tag: method, URL, response code and duration. The request and
 * the response pass through unchanged.
 */
class LogTagInterceptor implements Interceptor {
    private final String logTag;

    LogTagInterceptor(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Only IOException is caught, so other exception types pass through unlogged.
            RBLog.d(logTag, request.method() + " " + request.url() + " failed after " + elapsedMs(start) + "ms: " + e);
            throw e;
        }
        RBLog.d(logTag, request.method() + " " + request.url() + " -> " + response.code() + " in " + elapsedMs(start) + "ms");
        return response;
    }

    private static long elapsedMs(long startNanos) {
        // toMillis truncates, so a call that took 1.9 ms is logged as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }
}
