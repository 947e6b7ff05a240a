package com.raldanor.rest.monitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Session {

  @JsonProperty(value = "id")
  private String id;

  @JsonProperty(value = "user")
  private String user;

  @JsonProperty(value = "authority")
  private String authority;

  @JsonProperty(value = "created")
  private long created;

  @JsonProperty(value = "last-access")
  private long lastAccess;

  /**
   * Converts the XML session list into Java object list.
   *
   * @param sessionList The {@code ef:session-list} element, holding one {@code ef:session} per session.
   * @return A list of {@link Session} instances representing the parsed sessions.
   */
  public static List<Session> asList(final Element sessionList) {
    final List<Session> sessions = new ArrayList<>();
    if (sessionList == null) {
      return sessions;
    }
    final NodeList sessionNodeList = sessionList.getElementsByTagName("ef:session");
    for (int i = 0; i < sessionNodeList.getLength(); i++) {
      final Element sessionElement = (Element) sessionNodeList.item(i);
      final Session session = new Session();
      session.id = sessionElement.getAttribute("id");
      session.user = sessionElement.getAttribute("user");
      session.authority = sessionElement.getAttribute("authority");
      session.created = NumberUtils.toLong(sessionElement.getAttribute("created"));
      session.lastAccess = NumberUtils.toLong(sessionElement.getAttribute("last-access"));
      sessions.add(session);
    }
    return sessions;
  }

  /**
   * Get the id of the session.
   *
   * @return The id of the session.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Get the user logged in.
   *
   * @return The name of the user.
   */
  public String getUser() {
    return this.user;
  }

  /**
   * Get the authority the user logged in with.
   *
   * @return The name of the authority.
   */
  public String getAuthority() {
    return this.authority;
  }

  /**
   * Get the creation time of the session.
   *
   * @return The creation time, in milliseconds since the epoch.
   */
  public long getCreated() {
    return this.created;
  }

  /**
   * Get the last access time of the session.
   *
   * @return The last access time, in milliseconds since the epoch.
   */
  public long getLastAccess() {
    return this.lastAccess;
  }
}
