/*
 * Writes one AdminLog entry through the injected settings repository. The id comes from
 * IdGenerator with the context's random source, and the time comes from the context's clock. Both
 * are read from ContextInstaller, which must hold a context.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.context.ContextInstaller;
import com.zenmetor.managed.model.AdminLog;
import com.zenmetor.managed.util.IdGenerator;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

/**
 * Writes AdminLog entries in the open transaction of the settings repository.
 */
@ApplicationScoped
public class AuditLog {

    @Inject
    SettingsRepository settingsRepository;

    /**
     * Only saves the entry; the caller must already have begun the repository's transaction.
     */
    public void log(AdminLog.Actor actor, String message) {
        final var context = ContextInstaller.get();
        settingsRepository.save(
                new AdminLog(IdGenerator.generateId(context.random()), context.clock().now(), actor, message));
    }
}
