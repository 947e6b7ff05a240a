package com.ef.servicemanager;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class Utils {

    /**
     * RaldaNor XML Namespace
     */
    public static final String EF_NAMESPACE = "http://www.raldanor.com/2000/RaldaNor";
    
    // used to discard non xml files when processing a folder
    public static final String XML_EXT = ".xml";

    // EF constants used to read folder properties
    public static final String EFFOLDER_FILE = ".effolder";
    public static final String EFFOLDER_NAME_PROP = "name";
    // end of EF constants

    public static final String LISTOFCLUSTERS_URI = "list.of.clusters";
    public static final String LISTOFHOSTS_URI = "list.of.hosts";
    public static final String LISTOFQUEUES_URI = "list.of.queues";
    public static final String LISTOFDESKTOPMANAGERS_URI = "list.of.desktop.managers";

    // Service manager plugin name
    public static final String SM_PLUGIN = "service-manager";
    // Service manager plugin ok code/output param
    public static final String SM_PLUGIN_PARAM = "plugin";
    public static final String SM_SERVICE_ID_PARAM = "serviceId";
    public static final String SM_SERVICE_TYPE_PARAM = "serviceType";
    public static final String SM_SERVICE_NAME_PARAM = "serviceName";
    public static final String SM_SERVICE_IDS_PARAM = "serviceIds";
    public static final String SM_TEMPLATE_ID_PARAM = "templateId";
    public static final String SM_EDITOR_ID_PARAM = "editorId";
    public static final String SM_EDITOR_FORCE_UNLOCK_PARAM = "unlock";
    // error title
    public static final String SM_ERROR = "Service Manager Error";

    private Utils() {
    }

    public static String getEFVersion () {

        final Path efJarPath = Paths.get( AbstractScriptlet.class.getProtectionDomain().getCodeSource().getLocation().getPath() );
        return efJarPath.getNameCount() < 6 ? Version.VERSION : efJarPath.getName( efJarPath.getNameCount() - 6 ).toString();
    }

    /**
     * Returns a case insensitive set with the elements of the input comma separated list
     */
    public static Set<String> getOrderedSet( final String list ) {

        final Set<String> unorderedSet = new HashSet<>( Arrays.asList( list.trim().toLowerCase().split( "," ) ) );
        final Set<String> orderedSet = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );

        Iterator<String> iterator = unorderedSet.iterator();
        while ( iterator.hasNext() ) {
            final String singleValue = iterator.next();
            if ( !EfUtils.isVoid( singleValue ) ) {
                orderedSet.add( singleValue.trim() );
            }
        }

        return orderedSet;
    }
    
    /**
     * Returns a set with the elements of the input comma separated list
     */
    public static Set<String> getSetFrom( final String list ) {

        final Set<String> unorderedSet = new LinkedHashSet<>();

        for ( final String item : list.trim().toLowerCase().split( "," ) ) {
            if ( !EfUtils.isVoid( item ) ) {
                unorderedSet.add( item.trim() );
            }
        }

        return unorderedSet;
    }

    private static final FilenameFilter xmlFileFilter =  new FilenameFilter() {
        @Override
        public boolean accept ( final File dir, final String name ) {
            return name.endsWith( XML_EXT );
        }
    };

    
    /**
     * check if a folder has children services
     */
    public static boolean folderHasServices( final File directory ) {

        boolean hasServices = false;

        final File[] xmlFiles = directory.listFiles( xmlFileFilter );

        if ( xmlFiles != null && xmlFiles.length > 0 ) {
            hasServices = true;
        }

        return hasServices;
    }

    private static final FilenameFilter effolderFilter = new FilenameFilter() {
        @Override
        public boolean accept ( final File dir, final String name ) {
            return EFFOLDER_FILE.equals(name);
        }
    };

    /**
     * Returns 'name' property of an folder configuration file if exists, otherwise returns folder name.
     * 
     * @param directory
     * @return the name of the folder found into the file .effolder or directory.getName() if it does not exists
     */
    public static String getEfFolderName( final File directory, final Log log ) {

        String efFolderName;
        final File[] efFolderFiles = directory.listFiles( effolderFilter );

        // if .effolder file exists, use it to retrieve folder name
        if ( efFolderFiles != null && efFolderFiles.length == 1 ) {

            try ( InputStream input = new FileInputStream( efFolderFiles[0].getAbsoluteFile() ); ) {

                final Properties prop = new Properties();
                prop.load( input );
                efFolderName = prop.getProperty( EFFOLDER_NAME_PROP, directory.getName() );
            } 
            catch ( final IOException ex ) {
                log.error( "Error reading (" + efFolderFiles[0].getAbsolutePath() + ") file, using (" + directory.getName() + ") as folder name." );
                efFolderName = directory.getName();
            }
        }
        else { // no .effolder file found, use folder name
            log.debug( "There is no " + EFFOLDER_FILE +" file into (" + directory.getAbsolutePath() + ") directory." );
            efFolderName = directory.getName();
        }

        return efFolderName;
    }
}
