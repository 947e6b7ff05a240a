package com.raldanor.common.license;

import static com.raldanor.common.utils.Utils.isVoid;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Manages LicenseDocuments and validates session accesses against license
 * rules.
 * 
 */
public final class DefaultLicenseManager implements LicenseManager {
  
  private final Map<String, LicenseFile> licenseFiles = new HashMap<String, LicenseFile>();
  
  private final LicenseChecker licenseChecker;
  
  private final LicenseTable licenses;
  private final String defaultLicenseFilePath;
  private final String defaultLicenseDirectoryPath;
  private final LicensedComponentTable licensedComponentTable;
  
  private static final FilenameFilter licenseFilesFilter = (dir, name) -> {
    File f = new File(dir, name);
    return (name.endsWith(".ef") && f.isFile());
  };
  
  /**
   * Builds a DefaultLicenseManager.
   * 
   * @param licenses
   *          The table where loaded licenses will be put.
   * @param licenseChecker
   *          The license checker that will be used to check requests against
   *          the loaded licenses
   * @param licensedComponentTable
   *          The table where to register licensed components to enable the
   *          related license checks.
   * @throws LicenseConflictException
   *           If the loaded licenses conflict with each other.
   */
  public DefaultLicenseManager(LicenseTable licenses, LicenseChecker licenseChecker, LicensedComponentTable licensedComponentTable) throws LicenseConflictException {
    getLog().debug("Building DefaultLicenseManager");
    this.licenses = licenses;
    this.licenseChecker = licenseChecker;
    this.licensedComponentTable = licensedComponentTable;
    this.defaultLicenseDirectoryPath = LicenseUtil.getLicensePath();
    this.defaultLicenseFilePath = defaultLicenseDirectoryPath + File.separator + "license.ef";
    checkLicenseFiles(defaultLicenseDirectoryPath);
    checkHostlistFile();
    licenseChecker.initChecks();
  }
  
  /**
   * Reloads changed license files and checks every loaded license.
   * 
   * @param request
   *          The current user request.
   * @throws LicenseConflictException
   *           If the internal licenses structure contains license documents
   *           with different identities.
   * @throws LicenseValidationException
   *           If there is not any document for the request identities, or the
   *           request identity doesn't match the license document's identity.
   * @throws ExpiredLicenseException
   *           If one (or more) of the license documents has expired.
   * @throws InvalidLicenseIpException
   *           If one (or more) of the requested attributes does not correspond
   *           to its corresponding license document's attribute.
   * @throws InvalidLicenseVersionException
   *           If one (or more) of the requested version feature does not match
   *           the document's one.
   * @throws InvalidLicenseException
   *           If an unexpected error occurs.
   * @throws SystemValidationException
   *           If the server's system is not validated.
   */
  public void checkLicense(HttpServletRequest request) throws LicenseConflictException, LicenseValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
    checkLicenseFiles(request);
    for (License license : licenses.toArray()) {
      licenseChecker.check(license);
    }
  }
  
  void checkLicenseFiles(HttpServletRequest request) throws LicenseConflictException {
    boolean modified = false;
    modified |= checkCurrentLicenseFiles();
    modified |= checkLicenseFiles(defaultLicenseDirectoryPath);
    
    String pluginPath = (String) request.getAttribute("EF_PLUGIN_PATH");
    if (!isVoid(pluginPath) && !pluginPath.equals(Utils.getEfRoot())) {
      String licensePluginPath = pluginPath + File.separator + "license";
      modified |= checkLicenseFiles(licensePluginPath);
    }
    if (modified) {
      licenseChecker.initChecks();
    }
  }
  
  @Override
  public void getToken(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException, InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException, LicenseValidationException,
          NoTokenAvailableException, NoSuchLicenseException, InvalidLicenseException, SystemValidationException {
    checkLicenseFiles(request);
    licenseChecker.checkToken(request);
    licenseChecker.getToken(request);
  }
  
  void releaseToken(HttpServletRequest request) {
    licenseChecker.releaseToken(request.getSession());
  }
  
  int tokens(String licenseId) {
    return this.licenseChecker.tokens(licenseId);
  }
  
  License getLicense(String licenseId) {
    try {
      return this.licenses.get(licenseId);
    } catch (Exception exc) {
      return null;
    }
  }
  
  // ---------------------------------------------------------------------
  //
  // license files management
  //
  // ---------------------------------------------------------------------
  /**
   * Add/Reload licenses stored in specified directory.
   */
  private boolean checkLicenseFiles(String dirPath) throws LicenseConflictException {
    File dirFile;
    if (isVoid(dirPath)) {
      dirFile = new File(defaultLicenseDirectoryPath);
      getLog().debug("Directory path is void");
    } else {
      dirFile = new File(dirPath);
    }
    
    try {
      dirFile = dirFile.getCanonicalFile();
    } catch (IOException ioe) {
      dirFile = dirFile.getAbsoluteFile();
    }
    
    if (!dirFile.exists()) {
      if (getLog().isDebugEnabled()) {
        getLog().debug("Directory (" + dirFile.getAbsoluteFile() + ") doesn't exist");
      }
      return false;
    }
    
    if (!dirFile.isDirectory()) {
      if (getLog().isWarnEnabled()) {
        getLog().warn("Invalid license files directory: (" + dirFile.getAbsolutePath() + ")");
      }
      return false;
    }
    
    if (!dirFile.canRead()) {
      if (getLog().isWarnEnabled()) {
        getLog().warn("Directory (" + dirFile.getAbsoluteFile() + ") cannot be read.");
      }
      return false;
    }
    
    if (getLog().isDebugEnabled()) {
      getLog().debug("Checking directory (" + dirFile.getAbsolutePath() + ") for license files");
    }
    
    boolean addedModified = false;
    
    for (File f : listLicenseFiles(dirFile)) {
      try {
        addedModified |= checkLicenseFile(f);
      } catch (StandardLicenseException ex) {
        getLog().warn("License Exception", ex);
      } catch (IOException ex) {
        getLog().warn("IOException occurred reading licenses", ex);
      }
    }
    
    return addedModified;
  }
  
  private void checkHostlistFile() {
    String defaultLicenseHostlistFilePath = defaultLicenseDirectoryPath + File.separator + "license.hostlist";
    licenseChecker.setHostlistFile(new HostlistFile(defaultLicenseHostlistFilePath));
  }
  
  /**
   * Add/Reload licenses stored in specified license file.
   * 
   * @param licFile
   *          File where licenses will be loaded.
   * @throws IOException
   *           If an I/O error occurs.
   * @throws LicenseFileNotFoundException
   *           If the specified license file is <code>null</code>, cannot be
   *           found or cannot be read.
   * @throws LicenseConflictException
   *           If the specified license file contains conflicting license
   *           information.
   * @throws InvalidLicenseException
   *           If an unexpected error occurs.
   */
  private boolean checkLicenseFile(File licFile) throws IOException, LicenseFileNotFoundException, LicenseConflictException, InvalidLicenseException, InvalidLicenseAttributeException {
    
    // Check path existence
    if (licFile == null || !licFile.exists() || !licFile.canRead()) {
      if (licFile != null) {
        throw new LicenseFileNotFoundException("License file (" + licFile.getAbsolutePath() + ") not found !");
      } else {
        throw new LicenseFileNotFoundException();
      }
    }
    
    try {
      licFile = licFile.getCanonicalFile();
    } catch (IOException ioe) {
      licFile = licFile.getAbsoluteFile();
    }
    
    LicenseFile licenseFile = licenseFiles.get(licFile.getAbsolutePath());
    
    if (licenseFile == null) {
      licenseFile = LicenseFile.load(licFile);
      
      if (getLog().isDebugEnabled()) {
        getLog().debug("Loading license file (" + licFile.getAbsolutePath() + ")");
      }
      loadLicenses(licenseFile);
      return true;
    } else if (licenseFile.wasModified()) {
      if (getLog().isDebugEnabled()) {
        getLog().debug("License file (" + licFile.getAbsolutePath() + ") was modified. It's going to be reloaded.");
      }
      
      reloadLicenseFile(licenseFile);
      return true;
    }
    return false;
  }
  
  /**
   * Returns an array of File objects containing only ".ef" files in the
   * specifed directory.
   * 
   * @param dirFile
   *          The start directory.
   * @return Array of .ef files contained in dir, if any, or an empty File[] if
   *         dirFile is <code>null</code> or there are not .ef files in dirFile
   */
  static File[] listLicenseFiles(File dirFile) {
    if (dirFile == null) {
      return new File[0];
    }
    
    File[] files = dirFile.listFiles(licenseFilesFilter);
    if (files == null) {
      files = new File[0];
    }
    
    return files;
  }
  
  private boolean checkCurrentLicenseFiles() throws LicenseConflictException {
    boolean modified = false;
    LicenseFile[] licFiles = licenseFiles.values().toArray(new LicenseFile[0]);
    for (LicenseFile lf : licFiles) {
      if (lf.wasModified()) {
        if (getLog().isDebugEnabled()) {
          getLog().debug("License " + lf.getFile().getAbsolutePath() + " has changed, reloading.");
        }
        modified = true;
        try {
          reloadLicenseFile(lf);
        } catch (StandardLicenseException ex) {
          getLog().warn("License Exception", ex);
        } catch (IOException ex) {
          getLog().warn("IOException occurred reading licenses", ex);
        }
      } else {
        if (getLog().isDebugEnabled()) {
          getLog().debug("License " + lf.getFile().getAbsolutePath() + " not changed.");
        }
      }
    }
    return modified;
  }
  
  /**
   * Updates licenses stored in specified license file.
   * 
   * @throws IOException
   *           If an I/O error occurs.
   * @throws LicenseConflictException
   *           If the specified license file contains conflicting license
   *           information.
   * @throws InvalidLicenseException
   *           If an unexpected error occurs.
   */
  private void reloadLicenseFile(LicenseFile licenseFile) throws IOException, InvalidLicenseException, LicenseFileNotFoundException, LicenseConflictException, InvalidLicenseAttributeException {
    if (licenseFile == null) {
      return;
    }
    
    flushLicenses(licenseFile);
    
    if (licenseFile.exists()) {
      
      // Reload licenses
      if (getLog().isDebugEnabled()) {
        getLog().debug("Reload licenses from file (" + licenseFile.getPath() + ")");
      }
      loadLicenses(LicenseFile.load(licenseFile.getFile()));
    } // the file doesn't exist anymore: do nothing
  }
  
  /**
   * Loads a license file info into licenses storage.
   * 
   * @param licenseFile
   *          The file to load licenses from.
   * @throws LicenseConflictException
   *           If the insertion of licenses fails due to identity/attribute
   *           conflict.
   */
  private synchronized void loadLicenses(LicenseFile licenseFile) throws LicenseConflictException {
    int nrLicenses = licenseFile.getLicenses().size();
    License[] tmpLicenses = new License[nrLicenses];
    int i = -1;
    try {
      for (License license : licenseFile.getLicenses()) {
        licenses.put(license);
        tmpLicenses[++i] = license;
        if (getLog().isDebugEnabled()) {
          getLog().debug("Added license (" + licenseFile.getPath() + ") - " + license);
        }
      }
      licenseFiles.put(licenseFile.getPath(), licenseFile);
    } catch (LicenseConflictException lce) {
      for (; i >= 0; i--) {
        licenses.remove(tmpLicenses[i].id());
        getLog().debug("License conflicts - Removed license - " + tmpLicenses[i]);
      }
      throw lce;
    }
  }
  
  /**
   * Removes the licenses of the file <i>licenseFile</i> from the licenses
   * storage, and forgets the file if it doesn't exist anymore.
   */
  private synchronized void flushLicenses(LicenseFile licenseFile) {
    if (licenseFile == null) {
      return;
    }
    
    for (License license : licenseFile.getLicenses()) {
      License lic = licenses.remove(license.id());
      if (getLog().isDebugEnabled() && lic != null) {
        getLog().debug("Removed license - " + lic);
      }
    }
    
    if (!licenseFile.exists()) {
      licenseFiles.remove(licenseFile.getPath());
      if (getLog().isDebugEnabled()) {
        getLog().debug("License file (" + licenseFile.getPath() + ") cannot be found. It is removed from the RaldaNor structures");
      }
    }
  }
  
  // -------------------------------------------------
  //
  // LICENSE FILE CHECKS
  //
  // -------------------------------------------------
  /**
   * Checks a default license.
   * 
   * @exception LicenseFileNotFoundException
   *              If the default license file doesn't exist or isn't readable.
   * @throws InvalidLicenseException
   *           If an error occurs while loading the license file.
   * @throws ExpiredLicenseException
   *           If a license has expired.
   * @throws InvalidLicenseIpException
   *           If a license doesn't match the expected host's identity.
   * @throws LicenseValidationException
   *           If the license validation fails and no validation error was designed for the case.
   */
  public void checkLicense() throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException, InvalidLicenseVersionException,
          InvalidLicenseAttributeException, SystemValidationException {
    checkLicense(defaultLicenseFilePath);
  }
  
  /**
   * Checks a license.
   * 
   * @param pathLicenseFile
   *          The license file to be loaded and checked.
   * @exception LicenseFileNotFoundException
   *              If <i>pathLicenseFile</i> doesn't exists or isn't readable.
   * @throws InvalidLicenseException
   *           If the license file is not valid
   * @throws ExpiredLicenseException
   *           If a license has expired.
   * @throws InvalidLicenseIpException
   *           If a license doesn't match the expected host's identity.
   * @throws LicenseValidationException
   *           If the license validation fails and no validation error was designed for the case.
   */
  public void checkLicense(String pathLicenseFile) throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException,
          InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
    try {
      checkLicense(pathLicenseFile, null);
    } catch (NoSuchLicenseException nsle) {
      // it can never occur since not working on a specific component
      throw new InvalidLicenseException("Something evil just occurred", nsle);
    }
  }
  
  /**
   * Checks the specified component in a license file.
   * 
   * @param pathLicenseFile
   *          The license file to be laoded and checked.
   * @param component
   *          The component to be checked. If <code>null</code> all the license
   *          of the file are checked.
   * @exception LicenseFileNotFoundException
   *              If <i>pathLicenseFile</i> doesn't exists or isn't readable.
   * @throws InvalidLicenseException
   *           If the license file is not valid
   * @throws NoSuchLicenseException
   *           If <i>component</i> is not <code>null</code> and no
   *           license on that component can be found in the license file
   * @throws ExpiredLicenseException
   *           If a license has expired.
   * @throws InvalidLicenseIpException
   *           If a license doesn't match the expected host's identity.
   * @throws LicenseValidationException
   *           If the license validation fails and no validation error was designed for the case.
   */
  public void checkLicense(String pathLicenseFile, String component) throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException, ExpiredLicenseException, InvalidLicenseIpException,
          LicenseValidationException, InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
    this.doCheckLicenseFile(pathLicenseFile, component);
  }
  
  /**
   * Checks a license file.
   * 
   * @param pathLicenseFile
   *          The license file to be laoded and checked.
   * @param component
   *          The component to be checked. If <code>null</code>, any license is
   *          checked.
   * @exception LicenseFileNotFoundException
   *              If <i>pathLicenseFile</i> doesn't exists or isn't readable.
   * @throws InvalidLicenseException
   *           If the license file does not contain a valid license system info
   * @throws NoSuchLicenseException
   *           If <i>component</i> is not <code>null</code> and no
   *           license on that component can be found in the license file
   * @throws ExpiredLicenseException
   *           If a license has expired.
   * @throws InvalidLicenseIpException
   *           If a license doesn't match the expected host's identity.
   * @throws LicenseValidationException
   *           If the license validation fails and no validation error was designed for the case.
   */
  public void checkLicenseFile(String pathLicenseFile, String component) throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException, ExpiredLicenseException, InvalidLicenseIpException,
          LicenseValidationException, InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
    doCheckLicenseFile(pathLicenseFile, component);
  }
  
  private void doCheckLicenseFile(String pathLicenseFile, String component) throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException, ExpiredLicenseException, InvalidLicenseIpException,
          LicenseValidationException, InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException {
    if (isVoid(pathLicenseFile)) {
      throw new LicenseFileNotFoundException("License path is empty or null.");
    }
    
    File licFile = new File(pathLicenseFile);
    if (!licFile.exists()) {
      throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not found.");
    }
    if (!licFile.canRead()) {
      throw new LicenseFileNotFoundException("File (" + pathLicenseFile + ") not readable.");
    }
    try {
      licFile = licFile.getCanonicalFile();
    } catch (IOException ignore) {
      licFile = licFile.getAbsoluteFile();
    }
    
    LicenseFile licenseFile = LicenseFile.load(licFile);
    Collection<License> licenseCollection = isVoid(component) ? licenseFile.getLicenses() : licenseFile.getLicensesBy(component);
    int checkLicenses = 0;
    
    LicenseValidator licenseValidator = new LicenseValidator();
    for (License license : licenseCollection) {
      licenseChecker.check(license, licenseValidator);
      checkLicenses++;
    }
    
    if (checkLicenses == 0 && !isVoid(component)) {
      throw new NoSuchLicenseException("The license path (" + pathLicenseFile + ") " + "does not contain a valid component: " + component);
    }
  }
  
  // ======================================================
  //
  // package methods/utilities
  //
  // ======================================================
  /**
   * @return the licenses internal table
   */
  LicenseTable getLicenseTable() {
    return licenses;
  }
  
  // ------------------------------------------------------
  //
  // LicenseManager external interface implementation
  //
  // ------------------------------------------------------
  @Override
  public void register(LicensedComponent component) {
    this.licensedComponentTable.register(component);
  }
  
  @Override
  public Document getStatus() {
    return this.licenseChecker.getStatus();
  }
  
  @Override
  public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
    return licenseChecker.checkResult(request, resultNode);
  }
  
  @Override
  public void releaseSessionLicenses(String sessionId) {
    licenseChecker.releaseSessionLicenses(sessionId);
  }
  
  private Log getLog() {
    return LogFactory.getLog(this.getClass());
  }
}
