/*
 * Builds SmtpMailer instances from connection settings and keeps one process-wide test-mode flag.
 * The static block sets that flag to true when the class loads, so isProduction returns false
 * until setTestMode(false) is called.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.config.Settings;
import com.zenmetor.managed.api.MailerFactory;

import java.security.cert.X509Certificate;
import java.util.List;

public class MailerFactoryImpl implements MailerFactory {

    /**
     * SmtpMailer puts this value into three of its session properties.
     */
    static final Integer defaultTimeout = 5_000;

    @Override
    public SmtpMailer createMailer(String host, Integer port, Settings.SmtpTransport transport, String username,
            String password, boolean checkCertificates, List<X509Certificate> certificates) {
        return new SmtpMailer(host, port, transport, username, password, checkCertificates, certificates);
    }

    public static void setTestMode(boolean testMode) {
        MailerFactoryImpl.testMode = testMode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isProduction() {
        return !isTestMode();
    }

    static {
        setTestMode(true);
    }

    private static boolean testMode;

}
