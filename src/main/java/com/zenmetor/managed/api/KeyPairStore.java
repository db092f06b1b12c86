/*
 * Reads and saves the TLS key pair and reports whether the store is enabled.
 */
package com.zenmetor.managed.api;

import java.util.Optional;

public interface KeyPairStore {

    Optional<TlsKeyPair> getKeyPair();

    void saveKeyPair(TlsKeyPair keyPair);

    boolean isEnabled();
}
