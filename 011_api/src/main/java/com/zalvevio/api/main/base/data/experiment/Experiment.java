package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapSource;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * <code>Experiment</code>-with tabular representation.
 * <p>
 * An <code>Experiment</code> is a set of <code>ExperimentalSamples</code>
 * organized in <code>ExperimentalFactors</code> and <code>ExperimentalGroups</code>.
 */
public interface Experiment extends Experimental, HeatMapSource, Tabular {

    /**
     * Permission that controls if the column data in the experiment is
     * editable or not.
     */
    public static final Permissions CHANGE_COLUMN_DATA_PERMISSION = Permissions.AUX_1;

    /**
     * Permission that controls if columns can be added or removed from the
     * experiment.
     */
    public static final Permissions ADD_REMOVE_COLUMNS_PERMISSION = Permissions.AUX_2;

    /**
     * Name of the single factor in an unpaired experiment
     */
    public static final String NAME_OF_UNIQUE_FACTOR = "Implicit factor";

    /**
     * The number of "rows" in the experiment. Corresponds to the number of
     * tags in a tag table or the number of regions, e.g. the number of genes.
     *
     * @return the number of rows in the experiment.
     */
    public int getRowCount();

    /**
     * True if the samples are paired.
     *
     * @return true if the samples are paired.
     */
    public boolean samplesArePaired();

    /**
     * The factors of this experiment.
     *
     * @return a list of factors.
     */
    public List<ExperimentalFactor> getFactors();

    /**
     * The samples of this experiments, ordered according to its group structure
     * @return the list of samples
     */
    public List<ExperimentalSample> getSamples();

    /**
     * @return list of tracks
     */
    public List<ExpressionTrack> getTracks();

    /**
     * Pairing from member to pair name
     * @return the pairing names or null when samples are not paired
     */
    public Map<ExperimentalSample, String> getPairing();

    /**
     * The group structure of this experiment. For each factor membership of the
     * experiment's samples in the factor's groups.
     * @return the group structure
     */
    public Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> getGroupStructure();

    /**
     * The selection model for this experiment's selected rows
     * @return the selected rows
     */
    public BulkListSelectionModel getSelection();

    /**
     * Install a heat map for this experiment
     * @param sampleClustering
     * @param rowOrder
     * @param heatMap
     */
    public void installHeatMap(
            Clustering sampleClustering, Permutation rowOrder, HeatMap heatMap);


    /**
     * Get a column of analysis result
     * @param analysisKey
     * @param columnEnum
     * @return the specified analysis column or null if no such column exists
     */
    public <T> Column<T> getAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> columnEnum);

    /**
     * All analysis results
     * @return analysis columns
     */
    public Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> getAnalysisColumns();

    /**
     * Add an analysis result column to this experiment.
     * Any existing column with the same key is replaced
     * @param <T> the column type
     * @param analysisKey
     * @param columnEnum
     * @param column
     */
    public <T> void putAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> columnEnum, Column<T> column);

    /**
     * Removes an analysis result column
     * @param analysisKey
     * @param columnEnum
     */
    public <T> void removeAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> columnEnum);

    /**
     * Removes the specified analysis
     * @param analysisKey
     */
    public void removeAnalysis(AnalysisKey analysisKey);

    /**
     * Get an annotation column
     * @param columnEnum
     * @return the specified column
     */
    public <T> Column<String> getAnnotationColumn(AnnotationColumnEnum columnEnum);

    /**
     * @return all annotation columns
     */
    public Map<AnnotationColumnEnum, Column<String>> getAnnotationColumns();

    /**
     * @return list of annotation column enums in this experiment
     */
    public List<AnnotationColumnEnum> getAnnotationColumnEnums();

    /**
     * Add an annotation column to this experiment.
     * NB: the column must have the same length as the experiment's rowCount
     * @param <T>
     * @param columnEnum
     * @param column
     */
    public <T> void putAnnotationColumn(AnnotationColumnEnum columnEnum, Column<String> column);

    /**
     * Removes the selected annotation column
     * @param columnEnum
     */
    public <T> void removeAnnotationColumn(AnnotationColumnEnum columnEnum);


    /**
     * Creates a new <code>Experiment</code> from a subset of rows in this <code>Experiment</code>
     * @param selectedRows
     * @param parent
     * @return the subset of this experiment
     * @throws InterruptedException if interrupted
     */
    public Experiment createSubExperiment(SortedSet<Integer> selectedRows, Activity parent) throws InterruptedException;

    /**
     * Creates a new <code>Experiment</code> from a subset of rows in this <code>Experiment</code>
     *
     * @param newSamples the resampled version of samples in this <code>Experiment</code>
     * @param selectedRows the selected rows
     * @param parent
     *
     * @return the subset of this experiment
     * @throws InterruptedException if interrupted
     */
    public Experiment createSubExperiment(
            Map<ExperimentalSample, ExperimentalSample> newSamples, SortedSet<Integer> selectedRows, Activity parent) throws InterruptedException;

    /**
     * @return true if the experiment is track based (e.g. gene expression)
     */
    public boolean isTrackBased();

    /**
     * @return the genome of this experiment
     */
    public Genome getGenome();

    /**
     * Narrows the Tabular return type, so callers get region, chromosome and long-name access
     * without a cast.
     */
    @Override
    public ExperimentBaseTableModel getTableModel();

}
