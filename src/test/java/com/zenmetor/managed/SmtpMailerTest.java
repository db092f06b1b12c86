/*
 * Tests the SMTP mailer from MailerFactoryImpl against a GreenMail server that offers plain SMTP
 * and SMTPS on free loopback ports, with a fresh server started before each test and stopped after
 * it. One test sends through every transport and then checks what arrived. The other checks that a
 * bad password, a certificate that does not match and a port with no listener each end in an
 * exception. STARTTLS is covered by startTlsRelay, a one-shot relay that runs the upgrade itself
 * and then forwards the decrypted session to GreenMail's plain SMTP port.
 */
package com.zenmetor.managed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmetor.managed.api.AuthFailureException;
import com.zenmetor.managed.api.MailException;
import com.zenmetor.managed.config.Settings.SmtpTransport;
import com.zenmetor.managed.security.tls.HttpsEndpoint;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmtpMailerTest {

    private GreenMail greenMail;

    private final MailerFactoryImpl factory = new MailerFactoryImpl();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick each port, so parallel or repeated runs do not clash; the smtp
        // setup serves plaintext and the smtps setup serves implicit TLS.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(Support.freePort(), "127.0.0.1", "smtp"),
                new ServerSetup(Support.freePort(), "127.0.0.1", "smtps")});
        // Registers login "user" with password "secret" for the sender address, so AUTH with those
        // credentials succeeds and any other password is rejected.
        greenMail.setUser("sender@example.org", "user", "secret");
        greenMail.start();
    }

    @AfterEach
    void stopServer() {
        greenMail.stop();
    }

    @Test
    void sendsOverEachTransport() throws Exception {
        final var smtp = greenMail.getSmtp().getPort();
        final var authenticated = factory.createMailer("127.0.0.1", smtp, SmtpTransport.SMTP, "user", "secret", true, null);
        authenticated.testConnection();
        // The two addresses share one comma-separated string; GreenMail stores one copy per
        // recipient, which is why "Hello" appears twice among the received subjects.
        authenticated.sendMail("a@example.org, b@example.org", "sender@example.org", "reply@example.org", "Hello", "Body");
        // Null user and password send without logging in, which the plain port accepts.
        factory.createMailer("127.0.0.1", smtp, SmtpTransport.SMTP, null, null, true, null)
                .sendMail("a@example.org", "sender@example.org", "reply@example.org", "Plain", "Body");
        factory.createMailer("127.0.0.1", greenMail.getSmtps().getPort(), SmtpTransport.SMTPS, "user", "secret", false,
                null).sendMail("a@example.org", "sender@example.org", "reply@example.org", "Secure", "Body");
        // The mailer connects to the relay port, not GreenMail, so the STARTTLS upgrade is done
        // against the relay's self-signed certificate.
        factory.createMailer("127.0.0.1", startTlsRelay(smtp), SmtpTransport.SMTP_STARTTLS, "user", "secret", false,
                null).sendMail("a@example.org", "sender@example.org", "reply@example.org", "Upgraded", "Body");

        final var subjects = new ArrayList<String>();
        MimeMessage first = null;
        for (var message : greenMail.getReceivedMessages()) {
            subjects.add(message.getSubject());
            // Both "Hello" copies carry the same headers, so it does not matter which one the loop
            // keeps.
            first = "Hello".equals(message.getSubject()) ? message : first;
        }
        // Sorting removes any dependence on arrival order: four sends yield five messages,
        // compared here as one sorted list.
        Collections.sort(subjects);
        assertEquals(List.of("Hello", "Hello", "Plain", "Secure", "Upgraded"), subjects);
        assertArrayEquals(new Address[] {new InternetAddress("a@example.org"), new InternetAddress("b@example.org")},
                first.getAllRecipients());
        assertArrayEquals(new Address[] {new InternetAddress("sender@example.org")}, first.getFrom());
        assertArrayEquals(new Address[] {new InternetAddress("reply@example.org")}, first.getReplyTo());
        assertEquals("Body", GreenMailUtil.getBody(first).trim());
    }

    @Test
    void refusesAWrongPasswordAnUntrustedCertificateAndAMissingServer() throws Exception {
        assertThrows(AuthFailureException.class, () -> factory.createMailer("127.0.0.1", greenMail.getSmtp().getPort(),
                SmtpTransport.SMTP, "user", "wrong", true, null).testConnection());
        // A freshly generated self-signed chain that GreenMail's SMTPS port does not present, so
        // checking the server against it must fail.
        final var other = HttpsEndpoint.createSelfSigned(Instant.now()).getCertificates();
        assertThrows(MailException.class, () -> factory.createMailer("127.0.0.1", greenMail.getSmtps().getPort(),
                SmtpTransport.SMTPS, "user", "secret", true, other).testConnection());
        // The port from freePort has already been closed again, so normally nothing is listening
        // there and the connection attempt fails.
        assertThrows(MailException.class, () -> factory.createMailer("127.0.0.1", Support.freePort(),
                SmtpTransport.SMTP, null, null, true, null).testConnection());
    }

    /** Answers one client up to STARTTLS itself, then relays the secured session to GreenMail's plain SMTP. */
    private static int startTlsRelay(int smtpPort) throws Exception {
        // The socket is bound before the thread starts, so a client that connects before accept
        // runs waits in the backlog instead of being refused.
        final var server = new ServerSocket(0);
        final var tls = HttpsEndpoint.createSslContext(HttpsEndpoint.createSelfSigned(Instant.now())).getSocketFactory();
        final var relay = new Thread(() -> {
            // The server socket is among the resources, so it closes after one client: each relay
            // serves a single session.
            try (server; var client = server.accept(); var upstream = new Socket("127.0.0.1", smtpPort)) {
                final var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                client.getOutputStream().write("220 relay\r\n".getBytes(StandardCharsets.US_ASCII));
                // Discards the client's EHLO line.
                in.readLine();
                // Multiline EHLO reply advertising STARTTLS, which is what makes the client send
                // the STARTTLS command read next.
                client.getOutputStream().write("250-relay\r\n250 STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
                in.readLine();
                client.getOutputStream().write("220 go ahead\r\n".getBytes(StandardCharsets.US_ASCII));
                // Wraps the already connected socket; false keeps the plain socket open when the
                // TLS layer closes, and the try block closes it.
                final var secure = (SSLSocket) tls.createSocket(client, null, client.getPort(), false);
                // Makes the relay the TLS server side; the handshake runs on the first read or
                // write through the secure streams.
                secure.setUseClientMode(false);
                final var fromServer = upstream.getInputStream();
                // Drops GreenMail's greeting up to the first newline, because the client already
                // got the relay's; after TLS the client sends EHLO again, and GreenMail answers
                // that directly.
                while (fromServer.read() != '\n') {
                    // GreenMail's greeting: the client has had the relay's
                }
                // Client-to-server bytes are copied on a second thread while this thread copies
                // server to client, so neither direction blocks the other.
                final var toServer = new Thread(() -> {
                    try {
                        secure.getInputStream().transferTo(upstream.getOutputStream());
                    } catch (IOException e) {
                        // the session ended
                    }
                });
                toServer.setDaemon(true);
                toServer.start();
                // Returns once GreenMail closes its side, after which the try block closes all
                // three sockets.
                fromServer.transferTo(secure.getOutputStream());
            } catch (IOException e) {
                // the session ended
            }
        });
        relay.setDaemon(true);
        relay.start();
        return server.getLocalPort();
    }
}
