/*
 * Supplies a widget's enabled state on demand for WidgetEnabledHandler.
 */
package com.zalvevio.api.clc.gui.binding;

public interface WidgetEnabledChecker {
    
    public boolean isEnabled();
}
