/*
 * Describes a browsable table of expression features, each addressed by an int index, that gives
 * its name, chromosome, region and identifier. Alongside the features it exposes three optional
 * column groups: statistical comparisons, annotations and expression tracks. Comparison and track
 * info objects return numeric values per feature when given an int. Tracks can also carry metadata
 * groups, each mapped to a value for that track. Selection goes through a bulk selection model,
 * and display goes through a table model whose columns follow these groups.
 */
package com.zalvevio.api.main.base.data.expressionbrowser;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.Serializable;
import java.util.List;

public interface ExpressionBrowser extends ClcObject, Tabular {

    int numberOfFeatures();

    String getFeatureName( int index );

    List<String> getAllFeatureNames();

    Chromosome getChromosome( int index );

    Region getRegion( int index );

    ClcKeyValue getIdentifier( int index );

    boolean hasStatisticalComparisons();

    int numberOfStatisticalComparisons();

    List<String> getStatisticalComparisonNames();

    StatisticalComparisonInfo getStatisticalComparisonInfo( int index );

    List<StatisticalComparisonInfo> getStatisticalComparisonInfos();

    boolean hasAnnotations();

    int numberOfAnnotations();

    String getAnnotationName( int index );

    List<String> getAnnotationNames();

    List<String> getAnnotationNamesWithValuesAndNotUsedForMatching();

    Class<?> getAnnotationColumnClass( int index );

    Object getAnnotationValue( int index, String annotationName );

    int numberOfExpressionTracks();

    List<String> getExpressionTrackNames();

    ExpressionTrackInfo getExpressionTrackInfo( int index );

    List<ExpressionTrackInfo> getExpressionTrackInfos();

    int getIndexOfExpressionTrack( ExpressionTrackInfo trackInfo);

    ExpressionView.View getExpressionView();

    boolean hasMetadata();

    List<MetadataGroup> getAllMetadataGroups();

    BulkListSelectionModel getSelectionModel();

    /**
     * The return type is narrowed from the one in Tabular, so callers get the column-category
     * queries of ExpressionBrowserBaseTableModel without a cast.
     */
    @Override
    ExpressionBrowserBaseTableModel getTableModel();

    interface StatisticalComparisonInfo {

        String getName();

        String getFactor();

        Pair<String, String> getPairwiseFactorValues();

        double getMaxGroupMeans( int index );

        double getFoldChange( int index );

        double getLogFoldChange( int index );

        double getPValue( int index );
        double getFdrPValue( int index );
        double getBonferroniPValue( int index );


    }

    /**
     * Per-track view: its totals and normalised measures are read one feature at a time by int.
     * Its metadata is looked up by passing one of the groups this track reports.
     */
    interface ExpressionTrackInfo {

        String getName();

        double getTotalCount( int featureIndex );

        double getRpkm( int index );

        double getTpm( int index );

        double getCpm( int index );

        List<MetadataGroup> getMetadataGroups();

        /**
         * The group argument is expected to come from this track's getMetadataGroups or the
         * browser's getAllMetadataGroups. The returned value can report itself unknown.
         */
        MetadataValue getMetadataValueForGroup( MetadataGroup metadataGroup );

    }

    /**
     * Also Serializable, so groups can be written out together with any object that holds them.
     */
    interface MetadataGroup extends Named, Serializable {

    }

    interface MetadataValue  extends Named {

        boolean isUnknown();

    }

}
