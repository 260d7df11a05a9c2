/*
 * Converts between sequence features, statistical-comparison track items and tags. createFrom
 * reads p-values, fold change, mean intensity and corrected p-values from a feature's annotations,
 * sets those present on a builder, finishes the item and then copies every annotation onto it.
 * createTagFrom goes the other way and writes the item's statistics, database identifiers and full
 * annotation list into a tag. The remaining methods create builders and items through
 * StatisticalComparisonTrackItemBuilderImpl and StatisticalComparisonTrackItemImpl.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Map;

import org.apache.commons.collections4.IteratorUtils;

public final class FeatureTrackItemFactory extends StatisticalComparisonTrackItemFactory {

    public final StatisticalComparisonTrackItem createFrom(Feature feature) {
        // Each annotation is cast to Double, so a value of another type throws ClassCastException.
        // A null result leaves that statistic off the builder.
        Double pValue = (Double)feature.getFirstAnnotation(PValueTagPropertyEnum.P_VALUE.getName());
        Double log2FoldChange = (Double)feature.getFirstAnnotation(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName());
        Double foldChange = (Double)feature.getFirstAnnotation(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName());
        Double maxMeanIntensity = (Double)feature.getFirstAnnotation(IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName());
        Double bonferroniAdjustedPValue = (Double)feature.getFirstAnnotation(PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName());
        Double fdrAdjustedPValue = (Double)feature.getFirstAnnotation(PValueTagPropertyEnum.FDR_CORRECTED.getName());
        StatisticalComparisonTrackItem.TrackItemBuilder builder = StatisticalComparisonTrackItemBuilderImpl.createBuilder(feature.getName(), feature.getRegion());
        if(pValue != null) {
            builder.withPValue(pValue);
        }
        // Fold change wins when both are present; log2 fold change is used only when fold change
        // is null.
        if(foldChange != null) {
            builder.withFoldChange(foldChange);
        } else if (log2FoldChange != null){
            builder.withLog2FoldChange(log2FoldChange);
        }
        if(maxMeanIntensity != null) {
            builder.withMaxGroupMeans(maxMeanIntensity);
        }
        if(bonferroniAdjustedPValue != null) {
            builder.withBonferroniCorrectedPValue(bonferroniAdjustedPValue);
        }
        if(fdrAdjustedPValue != null) {
            builder.withFdrCorrectedPValue(fdrAdjustedPValue);
        }
        StatisticalComparisonTrackItem trackItem = builder.finish();
        // Annotations go onto the finished item, because the item exists only after finish. They
        // include the entries already read as statistics above.
        copyAnnotations(feature, trackItem);
        return trackItem;
    }



    // Copies every annotation of source onto destination.
    public static void copyAnnotations(Annotatable source, Annotatable destination) {
        // Each element is cast to ClcKeyValue and added through addAnnotation, and nothing already
        // on the destination is cleared first.
        NoRemovalIterator i = source.getAnnotationIterator();
        while(i.hasNext()){
            ClcKeyValue next = (ClcKeyValue) i.next();
            destination.addAnnotation(next.getKey(), next.getValue());
        }

    }

    public final Tag createTagFrom(StatisticalComparisonTrackItem ti) {
        // The item's name serves both as the tag name and as its gene ontology identifier.
        Tag.Builder builder =
                Tag.create(ti.getName()).
                        withValue(PValueTagPropertyEnum.P_VALUE, ti.getPValue()).
                        withValue(PValueTagPropertyEnum.FDR_CORRECTED, ti.getFDRCorrectedPValue()).
                        withValue(PValueTagPropertyEnum.BONFERRONI_CORRECTED, ti.getBonferroniCorrectedPValue()).
                        withValue(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, ti.getLog2FoldChange()).
                        withValue(EffectSizeTagPropertyEnum.FOLD_CHANGE, ti.getFoldChange()).
                        withValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS, ti.getMaxGroupMeans()).
                        withValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, ti.getName());
        // Each key found is cast to DatabaseIdentifierTagPropertyEnum and each value to String
        // before it is set on the tag.
        Map<?, ?> databaseIdentifiers = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(ti.getAnnotationIterator());
        for(Map.Entry<?, ?> entry : databaseIdentifiers.entrySet()) {
            builder.withValue((DatabaseIdentifierTagPropertyEnum) entry.getKey(), (String) entry.getValue());
        }
        // A new annotation iterator is drained into a list, so the tag also keeps the raw
        // annotations alongside the values taken from them.
        builder.withValue(AnnotationTagPropertyEnum.ANNOTATIONS, IteratorUtils.toList(ti.getAnnotationIterator()));
        return builder.done();
    }

    public StatisticalComparisonTrackItem createFromBuilder(StatisticalComparisonTrackItem.TrackItemBuilder builder) {
        // The builder must be a StatisticalComparisonTrackItemBuilderImpl, such as one from
        // createBuilder(String, Region); any other implementation throws ClassCastException.
        return new StatisticalComparisonTrackItemImpl((StatisticalComparisonTrackItemBuilderImpl) builder);
    }

    public StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(String id, Region region) {
        return new StatisticalComparisonTrackItemBuilderImpl(id, region);
    }

    @Override
    public StatisticalComparisonTrackItem.TrackItemBuilder createBuilder(StatisticalComparisonTrackItem toCopy){
        return StatisticalComparisonTrackItemBuilderImpl.buildFrom(toCopy);
    }



}
