/*
 * Describes a table that gathers several statistical comparisons over one shared set of rows. Each
 * row has a name, a chromosome and a region. The table also holds common columns and, for each
 * comparison, one Double column per value tag. Rows can be filtered by an effect-size threshold
 * and a p-value threshold, selected through row ids, or copied into a new collection. A source
 * enum records which kind of analysis produced the collection.
 */
package com.zalvevio.api.main.base.data.statisticalcomparisoncollection;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.Column;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public interface StatisticalComparisonCollection extends ClcObject, Tabular {

    /**
     * The caller picks one effect-size measure and one p-value measure, each with its own
     * threshold, and passes the names of the comparisons to consider. The result groups row ids
     * under string keys, and these ids can be passed back to setSelection.
     */
    Map<String, Set<StatisticalComparisonCollectionRowId>> filterRows(
            Collection<String> comparisons,
            EffectSizeTagPropertyEnum effectSizeTag,
            double effectSizeThreshold, PValueTagPropertyEnum pValueTag,
            double pValueThreshold);

    BulkListSelectionModel getSelectionModel();

    Column<String> getRowNames();

    Column<Chromosome> getChromosomes();

    Column<Region> getRegions();

    Map<String, Column<?>> getCommonColumns();

    /**
     * Nested lookup: the outer key is a string, and the inner map goes from a Double tag property
     * to the column of that tag's values.
     */
    Map<String, Map<TagPropertyEnum<Double>, Column<Double>>> getDataColumns();

    boolean trackBased();

    List<String> getStatisticalComparisonNames();

    List<String> getTagNames();

    ExpressionView.View getView();

    /**
     * Builds another collection that holds only the rows at the given int positions.
     */
    StatisticalComparisonCollection createFromRows(int[] selectedRows);

    Set<String> getNamesOfCommonColumns();

    Set<String> getValueColumnNames();

    void setSelection(Collection<StatisticalComparisonCollectionRowId> rowids);

    Collection<TagPropertyEnum<Double>> getValueTagProperties();

    StatisticalComparisonSource getSource();

    /**
     * Each constant loads its icon once, when the enum is initialised, and keeps it in a public
     * final field.
     */
    enum StatisticalComparisonSource {
        RNASeq(IconLoader.loadIcon("clcobjects/venn_16_n_p.png")),
        MGMAbundance(IconLoader.loadIcon("clcobjects/convert_otu_to_experiments_16_n_p.png"));

        public final Icon icon;

        StatisticalComparisonSource(Icon icon) {
            this.icon = icon;
        }

    }
}
