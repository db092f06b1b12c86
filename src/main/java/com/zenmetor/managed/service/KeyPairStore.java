package com.zenmetor.managed.service;

import com.zenmetor.managed.api.KeyPairChangeListener;

import java.io.InputStream;
import java.util.List;

/**
 * The store beside the config: the TLS key pair, the records and the administrator's credentials.
 */
public interface KeyPairStore extends com.zenmetor.managed.api.KeyPairStore {

    List<ChangeRecord> getRecords();

    void addRecord(ChangeRecord record);

    boolean isManaged();

    boolean verifyPassword(String username, String password);

    /** Loads a migration snapshot; only a managed host takes one. */
    void load(InputStream inputStream);

    void addListener(KeyPairChangeListener listener);
}
