package com.zenmetor.managed.service;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

/**
 * Managed mode: loads the snapshot of the migration token into the managed host's store.
 */
public class SnapshotLoader extends SnapshotSource {

    private final KeyPairStore store;

    public SnapshotLoader(byte[] secretKey, Path migrationToken, KeyPairStore store) {
        super(secretKey, migrationToken);
        this.store = store;
    }

    @Override
    protected Status accept(byte[] snapshot) {
        store.load(new ByteArrayInputStream(snapshot));
        return new Status("loaded", "the snapshot is loaded into the managed host");
    }
}
