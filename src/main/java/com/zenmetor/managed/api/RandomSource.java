/*
 * Fills a given byte array with random bytes; TokenFactory uses it.
 */
package com.zenmetor.managed.api;

public interface RandomSource {

    void fillRandom(byte[] bytes);
}
