/*
 * Graphlet color model backed by one editable fill color property. The fill it returns is that
 * color at half opacity, the outline is derived from that fill, and the highlighted state uses a
 * fixed gold fill instead. A change listener on the property keeps the highlight color in step, so
 * a null fill also leaves the highlight color null. Every property change asks only for a repaint.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet.AbstractGraphletColorModel;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultGraphletColorModel extends AbstractGraphletColorModel {

    /**
     * Alpha factor applied to both the normal and the highlighted fill, so outline colors are
     * computed from the half-transparent fill.
     */
    private static final float FILL_OPACITY = 0.5f;
    private final Property<Color> fillColor;
    private Color highlightedFillColor;

    public DefaultGraphletColorModel(Color fillColor) {
        this.fillColor = new DefaultProperty<>("fillColor", Color.class);
        this.fillColor.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                Color fc = DefaultGraphletColorModel.this.fillColor.getValue();
                if (fc == null) {
                    // With no fill color there is no highlight color either; otherwise the
                    // highlight is always gold, whatever the fill is.
                    highlightedFillColor = null;
                } else {
                    highlightedFillColor = ColorTools.GOLD;
                }
            }
        });
        this.fillColor.setValue(fillColor);
    }

    @Override
    public Color getLineColor(boolean isHighlighted) {
        // The outline follows whichever fill applies, highlighted or normal, after the alpha
        // adjustment.
        Color fillColor = getFillColor(isHighlighted);
        return ColorTools.getOutlineColor(fillColor);
    }

    @Override
    public Color getFillColor(boolean isHighlighted) {
        Color fillColorOpaque = isHighlighted ? highlightedFillColor : fillColor.getValue();
        return ColorTools.getAlphaAdjusted(fillColorOpaque, FILL_OPACITY);
    }

    @Override
    public Color getBackgroundColor() {
        return null;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(fillColor);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }
}
