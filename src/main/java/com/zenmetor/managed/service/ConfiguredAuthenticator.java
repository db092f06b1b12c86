/*
 * Authenticator that keeps a client id, a settings repository and a mailer factory, all set once
 * in the constructor; it adds no methods of its own.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.MailerFactory;

public class ConfiguredAuthenticator implements Authenticator {

    private final String clientId;

    private final SettingsRepository settingsRepository;

    private final MailerFactory mailerFactory;

    public ConfiguredAuthenticator(String clientId, SettingsRepository settingsRepository, MailerFactory mailerFactory) {
        this.clientId = clientId;
        this.settingsRepository = settingsRepository;
        this.mailerFactory = mailerFactory;
    }
}
