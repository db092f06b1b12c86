/*
 * Holds the SmtpTransport enum with three transport kinds; the class itself can't be instantiated.
 */
package com.zenmetor.managed.config;

public final class Settings {

    public enum SmtpTransport {
        SMTP, SMTPS, SMTP_STARTTLS
    }

    private Settings() {
    }
}
