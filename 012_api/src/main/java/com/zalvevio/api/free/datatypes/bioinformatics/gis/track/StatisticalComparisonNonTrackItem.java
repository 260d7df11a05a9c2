package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

/**
 * An item for {@link StatisticalComparisonTrack} which is not placed on the reference genome, i.e. not a gene.
 *
 */
public interface StatisticalComparisonNonTrackItem extends StatisticalComparisonItem {

  /** Non Track Item builder */
  interface NonTrackItemBuilder extends StatisticalComparisonItem.ItemBuilder {
    
    /**
     * These overrides only narrow the return type, so a chain started here can still reach
     * withAnnotation(Object, Object).
     */
    @Override
    NonTrackItemBuilder withPValue(double pValue);
  
    @Override
    NonTrackItemBuilder withMaxGroupMeans(double maxGroupMeans);
    
    @Override
    NonTrackItemBuilder withLog2FoldChange(double log2FoldChange);
  
    @Override
    NonTrackItemBuilder withFoldChange(double foldChange);
  
    @Override
    NonTrackItemBuilder withFdrCorrectedPValue(double fdrCorrectedPValue);

    @Override
    NonTrackItemBuilder withBonferroniCorrectedPValue(double bonferroniCorrectedPValue);

    /** Add annotation with given key and value */
    NonTrackItemBuilder withAnnotation(Object key, Object value);
    
    @Override
    NonTrackItemBuilder withAnnotation(ClcKeyValue annotation);

    /**
     * Returns the non-track subtype that StatisticalComparisonTrackBuilder.addNonTrackItem
     * accepts.
     */
    @Override
    StatisticalComparisonNonTrackItem finish();
  }

}
