/*
 * Pairs a WidgetEnabledChecker with a list of listeners. isEnabled asks the checker each time, and
 * listeners hear of a change only when a caller invokes fireEnabledChanged.
 */
package com.zalvevio.api.clc.gui.binding;

import java.util.ArrayList;
import java.util.Collection;

public class WidgetEnabledHandler {
    
    public interface WidgetEnabledHandlerListener {
        
        public void onEnabledChanged();
    }
    
    public static WidgetEnabledHandler createWith(WidgetEnabledChecker enabledChecker) {
        return new WidgetEnabledHandler(enabledChecker);
    }
    
    private final WidgetEnabledChecker enabledChecker;
    private final Collection<WidgetEnabledHandlerListener> listeners = new ArrayList<WidgetEnabledHandlerListener>();
    
    private WidgetEnabledHandler(WidgetEnabledChecker enabledChecker) {
        this.enabledChecker = enabledChecker;
    }
    
    
    /**
     * Nothing is cached; each call goes to the checker.
     */
    public boolean isEnabled() {
        return this.enabledChecker.isEnabled();
    }
    
    /**
     * Listeners run in the order they were added; a listener added twice is called twice.
     */
    public void fireEnabledChanged() {
        for (final WidgetEnabledHandlerListener listener : listeners) {
            listener.onEnabledChanged();
        }
    }

    public void addListener(final WidgetEnabledHandlerListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(final WidgetEnabledHandlerListener listener) {
        listeners.remove(listener);
    }
    
}
