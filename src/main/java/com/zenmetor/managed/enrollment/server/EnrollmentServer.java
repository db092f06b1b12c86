/*
 * Serves the enrollment portal page over HTTPS, using the listening and TLS setup of
 * HttpsEndpoint. For each request, handle opens the injected repository and reads the portal and
 * organization settings. It builds the page only when the portal is enabled, and it answers after
 * the repository is closed.
 */
package com.zenmetor.managed.enrollment.server;

import com.zenmetor.managed.security.tls.HttpsEndpoint;
import com.zenmetor.managed.service.SettingsRepository;

import com.sun.net.httpserver.HttpExchange;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The enrollment portal: the organization's page while the portal is enabled, 404 otherwise.
 */
@ApplicationScoped
public class EnrollmentServer extends HttpsEndpoint {

    @Inject
    SettingsRepository settingsRepository;

    public void start(EnrollmentProtocol protocol, int port) throws IOException, GeneralSecurityException {
        listen(port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String page = null;
        final var repository = settingsRepository;
        // try-with-resources closes the repository once the reads are done, even when they throw,
        // so it isn't held open while the response is written.
        try (repository) {
            repository.begin();
            final var portal = repository.getEnrollmentPortalSettings();
            final var organization = repository.getOrganizationSettings();
            // A missing portal row, a disabled portal or a missing organization leaves page null,
            // which gives a 404.
            if (portal != null && portal.enabled && organization != null) {
                // A null name renders as an empty heading.
                final var name = organization.name == null ? "" : organization.name;
                // escapeHtml4 turns a quote in the logo into &quot;, so it can't end the src
                // attribute early; the name is escaped the same way.
                page = "<html><body><img alt=\"logo\" src=\"" + StringEscapeUtils.escapeHtml4(organization.logo)
                        + "\"><h1>" + StringEscapeUtils.escapeHtml4(name) + "</h1><p>Enrollment</p></body></html>";
            }
        }
        if (page == null) {
            respond(exchange, 404, "<html><body><h1>Not found</h1></body></html>");
        } else {
            respond(exchange, 200, page);
        }
    }
}
