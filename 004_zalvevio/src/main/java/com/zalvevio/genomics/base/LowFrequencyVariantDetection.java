/*
 * Detects low-frequency variants using a quality-aware error context that is estimated over
 * repeated chi-squared calling rounds. addTasks turns the parameters into a MatchIteratorSettings,
 * then queues an ErrorRateFilter pass that fills the error context, a plain barrier, and four
 * ChiSquaredCaller rounds separated by barriers that refresh the error probabilities. Only the
 * last round is flagged as final, and the settings object is itself returned as the iterator
 * parameters. Optional forced positions come from a feature track and are handed to every pass;
 * getErrorContext returns null until addTasks has run.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.RareVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.QualityErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SimpleErrorContext;

import java.util.List;
import java.util.Set;

public class LowFrequencyVariantDetection extends VariantDetectionBase {

    public static long serialVersionUID = 854132075831376445L;
    private ErrorContext errorContext;

    public LowFrequencyVariantDetection(ApplicationContext context) {
        super(context);
        addOutputChannel(reportChannel.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return "low_frequency_variant_detection";
    }

    @Override
    public String getName() {
        return "Low Frequency Variant Detection";
    }

    @Override
    public double getVersion() {
        return 2.1;
    }


    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters p = super.createNewDefaultParameterObject();
        new RareVariantParameters(p).setToDefault();
        return p;
    }

    @Override
    protected MatchListIteratorParameters addTasks(TaskRunner taskRunner, CombinedVariantParameters parameters, final List<PileupFilter> filters, List<MappingVariant>[] variants) {
        // This double cast succeeds at run time only when a RareVariantParameters is passed.
        RareVariantParameters params = (RareVariantParameters) (Object) parameters;
        this.errorContext = new QualityErrorContext(new SimpleErrorContext());
        // Non-specific matches are ignored for every setting except NONE, while a minimum read
        // length is applied only under REGION; any other setting passes -1 instead.
        final boolean ignoreNSpecific = params.ignoreNonSpecificMatches.get() != CombinedVariantParameters.IgnoreNonSpecificType.NONE;
        final int minReadLength = (params.ignoreNonSpecificMatches.get() == CombinedVariantParameters.IgnoreNonSpecificType.REGION) ? params.minimumIgnoreReadLength.get() : -1;
        final PairedMode pairedMode = params.ignoreBrokenPairs.get() ? PairedMode.IGNORE_BROKEN_PAIRS : PairedMode.USE_ALL;
        // The minimum count is divided by 1.25 and truncated, so 10 becomes 8 and 7 becomes 5. The
        // frequency is converted from a percentage and then divided by the same factor.
        int minCount = (int) (params.minimumCount.get() / 1.25);
        double minFreq = params.minimumFrequency.get() / 100 / 1.25;
    
        final Boolean optimizeWrites =  params.optimizeWrites.get();
    
        final MatchIteratorSettings mis = new MatchIteratorSettings(false, ignoreNSpecific, minReadLength, pairedMode, minCount, minFreq, optimizeWrites);
    

        // Between EM rounds, only the error context's probabilities are refreshed here.
        Runnable updateProbs = new Runnable() {
            @Override
            public void run() {
                errorContext.updateProbs();
            }
        };

        // Converts the significance percentage to a fraction for the chi-squared callers.
        final double alpha = params.rareSignificance.get() / 100;
        final int numEMSteps = 4;

        // With no forced-positions track, ForcedReference.noFilter() is used instead, so every
        // task receives a coverage test object either way.
        FeatureTrack track = (FeatureTrack) params.forcedVariantPositions.getClcObject(getApplicationContext());
        final ForcedReference.CoverageTest forced =
                track != null? ForcedReference.forTrack(track) : ForcedReference.noFilter();

        // Task: fill in the initial error context
        taskRunner.addTask(new ErrorRateFilter(errorContext, mis.getPairedDistance(), mis.getErrorRate(), filters, variants, forced), "Collecting data for potential variant sites");
        // The null action makes this a pure synchronisation point: EM rounds start only after the
        // initial error data has been collected.
        taskRunner.addBarrier(null);

        // Tasks: EM tasks for error parameter estimation:
        for (int i = 0; i < numEMSteps; i++) {
            String caption = "Estimating error model: Expectation maximization, round " + (1 + i) + " of " + numEMSteps;
            // Only the fourth round (i = 3) gets finalRun set to true, and no barrier follows it,
            // so updateProbs runs three times in total.
            final boolean finalRun = i == numEMSteps - 1;
            // Task: Perform one EM iteration
            taskRunner.addTask(new ChiSquaredCaller(errorContext, mis, filters, variants, alpha, finalRun, forced), caption);
            if (!finalRun) {
                taskRunner.addBarrier(updateProbs);
            }
        }
        // The settings object doubles as the returned iterator parameters and carries the lowered
        // thresholds computed above.
        return mis;
    }


    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedInputChannels, Target<String> alignedPar) {
        super.alignParametersToChannelUse(usedInputChannels, alignedPar);
        RareVariantParameters p = (RareVariantParameters) getInterpreter(getParameters());
        // Set to true exactly when the report channel is among the used channels.
        p.createReport.put(usedInputChannels.contains(reportChannel));
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new RareVariantParameters(parameters);
    }

    @Override
    protected ErrorContext getErrorContext() {
        return errorContext;
    }
}
