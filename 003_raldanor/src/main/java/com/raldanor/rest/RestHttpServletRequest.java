/*
 * Wraps an HttpServletRequest so that code can add parameters and override the content type and
 * translated path, falling back to the wrapped request whenever no override is set. Added
 * parameters shadow original ones of the same name in every parameter accessor, so getParameter,
 * getParameterMap, getParameterNames and getParameterValues agree with one another.
 */
package com.raldanor.rest;

import com.raldanor.common.utils.Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RestHttpServletRequest extends HttpServletRequestWrapper
{
    /**
     * Holds only the added parameters, each as a one-element array; getParameterMap lays them over
     * the original ones.
     */
    private final Map<String, String[]> parameters = new HashMap<>();
    private String pathTranslated;
    private String contentType;

    public RestHttpServletRequest( HttpServletRequest request )
    {
        super( request );
    }

    public void addParameter( String name, String value )
    {
        // Adding a name again replaces its earlier value rather than appending to it.
        parameters.put( name, new String[] { value } );
    }

    private HttpServletRequest request()
    {
        return (HttpServletRequest) super.getRequest();
    }

    @Override
    public String getContentType()
    {
        if ( Utils.isVoid( contentType ) )
        {
            return request().getContentType();
        }
        return contentType;
    }

    @Override
    public String getPathTranslated()
    {
        if ( Utils.isVoid( pathTranslated ) )
        {
            // With no override the path comes from the first path segment, e.g. path info
            // "/grid/items" is looked up under "grid" in RestUtils.
            return RestUtils.getPathTranslatedFor( request().getPathInfo() );
        }
        return Utils.expand( pathTranslated );
    }

    @Override
    public String getParameter( String name )
    {
        final String[] values = parameters.get( name );
        if ( values == null )
        {
            return request().getParameter( name );
        }
        // addParameter always stores exactly one element, so index 0 is the whole value.
        return values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        RestUtils.log().debug( "Returning parameter map" );
        // A new map is built on every call: writes to it never reach the wrapper, and putAll lets
        // added parameters overwrite originals with the same name.
        Map<String, String[]> map = new HashMap<>( request().getParameterMap() );
        map.putAll( parameters );
        return map;
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        RestUtils.log().debug( "Enumerating parameter name" );
        // Names and values are both read from the merged map, so they include the added
        // parameters.
        return Collections.enumeration( getParameterMap().keySet() );
    }

    @Override
    public String[] getParameterValues( String name )
    {
        RestUtils.log().debug( String.format( "Looking for %s in my parameters", name ) );
        return getParameterMap().get( name );
    }

    public void setPathTranslated( String pathTranslated )
    {
        this.pathTranslated = pathTranslated;
    }

    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }
}
