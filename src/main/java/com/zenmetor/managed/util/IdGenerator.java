package com.zenmetor.managed.util;

import com.zenmetor.managed.api.RandomSource;

import org.apache.commons.codec.binary.Hex;

public final class IdGenerator {

    /** A new id: 16 random bytes as 32 hex digits. */
    public static String generateId(RandomSource random) {
        final var bytes = new byte[16];
        random.fillRandom(bytes);
        return Hex.encodeHexString(bytes);
    }

    private IdGenerator() {
    }
}
