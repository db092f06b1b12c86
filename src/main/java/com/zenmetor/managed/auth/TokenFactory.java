/*
 * Makes bearer tokens whose value comes from a RandomSource and whose metadata records the
 * subject, the scopes and the creation time. Token is an immutable pair of that value and its
 * metadata map.
 */
package com.zenmetor.managed.auth;

import com.zenmetor.managed.api.RandomSource;

import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class TokenFactory {

    /** A token of 32 random bytes, with who it is for, its scopes and when it was made. */
    public static Token create(RandomSource random, Instant created, String subject, List<String> scopes) {
        final var bytes = new byte[32];
        random.fillRandom(bytes);
        // 32 bytes are 256 bits, which gives 43 URL-safe Base64 characters without padding.
        final var value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Map.of throws on a null subject, and String.join throws on null scopes. The scopes
        // ["read", "write"] are stored as "read write".
        return new Token(value, Map.of("subject", subject, "scopes", String.join(" ", scopes),
                "created", created.toString()));
    }

    public static final class Token {

        private final String value;

        private final Map<String, String> metadata;

        Token(String value, Map<String, String> metadata) {
            this.value = value;
            this.metadata = metadata;
        }

        public String getValue() {
            return value;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }
    }

    private TokenFactory() {
    }
}
