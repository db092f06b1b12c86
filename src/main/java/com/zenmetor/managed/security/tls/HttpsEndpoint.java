/*
 * Runs an HTTPS server whose TLS key pair can change without a restart. listen takes the pair from
 * the installed store, or makes and saves a self-signed one, then serves every path through the
 * subclass's handle. The server's key manager is the shared CurrentKeyPair object, whose volatile
 * field is read at each handshake. A key pair change from the store replaces only that field, so
 * new connections present the new pair. The static helpers build a TLS context for a fixed pair,
 * write HTML responses and make self-signed pairs.
 */
package com.zenmetor.managed.security.tls;

import com.zenmetor.managed.api.KeyPairChangeListener;
import com.zenmetor.managed.api.TlsKeyPair;
import com.zenmetor.managed.context.ContextInstaller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An HTTPS server that presents the store's TLS key pair, made self-signed on the first start, and takes a new
 * pair for new connections when the store notifies its listeners.
 */
public abstract class HttpsEndpoint implements KeyPairChangeListener, HttpHandler {

    /**
     * One per endpoint; the same object is the server's key manager and the target of key pair
     * changes.
     */
    private final CurrentKeyPair currentKeyPair = new CurrentKeyPair();

    /**
     * Needs ContextInstaller to hold a context, because the store and the clock come from it.
     */
    protected void listen(int port) throws IOException, GeneralSecurityException {
        final var store = ContextInstaller.get().store();
        var keyPair = store.getKeyPair().orElse(null);
        if (keyPair == null) {
            keyPair = createSelfSigned(ContextInstaller.get().clock().now());
            // Saving the new pair lets later starts reuse it instead of making another.
            store.saveKeyPair(keyPair);
        }
        // Set before the server starts; otherwise the first handshake would read a null pair.
        currentKeyPair.keyPair = keyPair;
        // Backlog 0 lets the system pick its default queue length.
        final var server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext(currentKeyPair)));
        // The "/" context matches every request path, so handle answers them all.
        server.createContext("/", this);
        // A cached pool runs each exchange on an idle thread, or on a new one when none is idle.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // From here on, httpsTlsKeyPairChange receives the store's new pairs.
        store.addListener(this);
    }

    /** New connections present the new key pair. */
    @Override
    public void httpsTlsKeyPairChange(TlsKeyPair keyPair) {
        currentKeyPair.keyPair = keyPair;
    }

    /** A server-side TLS context that presents the key pair. */
    public static SSLContext createSslContext(TlsKeyPair keyPair) throws GeneralSecurityException {
        // A fresh key manager that no listener updates, so the context always presents this one
        // pair.
        final var keyManager = new CurrentKeyPair();
        keyManager.keyPair = keyPair;
        return createSslContext(keyManager);
    }

    private static SSLContext createSslContext(CurrentKeyPair keyManager) throws GeneralSecurityException {
        final var sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make JSSE use its defaults; only the server
        // side is supplied here.
        sslContext.init(new KeyManager[] {keyManager}, null, null);
        return sslContext;
    }

    // Presents whichever key pair is current when a handshake asks for it.
    private static final class CurrentKeyPair extends X509ExtendedKeyManager {

        /**
         * A single alias, because the manager holds one pair.
         */
        private static final String ALIAS = "tls";

        /**
         * Volatile, so a handshake on a server thread sees a pair set by another thread.
         */
        volatile TlsKeyPair keyPair;

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            // Matches the key's algorithm: for the RSA key of createSelfSigned, the keyType "RSA"
            // gives "tls" and "EC" gives null, so no EC suite can pick this key.
            return keyType.equals(keyPair.getPrivateKey().getAlgorithm()) ? ALIAS : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // The socket path takes the same choice; the engine argument is never read.
            return chooseEngineServerAlias(keyType, issuers, null);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {ALIAS};
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // Ignores the alias and returns a new array of the current chain on each call.
            return keyPair.getCertificates().toArray(new X509Certificate[0]);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            // The key comes from the same volatile read pattern as the chain, for whatever pair is
            // current.
            return keyPair.getPrivateKey();
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // Server only: there are no client aliases, so this returns null.
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    protected static void respond(HttpExchange exchange, int status, String html) throws IOException {
        // The length sent must be in bytes: "é" is one character but two UTF-8 bytes.
        final var body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The exact length sets a fixed Content-Length; every body sent here is non-empty, so the
        // length is never 0, which would mean chunked.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream ends the exchange.
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A self-signed certificate for localhost with a new 2048-bit RSA key. */
    public static TlsKeyPair createSelfSigned(Instant now) throws GeneralSecurityException, IOException {
        final var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final var keys = generator.generateKeyPair();
        final var name = new X500Name("CN=localhost");
        // The serial is the creation time in epoch milliseconds, and the certificate is valid from
        // now for 825 days.
        final var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now), Date.from(now.plus(Duration.ofDays(825))), name, keys.getPublic());
        // A non-critical subject alternative name with the DNS name localhost; issuer and subject
        // are the same name, which makes the certificate self-signed.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        try {
            // Signed with its own private key.
            final var signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
            final var certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            return new TlsKeyPair(List.of(certificate), keys.getPrivate());
        } catch (OperatorCreationException e) {
            // Wrapped so that callers handle a single checked exception type.
            throw new GeneralSecurityException(e);
        }
    }
}
