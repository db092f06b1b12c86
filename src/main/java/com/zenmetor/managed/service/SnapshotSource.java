/*
 * Opens a migration token and hands the decrypted snapshot to a subclass. load() reads the whole
 * token file, takes its first 12 bytes as the AES-GCM nonce, and decrypts and authenticates the
 * rest. A failed decryption becomes a "refused" Status rather than an exception, while read errors
 * and errors from accept() become ManagedException. seal() builds the same layout in reverse, so a
 * sealed array written to a file can be loaded again.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.ManagedException;
import com.zenmetor.managed.api.RandomSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A migration snapshot, taken from its token: a file of a 12-byte nonce followed by the snapshot sealed
 * with AES-GCM under the secret key.
 */
public abstract class SnapshotSource {

    private static final int NONCE_LENGTH = 12;

    protected final byte[] secretKey;

    private final Path migrationToken;

    protected SnapshotSource(byte[] secretKey, Path migrationToken) {
        // Copied so that later changes to the caller's array do not alter the key used here.
        this.secretKey = secretKey.clone();
        this.migrationToken = migrationToken;
    }

    /** The status of the migration, or null when there is no token. */
    public Status load() {
        if (Files.notExists(migrationToken)) {
            return null;
        }
        final byte[] snapshot;
        try {
            final var token = Files.readAllBytes(migrationToken);
            final var cipher = cipher(Cipher.DECRYPT_MODE, secretKey, Arrays.copyOf(token, NONCE_LENGTH));
            // GCM checks the tag while finishing, so a wrong key or altered bytes throw
            // AEADBadTagException, a GeneralSecurityException, which is reported as refused.
            snapshot = cipher.doFinal(token, NONCE_LENGTH, token.length - NONCE_LENGTH);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return new Status("refused", "the token does not open under the key: " + e.getMessage());
        } catch (IOException e) {
            throw new ManagedException("Cannot read " + migrationToken, e);
        }
        try {
            return accept(snapshot);
        } catch (IOException e) {
            throw new ManagedException("Cannot take the snapshot of " + migrationToken, e);
        }
    }

    /** Takes the opened snapshot. */
    protected abstract Status accept(byte[] snapshot) throws IOException;

    /** Seals a snapshot as a token under the key, with a fresh nonce. */
    public static byte[] seal(byte[] secretKey, byte[] snapshot, RandomSource random) throws GeneralSecurityException {
        final var nonce = new byte[NONCE_LENGTH];
        // A new nonce for every seal, since GCM must not reuse a nonce under one key.
        random.fillRandom(nonce);
        final var sealed = cipher(Cipher.ENCRYPT_MODE, secretKey, nonce).doFinal(snapshot);
        // copyOf grows the nonce array to the full token length and arraycopy fills the tail. For
        // a 100-byte snapshot the sealed part is 116 bytes, 16 of them tag, and the token is 128
        // bytes.
        final var token = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, token, NONCE_LENGTH, sealed.length);
        return token;
    }

    private static Cipher cipher(int mode, byte[] secretKey, byte[] nonce) throws GeneralSecurityException {
        final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(secretKey, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }

    public static final class Status {

        private final String label;

        private final String detail;

        Status(String label, String detail) {
            this.label = label;
            this.detail = detail;
        }

        public String getLabel() {
            return label;
        }

        public String getDetail() {
            return detail;
        }
    }
}
