/*
 * Pairs a statistical comparison item with its display region, color and rank; the rank is the
 * only field that changes after construction, set by the ranking in
 * StatisticalComparisonInfoTools.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

public final class StatisticalComparisonTrackItemInfo {
    private final StatisticalComparisonTrackItem item;
    private final Color color;
    private int rank;

    public final Region region;

    public StatisticalComparisonTrackItemInfo(StatisticalComparisonTrackItem item, Region region, Color color, int rank) {
        this.item = item;
        this.color = color;
        this.rank = rank;
        this.region = region;
    }

    public StatisticalComparisonTrackItem getItem() {
        return item;
    }

    public Color getColor() {
        return color;
    }

    public int getRank() {
        return rank;
    }

    public FeatureInfo asFeatureInfo() {
        // A new feature is built on every call from the item's name and region, while the feature
        // info takes this object's display region, color and current rank.
        return new FeatureInfo(new Feature(item.getName(), item.getRegion()), region, color, rank);
    }

    public void setRank(int k) {
        this.rank = k;

    }
}
