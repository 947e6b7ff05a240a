/*
 * Holds the registered licensed components by id in a concurrent map, so registration and
 * iteration may run on different threads.
 */
package com.raldanor.common.license;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered licensed components, by id.
 */
public class LicensedComponentTable {
  
  private final Map<String, LicensedComponent> components = new ConcurrentHashMap<String, LicensedComponent>();
  
  public void register(LicensedComponent component) {
    // A component whose id is already registered replaces the earlier one.
    components.put(component.getId(), component);
  }
  
  public Collection<LicensedComponent> getComponents() {
    // A live view of the map, in no fixed order.
    return components.values();
  }
}
