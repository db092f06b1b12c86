/*
 * Callback that receives the new TLS key pair after a change.
 */
package com.zenmetor.managed.api;

public interface KeyPairChangeListener {

    void httpsTlsKeyPairChange(TlsKeyPair keyPair);
}
