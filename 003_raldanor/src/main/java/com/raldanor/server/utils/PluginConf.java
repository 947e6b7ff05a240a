/*
 * Loads a plug-in's properties once, in the constructor; a missing file leaves them empty, and a
 * read failure throws UncheckedIOException.
 */
package com.raldanor.server.utils;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The configuration of a plug-in: {@code ${EF_CONF_ROOT}/plugins/<name>/<name>.efconf}.
 */
public class PluginConf {

    /**
     * getProperties returns this same object, so changes made by callers show in this instance.
     */
    private final Properties properties = new Properties();

    public PluginConf(String name) {
        File file = new File(Utils.getEfConfRoot(), "plugins/" + name + "/" + name + ".efconf");
        if (file.isFile()) {
            // try-with-resources closes the stream even when load fails.
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public Properties getProperties() {
        return properties;
    }
}
