/*
 * Builds comparison items that carry no region; finish turns the builder's current values into a
 * StatisticalComparisonNonTrackItemImpl. Each with-method delegates to the shared base builder and
 * narrows the return type so chained calls keep this class's type. The cast cannot fail because
 * the base methods return this.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;

public class StatisticalComparisonNonTrackItemBuilderImpl
extends AbstractStatisticalComparisonItemBuilderImpl
implements StatisticalComparisonNonTrackItem.NonTrackItemBuilder{


	/**
	 * Starts from an existing item's values and annotations; buildFrom is the static route to this
	 * constructor.
	 */
	public StatisticalComparisonNonTrackItemBuilderImpl(StatisticalComparisonItem prototype) {
		super(prototype);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl(String name){
		super(name);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withPValue(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withPValue(value);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withMaxGroupMeans(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withMaxGroupMeans(value);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withLog2FoldChange(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withLog2FoldChange(value);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withFoldChange(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withFoldChange(value);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withFdrCorrectedPValue(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withFdrCorrectedPValue(value);
	}

	public StatisticalComparisonNonTrackItemBuilderImpl withBonferroniCorrectedPValue(double value) {
		return (StatisticalComparisonNonTrackItemBuilderImpl) super.withBonferroniCorrectedPValue(value);
	}

	/**
	 * Convenience form that wraps the key and value in a ClcKeyValue and stores it through the
	 * single-argument overload.
	 */
	public  StatisticalComparisonNonTrackItem.NonTrackItemBuilder withAnnotation(Object key, Object value) {
		return this.withAnnotation(new ClcKeyValue(key,value));
	}
	public  StatisticalComparisonNonTrackItemBuilderImpl withAnnotation(ClcKeyValue keyValue) {
		return  (StatisticalComparisonNonTrackItemBuilderImpl) super.withAnnotation( keyValue);
	}

	@Override
	public StatisticalComparisonNonTrackItemImpl finish() {
		return new StatisticalComparisonNonTrackItemImpl( this );
	}

	public static StatisticalComparisonNonTrackItemBuilderImpl buildFrom(StatisticalComparisonNonTrackItem item) {
		return new StatisticalComparisonNonTrackItemBuilderImpl( item);
	}
}
