/*
 * Turns PEM text into certificates and RSA private keys. readCertificates lets the X.509
 * CertificateFactory parse each certificate in the text, in order. readPrivateKey removes the
 * dash-framed marker lines, decodes the Base64 body and builds an RSA key from the PKCS#8 bytes.
 * Any decoding or key failure is reported as InvalidKeySpecException.
 */
package com.zenmetor.managed.util.pem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads PEM certificates and PKCS#8 RSA private keys.
 */
public class PemReader {

    public List<X509Certificate> readCertificates(String pem) throws CertificateException {
        final var certificates = new ArrayList<X509Certificate>();
        for (var certificate : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
            certificates.add((X509Certificate) certificate);
        }
        return certificates;
    }

    public PrivateKey readPrivateKey(String pem) throws InvalidKeySpecException {
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, so the line breaks
            // left after removing the markers do not matter.
            final var der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new InvalidKeySpecException(e);
        }
    }
}
