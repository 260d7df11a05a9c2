/*
 * Turns each statistical comparison item of one comparison tracklet into a track item; the factory
 * holds that tracklet, and every wrapped item keeps a reference back to the factory to report it,
 * so one factory serves exactly one tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

/**
 * Wraps {@link StatisticalComparisonTrackItem}s of a
 * {@link StatisticalComparisonFeatureContainerTracklet} into {@link TrackItem}s.
 */
class ComparisonTrackItemFactory implements TrackItemWrapping.ItemWrapper<StatisticalComparisonTrackItem> {

    final StatisticalComparisonFeatureContainerTracklet tracklet;

    ComparisonTrackItemFactory(StatisticalComparisonFeatureContainerTracklet tracklet) {
        this.tracklet=tracklet;
    }
    
    public TrackItem<StatisticalComparisonTrackItem> wrap(StatisticalComparisonTrackItem feature) {
        return new ComparisonTrackItem(this, feature);
    }

}
