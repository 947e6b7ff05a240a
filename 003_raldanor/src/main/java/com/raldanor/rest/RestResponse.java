package com.raldanor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON body of a REST call that succeeded without data to return.
 */
public class RestResponse
{
    @JsonProperty( "service" )
    private String service;

    @JsonProperty( "message" )
    private String message;

    public RestResponse( String service, String message )
    {
        this.service = service;
        this.message = message;
    }

    public String getService()
    {
        return service;
    }

    public String getMessage()
    {
        return message;
    }
}
