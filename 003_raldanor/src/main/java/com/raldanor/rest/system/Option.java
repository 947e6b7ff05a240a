package com.raldanor.rest.system;

import com.raldanor.server.webservices.OptionDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Option {

  @JsonProperty(value = "id")
  private String id;

  @JsonProperty(value = "type")
  private String type;

  @JsonProperty(value = "label")
  private String label;

  @JsonProperty(value = "value")
  private String value;

  @JsonProperty(value = "choices")
  private List<Choice> choices;

  public Option(OptionDescription od) {
    this.id = od.getId();
    this.type = od.getType();
    this.label = od.getLabel();
    this.value = od.getValue();
    this.choices = new ArrayList<>();
    Arrays.asList(od.getChoices()).forEach(cd -> this.choices.add(new Choice(cd)));
  }

  /**
   * Get the ID of the option.
   *
   * @return the ID of the option, the name of the parameter it sets
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the type of the option.
   *
   * @return the type of the option
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get the label of the option.
   *
   * @return the label of the option
   */
  public String getLabel() {
    return this.label;
  }

  /**
   * Get the default value of the option.
   *
   * @return the default value of the option
   */
  public String getValue() {
    return this.value;
  }

  /**
   * Get the choices of the option.
   *
   * @return the choices of the option
   * @see Choice
   */
  public List<Choice> getChoices() {
    return this.choices;
  }
}
