/*
 * Collects warning messages in an ArrayList, and getSecurityWarnings returns that list itself, so
 * edits to it change hasWarnings.
 */
package com.zalvevio.api.server.facade.model;

import java.util.ArrayList;
import java.util.List;

public class SecurityWarnings {
  private List<String> securityWarnings = new ArrayList<>();

  public List<String> getSecurityWarnings() {
    return securityWarnings;
  }

  public void addWarning(String msg) {
    securityWarnings.add(msg);
  }

  public boolean hasWarnings() {
    return !securityWarnings.isEmpty();
  }
}
