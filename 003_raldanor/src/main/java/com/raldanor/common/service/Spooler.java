package com.raldanor.common.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A spooler: the working folder of service runs, owned by a user, with its
 * owner, type, name, hidden flag, expiry and metadata kept in a file beside it.
 */
public class Spooler {

    public static final String SCHEME = "spooler://";

    private static final String METADATA = "metadata.";

    private final File directory;

    private final File infoFile;

    private final Properties info = new Properties();

    Spooler(File directory) {
        this.directory = directory;
        this.infoFile = new File(directory.getParentFile(), directory.getName() + ".info");
        if (infoFile.isFile()) {
            try (InputStream in = new FileInputStream(infoFile)) {
                info.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    File getInfoFile() {
        return infoFile;
    }

    public String getURI() {
        return SCHEME + directory.getName();
    }

    public File getWorkingDirectory() {
        return directory;
    }

    public String getOwner() {
        return info.getProperty("owner");
    }

    public String getType() {
        return info.getProperty("type");
    }

    public String getName() {
        return info.getProperty("name");
    }

    public boolean isHidden() {
        return Boolean.parseBoolean(info.getProperty("hidden"));
    }

    public long getExpiry() {
        return Long.parseLong(info.getProperty("expiry", "0"));
    }

    public String getMetadata(String key) {
        return info.getProperty(METADATA + key);
    }

    /**
     * @return the file of a path relative to the working directory, or {@code null} when it leads outside of it
     */
    public Path resolve(String path) {
        Path base = directory.toPath().toAbsolutePath().normalize();
        Path file = base.resolve(path).normalize();
        return file.startsWith(base) ? file : null;
    }

    /**
     * Sets the expiry to now plus the given milliseconds.
     */
    public void extendTTL(long millis) {
        set("expiry", String.valueOf(System.currentTimeMillis() + millis));
    }

    public void setName(String name) {
        set("name", name);
    }

    public void setMetadata(String key, String value) {
        set(METADATA + key, value);
    }

    /**
     * Sets the entries (a {@code null} value removes one) with one write of the info file.
     */
    public void setMetadata(Map<String, String> metadata) {
        Map<String, String> values = new HashMap<String, String>();
        metadata.forEach((key, value) -> values.put(METADATA + key, value));
        set(values);
    }

    void set(String key, String value) {
        set(Collections.singletonMap(key, value));
    }

    private synchronized void set(Map<String, String> values) {
        values.forEach((key, value) -> {
            if (value == null) {
                info.remove(key);
            } else {
                info.setProperty(key, value);
            }
        });
        try {
            File written = File.createTempFile(directory.getName(), ".tmp", directory.getParentFile());
            try (OutputStream out = new FileOutputStream(written)) {
                info.store(out, null);
            }
            // replaced in one step, so that readers never see it half written
            Files.move(written.toPath(), infoFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Spooler && ((Spooler) o).directory.equals(directory);
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }
}
