/*
 * Helpers for end-to-end tests: picking free ports, writing a config file, starting the program in
 * a separate JVM and calling its admin server over HTTPS. Callers write a config with config,
 * launch with start, wait with awaitAdmin, then use status, body or served, and end with stop.
 * Output of the child process goes to out.log beside the config, which log reads back.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.security.tls.TrustManagerBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Starts the program as a user does and talks HTTPS to it. */
final class Support {

    static int freePort() throws IOException {
        // Binding port 0 and closing the socket returns a port that was free at that moment;
        // another process may still take it before it is used.
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Path config(Path directory, String databaseUrl, int adminPort, String more) throws IOException {
        Files.createDirectories(directory);
        // Writes managed.conf with the database URL, the given admin port, a fresh enrollment
        // port, and the text of more appended verbatim.
        return Files.writeString(directory.resolve("managed.conf"), "database.url = \"" + databaseUrl + "\"\n"
                + "admin.port = " + adminPort + "\nenrollment.port = " + freePort() + "\n" + more);
    }

    static Process start(Path config, String... jvmOptions) throws IOException {
        final var command = new java.util.ArrayList<String>();
        // Uses the java binary of the running JVM and its class path, so the child runs Managed
        // with the same classes as the tests.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // JVM options go before -cp so they apply to the JVM rather than being passed to the
        // program.
        command.addAll(java.util.List.of(jvmOptions));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), Managed.class.getName()));
        if (config != null) {
            command.add(config.toString());
        }
        // Without a config the output goes to a temporary file, which log cannot find because it
        // only looks next to a config.
        final var log = config == null ? Files.createTempFile("managed", ".log") : config.resolveSibling("out.log");
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    static String log(Path config) throws IOException {
        return Files.readString(config.resolveSibling("out.log"));
    }

    /** Waits until the admin server answers; fails when the process ends first. */
    static void awaitAdmin(Process process, int port) throws Exception {
        // Polls every 250 ms for at most 90 seconds.
        final var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
        while (System.nanoTime() < deadline) {
            // Checked before every attempt so a startup failure is reported with its exit code at
            // once rather than after the full wait.
            if (!process.isAlive()) {
                throw new AssertionError("the program ended with " + process.exitValue());
            }
            try {
                // Any HTTP status counts as an answer: without credentials getResponseCode returns
                // a 4xx code instead of throwing, and only a connection failure throws IOException
                // and leads to another try.
                status(port, null, null);
                return;
            } catch (IOException e) {
                Thread.sleep(250);
            }
        }
        throw new AssertionError("the admin server did not answer");
    }

    static void stop(Process process) throws InterruptedException {
        process.destroy();
        // Asks the process to end and waits at most 20 seconds, without a forced kill afterwards.
        process.waitFor(20, TimeUnit.SECONDS);
    }

    static HttpsURLConnection open(int port, String user, String password) throws Exception {
        final var context = SSLContext.getInstance("TLS");
        context.init(null, TrustManagerBuilder.build(false, null).getTrustManagers(), null);
        final var connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        if (user != null) {
            // Basic authentication header: Base64 of "user:password" in UTF-8, sent only when a
            // user is given.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    static int status(int port, String user, String password) throws IOException {
        try {
            return open(port, user, password).getResponseCode();
        } catch (IOException e) {
            // IOException passes through unchanged so awaitAdmin can tell a server that is not
            // answering yet from other failures, which are wrapped because open declares
            // Exception.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String body(int port, String user, String password) throws Exception {
        // For an error status getInputStream throws instead of returning a body.
        try (var in = open(port, user, password).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static X509Certificate served(int port) throws Exception {
        final var connection = open(port, null, null);
        connection.connect();
        try {
            // Index 0 of the returned chain is the server's own certificate, not an issuer.
            return (X509Certificate) connection.getServerCertificates()[0];
        } finally {
            connection.disconnect();
        }
    }

    private Support() {
    }
}
