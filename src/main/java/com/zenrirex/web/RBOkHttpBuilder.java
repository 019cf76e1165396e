/*
 * Configures and builds an OkHttpClient: the add and set methods record options or push
 * interceptors onto a single OkHttpClient.Builder. build(Context) then adds the response cache,
 * the user-agent and header interceptor, optional HTTP logging, the log-tag interceptor, the
 * timeouts and the old-device TLS setup before building. Application interceptors run in the order
 * they were added, so bearer, custom-header and parameter interceptors added before build run
 * ahead of the user-agent interceptor and the logger. The headers map is handed to
 * UserAgentInterceptor by reference, so headers put after build are still sent on later requests.
 */
package com.zenrirex.web;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.zenrirex.app.RBAppInfo;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

public class RBOkHttpBuilder {
    @NonNull
    private final String logTag;
    /**
     * Shared by every add method and consumed by build; also exposed through
     * getOKHttpClientBuilder for options not covered here.
     */
    private OkHttpClient.Builder clientBuilder;

    /**
     * ConcurrentHashMap rejects null keys and values, so addHeader throws NullPointerException for
     * either.
     */
    private ConcurrentHashMap<String, String> headers;
    private boolean cacheEnabled, applyKitKatTls = true;
    private HttpLoggingInterceptor.Level logLevel;
    /**
     * Null means not set; build then uses 10 s connect, 10 s write and 30 s read timeouts.
     */
    private Integer connectTimeoutSeconds, writeTimeoutSeconds, readTimeoutSeconds;

    private String userAgent;

    /**
     * Defaults: cache on, HTTP logging off, old-device TLS setup on.
     */
    public RBOkHttpBuilder(@NonNull String logTag) {
        this.logTag = logTag;

        headers = new ConcurrentHashMap<>();
        cacheEnabled = true;
        logLevel = HttpLoggingInterceptor.Level.NONE;
        clientBuilder = new OkHttpClient.Builder();
    }

    /**
     * Opens a Cache over the same responses directory and 10 MiB limit (10,485,760 bytes) that
     * build uses. It removes every stored URL through the cache's iterator and closes the cache
     * afterwards; any failure is only logged.
     */
    public static void clearCache(Context context) {
        try {
            File httpCacheDirectory = new File(context.getCacheDir(), "responses");
            Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);

            try {
                for (Iterator<String> iterator = cache.urls(); iterator.hasNext(); ) {
                    iterator.next();
                    iterator.remove();
                }
            } finally {
                cache.close();
            }
        } catch (Exception e) {
            RBLog.e("Could not clear http cache", e);
        }
    }

    /**
     * Credentials.basic encodes user and password once here; the header is sent only in answer to
     * an authentication challenge, through BasicAuthenticator.
     */
    public RBOkHttpBuilder addBasicAuth(String user, String password) {
        String authString = Credentials.basic(user, password);
        clientBuilder.authenticator(new BasicAuthenticator(authString));

        return this;
    }

    /**
     * The token is fetched on every request, so a refreshed token applies without rebuilding the
     * client.
     */
    public RBOkHttpBuilder addBearerAuth(TokenProvider tokenProvider) {
        clientBuilder.interceptors().add(new BearerAuthInterceptor(tokenProvider));

        return this;
    }

    /**
     * A null map adds nothing. The map is held by reference and read on every request, so later
     * changes to it take effect.
     */
    public RBOkHttpBuilder addCommonPostParams(HashMap<String, String> params) {
        if (params != null) {
            PostParamsInterceptor interceptor = new PostParamsInterceptor(params);
            clientBuilder.interceptors().add(interceptor);
        }

        return this;
    }

    /**
     * The builder is asked for fresh parameters on each request and receives that request.
     */
    public RBOkHttpBuilder addCommonPostParams(ParamBuilder paramBuilder) {
        if (paramBuilder != null) {
            PostParamsInterceptor interceptor = new PostParamsInterceptor(paramBuilder);
            clientBuilder.interceptors().add(interceptor);
        }

        return this;
    }

    public RBOkHttpBuilder addCommonQueryParams(HashMap<String, String> params) {
        if (params != null) {
            QueryParamsInterceptor interceptor = new QueryParamsInterceptor(params);
            clientBuilder.interceptors().add(interceptor);
        }

        return this;
    }

    public RBOkHttpBuilder addCommonQueryParams(ParamBuilder paramBuilder) {
        if (paramBuilder != null) {
            QueryParamsInterceptor interceptor = new QueryParamsInterceptor(paramBuilder);
            clientBuilder.interceptors().add(interceptor);
        }

        return this;
    }

    public RBOkHttpBuilder addCustomHeaderAuth(String headerName, TokenProvider tokenProvider) {
        clientBuilder.interceptors().add(new CustomHeaderAuthInterceptor(headerName, tokenProvider));

        return this;
    }

    public RBOkHttpBuilder addHeader(String key, String value) {
        headers.put(key, value);

        return this;
    }

    public RBOkHttpBuilder addHeader(String key, int value) {
        headers.put(key, Integer.toString(value));

        return this;
    }

    /**
     * Relies on the cache that build creates, so it has nothing to work on when
     * setCacheEnabled(false) was called; unlike most options here it returns void and cannot be
     * chained.
     */
    public void addOverrideCacheBehavior(Context context) {
        clientBuilder.interceptors().add(new OfflineCacheInterceptor(context));
        clientBuilder.networkInterceptors().add(new NetworkCacheInterceptor(context));
    }

    @Deprecated
    public RBOkHttpBuilder addStandardRBHeaders(int apiVersion) {
        // These go into the same headers map as addHeader, so UserAgentInterceptor sends them on
        // every request.
        addHeader("_app_version", RBAppInfo.appVersionString);
        addHeader("_os", RBAppInfo.os);
        addHeader("_os_version", android.os.Build.VERSION.SDK_INT);
        addHeader("_apiversion", apiVersion);
        return this;
    }

    public OkHttpClient build(Context context) {
        // Cache creation is best effort: on failure the error is logged and the client is built
        // without a cache.
        if (cacheEnabled) {
            File httpCacheDirectory = new File(context.getCacheDir(), "responses");
            Cache cache = null;

            try {
                cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);
            } catch (Exception e) {
                RBLog.e(logTag, "Could not create http cache", e);
            }

            if (cache != null) {
                clientBuilder.cache(cache);
            }
        }

        // The default user agent is read here and passed to the interceptor, so setUserAgent only
        // has an effect when called before build.
        if (userAgent == null) {
            userAgent = RBAppInfo.userAgentString;
        }

        UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(userAgent, headers);
        clientBuilder.interceptors().add(userAgentInterceptor);

        // The logger sits after the user-agent interceptor, so logged requests already show
        // User-Agent and the common headers.
        if (logLevel != HttpLoggingInterceptor.Level.NONE) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(logLevel);
            clientBuilder.interceptors().add(logging);
        }

        clientBuilder.interceptors().add(new LogTagInterceptor(logTag));
        clientBuilder.connectTimeout(connectTimeoutSeconds == null ? 10 : connectTimeoutSeconds, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(writeTimeoutSeconds == null ? 10 : writeTimeoutSeconds, TimeUnit.SECONDS);
        clientBuilder.readTimeout(readTimeoutSeconds == null ? 30 : readTimeoutSeconds, TimeUnit.SECONDS);

        // Applied only below KITKAT_WATCH, i.e. on API 19 and older, and only while applyKitKatTls
        // is left true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && applyKitKatTls) {
            KitKatTls12SocketFactory.apply(clientBuilder);
        }

        return clientBuilder.build();
    }

    /**
     * Returns the live builder; changes made through it before build are kept, and build adds its
     * own settings on top.
     */
    public OkHttpClient.Builder getOKHttpClientBuilder() {
        return clientBuilder;
    }

    /**
     * Read only inside build, so it must be called before build to matter.
     */
    public void setApplyKitKatTls(boolean applyKitKatTls) {
        this.applyKitKatTls = applyKitKatTls;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public RBOkHttpBuilder setConnectTimeoutSeconds(int connectTimeoutSeconds) {
        this.connectTimeoutSeconds = connectTimeoutSeconds;

        return this;
    }

    public void setHttpLogLevel(HttpLoggingInterceptor.Level logLevel) {
        this.logLevel = logLevel;
    }

    public RBOkHttpBuilder setReadTimeoutSeconds(int readTimeoutSeconds) {
        this.readTimeoutSeconds = readTimeoutSeconds;

        return this;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public RBOkHttpBuilder setWriteTimeoutSeconds(int writeTimeoutSeconds) {
        this.writeTimeoutSeconds = writeTimeoutSeconds;

        return this;
    }

    /**
     * Added by build, so it runs after any application interceptor added earlier and overrides a
     * User-Agent those set.
     */
    private static class UserAgentInterceptor implements Interceptor {
        private final String userAgent;
        private final ConcurrentHashMap<String, String> headers;

        public UserAgentInterceptor(String userAgent, ConcurrentHashMap<String, String> headers) {
            this.userAgent = userAgent;
            this.headers = headers;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();

            // removeHeader followed by addHeader leaves exactly one User-Agent value. The common
            // headers use addHeader, so a name already on the request gets a second value instead
            // of being replaced.
            Request.Builder builder = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgent);

            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }

            Request requestWithUserAgent = builder.build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    /**
     * As an application interceptor, this asks for the cached response alone while offline, and
     * rewrites the response the caller sees after the cache. NetworkCacheInterceptor rewrites what
     * the cache stores.
     */
    private static class OfflineCacheInterceptor implements Interceptor {
        private final Context context;

        public OfflineCacheInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();

            // Connectivity is checked once and used for both the request rewrite and the response
            // rewrite.
            boolean isConnected = Util.isConnected(context);

            if (!isConnected) {
                // only-if-cached makes OkHttp answer from the cache without the network, accepting
                // entries up to 60*60*24*28 = 2,419,200 seconds (28 days) stale; with nothing
                // cached OkHttp returns a 504 response instead.
                request = request.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 28)
                        .build();
            }

            Response response = chain.proceed(request);

            if (isConnected) {
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                                //cache for 60 seconds
                        .header("Cache-Control", "public, max-age=" + 60)
                        .build();

            } else {
                int maxStale = 60 * 60 * 24 * 28; // 4 weeks
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }
        }
    }

    /**
     * Registered as a network interceptor, so it sees only responses that came from the server,
     * not cache hits, and rewrites the Cache-Control the cache will store.
     */
    private static class NetworkCacheInterceptor implements Interceptor {
        private final Context context;

        public NetworkCacheInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();

            boolean isConnected = Util.isConnected(context);

            Response response = chain.proceed(request.newBuilder().build());

            if (isConnected) {
                int maxAge = 60; // read from cache for 60 seconds even if there is internet connection
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, max-age=" + maxAge)
                        .build();

            } else {
                int maxStale = 60 * 60 * 24 * 28; // 4 weeks
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }
        }
    }

    /**
     * Sends the token under a caller-chosen header name instead of Authorization.
     */
    private static class CustomHeaderAuthInterceptor implements Interceptor {
        private final String headerName;
        private final TokenProvider tokenProvider;

        public CustomHeaderAuthInterceptor(String headerName, TokenProvider tokenProvider) {
            this.headerName = headerName;
            this.tokenProvider = tokenProvider;
        }

        /**
         * Adds the token under the configured header when one is available.
         * @param chain the interceptor chain
         * @return the response for the (possibly authorized) request
         * @throws IOException - if an error occurs
         */
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            String authToken = tokenProvider.getToken();

            Request original = chain.request();
            if(authToken != null)
            {
                // addHeader appends, so an existing value under the same name is kept alongside
                // the token.
                Request authorized = original.newBuilder()
                        .addHeader(headerName, authToken).build();

                return chain.proceed(authorized);
            }
            else
            {
                return chain.proceed(original);
            }
        }
    }

    private static class BearerAuthInterceptor implements Interceptor {
        private final TokenProvider tokenProvider;

        public BearerAuthInterceptor(TokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
        }

        /**
         * Adds a bearer Authorization header when a token is available.
         * @param chain the interceptor chain
         * @return the response for the (possibly authorized) request
         * @throws IOException - if an error occurs
         */
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            String authToken = tokenProvider.getToken();

            Request original = chain.request();
            if(authToken != null)
            {
                // Prefixes the token with "Bearer "; like the custom-header variant, it appends
                // rather than replaces an existing Authorization header.
                Request authorized = original.newBuilder()
                        .addHeader("Authorization", "Bearer " + authToken).build();

                return chain.proceed(authorized);
            }
            else
            {
                return chain.proceed(original);
            }
        }
    }

    private static class BasicAuthenticator implements Authenticator {
        private final String authHeader;

        public BasicAuthenticator(String authHeader) {
            this.authHeader = authHeader;
        }

        /**
         * Counts the current response plus each earlier one linked through priorResponse, starting
         * at 1; redirects in the chain count too.
         */
        private int countPriorResponses(Response response) {
            int numAttempts = 1;

            while ((response = response.priorResponse()) != null) {
                numAttempts++;
            }

            return numAttempts;
        }

        @Override
        public Request authenticate(@NonNull Route route, @NonNull Response response) {
            // Traced: a first 401 counts 1 and is retried with credentials, and a second 401 has
            // one prior response, counts 2 and is retried again. A third counts 3 and returns
            // null, so OkHttp hands that 401 back to the caller after two retries.
            if (countPriorResponses(response) >= 3) {
                return null; // If we've failed 3 times, give up.
            } else {
                // header() replaces any Authorization already on the request rather than adding a
                // second one.
                return response.request().newBuilder()
                        .header("Authorization", authHeader)
                            .build();
            }
        }
    }

    private static class PostParamsInterceptor implements Interceptor {
        private final HashMap<String, String> params;
        private final ParamBuilder paramBuilder;

        public PostParamsInterceptor(@NonNull HashMap<String, String> params) {
            this.params = params;
            this.paramBuilder = null;
        }

        public PostParamsInterceptor(@NonNull ParamBuilder paramBuilder) {
            this.params = null;
            this.paramBuilder = paramBuilder;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            okhttp3.Request request = chain.request();

            RequestBody body = request.body();
            // Only POST bodies are touched; other methods and requests without a body pass through
            // unchanged.
            if (body != null && (request.method().equals("POST") ) ) {
                boolean isFormBody = body instanceof FormBody;

                // A form body, or a body of length zero, is rebuilt as a form. Multipart, JSON or
                // other non-empty bodies, and bodies of unknown length (-1), are sent as they are,
                // without the common parameters.
                if (isFormBody || body.contentLength() == 0) {
                    okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();

                    // Original fields are copied first, so the common parameters follow them; a
                    // name present in both is sent twice.
                    if (isFormBody) {
                        FormBody formBody = (okhttp3.FormBody) body;

                        for (int i = 0; i < formBody.size(); i++) {
                            formBuilder.add(formBody.name(i), formBody.value(i));
                        }
                    }

                    // Entries with null values are skipped.
                    if (params != null) {
                        for (String key : params.keySet()) {
                            if (params.get(key) != null) {
                                formBuilder.add(key, params.get(key));
                            }
                        }
                    }

                    if (paramBuilder != null) {
                        // The returned map is iterated directly, so getParams must not return
                        // null.
                        HashMap<String, String> paramMap = paramBuilder.getParams(request);

                        for (String key : paramMap.keySet()) {
                            if (paramMap.get(key) != null) {
                                formBuilder.add(key, paramMap.get(key));
                            }
                        }
                    }

                    // Rebuilding sets form encoding as the content type, also for an empty body
                    // that had another type.
                    Request newRequest = request.newBuilder()
                            .post(formBuilder.build())
                            .build();

                    return chain.proceed(newRequest);
                }
            }

            return chain.proceed(request);
        }
    }

    private static class QueryParamsInterceptor implements Interceptor {
        private final HashMap<String, String> params;
        private final ParamBuilder paramBuilder;

        public QueryParamsInterceptor(@NonNull HashMap<String, String> params) {
            this.params = params;
            this.paramBuilder = null;
        }

        public QueryParamsInterceptor(@NonNull ParamBuilder paramBuilder) {
            this.params = null;
            this.paramBuilder = paramBuilder;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            okhttp3.Request request = chain.request();

            // Applies to every method. addQueryParameter appends, so a name already in the URL
            // appears twice, and static params come before the builder's.
            HttpUrl.Builder newUrl = request.url().newBuilder();

            if (params != null) {
                for (String key : params.keySet()) {
                    if (params.get(key) != null) {
                        newUrl.addQueryParameter(key, params.get(key));
                    }
                }
            }

            if (paramBuilder != null) {
                // Receives the request as it was before these query parameters were added.
                HashMap<String, String> paramMap = paramBuilder.getParams(request);

                for (String key : paramMap.keySet()) {
                    if (paramMap.get(key) != null) {
                        newUrl.addQueryParameter(key, paramMap.get(key));
                    }
                }
            }

            Request.Builder newRequest = chain.request()
                    .newBuilder()
                    .url(newUrl.build());

            return chain.proceed(newRequest.build());
        }
    }

    /**
     * Called on every request by the bearer and custom-header interceptors; returning null sends
     * the request without the auth header.
     */
    public interface TokenProvider {
        public String getToken();
    }

    /**
     * Called once per request with that request; entries with null values are dropped by both
     * parameter interceptors.
     */
    public interface ParamBuilder {
        public HashMap<String, String> getParams(okhttp3.Request req);
    }
}
