package com.ef.servicemanager.scriptlets;

import com.ef.XMLUtils;
import com.ef.servicemanager.Configuration;
import com.ef.servicemanager.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ListPublishedFolders scriptlet returns all folders within the published folders directory.
 *
 */
public class ListPublishedFolders extends AbstractServiceManagerScriptlet {

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Create scriptlet.
     *
     * @param   raldanor  the raldanor scriptlet environment
     *
     * @throws  EFErrorException  in case of error
     */
    public ListPublishedFolders(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public final Element run() throws EFErrorException {
        final Document doc             = XMLUtils.emptyDocument();
        final Element rootElem         =
            doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:published-folder-list");

        doc.appendChild(rootElem);

        // add top folder
        final File publishedRootFolder = new File(Configuration.getPublishedRootFolder(raldanor()));
        publishedRootFolder.mkdirs();
        final Set<File> publishedFolders = getSubFolders(publishedRootFolder, new TreeSet<File>());
        // append parent folder
        rootElem.appendChild(folderToElement(doc, publishedRootFolder));
        // append sub folders
        for (final File folder : publishedFolders) {
            rootElem.appendChild(folderToElement(doc, folder));
        }

        return rootElem;
    }

    /** Filter to check for the folder. */
    private static final FileFilter dirFilter =
        new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return file.isDirectory();
            }
        };

    /**
     * Get the list of all subfolders.
     *
     * @param   folder   the folder to search subfolder
     * @param   folders  accumulator
     *
     * @return  a subfolders list of the parent folder
     */
    private Set<File> getSubFolders(final File folder, final Set<File> folders) {
        // check if the folder hasn't been already added
        if (!folders.contains(folder)) {
            // get the list of the subfolders from the parent
            final File[] dirList = folder.listFiles(dirFilter);
            if (dirList != null) {
                for (final File dir : dirList) {
                    // search the subfolders of current folder
                    getSubFolders(dir, folders);
                    folders.add(dir);
                }
            }
        }

        return folders;
    }

    /**
     * Converts a File to a XML Element.
     *
     * @param   doc     the document.
     * @param   folder  the folder.
     *
     * @return  the folder rappresented as a XML Element or null if folder isn't a directory.
     */
    private Element folderToElement(final Document doc, final File folder) {
        if (folder.isDirectory()) {
            final Element folderElem =
                doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:published-folder");

            // ef:published-folder attributes:
            //          - has-services: true if the folder has published services as children
            //          - name:         the RaldaNor name of the folder
            //          - real-name:    the real folder name
            //          - path:         the absolute folder path
            folderElem.setAttribute("has-services", Utils.folderHasServices(folder) ? "true" : "false");
            folderElem.setAttribute("name", Utils.getEfFolderName(folder, getLog()));
            folderElem.setAttribute("real-name", folder.getName());
            folderElem.setAttribute("path", folder.getAbsolutePath());

            return folderElem;

        } else {
            return null;
        }

    }

}
