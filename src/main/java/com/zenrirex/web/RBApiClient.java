/*
 * Wraps one HTTP call made with a shared OkHttpClient. The constructor fixes the URL, method and
 * parameters, and addHTTPHeader adds per-call headers. executeSync builds the request, runs it and
 * feeds the raw body into a Response obtained from the subclass's getEmptyResponse. Failures are
 * not thrown but stored on that Response, where isError and getErrorString read them back.
 * executeAsync runs the same executeSync through ExecuteTask and passes the result to a Callback,
 * while a static counter tags each call's log lines so a request and its response can be matched.
 */
package com.zenrirex.web;

import android.content.Context;
import android.util.SparseArray;

import com.zenrirex.util.RBAsyncTask;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public abstract class RBApiClient {
    /**
     * Shared by every instance and guarded by the class lock in executeSync; it stops rising at
     * Integer.MAX_VALUE, so from then on all calls carry the same tag.
     */
    private static int requestCounter = 0;
    private final Context context;
    private final OkHttpClient httpClient;
    private final String url;
    private final MethodType methodType;
    private final boolean logResponseBody;
    /**
     * May be null; then executeSync attaches no body or query parameters and the request carries
     * only the URL and headers.
     */
    private final RBApiClientParams postData;
    /**
     * Created on the first addHTTPHeader call and read by executeSync when it builds the request;
     * a repeated key keeps only its last value.
     */
    private HashMap<String, String> headers;

    /**
     * Defaults to POST without logging the response body.
     */
    public RBApiClient(Context context, OkHttpClient client, String url, RBApiClientParams postData) {
        this(context, client, url, postData, MethodType.POST);
    }

    public RBApiClient(Context context, OkHttpClient client, String url, RBApiClientParams postData, MethodType methodType) {
        this(context, client, url, postData, methodType, false);
    }

    public RBApiClient(Context context, OkHttpClient client, String url, RBApiClientParams postData, MethodType methodType, boolean logResponseBody) {
        this.context = context;
        this.httpClient = client;
        this.url = url;
        this.postData = postData;
        this.methodType = methodType;
        this.logResponseBody = logResponseBody;
    }

    /**
     * Maps an exception to a user-facing message by walking its cause chain until a known type
     * matches, and returns null when nothing in the chain matches. For example, an IOException
     * whose cause is an UnknownHostException yields "Could Not Connect to Server".
     */
    private static String describeError(Throwable e) {
        String description = null;
        if (e instanceof DeviceNotConnectedException) {
            description = "No Internet Connection Found";
        } else if (e instanceof UnknownHostException) {
            description = "Could Not Connect to Server";
        }
        if (description == null && e.getCause() != null) {
            description = describeError(e.getCause());
        }

        return description;
    }

    public void addHTTPHeader(String key, String value) {
        if (headers == null)
            headers = new HashMap<>();
        headers.put(key, value);
    }

    /**
     * Starts an ExecuteTask, whose doInBackground calls executeSync and whose onPostExecute passes
     * the typed result to callback; a null callback just discards it.
     */
    public <T extends Response> void executeAsync(Callback<T> callback) {
        ExecuteTask<T> task = new ExecuteTask<T>(this, callback);

        task.executeParallel(new Void[]{null});
    }

    /**
     * Network and parse failures are not thrown but end up on the returned Response via
     * setException. The unchecked cast to T relies on getEmptyResponse returning the subclass the
     * caller expects.
     */
    public <T extends Response> T executeSync() {
        Response response = getEmptyResponse();
        Exception ex = null;
        String responseString = null;

        String queuePrefix;
        // The lock keeps the increment and the read of the counter together, so concurrent calls
        // get distinct tags until the cap is reached.
        synchronized (RBApiClient.class) {
            if (requestCounter < Integer.MAX_VALUE) {
                requestCounter++;
            }
            queuePrefix = "[" + requestCounter + "] ";
        }

        // When offline no request is made and parseResponse is not called, so the Response keeps
        // its empty state and only carries the DeviceNotConnectedException.
        if (!Util.isConnected(context)) {
            ex = new DeviceNotConnectedException();
        } else {
            String methodTypeString;

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);

            switch (methodType) {
                case GET:
                    methodTypeString = "GET";
                    // GET sends the parameters as a query string via toGetUrl, which throws
                    // IllegalStateException if a file was appended; that call sits outside the try
                    // blocks, so the exception leaves executeSync.
                    if (postData != null) {
                        requestBuilder.url(postData.toGetUrl(url)).get();
                    }
                    break;
                case PUT:
                    methodTypeString = "PUT";
                    if (postData != null) {
                        requestBuilder.put(postData.toBody());
                    }
                    break;
                case DELETE:
                    methodTypeString = "DELETE";
                    if (postData != null) {
                        requestBuilder.delete(postData.toBody());
                    }
                    break;
                // Any method value not matched above is sent as POST.
                case POST:
                default:
                    methodTypeString = "POST";
                    if (postData != null) {
                        RequestBody body = postData.toBody();
                        requestBuilder.post(body);
                    }
                    break;
            }

            // Header order follows HashMap iteration and is unspecified.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    requestBuilder.addHeader(key, headers.get(key));
                }
            }

            Request request = requestBuilder.build();
            if(RBLog.getLogLevel() >= RBLog.DEBUG) {
                String paramString = postData == null ? null : postData.toString();
                RBLog.d("RBApiClient", queuePrefix + methodTypeString + ": " + request.url() + " : " + paramString);
            }

            try {
                // execute blocks the calling thread, and Android refuses network access on the
                // main thread, so executeSync belongs on a background thread as executeAsync
                // arranges. body.string() reads the whole body and closes it.
                ResponseBody body = httpClient.newCall(request).execute().body();

                if (body != null) {
                    responseString = body.string();

                    if(RBLog.getLogLevel() >= RBLog.DEBUG) {
                        if (logResponseBody) {
                            RBLog.d("RBApiClient", queuePrefix + "Response: " + responseString);
                        } else {
                            RBLog.d("RBApiClient", queuePrefix + "Got Response");
                        }
                    }
                }
            } catch (Exception e) {
                responseString = null;
                ex = e;
                RBLog.w("RBApiClient", queuePrefix + "Request as string failed");
            }

            // parseResponse runs even after a network failure, with null as input, so
            // implementations must accept a null raw response.
            try {
                response.parseResponse(responseString);
            } catch (Exception e) {
                // A network error takes priority over the parse error it usually causes, so the
                // stored exception is the first failure.
                if (ex == null) {
                    ex = e;
                }

                RBLog.e("RBApiClient", queuePrefix + "Parse response failed", e);
            }
        }

        if (ex != null) {
            RBLog.d("RBApiClient", queuePrefix + "hitException String: " + describeError(ex));
            RBLog.e("RBApiClient", queuePrefix + "hitException: " + ex.getMessage(), ex, false);
        }

        if (responseString == null) {
            RBLog.w("RBApiClient", queuePrefix + "Null raw response");
        }

        // Only true if getEmptyResponse returned null, in which case the parseResponse call above
        // threw and was caught.
        if(response == null) {
            RBLog.w("RBApiClient", queuePrefix + "Null Response");
        }

        if(response != null && ex != null)
        {
            response.setException(ex);
        }

        //noinspection unchecked
        return (T) response;
    }

    protected abstract Response getEmptyResponse();

    public Context getContext() {
        return this.context;
    }

    public String getHeadersString() {
        StringBuilder result = new StringBuilder();

        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                result.append(key).append(": ").append(value).append("\n");
            }
        }

        return result.toString();
    }

    public RBApiClientParams getPostData() {
        return postData;
    }

    public String getUrl() {
        return this.url;
    }

    public MethodType getMethodType() {
        return this.methodType;
    }



    public enum MethodType {
        POST,
        GET,
        PUT,
        DELETE
    }

    /**
     * Base for parsed results: subclasses fill their own fields in parseResponse, and a stored
     * exception marks the call as failed.
     */
    public static abstract class Response {
        private Exception ex;

        public abstract void parseResponse(String rawResponse);

        public boolean isError() {
            return (ex != null);
        }

        /**
         * context is not used; the message comes from describeError and is null both when there is
         * no error and when no exception in the chain is a known type.
         */
        public String getErrorString(Context context) {
            String result = null;

            if (ex != null) {
                result = describeError(ex);
            }

            return result;
        }

        public Exception getException() {
            return ex;
        }

        public void setException(Exception ex) {
            this.ex = ex;
        }
    }

    public interface Callback<T extends Response> {
        void finished(T response);
    }

    public interface LegacyMultiApiCallback<T extends Response> {
        void finished(SparseArray<T> response);
    }

    /**
     * Thrown by executeSync when Util.isConnected reports no connection, so describeError can
     * recognize the offline case by type.
     */
    public class DeviceNotConnectedException extends Exception {
        private static final long serialVersionUID = 6767568091934738002L;
    }

    private static class ExecuteTask<T extends Response> extends RBAsyncTask<Void, Void, T> {
        private final RBApiClient apiClient;
        private final Callback<T> callback;

        private ExecuteTask(RBApiClient apiClient, Callback<T> callback) {
            this.apiClient = apiClient;
            this.callback = callback;
        }

        /**
         * Runs the request synchronously on the background thread.
         */
        @Override
        protected T doInBackground(Void... voids) {
            return apiClient.executeSync();
        }

        /**
         * Hands the parsed response to the callback, if any.
         */
        @Override
        protected void onPostExecute(T response) {
            if (callback != null) {
                callback.finished(response);
            }
        }
    }
}
