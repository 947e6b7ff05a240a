/*
 * Resolves required string settings from the scriptlet environment's properties, each accessor
 * mapping to a fixed key or, for plugins, to a key built from the plugin's enum name. Every
 * accessor delegates to getRequiredConf, which throws EFErrorException with the SM error code when
 * EfUtils.isVoid reports the value void, so no accessor returns such a value. The class holds no
 * state and cannot be instantiated, so each call reads the environment afresh.
 */
package com.ef.servicemanager;

import com.ef.EfUtils;
import com.ef.efservice.AbstractEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;

public final class Configuration {
        
    // props
    private static final String SM_CATALOG_BATCH_ROOT_CONF = "SM_CATALOG_BATCH";
    private static final String SM_CATALOG_INTERACTIVE_ROOT_CONF = "SM_CATALOG_INTERACTIVE";
    private static final String SM_PUBLISHED_ROOT_CONF = "SM_PUBLISHED";
    private static final String SM_TEMPLATES_ROOT_CONF = "SM_TEMPLATES_ROOT";
    public static final String EF_ROOT = "EF_ROOT";
    public static final String EF_DATA_ROOT = "EF_DATA_ROOT";

    private Configuration() {}

    public static String getCatalogBatchRootFolder ( final ScriptletEnvironment raldanor )
                    throws EFErrorException {
            
        return getRequiredConf( raldanor, SM_CATALOG_BATCH_ROOT_CONF );
    }
    
    public static String getCatalogInteractiveRootFolder ( final ScriptletEnvironment raldanor )
                    throws EFErrorException {
            
        return getRequiredConf( raldanor, SM_CATALOG_INTERACTIVE_ROOT_CONF );
    }
    
    public static String getPublishedRootFolder ( final ScriptletEnvironment raldanor )
                    throws EFErrorException {
            
        return getRequiredConf( raldanor, SM_PUBLISHED_ROOT_CONF );
    }
    
    public static String getTemplatesRootFolder ( final ScriptletEnvironment raldanor )
                    throws EFErrorException {
            
        return getRequiredConf( raldanor, SM_TEMPLATES_ROOT_CONF );
    }
    
    public static String getTmpRootFolder ( final ScriptletEnvironment raldanor, final AbstractEFService.FrontEndPlugin plugin )
                    throws EFErrorException {

        // Appends the separator and "tmp" to the plugin services root, e.g. a root of /srv/p
        // yields /srv/p/tmp on Unix; a void root fails before the path is built.
        return getPluginServicesRoot( raldanor, plugin ) + File.separator + "tmp";
    }

    // root directory of the plugin services, read from the <PLUGIN>_SERVICES_ROOT property
    public static String getPluginServicesRoot ( final ScriptletEnvironment raldanor, final AbstractEFService.FrontEndPlugin plugin )
                          throws EFErrorException {
          
        // The key uses the enum constant's declared name verbatim, so renaming a constant changes
        // which property is read.
        return getRequiredConf( raldanor, plugin.name() + "_SERVICES_ROOT" );
    }
          
    public static String getEFRoot ( final ScriptletEnvironment raldanor )
            throws EFErrorException {
            
        return getRequiredConf( raldanor, EF_ROOT );
    }

    public static String getEFDataRoot ( final ScriptletEnvironment raldanor )
            throws EFErrorException {
            
        return getRequiredConf( raldanor, EF_DATA_ROOT );
    }

    protected static final String getRequiredConf( final ScriptletEnvironment raldanor, final String key )
                    throws EFErrorException{
            
        // A property that is absent is passed on to the void check like an empty one, so a missing
        // key and a blank value fail the same way.
        String value = raldanor.getEnvironment().getProperty( key );
        if ( EfUtils.isVoid( value ) ) {
            // The message names the key, so the failing property can be seen from the error alone.
            throw new EFErrorException( Utils.SM_ERROR, "Property (" + key + ") cannot be empty." );
        }

        return value;
    }

}
