/*
 * Extends FileKeyPairStore and adds administrator sign-in from a migration snapshot. load parses
 * the snapshot's JSON into Credentials and replaces the volatile field. verifyPassword reads that
 * field to check a username and password against the stored crypt hash. isManaged and isEnabled
 * always answer true.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.api.ManagedException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.codec.digest.Crypt;

/**
 * The store of a managed host: the administrator's credentials come from the migration snapshot that
 * SnapshotLoader hands in, a JSON object {"username": ..., "password": crypt hash}.
 */
final class ManagedHost extends FileKeyPairStore {

    private volatile Credentials credentials;

    ManagedHost(Path dataDirectory, Path certificate, Path certificateKey) {
        super(dataDirectory, certificate, certificateKey);
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void load(InputStream inputStream) {
        try {
            // A new mapper is made for each load. Malformed JSON, or a key that Credentials lacks,
            // fails with an IOException, which is rethrown as ManagedException.
            credentials = new ObjectMapper().readValue(inputStream, Credentials.class);
        } catch (IOException e) {
            throw new ManagedException("Cannot read the snapshot", e);
        }
    }

    @Override
    public boolean verifyPassword(String username, String password) {
        // Reads the field once, so a concurrent load can't swap the credentials between the null
        // checks and the hash comparison.
        final var current = credentials;
        // A missing part, a wrong username, or a null or blank password fails without hashing; "
        // " returns false.
        if (current == null || current.username == null || current.password == null
                || !current.username.equals(username) || password == null || password.isBlank()) {
            return false;
        }
        try {
            // Crypt.crypt takes the stored hash as its salt, so it uses the same algorithm and
            // salt, and its result equals the stored hash only for the right password.
            return current.password.equals(Crypt.crypt(password, current.password));
        } catch (IllegalArgumentException e) {
            throw new ManagedException("The snapshot's password is no crypt hash", e);
        }
    }

    /**
     * Jackson binds the JSON's username and password keys to these public fields through the
     * implicit no-argument constructor.
     */
    static final class Credentials {
        public String username;
        public String password;
    }
}
