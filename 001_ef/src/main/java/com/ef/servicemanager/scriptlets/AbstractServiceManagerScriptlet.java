/*
 * Common base for service-manager scriptlets. The constructor requires a "plugin" property, maps
 * it to a FrontEndPlugin constant and loads that plugin's configuration, so a subclass's run can
 * rely on getPlugin and on the loaded configuration. Helpers add a required-property check, the
 * service-manager log and image paths built from EF_ROOT_CONTEXT.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.efservice.AbstractEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.Locale;

/**
 * Service manager specific extension
 */
public abstract class AbstractServiceManagerScriptlet extends AbstractScriptlet {
    private final AbstractEFService.FrontEndPlugin plugin;

    protected AbstractEFService.FrontEndPlugin getPlugin () {
        return this.plugin;
    }

    protected String getPluginStr () {
        // Lower-cased with the default locale; the constructor uses this form as the configuration
        // name to load.
        return this.plugin.name().toLowerCase(Locale.getDefault());
    }

    private static AbstractEFService.FrontEndPlugin lookupPlugin (final String pluginStr) throws EFErrorException {
        try {
            // Matching ignores case because the input is upper-cased first; a name with no
            // matching constant makes valueOf throw, and that is rethrown as EFErrorException
            // quoting the string.
            return AbstractEFService.FrontEndPlugin.valueOf(pluginStr.toUpperCase(Locale.getDefault()));
        } catch (final IllegalArgumentException e) {
            throw new EFErrorException("Service Manager Error", "Error converting Plugin string: (" + pluginStr + "). Plugin not supported.");
        }
    }

    public AbstractServiceManagerScriptlet (final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
        // Must run before loadPluginConf, since getPluginStr reads this field; a missing or
        // unknown plugin makes construction fail.
        this.plugin = lookupPlugin(getRequiredProperty("plugin"));
        raldanor().loadPluginConf(getPluginStr(), ScriptletEnvironment.LoadMode.NONE);
    }

    protected final Log getLog () {
        return raldanor().getLog("service-manager");
    }

    protected final String getRequiredProperty (final String key) throws EFErrorException {
        final String value = getProperty(key);
        // Values that isVoid rejects raise an error that names the key.
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Service Manager Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }

    protected String getHyImagesPath() throws EFErrorException {
        // With EF_ROOT_CONTEXT "ef" this gives "/ef/hydrogen/images/".
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/hydrogen/images/";
    }

    protected String getFugueIconsImagesPath() throws EFErrorException {
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/third-party/fugue-icons/icons/";
    }

}
