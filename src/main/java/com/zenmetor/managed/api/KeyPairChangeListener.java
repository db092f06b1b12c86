package com.zenmetor.managed.api;

public interface KeyPairChangeListener {

    void httpsTlsKeyPairChange(ChangeRecord keyPair);
}
