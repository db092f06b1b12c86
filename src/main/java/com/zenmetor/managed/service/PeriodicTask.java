/*
 * Runnable that opens the settings repository, reads the settings and bulk-deletes the AdminLog
 * rows created before the retention cutoff. It does nothing when there are no settings or no
 * retention policy. A runtime failure is logged instead of thrown.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.Clock;
import com.zenmetor.managed.api.ConfigProperties;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hourly upkeep: drops the audit log entries that the settings' retention policy no longer keeps.
 */
public class PeriodicTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PeriodicTask.class);

    private final SettingsRepository settingsRepository;

    private final Clock clock;

    private final ConfigProperties config;

    public PeriodicTask(SettingsRepository settingsRepository, Clock clock, ConfigProperties config) {
        this.settingsRepository = settingsRepository;
        this.clock = clock;
        this.config = config;
    }

    @Override
    public void run() {
        // try-with-resources closes the repository after every run, including the early return and
        // a failure.
        try (settingsRepository) {
            settingsRepository.begin();
            final var settings = settingsRepository.getSettings();
            // With no settings row or no policy set, nothing is deleted.
            if (settings == null || settings.logRetentionPolicy == null) {
                return;
            }
            // With DAYS_7, the cutoff is now minus 7 days. The comparison is strict, so an entry
            // created exactly at the cutoff is kept.
            final var cutoff = clock.now().minus(Duration.ofDays(settings.logRetentionPolicy.days));
            // A JPQL bulk delete removes the rows in the database without loading them as
            // entities; executeUpdate returns how many were removed.
            final var removed = settingsRepository.entityManager()
                    .createQuery("delete from AdminLog l where l.created < :cutoff")
                    .setParameter("cutoff", cutoff)
                    .executeUpdate();
            log.debug("Removed {} audit log entries older than {}", removed, cutoff);
        } catch (RuntimeException e) {
            // A failed run must not cancel the schedule.
            log.error("Periodic task failed", e);
        }
    }
}
