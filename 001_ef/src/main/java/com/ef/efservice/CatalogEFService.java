/*
 * Manages a service stored in the CATALOG directory tree: deleting, saving and duplicating it,
 * listing the catalog services it embeds, and locking it through a LockManager bound to its root
 * folder. save stages every file in a TmpEFService folder first. It then either moves that whole
 * folder into place for a new service or moves the files one by one over an existing one, then
 * sets script permissions, touches the files and removes the staging folder. delete and duplicate
 * refuse to act while isLocked reports true, and lock calls pass the EF_USER property together
 * with an editor id.
 */
package com.ef.efservice;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CatalogEFService extends AbstractCompleteEFService {

    /**
     * This is built once, in the constructor, from the root folder; every lock query and change on
     * this service goes through it.
     */
    final LockManager lockManager;

    public CatalogEFService(String serviceId, FrontEndPlugin plugin, ScriptletEnvironment raldanor) throws EFErrorException {
        super(serviceId, plugin, raldanor, ServiceDirType.CATALOG);

        lockManager = new LockManager(getRootFolder(), getLog());
    }

    /**
     * While the service is locked this returns false and leaves the disk untouched. Otherwise it
     * deletes the whole root folder, and a deletion failure is thrown rather than returned as
     * false.
     */
    public boolean delete() throws EFErrorException {
        getLog().debug("Deleting service (" + getId() + ")");
        if (isLocked()) {
            getLog().error("Unable to delete Service with id (" + getId() + ") because is in locked for editing.");
            return false;
        }
        deleteFolders();
        return true;
    }

    public void save() throws EFErrorException {
        getLog().debug("Updating service (" + getId() + ")");

        // The staging service has this service's id, and createFolders must run before any file is
        // written into it.
        TmpEFService serviceTmp = new TmpEFService(getId(), getPlugin(), raldanor());
        serviceTmp.createFolders();

        // write all files to temporary folder
        try {

            // Each getter returns set or cached text, or else reads this service's current file,
            // so parts that were never changed are copied as they are. A missing optional file is
            // written here as an empty file.
            FileUtils.writeStringToFile(serviceTmp.getActionScriptFile(), this.getActionScript());
            FileUtils.writeStringToFile(serviceTmp.getJobScriptFile(), this.getJobScript());
            FileUtils.writeStringToFile(serviceTmp.getConfFile(), this.getConf());

            FileUtils.writeStringToFile(serviceTmp.getServiceJsFile(), this.getServiceJs());
            FileUtils.writeStringToFile(serviceTmp.getServiceCssFile(), this.getServiceCss());

            writeDocToFile(serviceTmp.getXmlFile(), getXmlDoc());
        } catch (TransformerException e) {
            // On either failure the staging folder is removed before rethrowing, so the live
            // service folder is still untouched at this point.
            serviceTmp.deleteFolders();
            getLog().error("Service (" + getId() + "). Unable to save service.xml  " + e.getMessage());
            throw new EFErrorException("Service Manager Error", "Service (" + getId() + "). Unable to save service.xml.", "Details: " + e.getMessage());
        } catch (IOException e) {
            serviceTmp.deleteFolders();
            getLog().error("Service (" + getId() + "). Unable to copy service files: " + e.getMessage());
            throw new EFErrorException("Service Manager Error", "Service (" + getId() + "). Unable to copy service files.", "Details: " + e.getMessage());
        }

        // For a new service, the parent of the root is created and then the whole staging folder
        // is renamed in one move. With ATOMIC_MOVE, the move throws an IOException if the file
        // system cannot do it atomically, for example across file stores.
        if (!exist()) {
            try {
                Files.createDirectories(Paths.get(getRootFolder()).getParent());
                Files.move(Paths.get(serviceTmp.getRootFolder()), Paths.get(getRootFolder()), ATOMIC_MOVE);
            } catch (IOException e) {
                serviceTmp.deleteFolders();
                getLog().error("Unable to move folder (" + serviceTmp.getRootFolder() + ") to (" + getRootFolder() + ") for service with id (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to create new service folder, service with same id (" + getId() + ") already exist.");
            }
        } else {
            try {
                // For an existing service, each staged file replaces its counterpart separately,
                // so other files under the root are kept. If a later move fails, the files moved
                // before it have already been replaced.
                if (serviceTmp.getXmlFile().exists()) {
                    Files.move(Paths.get(serviceTmp.getXmlPath()), Paths.get(getXmlPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
                if (serviceTmp.getActionScriptFile().exists()) {
                    Files.move(Paths.get(serviceTmp.getActionScriptPath()), Paths.get(getActionScriptPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
                if (serviceTmp.getJobScriptFile().exists()) {
                    Files.move(Paths.get(serviceTmp.getJobScriptPath()), Paths.get(getJobScriptPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
                if (serviceTmp.getConfFile().exists()) {
                    Files.move(Paths.get(serviceTmp.getConfPath()), Paths.get(getConfPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
                if (serviceTmp.getServiceJsFile().exists()) {
                    // An existing service may lack the js or css folder. Files.move does not
                    // create parent directories, so the folder is made first.
                    File jsFolder = new File(getJsFolder());
                    if (!jsFolder.exists()) {
                        jsFolder.mkdir();
                    }
                    Files.move(Paths.get(serviceTmp.getServiceJsPath()), Paths.get(getServiceJsPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
                if (serviceTmp.getServiceCssFile().exists()) {
                    File cssFolder = new File(getCssFolder());
                    if (!cssFolder.exists()) {
                        cssFolder.mkdir();
                    }
                    Files.move(Paths.get(serviceTmp.getServiceCssPath()), Paths.get(getServiceCssPath()), ATOMIC_MOVE, REPLACE_EXISTING);
                }
            } catch (IOException e) {
                serviceTmp.deleteFolders();
                getLog().error("Unable to move (" + serviceTmp.getRootFolder() + ") file to (" + getRootFolder() + "). Details: " + e);
                throw new EFErrorException("Service Manager Error", "Unable to write folder (" + getRootFolder() + ") for service Id(" + getId() + ").");
            }
        }
        // set executable bit on action and job scripts
        try {
            // setExecutable(true, false) grants execute permission to all users, not only the
            // owner. The checks run on the live paths because the files have already been moved
            // there.
            if (getActionScriptFile().exists()) {
                getActionScriptFile().setExecutable(true, false);
            }
            if (getJobScriptFile().exists()) {
                getJobScriptFile().setExecutable(true, false);
            }
        } catch (SecurityException e) {
            serviceTmp.deleteFolders();
            getLog().error("Service (" + getId() + "). Unable to set execution bit on service files: " + e.getMessage());
            throw new EFErrorException("Service Manager Error", "Service (" + getId() + "). Unable to set execution bit on service files.", "Details: " + e.getMessage());
        }

        // touch service files
        try {
            // Touching sets each existing file's modification time to now, including files that a
            // move carried over with their staged times.
            if (getXmlFile().exists()) {
                FileUtils.touch(getXmlFile());
            }
            if (getActionScriptFile().exists()) {
                FileUtils.touch(getActionScriptFile());
            }
            if (getJobScriptFile().exists()) {
                FileUtils.touch(getJobScriptFile());
            }
            if (getConfFile().exists()) {
                FileUtils.touch(getConfFile());
            }
            if (getServiceJsFile().exists()) {
                FileUtils.touch(getServiceJsFile());
            }
            if (getServiceCssFile().exists()) {
                FileUtils.touch(getServiceCssFile());
            }

        } catch (IOException ex) {
            serviceTmp.deleteFolders();
            getLog().error("Unable to touch files in the folder (" + getRootFolder() + "). Details: " + ex);
            throw new EFErrorException("Service Manager Error", "Unable to write files in the folder (" + getRootFolder() + ").");
        }

        // remove tmp service
        serviceTmp.deleteFolders();
    }

    /**
     * Returns false without copying while this service is locked. Otherwise it builds a second
     * catalog service under a fresh id and saves it; failures are thrown, not returned.
     */
    public boolean duplicate(String newServiceName) throws EFErrorException {
        boolean result = false;
        if (isLocked()) {
            getLog().error("Unable to duplicate Service with id (" + getId() + ") because is in locked for editing.");
            return result;
        }

        // The new id keeps this id's type prefix, so "batch_" followed by one random hex string
        // yields "batch_" followed by a new one.
        String newServiceId = EFServiceUtils.generateServiceId(EFServiceUtils.getServiceTypeFromId(getId()));
        CatalogEFService efService = new CatalogEFService(newServiceId, getPlugin(), raldanor());
        efService.setXmlDoc(this.getXmlDoc());
        efService.setId(newServiceId);
        // Only occurrences of "/" + old id + "/" are rewritten. For example "/srv/batch_a1/conf"
        // becomes "/srv/batch_b2/conf", while the bare id without surrounding slashes is left as
        // it is.
        efService.setActionLoadConf(getActionLoadConf().replace("/" + getId() + "/", "/" + newServiceId + "/"));
        efService.setName(newServiceName);
        // The copy's author is the current EF_USER property value, not this service's author.
        efService.setAuthor(getRequiredProperty("EF_USER"));

        // The action script gets the same slash-bounded id rewrite; the job script, conf, JS and
        // CSS below are copied unchanged.
        efService.setActionScript(this.getActionScript().replace("/" + getId() + "/", "/" + newServiceId + "/"));

        efService.setJobScript(this.getJobScript());
        efService.setConf(this.getConf());
        efService.setServiceJs(this.getServiceJs());
        efService.setServiceCss(this.getServiceCss());

        // save takes its new-service path unless a folder with the generated id already exists.
        efService.save();
        return true;
    }

    /**
     * The HashSet drops duplicates, so an id embedded several times, or both as itself and with
     * the published suffix, appears once.
     */
    public Collection<String> getEmbedIds() throws EFErrorException {
        Set<String> embedIds = new HashSet<>();
        Document xmlDoc = getXmlDoc();
        NodeList efEmbedList = xmlDoc.getElementsByTagName("ef:embed");
        if (efEmbedList != null && efEmbedList.getLength() > 0) {
            for (int i = 0; i < efEmbedList.getLength(); i++) {
                Element efEmbed = (Element) efEmbedList.item(i);
                // DOM getAttribute returns an empty string for a missing id attribute, which maps
                // to an empty string here and is skipped.
                String embedId = getCatalogServiceId(efEmbed.getAttribute("id"));
                if (!embedId.isEmpty()) {
                    embedIds.add(embedId);
                }
            }
        }
        return embedIds;
    }

    /**
     * Only ids starting with "batch_" count. "batch_9.published" gives "batch_9" by cutting at the
     * last suffix, "batch_9" gives itself, and "form_3" gives an empty string.
     */
    static private String getCatalogServiceId(String embedId) {
        String catalogServiceId = "";
        if (isCatalogEmbed(embedId)) {
            int pubIdx = embedId.lastIndexOf(EFServiceUtils.PUBLISHED_ID_SUFFIX);
            if (pubIdx >= 0) {
                catalogServiceId = embedId.substring(0, pubIdx);
            } else {
                catalogServiceId = embedId;
            }
        }

        return catalogServiceId;
    }
    
    static private boolean isCatalogEmbed(String embedId) {
        return (embedId != null && embedId.startsWith("batch_"));
    }

    // ----------------------------> LOCKED SERVICE
    public Boolean isLocked() throws EFErrorException {
        // The no-argument form passes a null editor id, and LockManager decides what that means.
        return isLocked(null);
    }

    public Boolean isLocked(String editorId) throws EFErrorException {
        // The lock check is keyed on the EF_USER property plus the editor id; the result comes
        // entirely from LockManager.
        return lockManager.isServiceLocked(getRequiredProperty("EF_USER"), editorId);
    }

    public String getLockEditor() {
        return lockManager.getLockEditor();
    }

    public boolean lock(String editorId) throws EFErrorException {
        // The lock is taken through LockManager with the same EF_USER and editor id pair; the
        // returned boolean is its result.
        return lockManager.lockService(getRequiredProperty("EF_USER"), editorId);
    }

    public boolean unlock(String editorId) throws EFErrorException {
        return lockManager.unlockService(getRequiredProperty("EF_USER"), editorId);
    }

}
