/*
 * Builds the TrustManagerFactory for a TLS client from a check flag and an optional list of
 * certificates. With checks off, it returns a factory whose only trust manager accepts any chain.
 * With checks on, it returns a standard factory, initialized from the JVM default trust store when
 * no certificates are given, or from an in-memory key store holding exactly the given
 * certificates.
 */
package com.zenmetor.managed.security.tls;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Builds the trust managers of a TLS client: the given certificates (or the JVM's own when none are given)
 * when certificates are checked, any certificate when they are not.
 */
public final class TrustManagerBuilder {

    public static TrustManagerFactory build(boolean checkCertificates, List<X509Certificate> certificates)
            throws GeneralSecurityException, IOException {
        if (!checkCertificates) {
            // The TrustManagerFactory constructor is protected, so an empty anonymous subclass is
            // needed to wrap the custom SPI; the provider is null.
            return new TrustManagerFactory(new TrustAllSpi(), null, "TrustAll") { };
        }
        final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (certificates == null || certificates.isEmpty()) {
            // Initializing with a null KeyStore makes the default algorithm load the JVM's default
            // trust store.
            factory.init((KeyStore) null);
            return factory;
        }
        final var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments initializes an empty in-memory key store; entries can't be
        // set before a load.
        keyStore.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            // Indexed aliases such as certificate-0 and certificate-1 are distinct, so no entry
            // replaces another.
            keyStore.setCertificateEntry("certificate-" + i, certificates.get(i));
        }
        factory.init(keyStore);
        return factory;
    }

    // An extended trust manager, so that the JDK adds no host name check of its own either.
    private static final class TrustAllSpi extends TrustManagerFactorySpi {

        /**
         * Nothing to set up: the SPI ignores any key store it is given.
         */
        @Override
        protected void engineInit(KeyStore keyStore) {
        }

        /**
         * Parameters are ignored for the same reason.
         */
        @Override
        protected void engineInit(ManagerFactoryParameters parameters) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            // Each call returns a new, stateless instance.
            return new TrustManager[] {new TrustAll()};
        }
    }

    /**
     * Every check method is empty, and a check that returns without throwing accepts the chain.
     */
    private static final class TrustAll extends X509ExtendedTrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Names no issuers, so the peer gets no list of accepted certificate authorities.
            return new X509Certificate[0];
        }
    }

    private TrustManagerBuilder() {
    }
}
