/*
 * Turns annotated features into statistical comparison track items and supplies builders for them.
 * createFrom reads up to six statistics stored as feature annotations and sets each one that is
 * present on a builder started from the feature's name and region. It then finishes the item and
 * copies the feature's annotations onto it. The remaining methods create builders, or items from
 * builders, through the concrete builder and item classes.
 */
package com.zalvevio.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public final class StatisticalComparisonTrackItemFactoryImpl extends StatisticalComparisonTrackItemFactory {


	public final StatisticalComparisonTrackItem createFrom(final Feature feature) {
        // Each lookup casts the first annotation under the enum's name to Double, so a value
        // stored as another type throws ClassCastException; a null result leaves that statistic
        // unset below.
        Double pValue = (Double) feature.getFirstAnnotation(PValueTagPropertyEnum.P_VALUE.getName());
        Double log2FoldChange = (Double) feature.getFirstAnnotation(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName());
        Double foldChange = (Double) feature.getFirstAnnotation(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName());
        Double maxGroupMeans = (Double) feature.getFirstAnnotation(IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName());
        Double bonferroniCorrectedPValue = (Double) feature
                .getFirstAnnotation(PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName());
        Double fdrCorrectedPValue = (Double) feature.getFirstAnnotation(PValueTagPropertyEnum.FDR_CORRECTED.getName());

        StatisticalComparisonTrackItem.TrackItemBuilder itemBuilder = StatisticalComparisonTrackItemBuilderImpl.createBuilder(feature.getName(), feature.getRegion());
        if (pValue != null) {
            itemBuilder.withPValue(pValue);
        }
        // Fold change takes precedence: log2 fold change is set only when no plain fold change is
        // annotated, so at most one of the two reaches the builder.
        if (foldChange != null) {
            itemBuilder.withFoldChange(foldChange);
        } else if (log2FoldChange != null) {
            itemBuilder.withLog2FoldChange(log2FoldChange);
        }
        if (maxGroupMeans != null) {
            itemBuilder.withMaxGroupMeans(maxGroupMeans);
        }
        if (bonferroniCorrectedPValue != null) {
            itemBuilder.withBonferroniCorrectedPValue(bonferroniCorrectedPValue);
        }
        if (fdrCorrectedPValue != null) {
            itemBuilder.withFdrCorrectedPValue(fdrCorrectedPValue);
        }

        StatisticalComparisonTrackItem item = itemBuilder.finish();

        // The copy runs after finish and targets the built item, so the item receives every
        // annotation of the feature, including the statistics already read above.
        transferAnnotations(feature, item);
        return item;
    }


    /**
     * Adds each annotation of the source to the destination in iteration order, passing key and
     * value through unchanged; nothing is removed from either object.
     */
    public static void transferAnnotations(final Annotatable source, final Annotatable destination) {
        NoRemovalIterator<ClcKeyValue> itr = source.getAnnotationIterator();
        while (itr.hasNext()) {
            final ClcKeyValue kv = itr.next();
            destination.addAnnotation(kv.getKey(), kv.getValue());
        }
    }


	public StatisticalComparisonTrackItem createFromBuilder(final StatisticalComparisonTrackItem.TrackItemBuilder builder) {
        // The cast requires a builder made by this factory's createBuilder methods; any other
        // TrackItemBuilder implementation throws ClassCastException here.
        final StatisticalComparisonTrackItemBuilderImpl builderImpl = (StatisticalComparisonTrackItemBuilderImpl) builder;
        final StatisticalComparisonTrackItem item = new StatisticalComparisonTrackItemImpl(builderImpl);
        return item;
    }


	public StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(final String name, final Region region) {
        return new StatisticalComparisonTrackItemBuilderImpl(name, region);
    }


    @Override
	public StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(final StatisticalComparisonTrackItem item) {
        // Delegates to buildFrom, which gives a builder for the given existing item.
        return StatisticalComparisonTrackItemBuilderImpl.buildFrom(item);
    }


}
