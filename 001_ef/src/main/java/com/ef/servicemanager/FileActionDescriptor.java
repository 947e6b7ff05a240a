/*
 * Holds the settings of a file action (enabled flag, option id, file filter, label and execution
 * type) and converts them to and from a metadata string of key:value; pairs. parseMetadata splits
 * the string into a map, keeps a default for each absent key and validates the execution type.
 * toMetadata writes all five keys back in a fixed order, so its output parses back to equal
 * values. Instances are immutable once built.
 */
package com.ef.servicemanager;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FileActionDescriptor {

    /**
     * Constant names are lower case because lookupServiceExecutionType lowercases its input before
     * matching.
     */
    public enum ServiceExecutionType {
	output,
	form,
	ajax
    }
		
    private static final String METADATA_KEY_VALUE_SEPARATOR = ":";
    private static final String METADATA_PARAM_SEPARATOR = ";";
    /**
     * Each pair renders as key:value; for example "label:Open;", the trailing separator included.
     */
    private static final String METADATA_PARAM_FORMAT = "%s" + METADATA_KEY_VALUE_SEPARATOR + "%s" + METADATA_PARAM_SEPARATOR;
    private static final String ENABLED_PARAM = "enabled";
    private static final String OPTION_ID_PARAM = "option-id";
    private static final String FILE_FILTER_PARAM = "file-filter";
    private static final String LABEL_PARAM = "label";
    private static final String SERVICE_EXECUTION = "service-execution";

    private final Boolean isEnabled;
    private final String optionId;
    private final String fileFilter;
    private final String label;
    private final ServiceExecutionType serviceExecution;

    public FileActionDescriptor ( final Boolean isEnabled, final String optionId, final String fileFilter,
    final String label,  final ServiceExecutionType serviceExecution ) throws EFErrorException {

        this.isEnabled = isEnabled;
        this.optionId = optionId;
        this.fileFilter = fileFilter;
        this.label = label;
        this.serviceExecution = serviceExecution;
    }

    public static FileActionDescriptor parseMetadata( final String fileActionMetadata ) throws EFErrorException {

        // These defaults apply both when the whole string is void and when a single key is absent.
        Boolean isEnabled = false;
        String optionId = "";
        String fileFilter = "";
        String label = "";
        ServiceExecutionType serviceExecution = ServiceExecutionType.output;

        if ( !EfUtils.isVoid( fileActionMetadata ) ) {

            // A param with an empty key raises an unchecked IllegalArgumentException here, not
            // EFErrorException.
            Map<String,String> fileActionMap = fromMetadataToMap( fileActionMetadata );

            if ( fileActionMap.get( ENABLED_PARAM ) != null ) {
                // parseBoolean yields true only for "true" in any letter case; every other value,
                // an empty one included, gives false.
                isEnabled = Boolean.parseBoolean( fileActionMap.get( ENABLED_PARAM ) );
            }

            if ( fileActionMap.get( OPTION_ID_PARAM ) != null ) {
                optionId = fileActionMap.get( OPTION_ID_PARAM );
            }

            if ( fileActionMap.get( FILE_FILTER_PARAM ) != null ) {
                fileFilter = fileActionMap.get( FILE_FILTER_PARAM );
            }

            if ( fileActionMap.get( LABEL_PARAM ) != null ) {
                label = fileActionMap.get( LABEL_PARAM );
            }

			if ( fileActionMap.get( SERVICE_EXECUTION ) != null ) {
				// An unknown type name fails the whole parse with EFErrorException rather than
				// falling back to output.
				serviceExecution = lookupServiceExecutionType( fileActionMap.get( SERVICE_EXECUTION ) );
			}
		}

        return new FileActionDescriptor( isEnabled, optionId, fileFilter, label, serviceExecution );
    }

	public static ServiceExecutionType lookupServiceExecutionType( final String serviceExecutionType )
	throws EFErrorException {
    	try {
        	// Matching ignores case, so "AJAX" and "Ajax" both resolve to ajax.
        	return ServiceExecutionType.valueOf( serviceExecutionType.toLowerCase( Locale.getDefault() ) );
    	}
    	catch ( IllegalArgumentException e ) {
    		throw new EFErrorException( Utils.SM_ERROR,
    		        "Error converting service execution type to string: (" + serviceExecutionType + ")" );
    	}
    }
    
    public String toMetadata() {

        StringBuilder fileActionMetadataBuilder = new StringBuilder();
        // With default values the result is
        // "enabled:false;option-id:;file-filter:;label:;service-execution:output;".
        fileActionMetadataBuilder.append( formatMetadataParam( ENABLED_PARAM, isEnabled().toString() ) );
        fileActionMetadataBuilder.append( formatMetadataParam( OPTION_ID_PARAM, getOptionId() ) );
        fileActionMetadataBuilder.append( formatMetadataParam( FILE_FILTER_PARAM, getFileFilter() ) );
        fileActionMetadataBuilder.append( formatMetadataParam( LABEL_PARAM, getLabel() ) );
        fileActionMetadataBuilder.append( formatMetadataParam( SERVICE_EXECUTION, getServiceExecution().toString() ) );

        return fileActionMetadataBuilder.toString();
    }

    private static Map<String,String> fromMetadataToMap( final String fileActionMetadata ) throws IllegalArgumentException {

        Map<String,String> fileActionMap = new HashMap<String,String>();

        // split drops trailing empty strings, so the final ";" from toMetadata is harmless, but
        // ";;" inside the string yields an empty param whose empty key is rejected. A value cannot
        // contain ";", since the split would cut it in two.
        final String[] fileActionArray = fileActionMetadata.split( METADATA_PARAM_SEPARATOR );

        for ( final String param : fileActionArray ) {
            final String paramKey = StringUtils.substringBefore( param, METADATA_KEY_VALUE_SEPARATOR );
            // Only the first ":" separates, so "label:a:b" gives key label and value "a:b"; a
            // param with no ":" becomes a key with an empty value.
            final String paramValue = StringUtils.substringAfter( param, paramKey + METADATA_KEY_VALUE_SEPARATOR );

            if ( EfUtils.isVoid( paramKey ) ) {
                throw new IllegalArgumentException( String.format( "Wrong format for file action metadata (%s)", fileActionMetadata ) );
            }

            // If a key appears twice, the later value replaces the earlier one.
            fileActionMap.put( paramKey, paramValue );
        }

        return fileActionMap;
    }

    private String formatMetadataParam( final String paramKey, final String paramValue ) {

        return String.format( METADATA_PARAM_FORMAT, paramKey, paramValue );
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getFileFilter() {
        return fileFilter;
    }

    public String getLabel() {
        return label;
    }

    public ServiceExecutionType getServiceExecution() {
        return serviceExecution;
    }    
}
