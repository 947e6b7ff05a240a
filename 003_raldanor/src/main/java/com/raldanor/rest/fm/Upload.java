package com.raldanor.rest.fm;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Scriptlet of {@code //com.raldanor.fm/upload}: moves the files named by {@code files} (one a line) from the
 * spooler of the run into the folder {@code path} of the virtual root {@code vroot} (a spooler URI), and
 * lists that folder as {@code fm:items}.
 */
public class Upload {

    private final ScriptletEnvironment environment;

    public Upload(ScriptletEnvironment environment) {
        this.environment = environment;
    }

    public Element run() throws EFErrorException {
        Properties env = environment.getEnvironment();
        String path = env.getProperty("path", "/");
        File folder = ListItems.folder(env, env.getProperty("vroot"), path);
        File spooler = new File(env.getProperty("EF_SPOOLER"));
        try {
            Files.createDirectories(folder.toPath());
            for (String name : env.getProperty("files", "").split("\n")) {
                File file = new File(spooler, name);
                if (name.isEmpty() || !file.getParentFile().equals(spooler) || !file.isFile()) {
                    throw new EFErrorException("Upload error", "No file (" + name + ") to upload");
                }
                Files.move(file.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new EFErrorException("Upload error", e.toString());
        }
        return ListItems.items(env.getProperty("vroot"), path, folder);
    }
}
