package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class ServiceEntry {

  @JsonProperty("id")
  private String id;

  @JsonProperty("name")
  private String name;

  @JsonProperty("uri")
  private String uri;

  public ServiceEntry(com.raldanor.server.webservices.Service wsService) {
    this.id = StringUtils.substringAfterLast(wsService.getId(), "/");
    this.name = wsService.getName();
    this.uri = wsService.getId();
  }

  /**
   * Get the service ID.
   *
   * @return the ID of the service
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the name of the service.
   *
   * @return the name of the service
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the URI of the service.
   *
   * @return the URI of the service
   */
  public String getUri() {
    return this.uri;
  }
}
