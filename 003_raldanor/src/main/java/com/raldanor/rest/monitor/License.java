package com.raldanor.rest.monitor;

import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class License {

  @JsonProperty(value = "id")
  private String id;

  @JsonProperty(value = "component")
  private String component;

  @JsonProperty(value = "units")
  private int units;

  @JsonProperty(value = "owners")
  private List<LicenseOwner> owners;

  /**
   * Converts the XML licence list into Java object list.
   *
   * @param licenseList The {@code ef:license-list} element, holding one element per licence.
   * @return A list of {@link License} instances representing the parsed licences.
   */
  public static List<License> asList(final Element licenseList) {
    final List<License> licenses = new ArrayList<>();
    if (licenseList == null) {
      return licenses;
    }
    for (Node n = licenseList.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        final Element licenseElement = (Element) n;
        final License license = new License();
        license.id = licenseElement.getAttribute("id");
        license.component = licenseElement.getAttribute("component");
        license.units = RestUtils.attributeAsInt(licenseElement, "units");
        license.owners = LicenseOwner.asList(licenseElement);
        licenses.add(license);
      }
    }
    return licenses;
  }

  /**
   * Get the id of the licence.
   *
   * @return The id of the licence.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the component the licence is for.
   *
   * @return The licensed component.
   */
  public String getComponent() {
    return this.component;
  }

  /**
   * Get the number of units the licence grants.
   *
   * @return The number of units.
   */
  public int getUnits() {
    return this.units;
  }

  /**
   * Get the owners of the licence's tokens.
   *
   * @return The owners of the tokens in use.
   */
  public List<LicenseOwner> getOwners() {
    return this.owners;
  }
}
