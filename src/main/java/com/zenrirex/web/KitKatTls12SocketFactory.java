/*
 * Gives an OkHttp client a socket factory that turns on TLS 1.1 and 1.2 for every SSL socket it
 * creates, along with connection specs that try a TLS 1.2-only spec first. apply gets the
 * platform's default X509 trust manager and initializes a TLSv1.2 SSLContext with it. It then
 * wraps that context's factory in this class and installs the factory and the specs on the
 * builder. Every createSocket overload hands its arguments to the delegate and passes the result
 * through enableTls, so no creation path skips the protocol change.
 */
package com.zenrirex.web;

import com.zenrirex.util.RBLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * API 16 to 19 support TLS 1.1 and 1.2 but leave them off. This factory wraps a "TLSv1.2"
 * SSLContext's factory and turns both on for every socket it creates.
 */
class KitKatTls12SocketFactory extends SSLSocketFactory {
    /**
     * Passed as is to setEnabledProtocols, which replaces the socket's enabled list, so TLS 1.0 is
     * not enabled on sockets from this factory.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory delegate;

    KitKatTls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Installs the factory and the connection specs on the builder. Failures are logged and the
     * builder is left as it was.
     */
    static void apply(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            // builder.sslSocketFactory takes the trust manager as a separate argument, so the
            // first X509TrustManager found is kept for that call.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            // Throwing here lands in the catch below, so neither the factory nor the specs are
            // installed.
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager");
            }

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // leaves the default source of randomness.
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            // Keeps MODERN_TLS's cipher suites but allows only TLS 1.2 for this spec.
            ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

            // Both setters run only after every step above has succeeded, so a failure never
            // leaves the factory installed without the specs.
            builder.sslSocketFactory(new KitKatTls12SocketFactory(sslContext.getSocketFactory()), trustManager);
            // The TLS 1.2 spec comes first so it is tried before COMPATIBLE_TLS, and CLEARTEXT
            // keeps plain http URLs allowed.
            builder.connectionSpecs(Arrays.asList(tls12, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
        } catch (Exception e) {
            RBLog.e("Could not enable TLS 1.2", e);
        }
    }

    /**
     * A socket that is not an SSLSocket is returned untouched.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites come straight from the delegate; only the enabled protocols differ on the
        // sockets.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
