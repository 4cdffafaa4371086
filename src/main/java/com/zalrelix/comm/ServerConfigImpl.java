package com.zalrelix.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Immutable server configuration. The SSL context is either passed in or loaded from a keystore
 * during construction.
 */
public class ServerConfigImpl implements ServerConfig {
    private final int port;
    private final String host;
    private final int timeout;

    /*
     * SSL context of server.
     */
    private final SSLContext sslContext;

    /**
     * Create server configuration.
     *
     * @param port port number to listen on
     * @param host host name or IP address to bind to, null for all interfaces
     * @param timeout timeout
     * @param sslContext ssl context
     */
    public ServerConfigImpl(final int port, final String host, final int timeout, final SSLContext sslContext) {
        // A null sslContext means plain TCP, because TcpServer adds its SSL filter only for a
        // non-null context.
        this.port = port;
        this.host = host;
        this.timeout = timeout;
        this.sslContext = sslContext;
    }

    /**
     * No argument is checked for null here; bad keystore arguments surface as exceptions from the
     * loading below.
     */
    public ServerConfigImpl(final int port, final String host, final int timeout,  String protocolSecureContext,
                                      String pathKeystore, String typeKeystore,
                                      char[] passwordKeystore, String algorithm, String securProvider)
            throws IOException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            KeyManagementException,
            KeyStoreException,
            CertificateException,
            UnrecoverableKeyException {
        this.port = port;
        this.host = host;
        this.timeout = timeout;
        // Loading in the constructor makes a bad keystore fail construction rather than server
        // start.
        this.sslContext = loadKeyStoreContext(protocolSecureContext, pathKeystore, typeKeystore, passwordKeystore, algorithm, securProvider);
    }

    /**
     * Return port number on which server is binded to.
     *
     * @return port port number
     */
    @Override
    public int getPort() {
        return port;
    }

    /**
     * The host name or IP address of interface on which the server is binded. If bind to all interfaces then it is null.
     *
     * @return host name or IP address.
     */
    @Override
    public String getHost() {
        return host;
    }

    @Override
    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Get socket timeout.
     *
     * @return socket timeout
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getPortFor(final String key) {
        // This configuration has a single port, so every key, null included, gives UNSET (-1).
        return UNSET;
    }

    private SSLContext loadKeyStoreContext(String protocolSecureContext, String pathKeystore, String typeKeystore,
                                           char[] passwordKeystore, String algorithm, String securProvider)
            throws IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            CertificateException,
            UnrecoverableKeyException,
            KeyManagementException,
            NoSuchProviderException {
        KeyStore ks = KeyStore.getInstance(typeKeystore);
        // The same password both opens the store and recovers the private keys at kmf.init, so the
        // keys must share the store password.
        try (FileInputStream keystoreStream = new FileInputStream(pathKeystore)) {
            ks.load(keystoreStream, passwordKeystore);
        }
        TrustManagerFactory factory;
        KeyManagerFactory kmf;
        // A non-null provider name sources both factories from that provider, or throws
        // NoSuchProviderException if it is not installed.
        if (securProvider != null) {
            factory = TrustManagerFactory.getInstance(algorithm, securProvider);
            kmf = KeyManagerFactory.getInstance(algorithm, securProvider);
        } else {
            factory = TrustManagerFactory.getInstance(algorithm);
            kmf = KeyManagerFactory.getInstance(algorithm);
        }
        // The trust managers trust the certificates held in this same keystore.
        factory.init(ks);
        kmf.init(ks, passwordKeystore);
        TrustManager[] trustManagers = factory.getTrustManagers();
        KeyManager[] managerKey = kmf.getKeyManagers();

        // A null SecureRandom lets SSLContext.init pick its default source.
        return createSslContext(protocolSecureContext, managerKey , trustManagers, null );
    }

    /**
     * Allows subclass to generate SSLContext in different way.
     *
     * @param protocolSecureContext protocol to use
     * @param managerKeys key managers for SSL context
     * @param trustManagers trust manager for SSL context
     * @param secureRandom source of randomness
     * @return SSL context object
     *
     * @throws java.security.NoSuchAlgorithmException when algorithm is not found
     * @throws java.security.KeyManagementException general key mgmt problem
     */
    protected SSLContext createSslContext(String protocolSecureContext, KeyManager[] managerKeys, TrustManager[] trustManagers, SecureRandom secureRandom)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Every call returns a new context for the named protocol.
        final SSLContext ctx = SSLContext.getInstance(protocolSecureContext);
        ctx.init(managerKeys, trustManagers, secureRandom);
        return ctx;
    }

}
