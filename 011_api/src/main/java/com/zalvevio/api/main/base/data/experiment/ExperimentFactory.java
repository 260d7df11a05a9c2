package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory for the experiment data types. The implementation is loaded
 * reflectively.
 */
public abstract class ExperimentFactory {

    /**
     * Created once, during class initialization, from the implementation class named below. This
     * API therefore has no compile-time link to that class. While the implementation's constructor
     * runs, INSTANCE is still null. Code reached from that constructor must not call
     * getInstance().
     */
    private static final ExperimentFactory INSTANCE = createInstance();
    private static ExperimentFactory createInstance() {
        try {
            // Requires a no-argument constructor that is accessible here. Exceptions thrown by the
            // constructor arrive wrapped in InvocationTargetException and are caught below. A
            // ClassCastException from the cast, and any Error, are not caught. They escape static
            // initialization and leave ExperimentFactory unusable.
            return (ExperimentFactory)Class.forName("com.zalvevio.main.base.data.experiment.ExperimentFactoryImpl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            // On failure the error is logged and INSTANCE stays null for the whole run. INSTANCE
            // is final, so there is no later retry.
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.main.base.data.experiment.ExperimentFactoryImpl'", x);
            return null;
        }
    }

    /**
     * Null when the implementation could not be created. A method call on the result then throws a
     * NullPointerException.
     */
    public static ExperimentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates an array of expression values with a max length of
     * <code>numberOfExpressionValues</code>
     * @param numberOfExpressionValues
     * @return Expression array of the specified length
     */
    public abstract ExpressionArray createExpressionArray(final int numberOfExpressionValues);

    /**
     * Creates a <code>TrackBasedExpressionSampleBuilder</code>.
     * @return the builder
     */
    public abstract TrackBasedExpressionSampleBuilder createTrackBasedExpressionSampleBuilder();

    /**
     * Creates a small RNA sample builder.
     * @return <code>SmallRnaSample</code> builder.
     */
    public abstract SmallRnaSampleBuilder createSmallRnaSampleBuilder();

    /**
     * Creates a <code>SmallRnaAnnotatedSampleBuilder</code> for the supplied sample.
     * @param sample The sample the builder includes in the build.
     * @param isStrandSpecific States if the data supplied is strand specific.
     * @param isCountReads If true the builder counts the reads.
     * @return the builder
     */
    public abstract SmallRnaAnnotatedSampleBuilder createSmallRnaAnnotatedSampleBuilder(SmallRnaSample sample, boolean isStrandSpecific, boolean isCountReads);

    /**
     * Creates a <code>SmallRnaAnnotatedExperimentBuilder</code> for the supplied <code>Experiment</code>.
     * @param experiment The experiment the builder builds into.
     * @param isStrandSpecific States if the data supplied is strand specific.
     * @param isCountReads If true the builder counts the reads.
     * @return the builder
     */
    public abstract SmallRnaAnnotatedExperimentBuilder createSmallRnaAnnotatedExperimentBuilder(Experiment experiment, boolean isStrandSpecific, boolean isCountReads);

    /**
     * Creates a <code>SmallRnaReferenceSampleBuilder</code>.
     * @param isCountReads If true the builder counts the reads.
     * @return the builder
     */
    public abstract SmallRnaReferenceSampleBuilder createSmallRnaReferenceSampleBuilder(boolean isCountReads);

    /**
     * Creates a <code>SmallRnaMatureSampleBuilder</code>.
     *
     * @param isStrandSpecific States if the data supplied is strand specific.
     * @return the builder
     */
    public abstract SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean isStrandSpecific);

    /**
     * Creates a <code>SmallRnaMatureSampleBuilder</code> with an initial view.
     *
     * @param isStrandSpecific States if the data supplied is strand specific.
     * @param view The initial view, with which to create the sample
     * @return the builder
     */
    public abstract SmallRnaMatureSampleBuilder createSmallRnaMatureSampleBuilder(boolean isStrandSpecific, ExpressionView.View view);

    /**
     * Creates an array of annotation values with a max length of
     * <code>numberOfExpressionValues</code>
     * @param numberOfExpressionValues
     * @return Annotation array of the specified length
     */
    public abstract AnnotationArray createAnnotationArray(final int numberOfExpressionValues);

    /**
     * Creates a virtual tag annotation array with the specified max
     * length.
     *
     * @param maxNumberOfAnnotations The maximum length.
     * @return The created annotation array.
     */
    public abstract AnnotationArray createVirtualTagsAnnotationArray(final int maxNumberOfAnnotations);

    /**
     * Creates an unpaired <code>Experiment</code> with the specified samples and
     * group structure.
     *
     * @param samples ordered list with samples belonging to the experiment.
     * @param factorNames
     * @param indexToGroupNames for each factor, maps between sample and group name
     * @param factorToGroupNames
     * @param activity
     * @return the experiment
     * @throws InterruptedException
     */
    public abstract Experiment createUnpairedExperiment(
            List<ExperimentalSample> samples, List<String> factorNames,
            Map<String, Map<ExperimentalSample,String>> indexToGroupNames,
            Map<String, List<String>> factorToGroupNames, Activity activity) throws InterruptedException;

    /**
     * Creates a paired <code>Experiment</code> with the specified samples.
     *
     * @param samples ordered list with samples belonging to the experiment.
     * @param mapFromIndexToPairName
     * @param indexToSamples1
     * @param indexToSamples2
     * @param factorNames
     * @param parent
     * @return the paired experiment
     * @throws InterruptedException
     */
    public abstract Experiment createPairedExperiment(
            List<ExperimentalSample> samples,
            String mapFromIndexToPairName,
            Map<ExperimentalSample, String> indexToSamples1,
            Map<ExperimentalSample, String> indexToSamples2,
            List<String> factorNames,
            Activity parent) throws InterruptedException;

    /**
     * Obtain a resampled experiment containing the same groups, but with samples
     * replaced by resampled versions in the provided mapping of samples.
     * @param oldExperiment An {@link Experiment} containing the original samples
     * @param newSamples the mapping from original to new samples
     * @param p the activity
     * @return the new experiment
     * @throws InterruptedException if it was interrupted
     */
    public abstract Experiment createResampledExperiment(final Experiment oldExperiment,
            final Map<ExperimentalSample, ExperimentalSample> newSamples,
            final Activity p
            ) throws InterruptedException;

    /**
     * Creates a row iterator over the specified <code>ExperimentalSample</code>
     * using <code>columns</code> to define which column should be read in each
     * position of the supplied arrays.
     * @param sample the sample to iterate over
     * @param columns the columns read into the arrays returned by calls to
     * <code>next()</code> on the returned iterator.
     * @return iterator over the supplied sample
     */
    public abstract DoubleRowIterator createRowIterator(ExperimentalSample sample, List<SampleColumnEnum<Double>> columns);

    /**
     * Creates a row iterator over the specified <code>List&lt;ExperimentalSample&gt;</code>
     * using <code>columns</code> to define which column should be read in each
     * position of the supplied arrays.
     *
     * @param samples
     * @param columns to retrieve for each sample
     * @return row iterator over the samples
     */
    public abstract DoubleRowIterator createRowIterator(List<ExperimentalSample> samples, List<SampleColumnEnum<Double>> columns);

    /**
     * Creates a row iterator over the specified <code>List&lt;ExperimentalGroup&gt;</code>
     * using <code>columns</code> to define which column should be read in each
     * position of the supplied arrays.
     *
     * @param groups
     * @param columns to summarize over
     * @return row iterator over the groups
     */
    public abstract DoubleRowIterator createGroupRowIterator(List<ExperimentalGroup> groups, List<GroupColumnEnum<Double>> columns);

    /**
     * Creates a combined row iterator over the specified <code>ExperimentalGroup</code>
     * using <code>columns</code> to define which column should be read in each
     * position of the supplied arrays.
     * @param group the group to iterate over
     * @param columns to summarize over
     * @return row iterator over the group
     */
    public abstract DoubleRowIterator createRowIterator(ExperimentalGroup group, List<SampleColumnEnum<Double>> columns);

    /**
     * Creates a combined row iterator over the specified <code>Experiment</code> using
     * <code>columns</code> to define which column should be read in each position of the supplied arrays
     *
     * @param experiment the experiment to iterate over
     * @param columns to summarize over
     * @return iterator over the experiment
     */
    public abstract DoubleRowIterator createRowIterator(Experiment experiment, List<SampleColumnEnum<Double>> columns);

    /**
     * Checked exception thrown by createComparableSamples. It carries no message or cause. The
     * serialVersionUID is needed because Exception is Serializable.
     */
    public static final class IncomparableSamplesException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Get the comparable samples for the given list of samples.
     *
     * @param samples samples to examine
     * @param skipAllMembersFromSecondGroup for paired samples, skip all samples from the second group
     * @param p the activity
     * @return a Pair of samples and pair names
     * @throws InterruptedException
     * @throws IncomparableSamplesException if something is wrong with the samples
     */
    public abstract Pair<List<ExperimentalSample>, Set<String>> createComparableSamples(final List<ExperimentalSample> samples, final boolean skipAllMembersFromSecondGroup, final Activity p)
            throws InterruptedException, IncomparableSamplesException;

    /**
     * @param samples
     * @return the unique samples names in samples
     */
    public abstract List<String> getUniqueSamplesNames(final List<ExperimentalSample> samples);

    /**
     * Creates an AnalysisKey for Experiment and columnEnum.
     * @param experiment The experiment
     * @param columnEnum The analysis type
     * @param samples A list of experimental samples
     * @param params A list of parameters
     * @return The identifier
     */
    public abstract AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum columnEnum, List<? extends Experimental> samples, Object... params);


    /**
     * Overload that builds the key from the experiment and analysis type alone, with no samples or
     * parameters.
     */
    public abstract AnalysisKey createAnalysisKey(Experiment experiment, CustomAnalysisEnum columnEnum);

    /**
     * @return a heat map builder
     * @param rowType the class of row names
     * @param columnType the class of column names
     */
    public abstract <R,C> HeatMapBuilder<R,C> createHeatMapBuilder(Class<R> rowType, Class<C> columnType);

    /**
     * Shortcut for String row and column names. It delegates to the generic method, so an
     * implementation's override of that method also governs this one.
     */
    public HeatMapBuilder<String,String> createHeatMapBuilder() {
        return createHeatMapBuilder(String.class, String.class);
    }

    /**
     * Provides a default column value for a row index.
     *
     * @param <T> the type of the values
     */
    public static interface DefaultValueProvider<T> {

        /**
         * The default column value given row-index <code>i</code>.
         * @param i the row index
         * @return the default column value for row index <code>i</code>
         */
        public T getDefaultValue(int i);

    }

    /**
     * Creates an <code>AnnotationArrayBuilder</code>, which in turn can be used to
     * add annotations into the experiment.
     * @param columnEnum The column to annotate
     * @return The builder to which annotations can be added.
     */
    public abstract AnnotationArrayBuilder createAnnotationArrayBuilder(AnnotationColumnEnum columnEnum);

    /**
     *
     * @param geneSetIds The ID of the gene set
     * @param geneSetNames The name of the gene set
     * @param geneSetSizes The size of the gene set
     * @param testStatistics
     * @param lowerTailProbabilities
     * @param upperTailProbabilities
     * @return a ClcObject storing the result
     */
    public abstract ClcObject createGseaTestResult(List<String> geneSetIds, List<String> geneSetNames, List<Integer> geneSetSizes, List<Double> testStatistics, List<Double> lowerTailProbabilities, List<Double> upperTailProbabilities);

    /**
     *
     * @param geneSetIds
     * @param geneSetNames
     * @param geneSetSizes
     * @param testSetSizes
     * @param resultSetSizes
     * @param predictedResultSetSizes
     * @param scores
     * @return a ClcObject storing the result
     */
    public abstract ClcObject createHyperGeometricTestResult(List<String> geneSetIds, List<String> geneSetNames, List<Integer> geneSetSizes, List<Integer> testSetSizes, List<Integer> resultSetSizes, List<Integer> predictedResultSetSizes, List<Double> scores);

}
