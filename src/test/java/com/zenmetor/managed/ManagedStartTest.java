/*
 * Starts the service as separate processes through Support and checks what it leaves behind. The
 * tests cover refusal of a missing argument and of unusable database URLs, with exit code 255 and
 * a log. A first SQLite start must generate the admin password, the TLS files, a change record and
 * one row per settings table, and a second start with migrations off must keep all of these. The
 * tests also start the service against a MariaDB server under two schemes and check the nested-jar
 * bean archive handler.
 */
package com.zenmetor.managed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ManagedStartTest {

    @TempDir
    Path directory;

    @Test
    void refusesAMissingArgumentAndUnusableDatabaseUrls() throws Exception {
        final var noArgument = Support.start(null);
        // Exit code 255 within 60 seconds when no config path is given.
        assertTrue(noArgument.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, noArgument.exitValue());
        for (var url : new String[] {"no-scheme", "jdbc:postgresql://127.0.0.1/test"}) {
            // Each URL gets its own directory named by its first four characters, "no-s" and
            // "jdbc", so the two runs share no files.
            final var config = Support.config(directory.resolve(url.substring(0, 4)), url, Support.freePort(), "");
            final var process = Support.start(config);
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(255, process.exitValue(), url);
            // A refused start must still write something to its log.
            assertFalse(Support.log(config).isBlank());
        }
    }

    @Test
    void firstStartOnSqliteMakesEverythingAndASecondStartKeepsIt() throws Exception {
        final var port = Support.freePort();
        final var url = "jdbc:sqlite:" + directory.resolve("managed.db");
        var config = Support.config(directory, url, port, "");
        var process = Support.start(config);
        Support.awaitAdmin(process, port);
        // The generated password is the last space-separated word on the first log line that
        // mentions password.
        final var passwordLine = Support.log(config).lines().filter(l -> l.contains("password")).findFirst();
        final var password = passwordLine.orElseThrow().substring(passwordLine.get().lastIndexOf(' ') + 1);
        assertEquals(200, Support.status(port, "admin", password));
        assertEquals(401, Support.status(port, "admin", password + "x"));
        // The file keeps a hash starting with $, not the password itself.
        assertTrue(Files.readString(directory.resolve("admin-password")).startsWith("$"));
        final var certificate = Files.readAllBytes(directory.resolve("tls-certificate.pem"));
        assertTrue(Files.exists(directory.resolve("tls-key.pem")));
        assertTrue(Files.exists(directory.resolve("data").resolve("records.json")));
        assertTrue(process.isAlive());
        Support.stop(process);
        assertRows(url, 1);

        // Second start on the same database, directory and port, with migrations switched off.
        config = Support.config(directory, url, port, "database.migrations = false\n");
        process = Support.start(config);
        Support.awaitAdmin(process, port);
        final var log = Support.log(config);
        // No new password is logged and no migration tool output appears.
        assertFalse(log.contains("password"), log);
        assertFalse(log.contains("flywaydb"), log);
        // The certificate file is unchanged, and it is the certificate served on the admin port.
        assertArrayEquals(certificate, Files.readAllBytes(directory.resolve("tls-certificate.pem")));
        assertEquals(new com.zenmetor.managed.util.pem.PemReader().readCertificates(new String(certificate)).get(0),
                Support.served(port));
        assertEquals(200, Support.status(port, "admin", password));
        Support.stop(process);
        // Still one row per table and one change record, so the second start added none.
        assertRows(url, 1);
        assertEquals(1, com.zenmetor.managed.service.ChangeRecord.readAll(directory.resolve("data")).size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"mariadb", "mysql"})
    void startsOnTheMariadbServer(String scheme) throws Exception {
        final var database = "managed_" + scheme;
        // The database is dropped and created again so that each scheme starts from empty.
        try (var connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root")) {
            connection.createStatement().execute("drop database if exists " + database);
            connection.createStatement().execute("create database " + database);
        }
        final var url = "jdbc:" + scheme + "://127.0.0.1:3306/" + database + "?user=root";
        final var port = Support.freePort();
        final var process = Support.start(Support.config(directory, url, port, ""));
        Support.awaitAdmin(process, port);
        // A request without credentials gets 401 on this database too.
        assertEquals(401, Support.status(port, null, null));
        Support.stop(process);
        assertRows(url, 1);
    }

    @Test
    void findsTheClassesOfAJarWhosePathCarriesTheNestedPrefix() throws Exception {
        // The manifest attribute and the entry name come from the handler's private strings, and
        // the jar path is prefixed by its nestedPrefix; exactly one class must be found.
        final var strings = (String[]) handlerField("strings");
        final var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(strings[5], "1");
        final var jar = directory.resolve("beans.jar");
        try (var out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(strings[1] + "a/B" + strings[9]));
        }
        final var archive = new NestedJarBeanArchiveHandler().handle(handlerField("nestedPrefix") + jar.toString());
        assertEquals(1, archive.getClasses().size());
    }

    private static Object handlerField(String name) throws ReflectiveOperationException {
        // Reads a private static field, hence get(null).
        final var field = NestedJarBeanArchiveHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Expects the given row count in each settings table and in organization_settings, whose
     * longest api_key must be 64 characters.
     */
    private static void assertRows(String url, int expected) throws Exception {
        try (var connection = DriverManager.getConnection(url)) {
            for (var table : new String[] {"settings", "administrator_settings", "enrollment_portal_settings"}) {
                final var rows = connection.createStatement().executeQuery("select count(*) from " + table);
                rows.next();
                assertEquals(expected, rows.getInt(1), table);
            }
            final var organization = connection.createStatement()
                    .executeQuery("select count(*), max(length(api_key)) from organization_settings");
            organization.next();
            assertEquals(expected, organization.getInt(1));
            assertEquals(64, organization.getInt(2));
        }
    }
}
