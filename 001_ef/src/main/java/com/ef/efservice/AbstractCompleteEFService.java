/*
 * Maps a service's root folder, supplied by the inherited getRootFolder, to fixed locations for
 * its service.xml, action and job shell scripts, conf file, and JS and CSS files. Each getter for
 * file content reads the file once on first call and caches the text in a protected field, so
 * later calls return that field without touching disk. Setters overwrite only the cached field and
 * ignore null. The action script and conf file are required, so reading them fails with
 * EFErrorException if absent, while the job script, JS and CSS fall back to an empty string.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public abstract class AbstractCompleteEFService extends AbstractEFService implements CompleteEFService {

    private static final String XML_FOLDER = "WEBAPP";
    private static final String XML_FILE_NAME = "service.xml";

    private static final String SCRIPT_FOLDER = "bin";
    private static final String ACTIONSCRIPT_FILE_NAME = "action-script.sh";
    private static final String JOBSCRIPT_FILE_NAME = "job-script.sh";

    private static final String CONF_FOLDER = "conf";
    private static final String CONF_FILE_NAME = "service.efconf";

    /**
     * Nested under WEBAPP, so with "/" as separator the JS file resolves to
     * root/WEBAPP/js/service.js, and likewise root/WEBAPP/css/service.css for CSS.
     */
    private static final String JS_FOLDER = XML_FOLDER + File.separator + "js";
    private static final String SERVICEJS_FILE_NAME = "service.js";

    private static final String CSS_FOLDER = XML_FOLDER + File.separator + "css";
    private static final String SERVICECSS_FILE_NAME = "service.css";

    /**
     * Each content field is null until its getter first loads it or its setter assigns it, and
     * null is the only signal that triggers a disk read.
     */
    protected String actionScript = null;
    protected String jobScript = null;
    protected String conf = null;
    protected String serviceJs = null;
    protected String serviceCss = null;

    protected String getXmlFolder() throws EFErrorException {
        return getRootFolder() + File.separator + XML_FOLDER;
    }

    @Override
    public String getXmlPath() throws EFErrorException {
        // Returns the path only; this class holds no cached content for the XML file.
        return getXmlFolder() + File.separator + XML_FILE_NAME;
    }

    protected String getScriptFolder() throws EFErrorException {
        return getRootFolder() + File.separator + SCRIPT_FOLDER;
    }
    
    public String getActionScriptPath() throws EFErrorException {
        return getScriptFolder() + File.separator + ACTIONSCRIPT_FILE_NAME;
    }

    protected File getActionScriptFile() throws EFErrorException {
        return new File(getActionScriptPath());
    }

    @Override
    public String getActionScript() throws EFErrorException {
        // No existence check here: a missing action script makes readFileToString throw
        // IOException, which is logged and rethrown as EFErrorException. This readFileToString
        // overload decodes with the platform default charset.
        if (actionScript == null) {
            try {
                actionScript = FileUtils.readFileToString(getActionScriptFile());
            } catch (IOException e) {
                getLog().error("Unable to read " + getActionScriptPath() + " file of service (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read " + getActionScriptPath() + " file of service (" + getId() + ")", "Details: " + e.getMessage());
            }
        }
        return actionScript;
    }

    /**
     * A null argument is ignored, so this cannot clear the cache to force a reread. Content set
     * here stays in memory only; this method writes nothing to disk.
     */
    public void setActionScript(String actionScriptContent) throws EFErrorException {
        if (actionScriptContent != null) {
            this.actionScript = actionScriptContent;
        }
    }

    public String getJobScriptPath() throws EFErrorException {
        return getScriptFolder() + File.separator + JOBSCRIPT_FILE_NAME;
    }

    protected File getJobScriptFile() throws EFErrorException {
        return new File(getJobScriptPath());
    }

    @Override
    public String getJobScript() throws EFErrorException {
        // Unlike the action script, this file is optional: a missing file yields and caches an
        // empty string, so later calls do not recheck disk even if the file appears afterwards.
        if (jobScript == null) {
            try {
                if (getJobScriptFile().exists()) {
                    jobScript = FileUtils.readFileToString(getJobScriptFile());
                } else {
                    getLog().warn("There is no (" + getJobScriptPath() + ") file of service (" + getId() + ")");
                    jobScript = "";
                }
            } catch (IOException e) {
                getLog().error("Unable to read " + getJobScriptPath() + " file of service (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read " + getJobScriptPath() + " file of service (" + getId() + ")", "Details: " + e.getMessage());
            }
        }
        // An IOException is still possible when the file exists but cannot be read, for example a
        // directory at that path.
        return jobScript;
    }

    public void setJobScript(String jobScriptContent) throws EFErrorException {
        if (jobScriptContent != null) {
            this.jobScript = jobScriptContent;
        }
    }

    protected String getConfFolder() throws EFErrorException {
        return getRootFolder() + File.separator + CONF_FOLDER;
    }

    public String getConfPath() throws EFErrorException {
        return getConfFolder() + File.separator + CONF_FILE_NAME;

    }
    protected File getConfFile() throws EFErrorException {
        return new File(getConfPath());
    }

    @Override
    public String getConf() throws EFErrorException {
        // Required like the action script; the raw text is cached, not parsed Properties, so
        // callers get the file exactly as written.
        if (conf == null) {
            try {
                conf = FileUtils.readFileToString(getConfFile());
            } catch (IOException e) {
                getLog().error("Unable to read " + getConfPath() + " file of service (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read " + getConfPath() + " file of service (" + getId() + ")", "Details: " + e.getMessage());
            }
        }
        return conf;
    }

    // the content is parsed as properties only to validate it
    public void setConf(String confContent) throws EFErrorException {
        // Null is ignored and leaves the current value untouched.
        if (confContent != null) {
            try {
                Properties prop = new Properties();
                prop.load( new StringReader(confContent));
            } catch (IOException | IllegalArgumentException exc) {
                getLog().error("Unable to parse service Conf file (" + getConfPath() + "). Details: " + exc.getMessage());
                throw new EFErrorException("Service Manager Error",
                        "Service with id (" + getId() + "). Unable to parse service conf file.");
            }
            // Reached only when parsing succeeded, so a rejected string never replaces the
            // previously cached conf.
            this.conf = confContent;
        }
    }

    protected String getJsFolder() throws EFErrorException {
        return getRootFolder() + File.separator + JS_FOLDER;
    }

    public String getServiceJsPath() throws EFErrorException {
        return getJsFolder() + File.separator + SERVICEJS_FILE_NAME;

    }
    protected File getServiceJsFile() throws EFErrorException {
        return new File(getServiceJsPath());
    }

    @Override
    public String getServiceJs() throws EFErrorException {
        // Same optional-file rule as the job script: absence is logged as a warning and cached as
        // an empty string.
        if (serviceJs == null) {
            try {
                if (getServiceJsFile().exists()) {
                    serviceJs = FileUtils.readFileToString(getServiceJsFile());
                } else {
                    getLog().warn("There is no (" + getServiceJsPath() + ") file of service (" + getId() + ")");
                    serviceJs = "";
                }
            } catch (IOException e) {
                getLog().error("Unable to read " + getServiceJsPath() + " file of service (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read " + getServiceJsPath() + " file of service (" + getId() + ")", "Details: " + e.getMessage());
            }
        }
        return serviceJs;
    }

    /**
     * Null is ignored; an empty string is accepted and cached.
     */
    public void setServiceJs(String jsContent) throws EFErrorException {
        if (jsContent != null) {
            this.serviceJs = jsContent;
        }
    }

    protected String getCssFolder() throws EFErrorException {
        return getRootFolder() + File.separator + CSS_FOLDER;
    }

    public String getServiceCssPath() throws EFErrorException {
        return getCssFolder() + File.separator + SERVICECSS_FILE_NAME;

    }
    protected File getServiceCssFile() throws EFErrorException {
        return new File(getServiceCssPath());
    }

    @Override
    public String getServiceCss() throws EFErrorException {
        // Same optional-file rule as the JS file, with an empty string cached when service.css is
        // absent.
        if (serviceCss == null) {
            try {
                if (getServiceCssFile().exists()) {
                    serviceCss = FileUtils.readFileToString(getServiceCssFile());
                } else {
                    getLog().warn("There is no (" + getServiceCssPath() + ") file of service (" + getId() + ")");
                    serviceCss = "";
                }
            } catch (IOException e) {
                getLog().error("Unable to read " + getServiceCssPath() + " file of service (" + getId() + "). Details: " + e.getMessage());
                throw new EFErrorException("Service Manager Error", "Unable to read " + getServiceCssPath() + " file of service (" + getId() + ")", "Details: " + e.getMessage());
            }
        }
        return serviceCss;
    }

    public void setServiceCss(String cssContent) throws EFErrorException {
        if (cssContent != null) {
            this.serviceCss = cssContent;
        }
    }

    /**
     * Nothing is read here; every cached field starts null and is filled lazily by its getter or
     * setter.
     */
    public AbstractCompleteEFService(String id, FrontEndPlugin plugin, ScriptletEnvironment raldanor, ServiceDirType dirType) {
        super(id, plugin, raldanor, dirType);
    }

    protected void deleteFolders() throws EFErrorException {
        try {
            // Removes the whole root folder recursively, including the conf, bin and WEBAPP
            // contents. The cached content fields are not reset, so getters keep returning what
            // was loaded before the delete.
            FileUtils.deleteDirectory(new File(getRootFolder()));
        } catch (IOException e) {
            getLog().error(String.format("Unable to delete folder (%s) for service with id (%s). Details: %s",
                    getRootFolder(), getId(), e.getMessage()));
            // The underlying IOException message is logged but omitted from the thrown exception,
            // which carries only the folder path.
            throw new EFErrorException("Service Manager Error", String.format("Unable to delete folder (%s).", getRootFolder()));
        }
    }
}
