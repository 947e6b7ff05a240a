/*
 * A CXF JAX-RS servlet, set up without Spring, that registers itself with the LicenseManager as
 * the licensed component "webservices". Each of the four HTTP method handlers makes sure the
 * request is a RestHttpServletRequest, wrapping it when it is not one already, stores the request
 * and response on the context, then hands them to CXF. isRequested tells the license manager which
 * requests need this component: REST paths, and downloads that carry a Bearer header.
 */
package com.raldanor.rest;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

public class RestServlet extends CXFNonSpringJaxrsServlet implements LicensedComponent
{
    @Override
    public void init() throws ServletException
    {
        // CXF is initialized first, and only then is the servlet registered for licensing.
        super.init();
        Utils.locate( LicenseManager.class ).register( this );
        RestUtils.log().info( "Registered as a LicensedComponent" );
    }

    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException
    {
        RestUtils.log().debug( "START" );
        // A request that RestFilter has already wrapped is used as is and keeps its _token
        // parameter; any other request gets a fresh wrapper with no added parameters.
        if ( !( request instanceof RestHttpServletRequest ) )
        {
            request = new RestHttpServletRequest( request );
        }
        // Request and response are placed on the context before CXF runs, so code invoked during
        // dispatch can read them there.
        ContextUtils.getContext().setRequest( request );
        ContextUtils.getContext().setResponse( response );
        super.doPost( request, response );
        RestUtils.log().debug( "END" );
    }

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException
    {
        RestUtils.log().debug( "START" );
        // Same wrap-then-store sequence as doPost.
        if ( !( request instanceof RestHttpServletRequest ) )
        {
            request = new RestHttpServletRequest( request );
        }
        ContextUtils.getContext().setRequest( request );
        ContextUtils.getContext().setResponse( response );
        super.doGet( request, response );
        RestUtils.log().debug( "END" );
    }

    @Override
    protected void doDelete( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    {
        RestUtils.log().debug( "START" );
        // Same sequence as doPost; DELETE and PUT also declare IOException from the CXF methods.
        if ( !( request instanceof RestHttpServletRequest ) )
        {
            request = new RestHttpServletRequest( request );
        }
        ContextUtils.getContext().setRequest( request );
        ContextUtils.getContext().setResponse( response );
        super.doDelete( request, response );
        RestUtils.log().debug( "END" );
    }

    @Override
    protected void doPut( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    {
        RestUtils.log().debug( "START" );
        if ( !( request instanceof RestHttpServletRequest ) )
        {
            request = new RestHttpServletRequest( request );
        }
        ContextUtils.getContext().setRequest( request );
        ContextUtils.getContext().setResponse( response );
        super.doPut( request, response );
        RestUtils.log().debug( "END" );
    }

    @Override
    public boolean isRequested( HttpServletRequest request )
    {
        // Follows RestFilter's routing, e.g. "/download" with "Bearer t" counts as a REST request,
        // while a classic download with no Bearer header does not.
        final boolean isRequested = RestUtils.isREST( request ) || isRestDownload( request );
        RestUtils.log().debug( String.format( "Did %s require a REST license? %b", request.getServletPath(),
                isRequested ) );
        return isRequested;
    }

    private boolean isRestDownload( HttpServletRequest request )
    {
        final String authorization = request.getHeader( "Authorization" );
        // isNotEmpty guards against a missing header before startsWith is called.
        return RestUtils.isDownload( request ) && StringUtils.isNotEmpty( authorization )
                && authorization.startsWith( "Bearer " );
    }

    @Override
    public String getId()
    {
        return "webservices";
    }

    @Override
    public boolean inhibitsBaseLicense()
    {
        return true;
    }

    @Override
    public boolean isPlugin()
    {
        return false;
    }
}
