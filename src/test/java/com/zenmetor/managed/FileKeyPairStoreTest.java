/*
 * Exercises a FileKeyPairStore over a temporary directory, along with KeyPairBuilder and
 * ConfigFileSettings. In the tail test, a Lines handler queues the lines it is given and reports
 * done once the test sets its flag. The test then calls the store's private pruneTailers by
 * reflection to check that a done handler stops receiving lines. The other tests check which files
 * the store lists and opens, that key pairs hand out copies, and that config substitutions
 * resolve.
 */
package com.zenmetor.managed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmetor.managed.api.LineHandler;
import com.zenmetor.managed.api.ManagedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileKeyPairStoreTest {

    @TempDir
    Path directory;

    /**
     * The certificate, key and password paths are only named; none of these files is created.
     */
    private FileKeyPairStore store() {
        return new FilePasswordChecker(directory, directory.resolve("c.pem"), directory.resolve("k.pem"),
                directory.resolve("password"));
    }

    /** Collects lines until it is marked done. */
    static final class Lines implements LineHandler {
        /**
         * A blocking queue lets the test wait with poll for lines delivered after an append.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * volatile, so that a change made by the test is seen by whichever thread calls the
         * handler.
         */
        volatile boolean done;

        public boolean handle(List<String> last) {
            lines.addAll(last);
            return done;
        }

        public boolean isDone() {
            return done;
        }

        public boolean handleLine(String line) {
            return lines.add(line);
        }

        public void onFileNotFound() {
        }

        public void onFileRotated() {
        }

        public void handleError(Exception e) {
        }
    }

    @Test
    void tailsTheLastLinesThenAppendedOnesUntilTheHandlerIsDone() throws Exception {
        final var log = Files.writeString(directory.resolve("a.log"), "1\n2\n3\n4\n");
        final var store = store();
        final var live = new Lines();
        final var finished = new Lines();
        store.tailFile(Path.of("a.log"), 2, live);
        store.tailFile(Path.of("a.log"), 1, finished);
        // Checked straight after tailFile, so the requested last lines must be handed over before
        // it returns: two of the four lines give 3 and 4, and one gives 4.
        assertEquals(List.of("3", "4"), List.copyOf(live.lines));
        assertEquals(List.of("4"), List.copyOf(finished.lines));
        finished.done = true;
        // Pause before pruning; after pruning, only the live handler should receive new lines.
        Thread.sleep(500);
        final var prune = FileKeyPairStore.class.getDeclaredMethod("pruneTailers");
        prune.setAccessible(true);
        prune.invoke(store);
        live.lines.clear();
        finished.lines.clear();
        Files.writeString(log, "5\n", StandardOpenOption.APPEND);
        // Waits up to 10 seconds for the appended line to reach the live handler. The later pause
        // gives the pruned handler a chance to receive it too, which the empty check rules out.
        assertEquals("5", live.lines.poll(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        assertTrue(finished.lines.isEmpty());
    }

    @Test
    void listsAndOpensOnlyTheLogFiles() throws Exception {
        Files.writeString(directory.resolve("a.log"), "line\n");
        Files.writeString(directory.resolve("b.txt"), "other\n");
        final var store = store();
        // Only the .log file is listed, as a path relative to the directory; the .txt file and a
        // missing file are refused, for opening and for tailing, with ManagedException.
        assertEquals(List.of(Path.of("a.log")), store.listFiles());
        try (var in = store.openFile(Path.of("a.log"))) {
            assertEquals("line\n", new String(in.readAllBytes()));
        }
        assertThrows(ManagedException.class, () -> store.openFile(Path.of("b.txt")));
        assertThrows(ManagedException.class, () -> store.openFile(Path.of("missing.log")));
        assertThrows(ManagedException.class, () -> store.tailFile(Path.of("b.txt"), 1, new Lines()));
        assertFalse(store.getTrustedIssuers().isEmpty());
    }

    @Test
    void keyPairKeepsConfiguredKeysAndGeneratesFreshOnes() {
        final var configured = new byte[] {1, 2, 3};
        final var builder = new KeyPairBuilder(new SecureRandomSource()).withPublicKey(configured);
        final var first = builder.build();
        final var second = builder.build();
        // Each build keeps the configured public key and gets a fresh 64-byte private key. The
        // mutations below show that getPrivateKey hands out a copy and that the caller's array is
        // not shared with the key pair.
        assertArrayEquals(configured, first.getPublicKey());
        assertEquals(64, first.getPrivateKey().length);
        assertFalse(Arrays.equals(first.getPrivateKey(), second.getPrivateKey()));
        final var privateKey = first.getPrivateKey();
        privateKey[0] ^= 1;
        assertFalse(Arrays.equals(privateKey, first.getPrivateKey()));
        configured[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, first.getPublicKey());
    }

    @Test
    void configResolvesSubstitutions() throws Exception {
        final var file = Files.writeString(directory.resolve("managed.conf"), "base = 8443\nadmin.port = ${base}\n");
        // admin.port = ${base} resolves to 8443.
        assertEquals(8443, new ConfigFileSettings(file).getInt("admin.port"));
        assertTrue(new ConfigFileSettings(file).hasPath("admin.port"));
    }
}
