package com.raldanor.rest.system;

import com.raldanor.server.webservices.OptionDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Service {

  @JsonProperty("id")
  private String id;

  @JsonProperty("uri")
  private String uri;

  @JsonProperty("name")
  private String name;

  @JsonProperty("options")
  private List<Option> options;

  @JsonProperty("actions")
  private List<Action> actions;

  /**
   * Creates an empty instance of the {@link Service} type.
   */
  public Service() {
  }

  public Service(com.raldanor.server.webservices.Service wsService) {
    this.id = StringUtils.substringAfterLast(wsService.getId(), "/");
    this.uri = wsService.getId();
    this.name = wsService.getName();
    this.options = createOptions(wsService.getOptions());
    this.actions = createActions(wsService.getActions());
  }

  private List<Option> createOptions(OptionDescription[] options) {
    List<Option> list = new ArrayList<>();
    Arrays.asList(options).forEach(od -> list.add(new Option(od)));
    return list;
  }

  private List<Action> createActions(com.raldanor.server.webservices.Action[] actions) {
    List<Action> list = new ArrayList<>();
    Arrays.asList(actions).forEach( action -> list.add(new Action(action)));
    return list;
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
   * Get the URI of the service.
   *
   * @return the URI of the service
   */
  public String getUri() {
    return this.uri;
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
   * Get the options of the service.
   *
   * @return the options of the service
   * @see Option
   */
  public List<Option> getOptions() {
    return this.options;
  }

  /**
   * Get the actions of the service.
   *
   * @return the actions of the service
   * @see Action
   */
  public List<Action> getActions() {
    return this.actions;
  }

}
