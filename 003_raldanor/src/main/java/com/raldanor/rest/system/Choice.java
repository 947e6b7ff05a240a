package com.raldanor.rest.system;

import com.raldanor.server.webservices.ChoiceDescription;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Choice {

  @JsonProperty(value = "value")
  private String value;

  @JsonProperty(value = "label")
  private String label;

  @JsonProperty(value = "selected")
  private boolean selected;

  public Choice(ChoiceDescription cd) {
    this.value = cd.getValue();
    this.label = cd.getLabel();
    this.selected = cd.isSelected();
  }
  
  /**
   * Get the value of the choice.
   *
   * @return the value of the choice.
   */
  public String getValue() {
    return this.value;
  }

  /**
   * Get the label of the choice.
   *
   * @return the label of the choice
   */
  public String getLabel() {
    return this.label;
  }

  /**
   * Check if the choice is selected.
   *
   * @return {@code true} if the choice is selected, {@code false} otherwise
   */
  public boolean isSelected() {
    return this.selected;
  }

}
