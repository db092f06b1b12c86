/*
 * Immutable holder of a certificate chain and the private key that goes with it.
 */
package com.zenmetor.managed.api;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The TLS key pair: the certificate chain and its private key.
 */
public class TlsKeyPair {

    private final List<X509Certificate> certificates;

    private final PrivateKey privateKey;

    public TlsKeyPair(List<X509Certificate> certificates, PrivateKey privateKey) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
        // here; it throws on a null list or a null element.
        this.certificates = List.copyOf(certificates);
        this.privateKey = privateKey;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
