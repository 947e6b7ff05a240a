package com.raldanor.rest.system;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceSubmissionResponse {

  @JsonProperty("uri")
  private String spoolerURI;

  @JsonProperty("output")
  private String outputText;

  /**
   * Creates an empty instance of the {@link ServiceSubmissionResponse} type.
   */
  public ServiceSubmissionResponse() {
  }

  /**
   * Creates an instance of the {@link ServiceSubmissionResponse} type with the provided values.
   *
   * @param spoolerURI the spooler URI
   * @param outputText the standard output text of the submission
   */
  public ServiceSubmissionResponse(String spoolerURI, String outputText) {
    this.setSpoolerURI(spoolerURI);
    this.setOutputText(outputText.trim());
  }

  /**
   * Creates an instance of the {@link ServiceSubmissionResponse} type using the provided parameters.
   *
   * @param spoolerURI the URI of the spooler to be associated with the submission
   * @param result the data node containing the submission result
   * @return a {@link ServiceSubmissionResponse} instance initialized with the specified spooler URI and output text
   */
  public static ServiceSubmissionResponse of(final String spoolerURI, final Node result) {
    Element resultElement = XMLUtils.getFirstElementByTagName(result, "ef:result");
    String text = "";
    if (resultElement != null) {
      text = XMLUtils.asText(resultElement.getElementsByTagName("ef:output"));
    } else {
      text = RestUtils.safeNodeToString(result);
    }
    return new ServiceSubmissionResponse(spoolerURI, text);
  }

  /**
   * Set the spooler URI of this submission.
   *
   * @param spoolerURI the spooler URI of this submission
   */
  @JsonProperty("uri")
  public void setSpoolerURI(final String spoolerURI) {
    this.spoolerURI = spoolerURI;
  }

  /**
   * Set the standard text output of this submission response.
   *
   * @param outputText the standard output of this submission response
   */
  @JsonProperty("output")
  public void setOutputText(final String outputText) {
    this.outputText = outputText;
  }

  /**
   * Get the spooler URI of this submission.
   *
   * @return the spooler URI of this submission
   */
  public String getSpoolerURI() {
    return this.spoolerURI;
  }

  /**
   * Get the standard output text of this submission response.
   *
   * @return the standard output text of this submission response
   */
  public String getOutputText() {
    return this.outputText;
  }

}
