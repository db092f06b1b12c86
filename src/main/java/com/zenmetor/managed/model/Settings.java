/*
 * JPA entity for general settings: time zone, SMTP and syslog switches, audit log retention, user
 * language and sign-in lockout limits.
 */
package com.zenmetor.managed.model;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.Instant;

@Entity
public class Settings extends BaseEntity {

    /**
     * Each policy carries its span in days. PeriodicTask deletes audit entries older than now
     * minus that span, for example 30 days for DAYS_30.
     */
    public enum LogRetentionPolicy {
        DAYS_7(7), DAYS_30(30), DAYS_90(90), DAYS_365(365);

        public final int days;

        LogRetentionPolicy(int days) {
            this.days = days;
        }
    }

    public String timeZone;

    public boolean smtpEnabled;

    public boolean syslogEnabled;

    /**
     * Stored by constant name, not by ordinal.
     */
    @Enumerated(EnumType.STRING)
    public LogRetentionPolicy logRetentionPolicy;

    public String userLanguageTag;

    public int maxFailedLoginAttempts;

    public int failedLoginAttemptsTimeoutMinutes;

    protected Settings() {
    }

    public Settings(String id, Instant created) {
        super(id, created);
    }
}
