package com.raldanor.rest;

import com.raldanor.common.utils.ServiceCallerFactory;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.w3c.dom.Node;

/**
 * Runs a service as the user of the context and answers its result: 400 with the {@link RestError} of
 * its {@code ef:error}, else 200 with the entity that {@link #buildEntity(Node)} makes of it.
 */
public abstract class AbstractResponseBuilder
{
    /**
     * @param sdf the SDF path ({@code ${...}} references allowed)
     * @param uri the service URI
     * @param parameters the request parameters of the run
     */
    public Response build( String sdf, String uri, Map<String, String[]> parameters )
    {
        final Node result = ServiceCallerFactory.newCaller( sdf, uri ).execute( parameters ).getResult();
        if ( RestUtils.containsErrors( result ) )
        {
            RestUtils.log().error( String.format( "%s failed: %s", uri, RestUtils.safeNodeToString( result ) ) );
            return Response.status( Response.Status.BAD_REQUEST ).entity( RestUtils.error( result ) ).build();
        }
        return Response.ok( buildEntity( result ) ).build();
    }

    protected abstract Object buildEntity( Node result );
}
