/*
 * A symbol color model that caches background colors for each symbol from a replaceable
 * SymbolColorProvider property. Both arrays get their size once, from the maximum symbol of the
 * constructor's provider. A listener on the property refills them whenever the provider changes,
 * adding a more transparent copy of each color for partial data, or fills them with null when the
 * provider is null. Foreground colors are fixed black, with a more transparent black for partial
 * and missing data.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.AbstractSymbolColorModel;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultSymbolColorModel extends AbstractSymbolColorModel {

    private static final Color FOREGROUND = Color.BLACK;
    private static final Color PARTIAL_DATA_FOREGROUND = ColorTools.getMoreTransparent(FOREGROUND);
    private final Property<SymbolColorProvider> colorProvider;
    private final Color[] backgroundColors;
    private final Color[] partialDataBackgroundColors;

    public DefaultSymbolColorModel(SymbolColorProvider provider) {
        // The array length is fixed here; any later provider is read for exactly this many
        // symbols.
        backgroundColors = new Color[provider.getMaxSymbol()];
        partialDataBackgroundColors = new Color[provider.getMaxSymbol()];
        colorProvider = new DefaultProperty<>("colorProvider", SymbolColorProvider.class);
        colorProvider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                final SymbolColorProvider provider = colorProvider.getValue();
                if (provider == null) {
                    Arrays.fill(backgroundColors, null);
                    Arrays.fill(partialDataBackgroundColors, null);
                } else {
                    // A byte counter matches the byte symbol parameter of getColor; a null color
                    // stays null in the partial-data array.
                    for (byte b = 0; b < backgroundColors.length; b++) {
                        backgroundColors[b] = provider.getColor(b);
                        partialDataBackgroundColors[b] = backgroundColors[b] == null ? null : ColorTools.getMoreTransparent(backgroundColors[b]);
                    }
                }
            }
        });
        // Setting the initial value after the listener is registered lets that listener fill the
        // arrays.
        colorProvider.setValue(provider);
    }

    @Override
    public Color getForegroundColor(int pos, byte symbol) {
        return FOREGROUND;
    }

    @Override
    public Color getBackgroundColor(int pos, byte symbol) {
        // The symbol is used directly as the array index, so it must lie between 0 and the
        // constructor provider's maximum symbol.
        return backgroundColors[symbol];
    }

    @Override
    public Color getPartialDataForegroundColor(int pos, byte symbol) {
        return PARTIAL_DATA_FOREGROUND;
    }

    @Override
    public Color getPartialDataBackgroundColor(int pos, byte symbol) {
        return partialDataBackgroundColors[symbol];
    }

    @Override
    public Color getMissingDataForegroundColor(int pos, byte symbol) {
        return PARTIAL_DATA_FOREGROUND; 
    }

    @Override
    public Color getMissingDataBackgroundColor(int pos, byte symbol) {
        // Missing data has no background color.
        return null;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(colorProvider);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // Every property change, including a new color provider, is reported as a repaint.
        return EffectOfChange.REPAINT;
    }

    @Override
    public void load(State state) {
        // Reads a saved built-in provider from the "colorProvider" child; when none is stored, the
        // current provider is kept.
        SymbolColorProviders provider = state.getChild("colorProvider").get("value", SymbolColorProviders.class);
        if (provider != null) {
            colorProvider.setValue(provider);
        }
    }

}
