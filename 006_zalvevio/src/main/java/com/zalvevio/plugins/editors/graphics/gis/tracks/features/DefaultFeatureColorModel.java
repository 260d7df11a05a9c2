/*
 * Colors features in one of two modes, chosen by the factory method used. Single-color mode paints
 * every feature background with the "base color" property. Multi-color mode looks the color up in
 * FeatureColorMap by feature type. Partial-data colors are the full colors made more transparent
 * through ColorTools, and missing data uses fixed grays.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.AbstractFeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureColorMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.awt.Color;

public class DefaultFeatureColorModel extends AbstractFeatureColorModel {

    private static final Color FG = Color.BLACK;

    /**
     * Built once from FG, so the partial-data foreground always matches the normal foreground at
     * lower opacity.
     */
    private static final Color FG_P = tr(FG);
    private static final Color FG_M = tr(Color.GRAY.darker());
    private static final Color BG_M = Color.GRAY;

    /**
     * This is the only exposed property; in multi-color mode it is still bound and editable but
     * does not affect background.
     */
    private final Property<Color> baseColor;
    private final boolean featureDecidesColor;

    public static FeatureColorModel createSingleColorModel(Color baseColor) {
        return new DefaultFeatureColorModel(baseColor, false);
    }

    public static FeatureColorModel createMultiColorModel(Color baseColor) {
        return new DefaultFeatureColorModel(baseColor, true);
    }

    private DefaultFeatureColorModel(Color baseColor, boolean featureDecidesColor) {
        this.baseColor = new DefaultProperty<Color>("base color", Color.class, baseColor);
        this.featureDecidesColor = featureDecidesColor;
    }

    @Override
    public Color foreground(Feature feature) {
        return FG;
    }

    @Override
    public Color foregroundPartialData(Feature feature) {
        return FG_P;
    }

    @Override
    public Color foregroundMissingData() {
        return FG_M;
    }

    @Override
    public Color background(Feature feature) {
        // In multi-color mode baseColor is ignored and each feature type keeps its own map color.
        if(this.featureDecidesColor)
            return FeatureColorMap.getColor(feature.getType());
        return this.baseColor.getValue();
    }

    @Override
    public Color backgroundPartialData(Feature feature) {
        // Derived from background, so it follows whichever mode is active and any base color
        // change.
        return tr(background(feature));
    }

    @Override
    public Color backgroundMissingData() {
        return BG_M;
    }

    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        // Any property change needs only a repaint, not a new layout.
        return EffectOfChange.REPAINT;
    }

    @Override
    public Properties getProperties() {
        return Properties.create(this.baseColor);
    }

    private static Color tr(final Color c) {
        // A null color passes through unchanged instead of being handed to ColorTools.
        if (c == null) {
            return null;
        }
        return ColorTools.getMoreTransparent(c);
    }
}
