/*
 * Deletes one folder under the published root, but only after a chain of checks. The resolved path
 * must lie strictly inside the root, must exist, must hold no published services according to
 * Utils.folderHasServices, and may contain at most one entry. That single entry, normally the
 * .effolder marker written at creation, is removed first, then the now-empty directory itself.
 * Every failed check or I/O problem is logged and thrown as an EFErrorException, so run reports
 * success only when the folder is gone.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Element;

/**
 * Delete published Folder
 */
public class DeletePublishedFolder extends AbstractServiceManagerScriptlet {

    public DeletePublishedFolder (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run () throws EFErrorException {
        final String publishedFolder = getRequiredProperty("publishedFolder");
        getLog().debug("Deleting Published folder: " + publishedFolder);

        if (deletePublishedFolder(publishedFolder)) {
            return new EFSuccess("Folder (" + publishedFolder + ") deleted correctly.").toElement();
        } else {
            getLog().error("Unable to delete folder (" + publishedFolder + ").");
            throw new EFErrorException("Service Manager Error", "Unable to delete folder: " + publishedFolder);
        }
    }

    private boolean deletePublishedFolder (final String folderName) throws EFErrorException {
        final File rootFolder = new File(Configuration.getPublishedRootFolder(raldanor()), "");
        // folderName is resolved as a relative path under the root exactly as given, without the
        // character replacement done at creation, so the containment check below is what restricts
        // it to the root.
        final File folder = new File(rootFolder, folderName);
        try {
            // check if folder is inside the published root folder
            if (!isInsideFolder(rootFolder, folder)) {
                getLog().error("Error deleting folder: " + folder.getAbsolutePath() + ". The folder is not a published folder.");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + folderName + " folder. The folder is not a published folder.");
            }
            // check if folder exist
            if (!folder.exists()) {
                getLog().error("Error deleting folder: " + folder.getAbsolutePath() + ". The folder does not exist.");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + folder.getAbsolutePath() + " folder. . The folder does not exist.");
            }
            // check if folder has services
            if (Utils.folderHasServices(folder)) {
                getLog().error("Error deleting folder: " + folder.getAbsolutePath() + ". The folder contains published services.");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + folder.getAbsolutePath() + " folder. The folder contains published services.");
            }

            // There could be only one file in the folder (.effolder)
            final File[] files = folder.listFiles();
            // A folder holding a single entry passes and that file is deleted without its name
            // being checked; two or more entries stop here. listFiles returns null when the path
            // is not a readable directory, and in that case the file step is skipped.
            if (files != null && files.length > 1) {
                getLog().error("Error deleting folder: " + folder.getAbsolutePath() + ", it is not empty.");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + folder.getAbsolutePath() + " folder, it is not empty.");
            }
            try {
                // deleteIfExists returning false means the file disappeared between listing and
                // deletion, and that is still reported as an error.
                if (files != null && files.length > 0 && !Files.deleteIfExists(files[0].toPath())) {
                    getLog().error("Unable to delete " + files[0].toPath() + " file");
                    throw new EFErrorException("Service Manager Error", "Unable to delete " + files[0].toPath() + " file.");
                }
            } catch (final IOException e) {
                getLog().error("Unable to delete " + files[0].toPath() + " file");
                throw new EFErrorException("Service Manager Error", "Unable to to delete " + files[0].toPath() + " file.");
            }
            try {
                // Files.delete throws if the directory is not empty, for example when something
                // was added after the listing; that IOException becomes an EFErrorException.
                Files.delete(folder.toPath());
                return true;
            } catch (final IOException e) {
                getLog().error("Unable to delete " + folder.getAbsolutePath() + " folder.");
                throw new EFErrorException("Service Manager Error", "Unable to delete " + folder.getAbsolutePath() + " folder.");
            }
        } catch (final SecurityException e) {
            getLog().error("Unable to delete " + folder.getAbsolutePath() + " folder. Wrong permissions.");
            throw new EFErrorException("Service Manager Error", "Unable to delete " + folder.getAbsolutePath() + " folder. Wrong permissions.");
        }
    }

    /**
     * Both paths are made absolute and normalized so that .. segments are resolved before
     * comparing; with root /pub, the name a/../../etc normalizes to /etc and is rejected.
     * Path.startsWith compares whole name elements, so /pub2 is not inside /pub. The root itself
     * is excluded, so an empty or "." name cannot delete it.
     */
    private static boolean isInsideFolder (final File base, final File file) {
        final Path basePath = base.getAbsoluteFile().toPath().normalize();
        final Path filePath = file.getAbsoluteFile().toPath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

}
