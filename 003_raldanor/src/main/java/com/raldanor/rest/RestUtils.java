/*
 * Static helpers for the REST layer: a shared "RestAPI" logger, request classification by servlet
 * path prefix, lookup of a path's first segment in a map of expanded XML definition files, and
 * lenient readers for XML error nodes, attributes and text. The path map is filled once in the
 * static initializer, so Utils.expand runs when the class loads. The integer readers return
 * defaults instead of throwing, and asJsonString builds the error body that RestFilter writes.
 */
package com.raldanor.rest;

import com.google.gson.Gson;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RestUtils
{
    private static final Log   LOG                    = LogFactory.getLog( "RestAPI" );

    public static final String GRID_SDF               = "${EF_ROOT}/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";
    public static final String FM_SDF                 = "${EF_ROOT}/plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml";
    public static final String REST_SDF               = "${EF_ROOT}/plugins/rest/lib/xml/com.efportal.rest.xml";

    /**
     * Keyed by the first path segment; it is filled only in the static block below and only read
     * through getPathTranslatedFor.
     */
    private static final Map<String, String> PATH_TRANSLATED_MAP = new HashMap<>();

    static
    {
        PATH_TRANSLATED_MAP.put( "system", Utils.expand( CentralAuthority.SYSTEM_SDF ) );
        PATH_TRANSLATED_MAP.put( "grid", Utils.expand( GRID_SDF ) );
        PATH_TRANSLATED_MAP.put( "fm", Utils.expand( FM_SDF ) );
        PATH_TRANSLATED_MAP.put( "rest", Utils.expand( REST_SDF ) );
    }

    private RestUtils()
    {
        super();
    }

    public static Log log()
    {
        return LOG;
    }
    public static String getPathTranslatedFor( String pathInfo )
    {
        // Takes the text between the first two slashes, so "/grid/rows" looks up "grid". A path
        // without a second slash, or an unknown segment, gives null.
        return PATH_TRANSLATED_MAP.get( StringUtils.substringBetween( pathInfo, "/" ) );
    }
    public static boolean containsErrors( Node result )
    {
        // True when XMLUtils finds an ef:error element in result; error reads that same element
        // into a RestError.
        return XMLUtils.getFirstElementByTagName( result, "ef:error" ) != null;
    }

    public static RestError error( Node result )
    {
        return RestError.of( XMLUtils.getFirstElementByTagName( result, "ef:error" ) );
    }
    /**
     * Never throws on a transform failure; it logs the error and returns an empty string instead.
     */
    public static String safeNodeToString( Node node )
    {
        try
        {
            return XMLUtils.nodeToString( node );
        }
        catch ( TransformerException | IOException e )
        {
            log().error( "Unable to safely transform Node to String, returning empty String", e );
        }
        return "";
    }

    /**
     * Returns 0 for a null element, a missing attribute, or a value that does not parse after
     * trimming.
     */
    public static int attributeAsInt( Element element, String name )
    {
        int result = 0;
        if ( element == null || !element.hasAttribute( name ) )
        {
            return result;
        }
        try
        {
            result = Integer.parseInt( element.getAttribute( name ).trim() );
        }
        catch ( NumberFormatException ignore )
        {
            result = 0;
        }
        return result;
    }

    /**
     * Unlike attributeAsInt, blank text gives 0 but unparseable text gives -1: " 42 " gives 42, ""
     * gives 0 and "4x" gives -1.
     */
    public static int textAsInt( NodeList nodeList )
    {
        int result = 0;
        String text = XMLUtils.asText( nodeList ).trim();
        if ( !Utils.isVoid( text ) )
        {
            try
            {
                result = Integer.parseInt( text );
            }
            catch ( NumberFormatException ignore )
            {
                result = -1;
            }
        }
        return result;
    }

    public static String asJsonString( String title, String message )
    {
        // Each value goes through Gson, so quotes and backslashes are escaped and the result is
        // valid JSON, e.g. {"title":"Authentication Error", "message":"Token is not valid or
        // expired"}.
        return String.format( "{\"title\":%s, \"message\":%s}", new Gson().toJson( title ), new Gson().toJson( message ) );
    }

    /**
     * A plain prefix test on the servlet path; RestFilter uses this and isDownload to decide which
     * requests it guards.
     */
    public static boolean isREST( HttpServletRequest httpRequest )
    {
        return httpRequest.getServletPath().startsWith( "/rest" );
    }

    public static boolean isDownload( HttpServletRequest httpRequest )
    {
        return httpRequest.getServletPath().startsWith( "/download" );
    }
}
