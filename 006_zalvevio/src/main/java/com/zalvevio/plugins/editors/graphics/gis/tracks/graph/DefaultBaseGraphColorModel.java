/*
 * Supplies graph colours from one editable fill colour. Complete data uses that colour directly,
 * while partial data uses a more transparent variant that is recomputed whenever the property
 * changes. Line colours are outlines derived from whichever fill applies.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.AbstractBaseGraphColorModel;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultBaseGraphColorModel extends AbstractBaseGraphColorModel {

    private final Property<Color> fillColor = new DefaultProperty<Color>("fillColor", Color.class);
    /**
     * Derived from fillColor by the listener, and null whenever fillColor is null.
     */
    private Color partialFillColor;

    public DefaultBaseGraphColorModel(Color fillColor) {
        // The listener is added before the first setValue so that the partial colour can be
        // derived from the initial value.
        this.fillColor.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Color fc = DefaultBaseGraphColorModel.this.fillColor.getValue();
                if (fc == null) {
                    partialFillColor = null;
                } else {
                    partialFillColor = ColorTools.getMoreTransparent(fc);
                }
            }
        });
        this.fillColor.setValue(fillColor);
    }

    @Override
    public Color getLineColor(boolean isPartial) {
        Color fillColor = getFillColor(isPartial);
        return ColorTools.getOutlineColor(fillColor);
    }

    @Override
    public Color getFillColor(boolean isPartial) {
        return isPartial ? partialFillColor : fillColor.getValue();
    }

    @Override
    public Color getBackgroundColor() {
        return null;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(fillColor);
    }

    /**
     * Every property change, the fill colour included, asks only for a repaint.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }
}
