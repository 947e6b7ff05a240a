package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The screenshot of a session: a base64 encoded jpeg or png image.
 */
public class Screenshot {

    private final String base64Data;
    private final String format;

    public Screenshot(String base64Data, String format) {
        this.base64Data = base64Data;
        this.format = format;
    }

    public String format() {
        return format;
    }

    /**
     * Writes the image as {@code screenshot.jpeg} or {@code screenshot.png} into the session folder.
     *
     * @throws UnsupportedOperationException when the format is neither jpeg nor png
     */
    public void write(Path sessionDir, Log log) {
        if (!"jpeg".equalsIgnoreCase(format) && !"png".equalsIgnoreCase(format)) {
            throw new UnsupportedOperationException(String.format("Screenshot format (%s) is not supported", format));
        }
        Path file = sessionDir.resolve("screenshot." + format.toLowerCase());
        try {
            Files.write(file, Base64.getDecoder().decode(base64Data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.debug(String.format("Screenshot written to %s", file));
    }
}
