/*
 * Bar plot color model whose only editable property is the fill color. A change listener derives
 * the line, partial-data line and partial-data fill colors from it and keeps them in fields.
 * Missing-data colors are fixed, more transparent grays. There is no background color, and a
 * change to any property asks for a repaint.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.AbstractBarPlotColorModel;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultBarPlotColorModel extends AbstractBarPlotColorModel {

    private static final Color FILL_MISSING_DATA = ColorTools.getMoreTransparent(Color.GRAY);
    private static final Color LINE_MISSING_DATA = ColorTools.getMoreTransparent(Color.GRAY.darker());

    private final Property<Color> fillColor = new DefaultProperty<>("fillColor", Color.class);

    private Color line;
    private Color linePartialData;
    private Color fillPartialData;

    /**
     * The listener is registered before the initial setValue, so the change event from that call
     * can fill the derived colors; a null fill clears all three.
     */
    public DefaultBarPlotColorModel(Color fillColor) {
        this.fillColor.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                Color fill = DefaultBarPlotColorModel.this.fillColor.getValue();
                if (fill == null) {
                    line = null;
                    linePartialData = null;
                    fillPartialData = null;
                } else {
                    // The line is the fill's outline color, and the two partial-data colors are
                    // more transparent versions of the line and of the fill.
                    line = ColorTools.getOutlineColor(fill);
                    linePartialData = ColorTools.getMoreTransparent(line);
                    fillPartialData = ColorTools.getMoreTransparent(fill);
                }
            }
        });
        this.fillColor.setValue(fillColor);
    }

    @Override
    public final Color getFillColor() {
        return fillColor.getValue();
    }

    @Override
    public Color getLineColor() {
        return line;
    }

    @Override
    public Color getPartialDataFillColor() {
        return fillPartialData;
    }

    @Override
    public Color getPartialDataLineColor() {
        return linePartialData;
    }

    @Override
    public Color getMissingDataFillColor() {
        return FILL_MISSING_DATA;
    }

    @Override
    public Color getMissingDataLineColor() {
        return LINE_MISSING_DATA;
    }

    @Override
    public Color getBackgroundColor() {
        // Null means no background color; the presentation model passes it straight to
        // drawBackground.
        return null;
    }

    @Override
    public final Properties getProperties() {
        return Properties.create(fillColor);
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        return EffectOfChange.REPAINT;
    }

}
