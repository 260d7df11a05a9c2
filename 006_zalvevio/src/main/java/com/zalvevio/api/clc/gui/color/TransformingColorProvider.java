/*
 * Presents a color provider over one colorable type by mapping each colorable to another type and
 * sending every call to the provider from getTargetColorProvider. Each added listener is wrapped
 * in an adapter that maps notifications back through getAsSourceColorable. The adapters are
 * remembered per listener so removal can find the right one. Removal unregisters the adapter from
 * whatever provider getTargetColorProvider returns at that moment.
 */
package com.zalvevio.api.clc.gui.color;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * A TransformingColorProvider uses another ColorProvider as a backing datastore, and transforms the colorables to be understood by the backing store.
 */
public abstract class TransformingColorProvider<S extends Colorable, T extends Colorable> implements ColorProvider<S> {

    /**
     * Adapters are looked up by the source listener's equals and hashCode when it is removed.
     */
    private final Map<ColorProviderListener<S>, TargetColorProviderListener> listenerMap = new HashMap<>();

    private class TargetColorProviderListener implements ColorProviderListener<T> {

        private final ColorProviderListener<S> listener;

        public TargetColorProviderListener(ColorProviderListener<S> listener) {
            this.listener = listener;
        }

        @Override
        public void onColorChanged(T colorable, Color newColor) {
            // With the default getAsSourceColorable, the listener receives null here.
            S sourceColorable = getAsSourceColorable(colorable);
            listener.onColorChanged(sourceColorable, newColor);
        }

        @Override
        public void onEndColoringChanges() {
            listener.onEndColoringChanges();
        }
    }

    //......................................................................................

    protected abstract ColorProvider<T> getTargetColorProvider();

    /**
     * Every get and set goes through this, and the result is the key the target stores colors
     * under.
     */
    protected abstract T getAsTargetColorable(S colorable);

    protected S getAsSourceColorable(T targetColorable) {
        // by default the source colorable is not known; listeners then receive null
        return null;
    }

    //......................................................................................
    @Override
    public Color getColor(S colorable) {
        T targetColorable = getAsTargetColorable(colorable);
        ColorProvider<T> targetColorProvider = getTargetColorProvider();
        return targetColorProvider.getColor(targetColorable);
    }

    @Override
    public void setColor(S colorable, Color color) {
        T targetColorable = getAsTargetColorable(colorable);
        ColorProvider<T> targetColorProvider = getTargetColorProvider();
        targetColorProvider.setColor(targetColorable, color);
    }

    @Override
    public void setToFactory() {
        // Reset and batching act on the whole target provider, not only on the colorables mapped
        // from here.
        getTargetColorProvider().setToFactory();
    }

    @Override
    public void beginChangeMultiple() {
        getTargetColorProvider().beginChangeMultiple();
    }

    @Override
    public void endChangeMultiple() {
        getTargetColorProvider().endChangeMultiple();
    }

    @Override
    public void addListener(ColorProviderListener<S> listener) {
        TargetColorProviderListener targetListener = new TargetColorProviderListener(listener);
        listenerMap.put(listener, targetListener);
        getTargetColorProvider().addListener(targetListener);
    }

    @Override
    public void removeListener(ColorProviderListener<S> listener) {
        // Removing a listener that was never added finds no adapter and does nothing.
        TargetColorProviderListener targetListener = listenerMap.remove(listener);
        if (targetListener != null) {
            getTargetColorProvider().removeListener(targetListener);
        }
    }
}
