package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class ServiceParam {

  @JsonProperty("name")
  private String name;

  @JsonProperty("values")
  private String[] values;

  /**
   * Get the name of the option.
   *
   * @return the name of the option
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the values of the option.
   *
   * @return the values of the option
   */
  public String[] getValues() {
    return this.values;
  }

  @Override
  public String toString() {
    return this.name + "=" + Arrays.toString(this.values);
  }
}
