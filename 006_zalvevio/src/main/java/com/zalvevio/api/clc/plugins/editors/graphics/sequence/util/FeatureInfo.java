/*
 * Bundles a feature with the region, color and rank used to draw it. FeatureInfoTools.setRank
 * fills in rank so that overlapping features get different ranks. Two mappers extract the feature
 * or the region from each entry.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

public class FeatureInfo {
    public static final Mapper<FeatureInfo, Feature> FEATURE_MAPPER = new Mapper<FeatureInfo, Feature>() {
        @Override public Feature getMappingOf(FeatureInfo source) {
            return source.feature;
        }
    };
    public static final Mapper<FeatureInfo, Region> REGION_MAPPER = new Mapper<FeatureInfo, Region>() {
        @Override public Region getMappingOf(FeatureInfo source) {
            return source.region;
        }
    };

    public Feature feature;
    public Region region;
    public Color color;
    public int rank;

    public FeatureInfo(Feature feature, Region region, Color color, int rank) {
        this.feature = feature;
        this.region = region;
        this.color = color;
        this.rank = rank;
    }

    /**
     * Swaps between the active and inactive selection colors to match the drawing context, and
     * leaves any other color as is. Colors are compared by reference, so only the SelectionTools
     * constants themselves are swapped, not equal colors built elsewhere.
     */
    public void prepareForRendering(DrawingContext drawingContext) {
        boolean active = SelectionTools.useActiveSelectionColors(drawingContext);
        if (! active && color == SelectionTools.SELECTION_COLOR) {
            color = SelectionTools.INACTIVE_SELECTION_COLOR;
        } else if (active && color == SelectionTools.INACTIVE_SELECTION_COLOR) {
            color = SelectionTools.SELECTION_COLOR;
        }
    }


    @Override
    public String toString() {
        return "FeatureInfo[" + feature + ", " + region + ", " + color + ", " + rank + ']' ;
    }
}
