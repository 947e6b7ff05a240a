/*
 * Servlet filter that requires a bearer token for paths under /rest and /download and lets every
 * other request, and the two OpenAPI documents, pass straight through. For a guarded request it
 * strips the "Bearer " prefix, wraps the request in RestHttpServletRequest with the token as the
 * _token parameter, and tags the session with the eftoken authority before asking the
 * AuthenticationManager. A token that is not yet known goes through authenticate once. Accepted
 * requests run through the private doFilter, which sets the context user, checks the license and
 * continues the chain. Every request that carried a token ends in logout, so its session and
 * cookies do not outlive it.
 */
package com.raldanor.rest;

import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class RestFilter implements Filter
{
    /**
     * Authority name written to the session under ServerUtils.authority and passed to both
     * isAuthenticated and authenticate.
     */
    public static final String EFTOKEN = "eftoken";

    public RestFilter()
    {
        super();
    }

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        RestUtils.log().debug( "started" );
    }

    @Override
    public void doFilter(
            ServletRequest request, ServletResponse response, FilterChain chain )
            throws IOException, ServletException
    {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        final HttpServletResponse httpResponse = (HttpServletResponse) response;

        // This check comes first so the OpenAPI documents stay reachable without a token, even
        // though their paths sit under /rest.
        if ( isOpenAPI( httpRequest ) )
        {
            RestUtils.log().debug( "Continuing OpenAPI request: " + httpRequest.getPathInfo() );
            chain.doFilter( request, response );
            return;
        }

        if ( RestUtils.isDownload( httpRequest ) || RestUtils.isREST( httpRequest ) )
        {
            RestUtils.log().debug( String.format( "%s is being managed here", httpRequest.getServletPath() ) );
            String authorization = httpRequest.getHeader( "Authorization" );
            // A missing header, or one that does not start with the exact, case-sensitive "Bearer
            // " prefix, counts as no token.
            if ( StringUtils.isEmpty( authorization ) || !authorization.startsWith( "Bearer " ) )
            {
                // Plain download requests keep working without a token, while REST calls are
                // refused with a JSON 401 body.
                if ( RestUtils.isDownload( httpRequest ) )
                {
                    RestUtils.log().debug( "Classic download request, moving forward" );
                    chain.doFilter( request, response );
                }
                else
                {
                    sendUnauthorized(
                            "Trying to use REST API without a Bearer token. Please read the REST API development guide.",
                            httpResponse );
                }
                return;
            }

            // Surrounding spaces are dropped, so "Bearer  abc " yields "abc".
            final String token = authorization.substring( "Bearer ".length() ).trim();
            final AuthenticationManager authenticationManager = Utils.locate( AuthenticationManager.class );

            /* Expose the bearer token as a request parameter and mark the session for the token authority */
            RestHttpServletRequest wrapper = new RestHttpServletRequest( httpRequest );
            wrapper.addParameter( "_token", token );
            // Both authentication calls and the chain receive the wrapper, so the added _token
            // parameter and session attribute are visible to all of them.
            wrapper.getSession().setAttribute( "ServerUtils.authority", RestFilter.EFTOKEN );

            if ( authenticationManager.isAuthenticated( wrapper, RestFilter.EFTOKEN ) )
            {
                RestUtils.log().debug( "Token is authenticated" );
                doFilter( chain, wrapper, httpResponse );
            }
            else
            {
                RestUtils.log().debug(
                        "Token is not authenticated, running it through the authentication system" );
                // authenticate also receives the response, and the isAuthorized result of the
                // returned service decides between continuing and a 401.
                final AuthorizationService auth = authenticationManager.authenticate( "//com.efportal.rest/login",
                        wrapper, httpResponse, RestFilter.EFTOKEN );
                if ( auth.isAuthorized() )
                {
                    RestUtils.log().debug( "Token was authenticated, user added to session" );
                    doFilter( chain, wrapper, httpResponse );
                }
                else
                {
                    // Authentication Fails
                    sendUnauthorized( "Token is not valid or expired", httpResponse );
                    // After a failure the session opened through the wrapper is still invalidated
                    // and the cookies expired.
                    logout( wrapper, httpResponse );
                }
            }
        }
        else
        {
            RestUtils.log()
                    .debug( String.format( "%s is being managed elsewhere", httpRequest.getServletPath() ) );
            chain.doFilter( request, response );
        }
    }

    /**
     * Content type and status are set before getWriter is used, because headers set after the body
     * is committed are ignored.
     */
    private void sendUnauthorized( String message, final HttpServletResponse response ) throws IOException
    {
        RestUtils.log().error( message );

        response.setContentType( "application/json" );
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        response.getWriter().append( RestUtils.asJsonString( "Authentication Error", message ) )
                .flush();
    }

    /**
     * Overload for the wrapped request: it binds the user resolved from the request to the current
     * context and calls getToken on the LicenseManager before passing the request on. A
     * LicenseException becomes a 401 and the chain is never reached. The finally block logs out
     * whether the chain succeeded, threw, or the license was refused.
     */
    private void doFilter( FilterChain chain, RestHttpServletRequest request, HttpServletResponse response )
            throws IOException, ServletException
    {
        try
        {
            ContextUtils.getContext().setUser( ServerUtils.getUserFrom( request ) );
            final LicenseManager licenseManager = Utils.locate( LicenseManager.class );
            licenseManager.getToken( request );
            chain.doFilter( request, response );
        }
        catch ( LicenseException e )
        {
            sendUnauthorized( e.getMessage(), response );
        }
        finally
        {
            logout( request, response );
        }
    }

    /**
     * Flags the request and any existing session with LOGOUT_ALREADY_PERFORMED and invalidates the
     * session without creating one. Each incoming cookie is sent back with max age 0 on the path
     * "/" plus the root context, for example "/portal", so the browser deletes it.
     */
    private void logout( final HttpServletRequest request, final HttpServletResponse response )
    {
        request.setAttribute( "LOGOUT_ALREADY_PERFORMED", Boolean.TRUE );
        HttpSession session = request.getSession( false );
        if ( session != null )
        {
            // The flag has to be set before invalidate, because setting attributes on an
            // invalidated session throws IllegalStateException.
            session.setAttribute( "LOGOUT_ALREADY_PERFORMED", Boolean.TRUE );
            session.invalidate();
            RestUtils.log().debug( "Session invalidated" );
        }

        final Cookie[] cookies = request.getCookies();
        if ( cookies != null )
        {
            for ( Cookie c : cookies )
            {
                c.setMaxAge( 0 );
                c.setPath( "/" + Utils.getRootContext() );
                response.addCookie( c );
            }
        }
    }

    private boolean isOpenAPI( HttpServletRequest request )
    {
        final String servletPath = request.getServletPath();
        final String pathInfo = request.getPathInfo();
        // The servlet path and path info are joined, so "/rest" and "/openapi.json" become
        // "/rest/openapi.json", and either OpenAPI file is then matched by suffix.
        final String path = String.format( "%s%s", servletPath, pathInfo );

        return ( path.endsWith( "/rest/openapi.json" ) || path.endsWith( "/rest/openapi.yaml" ) );
    }


    @Override
    public void destroy()
    {
        RestUtils.log().debug( "ended" );
    }
}
