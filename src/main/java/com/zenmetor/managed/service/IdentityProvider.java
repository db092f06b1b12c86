/*
 * Keeps a settings repository and a URL, set once in the constructor.
 */
package com.zenmetor.managed.service;

public class IdentityProvider {

    private final SettingsRepository settingsRepository;

    private final String url;

    public IdentityProvider(SettingsRepository settingsRepository, String url) {
        this.settingsRepository = settingsRepository;
        this.url = url;
    }
}
