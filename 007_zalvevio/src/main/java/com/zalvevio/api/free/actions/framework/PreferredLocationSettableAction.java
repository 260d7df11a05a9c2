/*
 * Marks an action whose menu position can be set as an integer.
 */
package com.zalvevio.api.free.actions.framework;

public interface PreferredLocationSettableAction {
  public void setPreferredMenuLocation(int location);
}
