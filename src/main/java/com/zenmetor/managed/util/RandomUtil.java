/*
 * Draws random strings from a 62-character alphabet, each character picked by randomInt, which
 * reads 8 random bytes as one unsigned number modulo the bound.
 */
package com.zenmetor.managed.util;

import com.zenmetor.managed.api.RandomSource;

public final class RandomUtil {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String randomAlphaNumericString(RandomSource random, int length) {
        final var builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(randomInt(random, ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    /** A random number from 0 up to, not including, bound. */
    public static int randomInt(RandomSource random, int bound) {
        final var bytes = new byte[8];
        random.fillRandom(bytes);
        long value = 0;
        for (byte b : bytes) {
            // Builds the value big-endian: six zero bytes followed by 1 and 2 give 258.
            value = (value << 8) | (b & 0xff);
        }
        // The unsigned remainder keeps the result in 0..bound-1 even when the top bit is set; a
        // bound of 0 throws ArithmeticException.
        return (int) Long.remainderUnsigned(value, bound);
    }

    private RandomUtil() {
    }
}
