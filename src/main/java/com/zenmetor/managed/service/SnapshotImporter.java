/*
 * Takes an opened migration snapshot and writes it to the snapshot handle. It seals the snapshot
 * again under the same key, with a new nonce from the given random source, so the file has the
 * token layout that SnapshotSource.load reads back.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.RandomSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

/**
 * File mode: keeps the snapshot of the migration token at the snapshot handle, sealed again with a fresh nonce.
 */
public class SnapshotImporter extends SnapshotSource {

    private final Path snapshotHandle;

    private final RandomSource random;

    public SnapshotImporter(byte[] secretKey, Path migrationToken, Path snapshotHandle, RandomSource random) {
        super(secretKey, migrationToken);
        this.snapshotHandle = snapshotHandle;
        this.random = random;
    }

    @Override
    protected Status accept(byte[] snapshot) throws IOException {
        try {
            Files.write(snapshotHandle, seal(secretKey, snapshot, random));
        } catch (GeneralSecurityException e) {
            // Wrapped so that load() reports it as a ManagedException, like any other failure to
            // take the snapshot.
            throw new IOException(e);
        }
        return new Status("imported", "the snapshot is kept at " + snapshotHandle);
    }
}
