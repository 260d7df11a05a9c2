package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;

/**
 * This interface describes a Sample in an {@linkplain Experiment}
 *
 */
public interface ExperimentalSample extends Experimental, Tabular, ExpressionView, TagProviderObject {

    /**
     * Permission required to change the column data associated with this
     * Sample
     */
    public static final Permissions CHANGE_COLUMN_DATA_PERMISSION = Permissions.AUX_1;
    /**
     * Permission required to remove/add columns associated with this Sample
     */
    public static final Permissions ADD_REMOVE_COLUMNS_PERMISSION = Permissions.AUX_2;

    /**
     * Sets the view of this {@linkplain ExperimentalSample}, e.g.
     * 'expression view' or 'class prediction view'. This is a user
     * configurable setting.
     *
     * @param newView the view to use
     */
    void setView(String newView);

    ExperimentalSample asSampleView(String asSampleView);

    /**
     * {@inheritDoc}
     */
    int getRowCount();
    
    /**
     * Get the underlying {@linkplain ExperimentalSampleClcTableModel} associated with this ExperimentalSample
     * @return the underlying {@linkplain ExperimentalSampleClcTableModel}
     */
    ExperimentalSampleClcTableModel getIntrinsicTableModel();

    /**
     * {@inheritDoc}
     */
    BulkListSelectionModel getSelection();

    /**
     * @return whether a feature missing from this sample is to be treated as
     * not expressed
     */
    boolean missingFeatureMeansNotExpressed();

    /**
     * This method is used to indicate to the framework that a particular
     * column of expression data (e.g. FPKM) should be promoted to expression
     * data when being imported by the setup experiment method.
     *
     * @return A list of {@link SetupExperimentColumnPromotion} objects which
     * defines the columns that will be promoted to expression data when using
     * setup experiment.
     *
     */
    List<SetupExperimentColumnPromotion> getColumnPromotions();

    /**
     * Get the possible column enums used for Expression data.
     *
     * @return A set of the possible sample column enums used for expression
     * data.
     */
    Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums();

    /**
     * Sets which column to use for expression data.
     *
     * @param expressionColumnEnum The column enum to use as expression data.
     * Must be one of {@link ExperimentalSample#getPossibleExpressionColumnEnums()
     * } for this sample.
     *
     * @throws IllegalArgumentException if {@code expressionColumnEnum} is not in the
     * result of {@link ExperimentalSample#getPossibleExpressionColumnEnums()
     * }.
     *
     */
    void setExpressionColumnEnum(SampleColumnEnum<?> expressionColumnEnum);

    /**
     * Get the column enum used for Expression data.
     *
     * @return The sample column enum used for expression data.
     */
    SampleColumnEnum<?> getExpressionColumnEnum();

    /**
     * Get the Sample Column {@code column}
     *
     * @return The requested column or
     * {@code null} if no column exists
     */
    <T> Column<T> getSampleColumn(SampleColumnEnum<T> column);

    /**
     * Get the Sample Columns map
     *
     * @return The Map of columns.
     */
    Map<SampleColumnEnum<?>, Column<?>> getSampleColumns();

    /**
     * Gets an ordered list of the sample columns enums. Derived from the
     * ordering imposed by getSampleColumns.
     *
     * @return The ordered list of sample columns
     */
    List<SampleColumnEnum<?>> getSampleColumnEnums();

    /**
     * Put in a sample column with the specified data
     *
     * @param id The Id of the sample column
     * @param data The data
     *
     * @throws IllegalArgumentException if no sample column with id
     * {@code id} exists and there already is a {@linkplain java.lang.Class}
     * equal to {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in {@linkplain #getSampleColumns()}
     *
     */
    <T> void putSampleColumn(SampleColumnEnum<T> id, Column<T> data);

    /**
     * Remove the sample column indicated by {@code id}
     *
     * @param id The id of the column to remove
     *
     * @throws IllegalArgumentException if {@code id} is in the following
     * list [{@linkplain SampleColumnEnum#SAMPLE_ID}
     * {@linkplain SampleColumnEnum#PROBE_ID}
     * {@linkplain SampleColumnEnum#RAW_VALUE}
     * {@linkplain SampleColumnEnum#ORIGINAL_EXPRESSION_VALUE}]
     *
     */
    <T> void removeSampleColumn(SampleColumnEnum<T> id);

    /**
     * Get the User Defined Column {@code column}
     *
     * @return The requested column or
     * {@code null} if no column exists
     */
    <T> Column<T> getCustomColumn(CustomColumnEnum<T> column);

    /**
     * Get the User Defined Columns map
     *
     * @return The Map of user defined columns.
     */
    Map<CustomColumnEnum<?>, Column<?>> getCustomColumns();

    /**
     * Gets an ordered list of the user defined column enums. Derived from the
     * ordering imposed by getCustomColumns.
     *
     * @return The ordered list of user defined columns
     */
    List<CustomColumnEnum<?>> getCustomColumnEnums();

    /**
     * Put in a user defined column with the specified data
     *
     * @param id The Id of the user defined column to put
     * @param data The data
     *
     * @throws IllegalArgumentException if there already is a
     * {@linkplain java.lang.Class} equal to
     * {@code id.getColumnClass()} and there is different with
     * {@code id.getColumnName()} in
     * {@linkplain #getCustomColumns()}
     *
     */
    <T> void putCustomColumn(CustomColumnEnum<T> id, Column<T> data);

    /**
     * Remove the user defined column indicated by {@code id}
     *
     * @param id the ID of the column
     *
     * @throws IllegalArgumentException if {@code id} does not exist in
     * {@linkplain #getCustomColumns()}
     *
     */
    <T> void removeCustomColumn(CustomColumnEnum<T> id);

    /**
     * Get the genome on which this Sample is based
     *
     * @return the Genome on which this Sample is based or {@code null} if this
     * Sample is not based on a specific genome
     */
    Genome getGenome();

    /**
     * The method should return a sample that is similar to the current one,
     * except the sample has had the rows not listed removed. Otherwise, it has
     * all the same metadata as the current sample, except removed columns. This
     * method is __slow__ so should be called after the final subsample instead
     * of during intermediate substeps.
     * 
     * @param linesToKeep The rows to keep
     * @param sortByLocations whether to sort the rows by location
     * @param activity the activity
     * @return The sample, with the rows kept
     * @throws InterruptedException 
     */
    ExperimentalSample createSubsample(SortedSet<Integer> linesToKeep, boolean sortByLocations, Activity activity) throws InterruptedException;

    /**
     * The method should return a sample that is similar to the current one,
     * except the sample has had the rows not listed removed. Otherwise, it has
     * all the same metadata as the current sample, except removed columns. This
     * method is __slow__ so should be called after the final subsample instead
     * of during intermediate substeps.
     *
     * @param sampleColumnEnums columns to retain
     * @param customColumnEnums columns to retain
     * @param linesToKeep The rows to keep
     * @param sortByLocations whether to sort the rows by location
     * @param activity the activity
     * @return The sample, with the rows kept
     * @throws InterruptedException 
     */
    ExperimentalSample createSubsample(Set<SampleColumnEnum<?>> sampleColumnEnums, Set<CustomColumnEnum<?>> customColumnEnums, SortedSet<Integer> linesToKeep, boolean sortByLocations, Activity activity) throws InterruptedException;
    
    /**
     * The method should return a sample that is similar to the current one,
     * except the sample has had the rows not listed removed or thrown. Otherwise, it has
     * all the same metadata as the current sample, except removed columns. This
     * method is __slow__ so should be called after the final subsample instead
     * of during intermediate substeps.
     *
     * @param sampleColumnEnums columns to retain
     * @param customColumnEnums columns to retain
     * @param probeIdSet the probeset
     * @param sortByLocations whether to sort the rows by location
     * @param activity the activity
     * @return The sample, with the rows kept
     * @throws InterruptedException 
     */
    ExperimentalSample createPermutedSubsample(Set<SampleColumnEnum<?>> sampleColumnEnums, Set<CustomColumnEnum<?>> customColumnEnums, ProbeIdSet probeIdSet, boolean sortByLocations, Activity activity) throws InterruptedException;

    /**
     * {@inheritDoc}
     */
    @Override
    default TagProvider asTagProvider() {
        // A local class so it can reach the enclosing sample's columns and return the sample
        // itself from getObject.
        class SampleTagProvider implements TagProvider {

            @SuppressWarnings("unchecked")
            @Override
            public Iterator<Tag> getTagIterator() {
                return new Iterator<Tag>() {
                    // Field initializers run when the iterator is created, so both columns are
                    // read once up front, not on each call to next.
                    final double[] data = getData();
                    // Position i of the PROBE_ID column names the value at position i of the
                    // ORIGINAL column, so the two columns must have the same row count. hasNext
                    // checks only the values, so a shorter id list makes next throw
                    // IndexOutOfBoundsException.
                    final List<String> ids = getFeatureIds();
                    int i = 0;

                    private double[] getData() {
                        // Requires the sample to hold the column SampleData.ORIGINAL.columnEnum.
                        // getSampleColumn returns null when it is absent, and this line then
                        // throws NullPointerException. The cast also requires toArray to give back
                        // a Double array, or it throws ClassCastException.
                        Double[] tmp = (Double[]) getSampleColumn(SampleData.ORIGINAL.columnEnum).toArray(new Double[]{});
                        double[] d = new double[tmp.length];
                        for (int index = 0; index < tmp.length; index++) {
                            // Unboxing: a null entry in the column throws NullPointerException
                            // here.
                            d[index] = tmp[index];
                        }
                        return d;
                    }

                    private List<String> getFeatureIds() {
                        // A fixed-size list view over the array. It is only read through get.
                        return Arrays.asList(getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(new String[]{}));
                    }

                    @Override
                    public boolean hasNext() {
                        // The row count comes from the expression values alone, not from the ids.
                        return i < data.length;
                    }

                    @Override
                    public Tag next() {
                        // Required by the Iterator contract once every row has been returned.
                        if (i >= data.length) {
                            throw new NoSuchElementException();
                        }
                        // For values {2.5, 0.0} and ids {"a", "b"}, the iterator yields a tag
                        // created from "a" with expression value 2.5, then one from "b" with 0.0,
                        // and hasNext is then false.
                        Tag r = Tag.create(ids.get(i))
                                .withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, data[i])
                                .done();
                        i++;
                        return r;
                    }
                };
            }

            @Override
            public TagProviderObject getObject() {
                // The qualified this refers to the sample, not the provider or the iterator, so
                // the tags are attributed to the sample they were read from.
                return ExperimentalSample.this;
            }
        }

        // A new provider on each call; no state is kept between calls.
        return new SampleTagProvider();
    }
}
