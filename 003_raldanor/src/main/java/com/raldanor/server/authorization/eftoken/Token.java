package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/**
 * A personal access token of the {@code eftoken} authority, issued to the user EF_USER of an
 * environment. The file {@code ${EF_DATA_ROOT}/eftoken/<SHA-256 of the token>} holds the user's name:
 * that is what the authority's ef.auth checks.
 */
public class Token {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    public Token(Properties env) {
        String user = env.getProperty("EF_USER");
        if (Utils.isVoid(user)) {
            throw new IllegalArgumentException("No user (EF_USER) to issue a token to");
        }
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        value = HexFormat.of().formatHex(bytes);
        File tokens = new File(Utils.getEfDataRoot(), "eftoken");
        try {
            tokens.mkdirs();
            Files.write(new File(tokens, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)))).toPath(), user.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getValue() {
        return value;
    }
}
