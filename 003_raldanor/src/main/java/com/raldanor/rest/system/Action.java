package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Action {

  @JsonProperty("id")
  private String id;

  @JsonProperty("result")
  private String result;

  @JsonProperty("encoding")
  private String encoding;

  /**
   * Creates an empty instance of the {@link Action} type.
   */
  public Action() {
  }

  public Action(com.raldanor.server.webservices.Action action) {
    this.id = action.getId();
    this.result = action.getResultType();
    this.encoding = action.getEncoding();
  }

  /**
   * Get the action ID.
   *
   * @return the ID of the action
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the result type of the action.
   *
   * @return the result type of the action.
   */
  public String getResult() {
    return this.result;
  }

  /**
   * Get the encoding of the action.
   *
   * @return the encoding of the action.
   */
  public String getEncoding() {
    return this.encoding;
  }
}
