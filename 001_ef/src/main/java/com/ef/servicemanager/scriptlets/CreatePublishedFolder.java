/*
 * Creates a named subfolder under the configured published root and records the caller's original
 * name in a hidden .effolder properties file inside it. run reads the required publishedFolder
 * property, and createPublishedFolder converts it to a filesystem-friendly name and makes the
 * directory. The sanitized name is returned wrapped in an EFResult element, so callers learn the
 * folder name actually used on disk.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.EFResult;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Create published folder
 */
public class CreatePublishedFolder extends AbstractServiceManagerScriptlet {

    public CreatePublishedFolder (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run () throws EFErrorException {
        final String publishedFolder = getRequiredProperty("publishedFolder");
        getLog().debug("Creating new Published folder: " + publishedFolder);
        final String parsedFolderName = createPublishedFolder(publishedFolder);
        return new EFResult(parsedFolderName).toElement();
    }

    private String createPublishedFolder (final String folderName) throws EFErrorException {
        // Every character other than ASCII letters, digits, dot, hyphen and space becomes an
        // underscore, so "Sales/Reports" becomes "Sales_Reports".
        final String parsedFileName = folderName.replaceAll("[^a-zA-Z0-9.\\- ]", "_");
        final File parsedFolder = new File(Configuration.getPublishedRootFolder(raldanor()), parsedFileName);
        try {
            // The .effolder file is written only when this call creates the directory. An existing
            // directory is accepted as is and keeps whatever .effolder it already has. An existing
            // plain file, or a failed mkdirs, leads to the error branch below.
            if (!parsedFolder.exists() && parsedFolder.mkdirs()) {
                final Properties prop = new Properties();
                OutputStream efFolderStream = null;
                try {
                    efFolderStream = new FileOutputStream(new File(parsedFolder, ".effolder"));
                    // set the properties value
                    prop.setProperty("name", folderName);
                    prop.store(efFolderStream, null);
                } catch (final IOException e) {
                    getLog().error("Unable to create effolder file for the folder " + parsedFolder.getAbsolutePath());
                    throw new EFErrorException("Service Manager Error", "Unable to create effolder file for the folder " + parsedFolder.getAbsolutePath() + e.getMessage());
                } finally {
                    if (null != efFolderStream) {
                        try {
                            efFolderStream.close();
                        } catch (final IOException e) {
                            getLog().error("Error creating folder: " + folderName);
                            throw new EFErrorException("Service Manager Error", "Unable to create " + folderName + " folder.");
                        }
                    }
                }
            } else if (!parsedFolder.isDirectory()) {
                getLog().error("Error creating folder: " + folderName);
                throw new EFErrorException("Service Manager Error", "Unable to create " + folderName + " folder.");
            }
        } catch (final SecurityException e) {
            getLog().error("Error creating folder: " + folderName);
            throw new EFErrorException("Service Manager Error", "Unable to create " + folderName + " folder." + e.getMessage());
        }
        // Returns the sanitized name, not the input, and that is the name later calls must use to
        // address the folder.
        return parsedFolder.getName();
    }

}
