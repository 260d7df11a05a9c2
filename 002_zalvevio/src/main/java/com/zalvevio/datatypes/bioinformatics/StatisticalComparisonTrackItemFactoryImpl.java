/*
 * Converts between sequence features, statistical comparison track items and tags. createFrom
 * reads p-values, fold changes and max group means from a feature's annotations by property name.
 * It sets only the values it finds on a builder, then copies all of the feature's annotations onto
 * the finished item. createTagFrom goes the other way: it writes the item's statistics and any
 * database identifiers found among its annotations as tag values. The remaining methods hand
 * builder creation and item construction to the builder and item implementation classes.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagProperty;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Map;

public final class StatisticalComparisonTrackItemFactoryImpl extends StatisticalComparisonTrackItemFactory {
    public final StatisticalComparisonTrackItem createFrom(Feature feature) {
        // Each lookup is cast to Double, so an annotation stored under one of these names with
        // another value type throws ClassCastException. A null result is simply left off the
        // builder below.
        Double pValue = (Double) feature.getFirstAnnotation(PValueTagPropertyEnum.P_VALUE.getName());
        Double log2FoldChange = (Double) feature.getFirstAnnotation(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName());
        Double foldChange = (Double) feature.getFirstAnnotation(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName());
        Double maxGroupMeans = (Double) feature.getFirstAnnotation(IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName());
        Double bonferroniCorrected = (Double) feature.getFirstAnnotation(PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName());
        Double fdrCorrected = (Double) feature.getFirstAnnotation(PValueTagPropertyEnum.FDR_CORRECTED.getName());
        // The builder always starts from the feature's name and region; the statistics below are
        // optional additions.
        StatisticalComparisonTrackItem.Builder builder = StatisticalComparisonTrackItemBuilderImpl.createBuilder(feature.getName(), feature.getRegion());
        if (pValue != null) {
            builder.withPValue(pValue);
        }
        // Fold change takes precedence over log2 fold change. With fold change 4 and log2 fold
        // change 2 both present, only withFoldChange(4) is called, and log2 is used only when fold
        // change is absent.
        if (foldChange != null) {
            builder.withFoldChange(foldChange);
        } else if (log2FoldChange != null) {
            builder.withLog2FoldChange(log2FoldChange);
        }
        if (maxGroupMeans != null) {
            builder.withMaxGroupMeans(maxGroupMeans);
        }
        if (bonferroniCorrected != null) {
            builder.withBonferroniCorrectedPValue(bonferroniCorrected);
        }
        if (fdrCorrected != null) {
            builder.withFdrCorrectedPValue(fdrCorrected);
        }
        // Annotations are copied onto the built item after finish. The statistics read above
        // therefore also appear on the item as plain annotations under the same names.
        StatisticalComparisonTrackItem statisticalComparisonTrackItem = builder.finish();
        copyAnnotations(feature, statisticalComparisonTrackItem);
        return statisticalComparisonTrackItem;
    }

    /**
     * Walks every annotation of source, casting each to ClcKeyValue, and adds its key and value to
     * destination. Nothing already on destination is removed first.
     */
    public static void copyAnnotations(Annotatable source, Annotatable destination) {
        NoRemovalIterator annotationIterator = source.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            ClcKeyValue next = (ClcKeyValue) annotationIterator.next();
            destination.addAnnotation(next.getKey(), next.getValue());
        }
    }

    /**
     * Unlike createFrom, all six statistics are written whatever their values. The database
     * identifiers extracted from the item's annotations are then added, one tag value per
     * identifier property.
     */
    @Override
    public final Tag createTagFrom(StatisticalComparisonTrackItem item) {
        Tag.Builder builder = Tag.create(item.getName())
            .withValue(PValueTagPropertyEnum.P_VALUE, item.getPValue())
            .withValue(PValueTagPropertyEnum.FDR_CORRECTED, item.getFDRCorrectedPValue())
            .withValue(PValueTagPropertyEnum.BONFERRONI_CORRECTED, item.getBonferroniCorrectedPValue())
            .withValue(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, item.getLog2FoldChange())
            .withValue(EffectSizeTagPropertyEnum.FOLD_CHANGE, item.getFoldChange())
            .withValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS, item.getMaxGroupMeans());
        for (Map.Entry<DatabaseIdentifierTagProperty, String> entry : DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(item.getAnnotationIterator()).entrySet()) {
            builder.withValue(entry.getKey(), entry.getValue());
        }
        return builder.done();
    }

    public StatisticalComparisonTrackItem createFromBuilder(StatisticalComparisonTrackItem.Builder builder) {
        return new StatisticalComparisonTrackItemImpl(builder);
    }

    public StatisticalComparisonTrackItem.Builder createBuilder(String name, Region region) {
        return new StatisticalComparisonTrackItemBuilderImpl(name, region);
    }

    @Override
    public StatisticalComparisonTrackItem.Builder createBuilder(StatisticalComparisonTrackItem original) {
        return StatisticalComparisonTrackItemBuilderImpl.buildFrom(original);
    }
}
