package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ServiceRequest {

  @JsonProperty("sdf")
  private String sdf;

  @JsonProperty("uri")
  private String uri;

  @JsonProperty("options")
  private List<ServiceParam> options;

  @JsonProperty("spoolerUri")
  private String spoolerUri;

  @JsonProperty("action")
  private String action;

  /**
   * Get the SDF of the service.
   *
   * @return the SDF containing the service
   */
  public String getSdf() {
    return this.sdf;
  }

  /**
   * Get the URI of the service.
   *
   * @return the URI of the service
   */
  public String getUri() {
    return this.uri;
  }

  /**
   * Get the options of the submission.
   *
   * @return the options, or {@code null}
   * @see ServiceParam
   */
  public List<ServiceParam> getOptions() {
    return this.options;
  }

  /**
   * Get the spooler to run the service in.
   *
   * @return the URI of the spooler to reuse, or {@code null}
   */
  public String getSpoolerUri() {
    return this.spoolerUri;
  }

  /**
   * Get the action to run.
   *
   * @return the ID of the action, or {@code null} for the first one
   */
  public String getAction() {
    return this.action;
  }
}
