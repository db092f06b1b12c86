package com.zenmetor.managed.api;

import java.util.Optional;

public interface KeyPairStore {

    Optional<ChangeRecord> getKeyPair();

    void saveKeyPair(ChangeRecord keyPair);

    boolean isEnabled();
}
