/*
 * Parses one licence file into License records and keeps its modification time so callers can tell
 * when to reload it. load checks that the file is readable, parses it with the located DocParser,
 * checks that the root is ef:license-file, and turns each ef:license element into a License
 * through license and attribute. One missing or malformed attribute fails the whole file rather
 * than skipping that licence. The list of licences is wrapped as unmodifiable, and getLicensesBy
 * filters it by component.
 */
package com.raldanor.common.license;

import static com.raldanor.common.utils.Utils.isVoid;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A licence file ({@code *.ef}) and the licences read from it:
 * 
 * <pre>
 * &lt;ef:license-file xmlns:ef="http://www.raldanor.com/2000/RaldaNor"&gt;
 *   &lt;ef:license id="EF-0001" component="base" expiry="2026-12-31" version="2025.0" units="25"&gt;
 *     &lt;ef:host&gt;portal.example.com&lt;/ef:host&gt;
 *     &lt;ef:signature&gt;...&lt;/ef:signature&gt;
 *   &lt;/ef:license&gt;
 * &lt;/ef:license-file&gt;
 * </pre>
 */
public final class LicenseFile {
  
  private final File file;
  /**
   * Taken before parsing, so a change made while the file is being parsed still shows up through
   * wasModified.
   */
  private final long lastModified;
  private final List<License> licenses;
  
  private LicenseFile(File file, long lastModified, List<License> licenses) {
    this.file = file;
    this.lastModified = lastModified;
    this.licenses = Collections.unmodifiableList(licenses);
  }
  
  public static LicenseFile load(File file) throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException {
    // A null file, a directory or an unreadable file are all reported as not found.
    if (file == null || !file.isFile() || !file.canRead()) {
      throw new LicenseFileNotFoundException("License file (" + file + ") not found or not readable");
    }
    long lastModified = file.lastModified();
    Element root;
    try {
      root = Utils.locate(DocParser.class).parse(new InputSource(file.toURI().toString())).getDocumentElement();
    } catch (IOException | SAXException e) {
      throw new InvalidLicenseException("License file (" + file + ") cannot be parsed: " + e.getMessage(), e);
    }
    if (!XMLUtils.EF_NS.equals(root.getNamespaceURI()) || !"license-file".equals(root.getLocalName())) {
      throw new InvalidLicenseException("License file (" + file + ") is not an ef:license-file document");
    }
    List<License> licenses = new ArrayList<License>();
    // getElementsByTagNameNS finds ef:license elements at any depth under the root, in document
    // order, not only direct children.
    NodeList nodes = root.getElementsByTagNameNS(XMLUtils.EF_NS, "license");
    for (int i = 0; i < nodes.getLength(); i++) {
      licenses.add(license((Element) nodes.item(i), file.getAbsolutePath()));
    }
    return new LicenseFile(file, lastModified, licenses);
  }
  
  private static License license(Element e, String path) throws InvalidLicenseAttributeException {
    List<String> hosts = new ArrayList<String>();
    // Hosts may be empty; LicenseChecker.check then refuses the licence.
    NodeList nodes = e.getElementsByTagNameNS(XMLUtils.EF_NS, "host");
    for (int i = 0; i < nodes.getLength(); i++) {
      hosts.add(nodes.item(i).getTextContent().trim());
    }
    nodes = e.getElementsByTagNameNS(XMLUtils.EF_NS, "signature");
    // A missing signature gives null; when there are several, only the first is used.
    String signature = nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    // Read before the try so the error message below can name the licence; a missing id throws
    // from attribute itself.
    String id = attribute(e, "id", path);
    try {
      // expiry must be an ISO date such as 2026-12-31, and units a decimal int; any other value is
      // caught below.
      return new License(id, attribute(e, "component", path), LocalDate.parse(attribute(e, "expiry", path)), hosts, attribute(e, "version", path),
          Integer.parseInt(attribute(e, "units", path)), signature, path);
    } catch (DateTimeParseException | NumberFormatException ex) {
      throw new InvalidLicenseAttributeException("License (" + id + ") of file (" + path + ") has an invalid expiry (yyyy-mm-dd) or units: " + ex.getMessage());
    }
  }
  
  private static String attribute(Element e, String name, String path) throws InvalidLicenseAttributeException {
    String value = e.getAttribute(name);
    // DOM getAttribute returns an empty string for an absent attribute, so an absent and an empty
    // attribute are both rejected here.
    if (isVoid(value)) {
      throw new InvalidLicenseAttributeException("A license of file (" + path + ") has no " + name + " attribute");
    }
    return value.trim();
  }
  
  /**
   * @return true when the file changed or disappeared since it was loaded
   */
  public boolean wasModified() {
    // A deleted file reports a lastModified of 0, which differs from the stored time unless that
    // was also 0.
    return file.lastModified() != lastModified;
  }
  
  public boolean exists() {
    return file.exists();
  }
  
  public File getFile() {
    return file;
  }
  
  public String getPath() {
    return file.getAbsolutePath();
  }
  
  public Collection<License> getLicenses() {
    return licenses;
  }
  
  public Collection<License> getLicensesBy(String component) {
    // Builds a new list on each call, keeping file order.
    return licenses.stream().filter(l -> l.component().equals(component)).collect(Collectors.toList());
  }
}
