package com.zenmetor.managed.auth;

import com.zenmetor.managed.service.IdentityProvider;
import com.zenmetor.managed.service.SettingsRepository;

/**
 * Holds the identity provider that the config enables, and the repository that it reads.
 */
public final class ProviderRegistry {

    private static volatile IdentityProvider identityProvider;

    private static volatile SettingsRepository settingsRepository;

    public static void setIdentityProvider(IdentityProvider identityProvider) {
        ProviderRegistry.identityProvider = identityProvider;
    }

    public static void setSettingsRepository(SettingsRepository settingsRepository) {
        ProviderRegistry.settingsRepository = settingsRepository;
    }

    private ProviderRegistry() {
    }
}
