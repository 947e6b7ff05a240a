/*
 * Builds the JSON body of an error from an ef:error element: of reads its type and service
 * attributes and its ef:title and ef:message children, and Jackson writes the four fields under
 * the names in their annotations.
 */
package com.raldanor.rest;

import com.raldanor.common.utils.xml.XMLUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.w3c.dom.Element;

/**
 * The JSON body of a failed REST call.
 */
public class RestError
{
    @JsonProperty( "type" )
    private String type;

    @JsonProperty( "service" )
    private String service;

    @JsonProperty( "title" )
    private String title;

    @JsonProperty( "message" )
    private String message;

    /**
     * @param efError an {@code ef:error} element ({@code @type}, {@code @service}, {@code ef:title},
     *            {@code ef:message}), or {@code null}
     */
    public static RestError of( Element efError )
    {
        final RestError error = new RestError();
        // The type defaults to rest and is replaced only when the element carries a type
        // attribute.
        error.setType( "rest" );
        // A missing element still gives a complete body with a fixed title and message, with
        // service left null.
        if ( efError == null )
        {
            error.setTitle( "Unknown Error" );
            error.setMessage( "The service failed without saying why" );
            return error;
        }
        if ( efError.hasAttribute( "type" ) )
        {
            error.setType( efError.getAttribute( "type" ) );
        }
        // The DOM returns an empty string for an absent attribute, so service is null only when
        // there is no element at all.
        error.setService( efError.getAttribute( "service" ) );
        error.setTitle( text( XMLUtils.getFirstChildElementByTagName( efError, "ef:title" ) ) );
        error.setMessage( text( XMLUtils.getFirstChildElementByTagName( efError, "ef:message" ) ) );
        return error;
    }

    private static String text( Element element )
    {
        // A missing child gives empty text, and present text is trimmed, so whitespace around it
        // in the XML never reaches the JSON.
        return element == null ? "" : element.getTextContent().trim();
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public String getService()
    {
        return service;
    }

    public void setService( String service )
    {
        this.service = service;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }
}
