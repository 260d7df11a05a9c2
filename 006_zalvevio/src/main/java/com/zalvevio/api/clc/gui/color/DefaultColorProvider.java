/*
 * Resolves a color for each colorable in a fixed order: an explicit color, then a non-null preset,
 * then a remembered fallback, and otherwise a newly issued fallback. A new fallback comes from the
 * colorable's name when it is name-based, or else from a cycling palette. Changes pass through one
 * private setColor, which notifies listeners at once or, inside a beginChangeMultiple batch,
 * queues the colorable until the outermost endChangeMultiple.
 */
package com.zalvevio.api.clc.gui.color;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;
import com.zalvevio.api.clc.util.NonNegativeCount;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Default implementation of ColorProvider.
 */
public class DefaultColorProvider<C extends Colorable> implements ColorProvider<C> {

    /**
     * The palette has 25 entries, so the 26th non-name colorable wraps back to BLUE.
     */
    private static final Color[] ROUND_ROBIN_COLORS = new Color[]{
            ColorTools.BLUE,
            ColorTools.CYAN,
            ColorTools.GREEN,
            ColorTools.MAGENTA,
            ColorTools.ORANGE,
            ColorTools.PINK,
            ColorTools.PINK_COMPLEMENT,
            ColorTools.RED,
            ColorTools.YELLOW,

            ColorTools.OLIVE_GREEN,
            ColorTools.BROWN,
            ColorTools.BRIGHT_GREEN,
            ColorTools.LIGHT_BLUE,
            ColorTools.GRAY_BLUE,
            ColorTools.GRAY_GREEN,
            ColorTools.LIGHT_GREEN,
            ColorTools.LIGHT_RED,
            ColorTools.PURPLE,

            ColorTools.LIGHT_PURPLE,
            ColorTools.GOLD,
            ColorTools.PURPLE_BLUE,
            ColorTools.SAND,
            ColorTools.TURQUOISE,
            ColorTools.WARM_YELLOW,
            ColorTools.LIGHT_YELLOW

        };
    /**
     * Explicit colors are checked before presets, so an explicit color wins even when a preset is
     * set.
     */
    private final Map<C, Color> explicitlySetMap = new HashMap<>();
    /**
     * Stored fallbacks keep a colorable on the same color across repeated getColor calls.
     */
    private final Map<C, Color> fallbackMap = new HashMap<>();
    private final NonNegativeCount silenceCount = new NonNegativeCount();
    /**
     * The same colorable can appear more than once, and each entry fires its own onColorChanged.
     */
    private final Collection<C> changedWhileSilenced = new ArrayList<>();
    private final Collection<ColorProviderListener<C>> listeners = new ArrayList<>();
    /**
     * Only palette fallbacks advance this index; clear resets it.
     */
    private int nextIndex = 0;

    @Override
    public Color getColor(C colorable) {

        // explicit color?
        Color explicitlySet = explicitlySetMap.get(colorable);
        if (explicitlySet != null) {
            return explicitlySet;
        }

        // preset color?
        if (colorable instanceof PresetColorable) {
            PresetColorable presetColorable = (PresetColorable) colorable;
            Color presetColor = presetColorable.getPresetColor();
            if (presetColor != null) {
                return presetColor;
            }
        }

        // fall back color?
        Color existing = fallbackMap.get(colorable);
        if (existing != null) {
            return existing;
        }

        // otherwise issue a new fallback color
        Color newColor = issueFallBackColor(colorable);
        fallbackMap.put(colorable, newColor);
        return newColor;
    }

    //.........................................................................
    private Color issueFallBackColor(C colorable) {
        // deterministic?
        if (colorable instanceof DeterministicByNameColorable) {
            DeterministicByNameColorable deterministicByNameColorable = (DeterministicByNameColorable) colorable;
            String nameForGeneratingColor = deterministicByNameColorable.getNameForGeneratingColor();
            Color newColor = FeatureColorMap.getColor(nameForGeneratingColor);
            return newColor;
        }

        // Example: the first three non-name colorables get BLUE, CYAN and GREEN, in the order
        // getColor first sees them.
        Color newColor = getRoundRobinColor(nextIndex);
        nextIndex++;
        return newColor;
    }

    //.........................................................................
    public boolean isColorLocked(C colorable) {
        if (colorable instanceof PresetColorable) {
            PresetColorable presetColorable = (PresetColorable) colorable;
            Color presetColor = presetColorable.getPresetColor();
            return presetColor != null;
        }
        return false;
    }

    Map<C, Color> getExplicitlySetMap() {
        return explicitlySetMap;
    }

    Map<C, Color> getFallbackMap() {
        return fallbackMap;
    }

    void setFallbackColor(C colorable, Color color) {
        setColor(colorable, color, fallbackMap);
    }

    //.........................................................................
    @Override
    public void setColor(C colorable, Color color) {
        setColor(colorable, color, explicitlySetMap);
    }

    @Override
    public void setToFactory() {
        if (explicitlySetMap.isEmpty()) {
            // no point in changing when it's already the factory
            return;
        }
        // suspend ui updates
        beginChangeMultiple();

        try {
            // "setting" is done by clearing the map, any new values will then be from the fallback map
            Collection<C> explicitlySetColorables = new ArrayList<>(explicitlySetMap.keySet());
            explicitlySetMap.clear();
            // update changed colorables
            for (C colorable : explicitlySetColorables) {
                // fireColoringChanged notifies listeners directly, even inside the batch opened
                // above.
                fireColoringChanged(colorable);
            }

        } finally {
            // end ui updates
            endChangeMultiple();
        }
    }

    private void setColor(C colorable, Color color, Map<C, Color> colorMap) {
        Color oldColor = colorMap.get(colorable);

        // Storing the color that is already stored does nothing and sends no notification.
        if (!Objects.equals(oldColor, color)) {
            colorMap.put(colorable, color);

            // Outside a batch, each change sends onColorChanged and then onEndColoringChanges.
            if (silenceCount.isZero()) {
                fireColoringChanged(colorable);
                fireEndColoringChanges();
            } else {
                changedWhileSilenced.add(colorable);
            }
        }
    }

    private void fireColoringChanged(C colorable) {
        // Listeners get the resolved color, so a fallback set under an explicit color is reported
        // as the explicit color.
        Color color = getColor(colorable);
        for (ColorProviderListener<C> listener : listeners) {
            listener.onColorChanged(colorable, color);
        }
    }

    private void fireEndColoringChanges() {
        for (ColorProviderListener<C> listener : listeners) {
            listener.onEndColoringChanges();
        }
    }

    /**
     * Listeners are not notified, and pending batch state is left as it is.
     */
    public void clear() {
        fallbackMap.clear();
        explicitlySetMap.clear();
        nextIndex = 0;
    }

    //.........................................................................
    @Override
    public void beginChangeMultiple() {
        silenceCount.increment();
    }

    @Override
    public void endChangeMultiple() {
        // Example: begin, begin, set A, end leaves A queued; the second end fires A, then the end
        // event.
        silenceCount.decrement();
        if (silenceCount.isZero() && changedWhileSilenced.size() > 0) {
            for (C item : changedWhileSilenced) {
                fireColoringChanged(item);
            }
            changedWhileSilenced.clear();
            fireEndColoringChanges();
        }
    }

    //.........................................................................
    @Override
    public void addListener(ColorProviderListener<C> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ColorProviderListener<C> listener) {
        listeners.remove(listener);
    }

    //.........................................................................
    // helpers
    public static Color getRoundRobinColor(int index) {
        // Example: index 27 gives 27 % 25 = 2, which is GREEN.
        return ROUND_ROBIN_COLORS[index % ROUND_ROBIN_COLORS.length];
    }

    public void checkNoListeners() {
        if (listeners.size() > 0) {
            throw new IllegalStateException("Expected no listeners");
        }
    }
}
