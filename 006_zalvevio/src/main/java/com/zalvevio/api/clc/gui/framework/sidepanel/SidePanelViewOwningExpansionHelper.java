/*
 * Holds an expanded flag, which starts true, and a listener list, so implementers of
 * SidePanelViewOwningExpansion can delegate their state and notification to it.
 */
package com.zalvevio.api.clc.gui.framework.sidepanel;

import java.util.ArrayList;
import java.util.Collection;

public class SidePanelViewOwningExpansionHelper {
  
  private boolean expanded = true;
  
  private final Collection<SidePanelViewOwningExpansion.ExpansionChangedListener> listeners =
      new ArrayList<SidePanelViewOwningExpansion.ExpansionChangedListener>();
  
  public boolean isExpanded() {
    return expanded;
  }
  
  public void setExpanded(boolean expanded) {
    // Listeners fire only on a real change; setting the same value again does nothing. The
    // callback carries no value, so listeners read isExpanded().
    if (this.expanded != expanded) {
      this.expanded = expanded;
      for (SidePanelViewOwningExpansion.ExpansionChangedListener listener : listeners)
        listener.onExpansionChanged();
    }
  }
  
  public void addListener(SidePanelViewOwningExpansion.ExpansionChangedListener l) {
    listeners.add(l);
  }
  
  public void removeListener(SidePanelViewOwningExpansion.ExpansionChangedListener l) {
    listeners.remove(l);
  }
  
}
