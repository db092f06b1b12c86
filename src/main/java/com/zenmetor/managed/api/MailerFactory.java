/*
 * Builds a MailSender from a host, port, SMTP transport and login, plus a certificate-check flag
 * and a list of certificates.
 */
package com.zenmetor.managed.api;

import com.zenmetor.managed.config.Settings;

import java.security.cert.X509Certificate;
import java.util.List;

public interface MailerFactory {

    MailSender createMailer(String host, Integer port, Settings.SmtpTransport transport, String username,
            String password, boolean checkCertificates, List<X509Certificate> certificates);
}
