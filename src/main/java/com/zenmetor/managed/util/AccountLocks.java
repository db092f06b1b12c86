/*
 * Unlocks an administrator: it clears the lock time and the failed sign-in count, merges the
 * entity through the repository, then writes an audit entry with the actor and reason. Without
 * begin() on this thread, save() throws IllegalStateException.
 */
package com.zenmetor.managed.util;

import com.zenmetor.managed.model.AdminLog;
import com.zenmetor.managed.model.Administrator;
import com.zenmetor.managed.service.AuditLog;
import com.zenmetor.managed.service.SettingsRepository;

public final class AccountLocks {

    /** Clears the administrator's lock and failed sign-ins, in the repository's open transaction. */
    public static void removeAccountLock(SettingsRepository settingsRepository, AuditLog auditLog,
            Administrator administrator, AdminLog.Actor actor, String reason) {
        administrator.lockedUntil = null;
        administrator.failedLoginAttempts = 0;
        settingsRepository.save(administrator);
        auditLog.log(actor, "Account lock of " + administrator.username + " removed: " + reason);
    }

    private AccountLocks() {
    }
}
