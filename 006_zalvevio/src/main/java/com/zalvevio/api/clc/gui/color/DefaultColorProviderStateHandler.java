/*
 * Writes a DefaultColorProvider's explicit and fallback color maps into two child states and reads
 * them back. Subclasses supply the colorables to restore and a string form of each, which with a
 * prefix forms that colorable's key. Loading runs inside one change batch on the provider, so
 * listeners hear about the restored colors when the batch ends.
 */
package com.zalvevio.api.clc.gui.color;

import com.zalvevio.api.base.util.State;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

/**
 * Handles saving and loading of colors to State.
 */
public abstract class DefaultColorProviderStateHandler<C extends Colorable> {
    private static final String EXPLICITLY_SET_UKEY = "explicitlySet";
    private static final String FALLBACK_UKEY = "fallback";

    public void saveToState(DefaultColorProvider<C> source, State target) {
        // explicitly set colors
        {
            Map<C, Color> explicitlySetMap = source.getExplicitlySetMap();
            State explicitlySetState = target.getChild(EXPLICITLY_SET_UKEY);
            saveColorMapToState(explicitlySetMap, explicitlySetState);
            target.putChild(EXPLICITLY_SET_UKEY, explicitlySetState);
        }

        // fallback colors
        {
            Map<C, Color> fallbackMap = source.getFallbackMap();
            State fallbackState = target.getChild(FALLBACK_UKEY);
            saveColorMapToState(fallbackMap, fallbackState);
            target.putChild(FALLBACK_UKEY, fallbackState);
        }
    }

    private void saveColorMapToState(Map<C, Color> colorMap, State target) {
        for (Map.Entry<C, Color> entry : colorMap.entrySet()) {
            C colorable = entry.getKey();
            // Keys are the prefix plus getAsString, so getAsString must give the same text on save
            // and on load.
            String userKey = getUserKey(colorable);

            Color color = entry.getValue();
            target.put(userKey, color);
        }
    }

    public void loadFromState(State source, DefaultColorProvider<C> target) {

        target.beginChangeMultiple();
        try {
            State explicitlySetState = source.getChild(EXPLICITLY_SET_UKEY);
            State fallbackState = source.getChild(FALLBACK_UKEY);
            // Only these colorables are restored; saved keys for any other colorable are ignored.
            Collection<? extends C> colorables = getColorables();

            for (C colorable : colorables) {
                String userKey = getUserKey(colorable);

                // first try explicitly set color
                Color explicitlySetColor = explicitlySetState.get(userKey, Color.class);
                // A saved explicit color takes precedence, and the fallback is read only when none
                // was saved; colors already in the target for keys missing from the state stay as
                // they are.
                if (explicitlySetColor != null) {
                    target.setColor(colorable, explicitlySetColor);
                } else {
                    // no explicit color, check if we have a fall back color state (this may be null)
                    Color fallbackColor = fallbackState.get(userKey, Color.class);
                    if (fallbackColor != null) {
                        target.setFallbackColor(colorable, fallbackColor);
                    }
                }

            }

        } finally {
            // Ending the batch in finally keeps begin and end balanced even if reading the state
            // throws.
            target.endChangeMultiple();
        }
    }

    private String getUserKey(C colorable) {
        return getKeyPrefix() + getAsString(colorable);
    }

    protected abstract Collection<? extends C> getColorables();

    protected abstract String getAsString(C colorable);

    protected String getKeyPrefix() {
        return "color-";
    }

}
