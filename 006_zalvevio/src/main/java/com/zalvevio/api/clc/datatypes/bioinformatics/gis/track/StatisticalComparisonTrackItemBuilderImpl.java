/*
 * Builds comparison items tied to a Region; finish turns it into a
 * StatisticalComparisonTrackItemImpl. It adds the region to the shared base builder and narrows
 * the return type of each with-method so chains keep this type. Outside code obtains it through
 * the public constructor or one of two static factories: createBuilder for a new item, and
 * buildFrom to start from an existing one.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class StatisticalComparisonTrackItemBuilderImpl
extends AbstractStatisticalComparisonItemBuilderImpl
implements StatisticalComparisonTrackItem.TrackItemBuilder{

	/**
	 * Set by the public constructor, which passes it to Null.check first, or copied from a
	 * prototype; the private no-argument constructor leaves it null.
	 */
	private Region region = null;

	private StatisticalComparisonTrackItemBuilderImpl() {

	}

	public StatisticalComparisonTrackItemBuilderImpl(String name, Region region) {
		super(name);
		Null.check( region );
		this.region = region;
	}

	/**
	 * Copies the prototype's statistics, annotations and region, so the new builder reproduces
	 * that item until a with-method changes it.
	 */
	private StatisticalComparisonTrackItemBuilderImpl(StatisticalComparisonTrackItem prototype) {
		super(prototype);
		region = prototype.getRegion();
	}


	public StatisticalComparisonTrackItemBuilderImpl withPValue(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withPValue(value);
	}


	public StatisticalComparisonTrackItemBuilderImpl withMaxGroupMeans(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withMaxGroupMeans(value);
	}


	public StatisticalComparisonTrackItemBuilderImpl withLog2FoldChange(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withLog2FoldChange(value);
	}


	public StatisticalComparisonTrackItemBuilderImpl withFoldChange(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withFoldChange(value);
	}


	public StatisticalComparisonTrackItemBuilderImpl withFdrCorrectedPValue(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withFdrCorrectedPValue(value);
	}


	public StatisticalComparisonTrackItemBuilderImpl withBonferroniCorrectedPValue(double value) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withBonferroniCorrectedPValue(value);
	}


	public  StatisticalComparisonTrackItemBuilderImpl withAnnotation(ClcKeyValue keyValue) {
		return (StatisticalComparisonTrackItemBuilderImpl) super.withAnnotation( keyValue);
	}



	@Override
	public StatisticalComparisonTrackItem finish() {
		return new StatisticalComparisonTrackItemImpl(this);
	}

	public Region getRegion() {
		return region;
	}

	/**
	 * The constructor used here requires both the name and the region.
	 */
	public static StatisticalComparisonTrackItem.TrackItemBuilder createBuilder( String name, Region region) {
		return new StatisticalComparisonTrackItemBuilderImpl(name,region);
	}

	public static StatisticalComparisonTrackItem.TrackItemBuilder buildFrom( StatisticalComparisonTrackItem f) {
		return new StatisticalComparisonTrackItemBuilderImpl(f);
	}

}
