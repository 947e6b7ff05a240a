/*
 * Keeps the loaded licences by id in loading order, with every access synchronised on the table so
 * readers never see a half-applied put or remove.
 */
package com.raldanor.common.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loaded licences, by id. An id is given by one file only, with one content.
 */
public class LicenseTable {
  
  private final Map<String, License> licenses = new LinkedHashMap<String, License>();
  
  public synchronized License get(String id) {
    return licenses.get(id);
  }
  
  public synchronized void put(License license) throws LicenseConflictException {
    License loaded = licenses.get(license.id());
    // Refuses a second licence with a known id unless it equals the one held; an equal one
    // replaces it and keeps the first one's place in the order.
    if (loaded != null && !loaded.equals(license)) {
      throw new LicenseConflictException("License (" + license.id() + ") of file (" + license.file() + ") conflicts with the license of file (" + loaded.file() + ")");
    }
    licenses.put(license.id(), license);
  }
  
  public synchronized License remove(String id) {
    return licenses.remove(id);
  }
  
  public synchronized License[] toArray() {
    // Returns a copy in loading order, so callers can iterate it while the table changes.
    return licenses.values().toArray(new License[0]);
  }
}
