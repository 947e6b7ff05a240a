package com.raldanor.rest.monitor;

import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseOwner {

  @JsonProperty(value = "name")
  private String name;

  @JsonProperty(value = "login")
  private String login;

  @JsonProperty(value = "type")
  private String type;

  @JsonProperty(value = "used-tokens")
  private int usedTokens;

  @JsonProperty(value = "server")
  private String server;

  /**
   * Converts XML node list into Java object list.
   *
   * @param ownerList The XML element containing a list of owners.
   * @return A list of {@link LicenseOwner} instances representing the parsed owners.
   */
  public static List<LicenseOwner> asList(final Element ownerList) {
    final List<LicenseOwner> owners = new ArrayList<>();
    final NodeList ownerNodeList = ownerList.getElementsByTagName("ef:owner");
    for (int i = 0; i < ownerNodeList.getLength(); i++) {
      final Element ownerElement = (Element) ownerNodeList.item(i);
      final LicenseOwner owner = new LicenseOwner();
      owner.name = ownerElement.getAttribute("name");
      owner.login = ownerElement.getAttribute("login");
      owner.type = ownerElement.getAttribute("type");
      owner.usedTokens = RestUtils.attributeAsInt(ownerElement, "units");
      owner.server = ownerElement.getAttribute("server");
      owners.add(owner);
    }
    return owners;
  }

  /** Set the name of the owner. */
  @JsonProperty(value = "name")
  public void setName(final String name) {
    this.name = name;
  }

  /** Set the login of the owner. */
  @JsonProperty(value = "login")
  public void setLogin(final String login) {
    this.login = login;
  }

  /** Set the type of the owner. */
  @JsonProperty(value = "type")
  public void setType(final String type) {
    this.type = type;
  }

  /** Set the number of used tokens for this owner. */
  @JsonProperty(value = "used-tokens")
  public void setUsedTokens(int usedTokens) {
    this.usedTokens = usedTokens;
  }

  /** Set the server origin of the owner. */
  @JsonProperty(value = "server")
  public void setServer(final String server) {
    this.server = server;
  }

  /**
   * Get the name of the owner.
   *
   * @return The name of the owner.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get the login of the owner.
   *
   * @return The login of the owner.
   */
  public String getLogin() {
    return this.login;
  }

  /**
   * Get the type of the owner.
   *
   * @return The type of the owner.
   */
  public String getType() {
    return this.type;
  }

  /**
   * Get the number of tokens used by the owner.
   *
   * @return The number of used tokens.
   */
  public int getUsedTokens() {
    return this.usedTokens;
  }

  /**
   * Get the server origin of the owner.
   *
   * @return The server origin of the owner.
   */
  public String getServer() {
    return this.server;
  }
}
