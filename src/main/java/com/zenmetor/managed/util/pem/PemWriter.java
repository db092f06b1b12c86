/*
 * Encodes a certificate or private key as PEM: the DER bytes as Base64 lines of 64 characters
 * between BEGIN and END markers, the form PemReader reads back.
 */
package com.zenmetor.managed.util.pem;

import com.zenmetor.managed.api.ManagedException;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Writes certificates and PKCS#8 private keys as PEM.
 */
public class PemWriter {

    public String toPem(X509Certificate certificate) {
        try {
            return toPem("CERTIFICATE", certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new ManagedException("Cannot encode the certificate", e);
        }
    }

    public String toPem(PrivateKey privateKey) {
        return toPem("PRIVATE KEY", privateKey.getEncoded());
    }

    private static String toPem(String type, byte[] der) {
        // The MIME encoder puts no separator after its last line, hence the newline before END.
        // For example, 100 DER bytes give 136 characters, in lines of 64, 64 and 8.
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
