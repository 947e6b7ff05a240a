/*
 * Tests DefaultLicenseManager against license files written into a temporary EF_CONF_ROOT whose
 * host list names portal-test, with a mocked webservices component that is requested by the
 * request and inhibits the base license. Each test builds a fresh manager, asks it for a token and
 * checks the exception type, its message and the license list of the status document. None of the
 * licenses carries a valid signature, so every getToken call is refused; what varies is the
 * reason.
 */
package com.raldanor.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class DefaultLicenseManagerTest {
  
  /**
   * Thirty days from now as an ISO date, so the expiry check passes whenever the test runs.
   */
  private static final String FUTURE = LocalDate.now().plusDays(30).toString();
  
  @TempDir
  Path confRoot;
  
  private String savedConfRoot;
  private final HttpServletRequest request = mock(HttpServletRequest.class);
  private final LicensedComponent webservices = mock(LicensedComponent.class);
  
  @BeforeEach
  void setUp() throws Exception {
    // The previous value is saved so restore can put it back, or clear the property when it was
    // unset.
    savedConfRoot = System.getProperty("EF_CONF_ROOT");
    System.setProperty("EF_CONF_ROOT", confRoot.toString());
    Utils.register(DocParser.class, new DocParser());
    when(webservices.getId()).thenReturn("webservices");
    // Being requested and inhibiting the base license make getToken look for a webservices
    // license; the first test turns isRequested off to reach the base case.
    when(webservices.isRequested(request)).thenReturn(true);
    when(webservices.inhibitsBaseLicense()).thenReturn(true);
    Files.createDirectories(confRoot.resolve("license"));
    // A host list with a comment line and one entry, portal-test, the host the licenses below
    // name.
    Files.writeString(confRoot.resolve("license/license.hostlist"), "# this server\nportal-test\n");
  }
  
  @AfterEach
  void restore() {
    if (savedConfRoot == null) {
      System.clearProperty("EF_CONF_ROOT");
    } else {
      System.setProperty("EF_CONF_ROOT", savedConfRoot);
    }
  }
  
  /** As RaldaNorContextListener builds it, with the REST component registered as RestServlet does. */
  private DefaultLicenseManager manager() throws LicenseConflictException {
    LicenseTable licenses = new LicenseTable();
    LicensedComponentTable components = new LicensedComponentTable();
    // The checker and the manager share the same license and component tables; register can throw
    // the conflict one test expects.
    DefaultLicenseManager manager = new DefaultLicenseManager(licenses, new LicenseChecker(licenses, components), components);
    manager.register(webservices);
    return manager;
  }
  
  private File write(String name, String license) throws Exception {
    File file = confRoot.resolve("license").resolve(name).toFile();
    // Wraps the given license elements in one ef:license-file root, so a single file may hold
    // several licenses.
    Files.writeString(file.toPath(), "<ef:license-file xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">" + license + "</ef:license-file>");
    return file;
  }
  
  private static String license(String id, String expiry, String host, String version, String signature) {
    // Every license is for webservices with five units; the signature markup goes in raw after
    // ef:host, and an empty string leaves the license unsigned.
    return "<ef:license id='" + id + "' component='webservices' expiry='" + expiry + "' version='" + version + "' units='5'><ef:host>" + host + "</ef:host>" + signature
        + "</ef:license>";
  }
  
  private NodeList statusLicenses(DefaultLicenseManager manager) {
    return manager.getStatus().getDocumentElement().getElementsByTagName("ef:license-list").item(0).getChildNodes();
  }
  
  @Test
  void withoutLicenseFileTheRequestIsRefused() throws Exception {
    DefaultLicenseManager manager = manager();
    LicenseException e = assertThrows(NoSuchLicenseException.class, () -> manager.getToken(request));
    assertEquals("No license of component (webservices) found in (" + confRoot.resolve("license") + ")", e.getMessage());
    assertEquals(0, statusLicenses(manager).getLength());
    
    when(webservices.isRequested(request)).thenReturn(false);
    e = assertThrows(NoSuchLicenseException.class, () -> manager.getToken(request));
    // With the component not requested, the missing license is the base one.
    assertTrue(e.getMessage().startsWith("No license of component (base)"), e.getMessage());
  }
  
  @Test
  void eachRefusalHasItsOwnExceptionAndShowsInTheStatus() throws Exception {
    // Each license passes the earlier checks and fails on one: expiry, host, version, missing
    // signature, and last a signature that cannot be verified.
    assertRefused(ExpiredLicenseException.class, "expired on 2020-01-01", license("L1", "2020-01-01", "portal-test", Version.RELEASE, ""));
    assertRefused(InvalidLicenseIpException.class, "is for the hosts [other.example]", license("L1", FUTURE, "other.example", Version.RELEASE, ""));
    assertRefused(InvalidLicenseVersionException.class, "is for version 1.0, not for version " + Version.RELEASE, license("L1", FUTURE, "portal-test", "1.0", ""));
    assertRefused(DocumentValidationException.class, "is not signed", license("L1", FUTURE, "portal-test", Version.RELEASE, ""));
    assertRefused(DocumentValidationException.class, "cannot be verified", license("L1", FUTURE, "PORTAL-TEST", "2025", "<ef:signature>c2lnbmVk</ef:signature>"));
  }
  
  private void assertRefused(Class<? extends LicenseException> type, String reason, String license) throws Exception {
    write("license.ef", license);
    DefaultLicenseManager manager = manager();
    // Each case rewrites license.ef and builds a new manager, so no state carries over between
    // cases.
    LicenseException e = assertThrows(type, () -> manager.getToken(request));
    assertTrue(e.getMessage().contains(reason), e.getMessage());
    Element status = (Element) statusLicenses(manager).item(0);
    assertEquals("refused", status.getAttribute("status"));
    // The refused license shows in the status with the exception's message as its reason.
    assertEquals(e.getMessage(), status.getAttribute("reason"));
  }
  
  @Test
  void aConflictingFileIsRefusedAndTheLoadedOneKept() throws Exception {
    write("a.ef", license("L1", FUTURE, "portal-test", Version.RELEASE, ""));
    DefaultLicenseManager manager = manager();
    // b.ef is written after the manager loaded a.ef and repeats id L1 beside a new L2, so the next
    // getToken reports the conflict.
    write("b.ef", license("L2", FUTURE, "portal-test", Version.RELEASE, "") + license("L1", FUTURE, "portal-test", Version.RELEASE, ""));
    LicenseException e = assertThrows(LicenseConflictException.class, () -> manager.getToken(request));
    assertTrue(e.getMessage().matches("License \\(L1\\) of file \\(.*b.ef\\) conflicts with the license of file \\(.*a.ef\\)"), e.getMessage());
    // The status still holds a single entry, the license kept from a.ef.
    assertEquals(1, statusLicenses(manager).getLength());
    // Building a new manager with both files present fails with the conflict.
    assertThrows(LicenseConflictException.class, this::manager);
  }
  
  @Test
  void aChangedFileIsReloaded() throws Exception {
    File file = write("license.ef", license("L1", FUTURE, "portal-test", "1.0", ""));
    DefaultLicenseManager manager = manager();
    assertThrows(InvalidLicenseVersionException.class, () -> manager.getToken(request));
    write("license.ef", license("L1", FUTURE, "portal-test", Version.RELEASE, ""));
    // Moves the modification time two seconds on so the rewrite counts as a change.
    file.setLastModified(file.lastModified() + 2000);
    // The version now passes and the missing signature refuses it, which shows the file was read
    // again.
    assertThrows(DocumentValidationException.class, () -> manager.getToken(request));
    file.delete();
    assertThrows(NoSuchLicenseException.class, () -> manager.getToken(request));
  }
}
