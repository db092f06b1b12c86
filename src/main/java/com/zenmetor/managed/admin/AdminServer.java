/*
 * Serves an HTTPS admin page behind HTTP Basic sign-in, using the listening and TLS setup of
 * HttpsEndpoint. Every request runs handle, which answers 401 with a Basic challenge unless
 * signedIn accepts the Authorization header. signedIn passes the decoded username and password to
 * verifyPassword on the store of the installed ApplicationContext.
 */
package com.zenmetor.managed.admin;

import com.zenmetor.managed.context.ContextInstaller;
import com.zenmetor.managed.security.tls.HttpsEndpoint;

import com.sun.net.httpserver.HttpExchange;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * The admin portal: each request signs in with the administrator's credentials (HTTP Basic).
 */
@ApplicationScoped
public class AdminServer extends HttpsEndpoint {

    public void start(AdminProtocol protocol, int port) throws IOException, GeneralSecurityException {
        listen(port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Administration\"");
            respond(exchange, 401, "<html><body><h1>Sign in required</h1></body></html>");
            return;
        }
        respond(exchange, 200, "<html><body><h1>Administration</h1><p>You are signed in.</p></body></html>");
    }

    /**
     * Splits at the first colon, so "admin:a:b" gives the user "admin" and the password "a:b".
     * colon > 0 rejects a missing colon (-1) and an empty username.
     */
    private static boolean signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        final String credentials;
        try {
            // Six is the length of "Basic ". Invalid Base64 makes decode throw, which counts as
            // not signed in.
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        final var colon = credentials.indexOf(':');
        return colon > 0 && ContextInstaller.get().store()
                .verifyPassword(credentials.substring(0, colon), credentials.substring(colon + 1));
    }
}
