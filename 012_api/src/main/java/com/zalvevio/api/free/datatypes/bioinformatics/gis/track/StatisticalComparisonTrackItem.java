package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * StatisticalComparisonTrackItem
 * <p>
 * Individual item for {@link StatisticalComparisonTrack}, i.e. gene (or other element with associated region
 * on reference genome) with annotations
 * </p>
 *
 */
public interface StatisticalComparisonTrackItem extends StatisticalComparisonItem {

  /**
   * Returns this track item as a tag (tag counting element)
   * 
   * @return the tag
   */
  Tag asTag();

  /**
   * Returns the position on the reference genome of this track item
   * 
   * @return the region of the track item
   */
  Region getRegion();

  /** Creates a track item from the given {@code gene} */
  static StatisticalComparisonTrackItem createFrom(Feature gene) {
    // Delegates to the factory singleton, so the values of the new item come from that factory.
    return StatisticalComparisonTrackItemFactory.getInstance().createFrom(gene);
  }

  /** 
   * Check whether this track item has the same values as {@code other}, excepting the region.
   */
  boolean sameContentsAs(StatisticalComparisonTrackItem other);
  
  /**
   * Get a String representation of the values for this item.
   *
   * @param separator separator between different values
   * @return the {@link String}.
   */
  String getValuesString(String separator);

  /** Item builder to extend */
  interface TrackItemBuilder extends ItemBuilder {
    
    /**
     * These overrides only narrow the return type, so a chain started on a TrackItemBuilder stays
     * on it.
     */
    @Override
    TrackItemBuilder withPValue(double pValue);
  
    @Override
    TrackItemBuilder withMaxGroupMeans(double maxGroupMeans);
    
    @Override
    TrackItemBuilder withLog2FoldChange(double log2FoldChange);
  
    @Override
    TrackItemBuilder withFoldChange(double foldChange);
  
    @Override
    TrackItemBuilder withFdrCorrectedPValue(double fdrCorrectedPValue);

    @Override
    TrackItemBuilder withBonferroniCorrectedPValue(double bonferroniCorrectedPValue);

    /**
     * Unlike NonTrackItemBuilder, this builder has no (key, value) overload; annotations must be
     * wrapped in a ClcKeyValue.
     */
    @Override
    TrackItemBuilder withAnnotation(ClcKeyValue annotation);

    /**
     * Returns the track-item subtype, with a region, which is the item type
     * StatisticalComparisonTrackBuilder places on tracklets.
     */
    @Override
    StatisticalComparisonTrackItem finish();
  }

}
