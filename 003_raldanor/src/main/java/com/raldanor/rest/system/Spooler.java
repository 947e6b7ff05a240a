package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Spooler {

  @JsonProperty("uri")
  private String uri;

  @JsonProperty("name")
  private String name;

  @JsonProperty("type")
  private String type;

  @JsonProperty("owner")
  private String owner;

  @JsonProperty("expiry")
  private long expiry;

  /**
   * Converts the XML spooler list into Java object list.
   *
   * @param spoolerList the {@code ef:list-spoolers} element, holding one {@code ef:spooler} per spooler
   * @return a list of {@link Spooler} instances representing the parsed spoolers
   */
  public static List<Spooler> asList(final Element spoolerList) {
    final List<Spooler> spoolers = new ArrayList<>();
    if (spoolerList == null) {
      return spoolers;
    }
    final NodeList spoolerNodeList = spoolerList.getElementsByTagName("ef:spooler");
    for (int i = 0; i < spoolerNodeList.getLength(); i++) {
      final Element spoolerElement = (Element) spoolerNodeList.item(i);
      final Spooler spooler = new Spooler();
      spooler.uri = spoolerElement.getAttribute("uri");
      spooler.name = spoolerElement.getAttribute("name");
      spooler.type = spoolerElement.getAttribute("type");
      spooler.owner = spoolerElement.getAttribute("owner");
      spooler.expiry = NumberUtils.toLong(spoolerElement.getAttribute("expiry"));
      spoolers.add(spooler);
    }
    return spoolers;
  }

  /**
   * Get the URI of the spooler.
   *
   * @return the URI of the spooler
   */
  public String getUri() {
    return this.uri;
  }

  /**
   * Get the name of the spooler.
   *
   * @return the name of the spooler
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the type of the spooler.
   *
   * @return the type of the spooler
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get the owner of the spooler.
   *
   * @return the name of the user owning the spooler
   */
  public String getOwner() {
    return this.owner;
  }

  /**
   * Get the expiry of the spooler.
   *
   * @return the expiry time, in milliseconds since the epoch
   */
  public long getExpiry() {
    return this.expiry;
  }
}
