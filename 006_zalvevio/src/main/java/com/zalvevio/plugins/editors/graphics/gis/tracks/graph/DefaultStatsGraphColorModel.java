/*
 * Derives per-statistic graph colours from one editable average fill colour, and a listener
 * recomputes all of them whenever that property is set. MIN gets a brighter shade, AVG the colour
 * itself and MAX a darker shade, and each statistic's partial-data colour is a more transparent
 * version of its fill. Line colours are outlines of the matching fill, and toggling the
 * non-persistent aggregation flag changes nothing.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateEnumMap;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.NonPersistentProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.AbstractStatsGraphColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;

import java.awt.Color;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DefaultStatsGraphColorModel extends AbstractStatsGraphColorModel {

    private static final Color BACKGROUND_COLOR = null;

    private final Property<Color> avgFillColor;
    /**
     * Both maps start with every Stats entry mapped to null and are filled only by the listener.
     */
    private final Map<Stats, Color> fillColors = CreateEnumMap.ofAll(Stats.class, (Color)null);
    private final Map<Stats, Color> partialDataFillColors = CreateEnumMap.ofAll(Stats.class, (Color)null);
    private final Property<Boolean> isAggregated = new NonPersistentProperty("aggregation", Boolean.class, true);

    public DefaultStatsGraphColorModel(Color avgFillColor) {

        this.avgFillColor = new DefaultProperty<Color>("avgFillColor", Color.class);

        this.avgFillColor.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                Color avgColor = DefaultStatsGraphColorModel.this.avgFillColor.getValue();

                // A null average colour clears every fill colour and every partial colour.
                if (avgColor == null) {
                    for (Stats s : Stats.values()) {
                        fillColors.put(s, null);
                        partialDataFillColors.put(s, null);
                    }
                } else {

                    fillColors.put(Stats.MIN, avgColor.brighter());
                    fillColors.put(Stats.AVG, avgColor);
                    fillColors.put(Stats.MAX, avgColor.darker());

                    // Partial colours are derived after the fill colours above are stored, because
                    // they are read back from fillColors.
                    for (Stats s : Stats.values()) {
                        partialDataFillColors.put(s, ColorTools.getMoreTransparent(fillColors.get(s)));
                    }
                }
            }
        });

        // Set after the listener is registered, so the maps receive colours for the initial value.
        this.avgFillColor.setValue(avgFillColor);
    }

    @Override
    public Color getLineColor(Stats s, boolean isPartial) {
        Color fillColor = getFillColor(s, isPartial);
        return ColorTools.getOutlineColor(fillColor);
    }

    @Override
    public Color getFillColor(Stats s, boolean isPartial) {
        return (isPartial ? partialDataFillColors : fillColors).get(s);
    }

    @Override
    public Color getBackgroundColor() {
        return BACKGROUND_COLOR;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(avgFillColor, isAggregated);
    }

    /**
     * Toggling aggregation needs no redraw, while a colour change needs a repaint.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        if("aggregation".equals(property.getName())){
            return EffectOfChange.NONE;
        }

        return EffectOfChange.REPAINT;
    }
}
