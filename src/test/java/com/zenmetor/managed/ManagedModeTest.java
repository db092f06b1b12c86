/*
 * Checks the managed-host mode from outside and the snapshot classes directly. The first test
 * starts the service as a separate process with a marker file present and plants a locked
 * administrator through JDBC. It then sends commands over a Unix domain socket and checks the
 * database and that no password file was generated. The second test seals a snapshot into a token
 * and checks loading, importing, refusal under a wrong key, and loading again from the imported
 * handle.
 */
package com.zenmetor.managed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.service.SnapshotImporter;
import com.zenmetor.managed.service.SnapshotLoader;
import com.zenmetor.managed.service.SnapshotSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Arrays;

import org.apache.commons.codec.digest.Crypt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagedModeTest {

    @TempDir
    Path directory;

    /**
     * One connection per command: writes the command and a newline, then returns the first reply
     * line, or null when the connection ends without one.
     */
    private static String send(String command) throws Exception {
        try (var channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(UnixDomainSocketAddress.of("/tmp/managed.sock"));
            channel.write(ByteBuffer.wrap((command + "\n").getBytes(StandardCharsets.UTF_8)));
            return new BufferedReader(new InputStreamReader(Channels.newInputStream(channel))).readLine();
        }
    }

    @Test
    void managedHostUnlocksTheAdministratorOverItsSocket() throws Exception {
        final var marker = Path.of("/tmp/managed-host");
        final var url = "jdbc:sqlite:" + directory.resolve("managed.db");
        final var port = Support.freePort();
        // The marker is created before the process starts and removed in finally, so it does not
        // carry over into other tests.
        Files.writeString(marker, "");
        final var process = Support.start(Support.config(directory, url, port, ""));
        try {
            Support.awaitAdmin(process, port);
            try (var connection = DriverManager.getConnection(url)) {
                // An administrator with 10 failed sign-ins, locked for one hour (3,600,000 ms)
                // from now, with times in epoch milliseconds.
                final var insert = connection.prepareStatement("insert into administrator "
                        + "(id, created, username, failed_login_attempts, locked_until) values (?, ?, ?, ?, ?)");
                insert.setString(1, "a1");
                insert.setLong(2, System.currentTimeMillis());
                insert.setString(3, "admin");
                insert.setInt(4, 10);
                insert.setLong(5, System.currentTimeMillis() + 3_600_000);
                insert.executeUpdate();

                // status gets no reply line, while unlock answers with an ok status object.
                assertNull(send("status"));
                assertEquals("{\"status\":\"ok\"}", send("unlock"));

                final var administrator = connection.createStatement()
                        .executeQuery("select failed_login_attempts, locked_until from administrator");
                administrator.next();
                // Unlock sets the count to 0, clears the lock time and writes exactly one audit
                // row, with actor SYSTEM.
                assertEquals(0, administrator.getInt(1));
                assertNull(administrator.getObject(2));
                final var audit = connection.createStatement().executeQuery("select actor from admin_log");
                assertTrue(audit.next());
                assertEquals("SYSTEM", audit.getString(1));
                assertFalse(audit.next());
            }
            // In this mode no admin password file is created.
            assertFalse(Files.exists(directory.resolve("admin-password")));
        } finally {
            Support.stop(process);
            Files.deleteIfExists(marker);
        }
    }

    @Test
    void snapshotsAreLoadedImportedAndRefusedUnderAWrongKey() throws Exception {
        final var random = new SecureRandomSource();
        // Two independent random 32-byte AES keys: one seals the token, and the other must fail to
        // open it.
        final var key = new byte[32];
        final var wrongKey = new byte[32];
        random.fillRandom(key);
        random.fillRandom(wrongKey);
        final var token = directory.resolve("migration.token");
        final var snapshot = "{\"username\":\"admin\",\"password\":\"" + Crypt.crypt("migrated") + "\"}";
        Files.write(token, SnapshotSource.seal(key, snapshot.getBytes(StandardCharsets.UTF_8), random));
        final var host = new ManagedHost(directory, directory.resolve("c.pem"), directory.resolve("k.pem"));

        assertNull(new SnapshotLoader(key, directory.resolve("absent.token"), host).load());
        // A wrong key is refused and leaves the host unable to verify the migrated password.
        assertEquals("refused", new SnapshotLoader(wrongKey, token, host).load().getLabel());
        assertFalse(host.verifyPassword("admin", "migrated"));
        assertEquals("loaded", new SnapshotLoader(key, token, host).load().getLabel());
        // After loading under the right key, admin verifies with the migrated password but not
        // with another, and another username does not verify.
        assertTrue(host.verifyPassword("admin", "migrated"));
        assertFalse(host.verifyPassword("admin", "wrong"));
        assertFalse(host.verifyPassword("other", "migrated"));

        final var handle = directory.resolve("snapshot.dat");
        assertEquals("refused", new SnapshotImporter(wrongKey, token, handle, random).load().getLabel());
        // A refused import writes nothing to the handle.
        assertFalse(Files.exists(handle));
        assertEquals("imported", new SnapshotImporter(key, token, handle, random).load().getLabel());
        // The imported file differs from the token because it is sealed again with a fresh nonce,
        // yet a new host loads it under the same key like any token.
        assertFalse(Arrays.equals(Files.readAllBytes(token), Files.readAllBytes(handle)));
        final var restarted = new ManagedHost(directory, directory.resolve("c.pem"), directory.resolve("k.pem"));
        assertEquals("loaded", new SnapshotLoader(key, handle, restarted).load().getLabel());
        assertTrue(restarted.verifyPassword("admin", "migrated"));
    }
}
