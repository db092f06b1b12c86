package com.zenmetor.managed.security.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the trust managers of a TLS client: the given certificates (or the JVM's own when none are given)
 * when certificates are checked, any certificate when they are not.
 */
public final class TrustManagerBuilder {

    public static TrustManagerFactory build(boolean checkCertificates, List<X509Certificate> certificates)
            throws GeneralSecurityException, IOException {
        if (!checkCertificates) {
            return new TrustManagerFactory(new TrustAllSpi(), null, "TrustAll") { };
        }
        final var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (certificates == null || certificates.isEmpty()) {
            factory.init((KeyStore) null);
            return factory;
        }
        final var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            keyStore.setCertificateEntry("certificate-" + i, certificates.get(i));
        }
        factory.init(keyStore);
        return factory;
    }

    private static final class TrustAllSpi extends TrustManagerFactorySpi implements X509TrustManager {

        @Override
        protected void engineInit(KeyStore keyStore) {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) {
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return new TrustManager[] {this};
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private TrustManagerBuilder() {
    }
}
