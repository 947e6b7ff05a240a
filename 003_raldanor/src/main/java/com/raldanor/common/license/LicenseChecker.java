/*
 * Decides whether each loaded licence is valid for this server and counts the tokens that sessions
 * hold against each licence's units. initChecks gathers this server's names and addresses, which
 * check compares with a licence's hosts; before that, only the hostlist file can match. getToken
 * finds the components a request needs and their valid licences, and gives the session a token of
 * the first licence with units left, registering once a session attribute whose unbinding releases
 * all that session's tokens. The token list is guarded by the object's monitor, while addresses
 * and server are volatile and replaced whole. getStatus lists each licence with its count of
 * tokens and their holders.
 */
package com.raldanor.common.license;

import com.raldanor.common.User;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The licence rules. A licence is valid when it has not expired, names a host
 * or address of this server, is for this version and its signature is
 * verified, checked in this order. A request needs the licensed components
 * that say it requests them, and the base licence (component
 * {@value #BASE_COMPONENT}) unless one of them inhibits it; its session takes a
 * token of a valid licence of each, within the licence's units, and gives them
 * back when it ends.
 */
public class LicenseChecker {
  
  public static final String BASE_COMPONENT = "base";
  
  /**
   * Name of the session attribute holding the listener; its presence shows the session already
   * releases its tokens when the attribute is unbound.
   */
  private static final String SESSION_TOKENS = "LicenseChecker.tokens";
  
  private final LicenseTable licenses;
  private final LicensedComponentTable components;
  private final LicenseValidator validator = new LicenseValidator();
  /**
   * One entry per licence a session holds; every method that reads or changes it is synchronized.
   */
  private final List<Token> tokens = new ArrayList<Token>();
  private HostlistFile hostlistFile;
  /**
   * Lower-case addresses and names, with IPv6 zone ids removed; initChecks replaces the whole set
   * at once, so readers never see it half filled.
   */
  private volatile Set<String> addresses = new HashSet<String>();
  private volatile String server = "";
  
  /**
   * name and login come from the request's user, type from the session's granted authority, or ""
   * when there is none.
   */
  private record Token(String licenseId, String sessionId, String name, String login, String type) {
  }
  
  public LicenseChecker(LicenseTable licenses, LicensedComponentTable components) {
    this.licenses = licenses;
    this.components = components;
  }
  
  public void setHostlistFile(HostlistFile hostlistFile) {
    this.hostlistFile = hostlistFile;
  }
  
  /**
   * Reads again the names and addresses of this server, and logs the state of
   * each loaded licence.
   */
  public void initChecks() {
    Set<String> found = new HashSet<String>();
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          // The zone id is removed, so "fe80::1%eth0" is stored as "fe80::1".
          found.add(address.getHostAddress().replaceFirst("%.*", "").toLowerCase());
        }
      }
      // server keeps the host name's case for messages, while the set gets it in lower case; if
      // listing fails, whatever was gathered before the failure is still used.
      server = InetAddress.getLocalHost().getHostName();
      found.add(server.toLowerCase());
    } catch (IOException e) {
      getLog().warn("Cannot list the names and addresses of this server", e);
    }
    addresses = found;
    for (License license : licenses.toArray()) {
      LicenseException refusal = refusal(license);
      if (refusal == null) {
        getLog().info("License (" + license.id() + ") of file (" + license.file() + ") is valid");
      } else {
        getLog().warn("License refused: " + refusal.getMessage());
      }
    }
  }
  
  public void check(License license) throws LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException {
    check(license, validator);
  }
  
  public void check(License license, LicenseValidator licenseValidator) throws LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException {
    String name = "License (" + license.id() + ") of file (" + license.file() + ")";
    // A licence expiring today is still valid, since only an expiry day before today fails.
    if (license.expiry().isBefore(LocalDate.now())) {
      throw new ExpiredLicenseException(name + " expired on " + license.expiry());
    }
    // A licence with an empty host list always fails here, because noneMatch on an empty stream is
    // true.
    if (license.hosts().stream().noneMatch(this::isThisServer)) {
      throw new InvalidLicenseIpException(name + " is for the hosts " + license.hosts() + ", not for this server (" + server + ")");
    }
    // The licence version must equal the release or be a prefix of it followed by a dot, so "4.2"
    // accepts release "4.2" or "4.2.1" but not "4.20".
    if (!Version.RELEASE.equals(license.version()) && !Version.RELEASE.startsWith(license.version() + ".")) {
      throw new InvalidLicenseVersionException(name + " is for version " + license.version() + ", not for version " + Version.RELEASE);
    }
    licenseValidator.validate(license);
  }
  
  private boolean isThisServer(String host) {
    // The hostlist file is asked for its hosts on each call and compared ignoring case.
    return addresses.contains(host.toLowerCase()) || (hostlistFile != null && hostlistFile.getHosts().stream().anyMatch(host::equalsIgnoreCase));
  }
  
  /**
   * Turns the check's exception into a value, null meaning the licence is valid.
   */
  private LicenseException refusal(License license) {
    try {
      check(license);
      return null;
    } catch (LicenseException e) {
      return e;
    }
  }
  
  /**
   * Checks that a valid licence of each component the request needs is loaded.
   */
  public void checkToken(HttpServletRequest request) throws LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, NoSuchLicenseException {
    // Only checks that valid licences exist; no token is taken and no session is touched.
    for (String component : requestedComponents(request)) {
      validLicenses(component);
    }
  }
  
  /**
   * Gives the session of the request a token of each component the request
   * needs, unless it holds one already.
   */
  public synchronized void getToken(HttpServletRequest request) throws LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, NoSuchLicenseException,
          NoTokenAvailableException {
    // Synchronized, so two requests cannot both take the last free unit of a licence; holds and
    // tokens lock the same monitor again.
    for (String component : requestedComponents(request)) {
      List<License> valid = validLicenses(component);
      HttpSession session = request.getSession();
      // A session already holding a token of any valid licence of the component takes no new one.
      if (valid.stream().noneMatch(l -> holds(session.getId(), l.id()))) {
        // Takes the first valid licence, in table order, whose tokens are fewer than its units; a
        // licence of 2 units with 2 tokens is skipped.
        License free = valid.stream().filter(l -> tokens(l.id()) < l.units()).findFirst()
            .orElseThrow(() -> new NoTokenAvailableException("All the tokens of the licenses of component (" + component + ") are in use"));
        User user = ServerUtils.getUserFrom(request);
        tokens.add(new Token(free.id(), session.getId(), user.getUsername(), user.getLoginName(), Objects.toString(session.getAttribute(ServerUtils.GRANTED_AUTHORITY), "")));
        // The listener is set only once per session; when it is unbound, for example as the
        // session ends, it releases every token of that session id, whatever licence or component
        // it belongs to.
        if (session.getAttribute(SESSION_TOKENS) == null) {
          session.setAttribute(SESSION_TOKENS, new HttpSessionBindingListener() {
            @Override
            public void valueBound(HttpSessionBindingEvent event) {
            }
            
            @Override
            public void valueUnbound(HttpSessionBindingEvent event) {
              releaseToken(event.getSession());
            }
          });
        }
      }
    }
  }
  
  private List<String> requestedComponents(HttpServletRequest request) {
    List<String> requested = new ArrayList<String>();
    // The base licence is needed unless some requested component inhibits it: with A requested and
    // B requested and inhibiting, the list is A, B without base.
    boolean base = true;
    for (LicensedComponent component : components.getComponents()) {
      if (component.isRequested(request)) {
        requested.add(component.getId());
        base &= !component.inhibitsBaseLicense();
      }
    }
    if (base) {
      requested.add(BASE_COMPONENT);
    }
    return requested;
  }
  
  private List<License> validLicenses(String component) throws LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, NoSuchLicenseException {
    List<License> valid = new ArrayList<License>();
    // The first refused licence of the component is kept so that, when none is valid, the reason
    // for its refusal is thrown rather than a plain not-found.
    License refused = null;
    for (License license : licenses.toArray()) {
      if (license.component().equals(component)) {
        if (refusal(license) == null) {
          valid.add(license);
        } else if (refused == null) {
          refused = license;
        }
      }
    }
    if (valid.isEmpty() && refused != null) {
      // Should the refused licence pass on this second check, the not-found exception below is
      // thrown instead.
      check(refused); // throws the reason of its refusal
    }
    if (valid.isEmpty()) {
      throw new NoSuchLicenseException("No license of component (" + component + ") found in (" + LicenseUtil.getLicensePath() + ")");
    }
    return valid;
  }
  
  private synchronized boolean holds(String sessionId, String licenseId) {
    return tokens.stream().anyMatch(t -> t.sessionId().equals(sessionId) && t.licenseId().equals(licenseId));
  }
  
  public synchronized int tokens(String licenseId) {
    return (int) tokens.stream().filter(t -> t.licenseId().equals(licenseId)).count();
  }
  
  public void releaseToken(HttpSession session) {
    releaseSessionLicenses(session.getId());
  }
  
  public synchronized void releaseSessionLicenses(String sessionId) {
    // Removes every token of the session, across all licences, in one pass.
    if (tokens.removeIf(t -> t.sessionId().equals(sessionId))) {
      getLog().debug("Released the license tokens of session " + sessionId);
    }
  }
  
  /**
   * @return {@code ef:license-status/ef:license-list}, one {@code ef:license}
   *         per loaded licence, with its state and its holders
   *         ({@code ef:owner})
   */
  public synchronized Document getStatus() {
    // Synchronized, so tokens do not change while they are counted and listed; each token lists as
    // one owner of one unit on this server's name.
    Document document = XMLUtils.createDocument();
    Element list = document.createElementNS(XMLUtils.EF_NS, "ef:license-list");
    document.appendChild(document.createElementNS(XMLUtils.EF_NS, "ef:license-status")).appendChild(list);
    for (License license : licenses.toArray()) {
      Element e = (Element) list.appendChild(document.createElementNS(XMLUtils.EF_NS, "ef:license"));
      e.setAttribute("id", license.id());
      e.setAttribute("component", license.component());
      e.setAttribute("file", license.file());
      e.setAttribute("expiry", license.expiry().toString());
      e.setAttribute("version", license.version());
      e.setAttribute("units", String.valueOf(license.units()));
      e.setAttribute("used", String.valueOf(tokens(license.id())));
      LicenseException refusal = refusal(license);
      e.setAttribute("status", refusal == null ? "valid" : "refused");
      if (refusal != null) {
        e.setAttribute("reason", refusal.getMessage());
      }
      for (Token token : tokens) {
        if (token.licenseId().equals(license.id())) {
          Element owner = (Element) e.appendChild(document.createElementNS(XMLUtils.EF_NS, "ef:owner"));
          owner.setAttribute("name", token.name());
          owner.setAttribute("login", token.login());
          owner.setAttribute("type", token.type());
          owner.setAttribute("units", "1");
          owner.setAttribute("server", server);
        }
      }
    }
    return document;
  }
  
  /**
   * Results carry nothing bound to a licence: they are returned as they are.
   */
  public Node checkResult(HttpServletRequest request, Node resultNode) {
    // The result node is returned unchanged, whatever the request.
    return resultNode;
  }
  
  private Log getLog() {
    // Uses the logger of the runtime class, looked up again on each call.
    return LogFactory.getLog(this.getClass());
  }
}
