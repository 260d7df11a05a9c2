/*
 * Contract for views that hold an expanded or collapsed state and notify registered listeners,
 * through a no-argument callback, when it changes.
 */
package com.zalvevio.api.clc.gui.framework.sidepanel;

public interface SidePanelViewOwningExpansion {
  
  public static interface ExpansionChangedListener {
    
    public void onExpansionChanged();
    
  }
    
  public void setSidePanelViewExpanded(boolean expanded);
  public boolean isSidePanelViewExpanded();
  
  public void addExpansionChangedListener(ExpansionChangedListener l);
  public void removeExpansionChangedListener(ExpansionChangedListener l);
  
}
