/*
 * Fills caller-supplied byte arrays in place with output from the one SecureRandom instance each
 * object holds.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.api.RandomSource;

import java.security.SecureRandom;
import java.util.Random;

final class SecureRandomSource implements RandomSource {

    @Override
    public void fillRandom(byte[] bytes) {
        random.nextBytes(bytes);
    }

    Random random = new SecureRandom();

}
