/*
 * Starts the whole service inside the test JVM from a temporary config, then drives it over HTTPS
 * and through the CDI and store objects it created. It checks basic sign-in on the admin port
 * against the crypt hash written beforehand, and that the enrollment portal turns on once the
 * database setting changes. It also checks live replacement of the served TLS key pair, log
 * listing, and removal of old admin log entries by PeriodicTask.
 */
package com.zenmetor.managed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.context.ContextInstaller;
import com.zenmetor.managed.model.AdminLog;
import com.zenmetor.managed.security.tls.HttpsEndpoint;
import com.zenmetor.managed.service.PeriodicTask;
import com.zenmetor.managed.service.SettingsRepository;

import jakarta.enterprise.inject.spi.CDI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.apache.commons.codec.digest.Crypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Managed.main in this JVM, so that the test reaches the store and the repository it started with. */
class HttpsServersTest {

    @Test
    void serversSignInShowThePortalAndTakeANewKeyPair(@TempDir Path directory) throws Exception {
        final var adminPort = Support.freePort();
        final var enrollmentPort = Support.freePort();
        final var config = Support.config(directory, "jdbc:sqlite:" + directory.resolve("managed.db"), adminPort,
                "enrollment.port = " + enrollmentPort + "\n");
        // Written before main runs, so the admin account signs in with this known password.
        Files.writeString(directory.resolve("admin-password"), Crypt.crypt("right password"));
        Managed.main(config.toString());

        assertEquals(200, Support.status(adminPort, "admin", "right password"));
        // A wrong password, an empty password, another username and no credentials are all
        // expected to get 401.
        assertEquals(401, Support.status(adminPort, "admin", "wrong password"));
        assertEquals(401, Support.status(adminPort, "admin", ""));
        assertEquals(401, Support.status(adminPort, "other", "right password"));
        assertEquals(401, Support.status(adminPort, null, null));

        // 404 while the portal setting is still disabled.
        assertEquals(404, Support.status(enrollmentPort, null, null));
        final var repository = CDI.current().select(SettingsRepository.class).get();
        // The entities returned by the getters are managed, so setting their fields is enough:
        // close() at the end of the block commits the changes without save().
        try (repository) {
            repository.begin();
            repository.getEnrollmentPortalSettings().enabled = true;
            repository.getOrganizationSettings().name = "Example & Co";
        }
        final var page = Support.body(enrollmentPort, null, null);
        // The name must appear HTML-escaped, and the default logo data URI must be in the page.
        assertTrue(page.contains("Example &amp; Co") && page.contains("data:image/svg+xml"), page);

        final var store = (FileKeyPairStore) ContextInstaller.get().store();
        final var keyPair = HttpsEndpoint.createSelfSigned(Instant.now());
        store.saveKeyPair(keyPair);
        // Once listeners are notified, both ports must serve the new certificate without a
        // restart.
        store.notifyListeners();
        assertEquals(keyPair.getCertificates().get(0), Support.served(adminPort));
        assertEquals(keyPair.getCertificates().get(0), Support.served(enrollmentPort));

        Files.writeString(directory.resolve("data").resolve("service.log"), "started\n");
        assertEquals(java.util.List.of(Path.of("service.log")), store.listFiles());

        final var now = Instant.now();
        // The same repository can be begun again because close() cleared the thread's manager.
        try (repository) {
            repository.begin();
            // One entry is 31 days old and one is 29 days old; after the periodic task runs, only
            // the newer one remains.
            repository.save(new AdminLog("expired", now.minus(Duration.ofDays(31)), AdminLog.Actor.SYSTEM, "old"));
            repository.save(new AdminLog("kept", now.minus(Duration.ofDays(29)), AdminLog.Actor.SYSTEM, "new"));
        }
        new PeriodicTask(repository, new SystemClockImpl(), null).run();
        try (repository) {
            repository.begin();
            assertEquals(java.util.List.of("kept"), repository.entityManager()
                    .createQuery("select l.id from AdminLog l", String.class).getResultList());
        }
    }
}
