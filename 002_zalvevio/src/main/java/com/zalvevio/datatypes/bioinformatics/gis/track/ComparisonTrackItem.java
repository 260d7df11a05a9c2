/*
 * Adapts one statistical comparison item into a track item whose start is the minimum of its
 * region's first position and whose end is the maximum of its region's last position. The owning
 * tracklet comes from the factory that created the item, so every item from one factory reports
 * the same tracklet.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * {@link TrackItem} spanning the region of a {@link StatisticalComparisonTrackItem}.
 */
class ComparisonTrackItem implements TrackItem<StatisticalComparisonTrackItem> {

    private final StatisticalComparisonTrackItem item;

    final StatisticalComparisonTrackItem sourceItem;
  
    final ComparisonTrackItemFactory factory;

    ComparisonTrackItem(ComparisonTrackItemFactory factory,StatisticalComparisonTrackItem item) {
        this.factory=factory;
        this.sourceItem=item;
        this.item=sourceItem;
    }

    public StatisticalComparisonTrackItem get() {
       return  item;
    }

    public int getStart() {
        return sourceItem.getRegion().getFirstPos().getMin();
    }

    public int getEnd() {
        return sourceItem.getRegion().getLastPos().getMax();
    }

    
    /**
     * Reads the tracklet from the factory on each call, so it is whatever tracklet the factory
     * holds.
     */
    public Tracklet<StatisticalComparisonTrackItem> getTracklet() {
        return this.factory.tracklet;
    }

}
