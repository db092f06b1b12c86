package com.zenmetor.managed;

import com.zenmetor.managed.api.ManagedException;
import com.zenmetor.managed.api.Mailer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.codec.digest.Crypt;

final class FilePasswordChecker extends FileKeyPairStore {
    FilePasswordChecker(Path workingDirectory, Path certificate, Path certificateKey, Path passwordFile) {
        super(workingDirectory, certificate, certificateKey);
        this.passwordFile = passwordFile;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public byte[] getPasswordBytes() {
        throw new UnsupportedOperationException();
    }

    public Mailer getMailer() {
        throw new UnsupportedOperationException();
    }

    public void setMailer(Mailer mailer) {
        Objects.requireNonNull(mailer);
        throw new UnsupportedOperationException();
    }

    public boolean verifyPassword(String username, String password) {
        if (!messages[2].equals(username)) return false;
        if (null == password || password.isEmpty() || password.isBlank())
            return false;
        try {
            final String expectedPassword = Files.readString(passwordFile).trim().strip();
            final var cryptValue = Crypt.crypt(password, expectedPassword);
            return expectedPassword.equals(cryptValue);
        }
        catch (IOException e) {
            throw new ManagedException(messages[1], e);
        }
        catch (IllegalArgumentException e) {
            throw new ManagedException(messages[1], e);
        }
    }

    public Optional<String> getRealm() {
        throw new UnsupportedOperationException();
    }

    public void load(InputStream inputStream) {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void flush() {
        throw new UnsupportedOperationException();
    }

    private final Path passwordFile;
    private static final String lookupKey;
    private static final String[] messages;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "X^U50\u000enLyO*\" n^O*\"\u0005<\\P\u00064\"\u0000x\bKN#g\u0011}[LQ)5\u0005<NVJ#\u0005I[K/)";
        int packedLength = "X^U50\u000enLyO*\" n^O*\"\u0005<\\P\u00064\"\u0000x\bKN#g\u0011}[LQ)5\u0005<NVJ#\u0005I[K/)"
                .length();
        int chunkLength = 12;
        int offset = -1;
        // The packed table holds XOR-encoded chunks, each followed by the length of the next one
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 54;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (87 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        messages = decoded;

        lookupKey = messages[0];

    }

}
