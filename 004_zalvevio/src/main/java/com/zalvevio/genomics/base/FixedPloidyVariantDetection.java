/*
 * Detects variants under a fixed ploidy by fitting a SNP model with expectation maximization
 * before calling genotypes. addTasks queues work in a strict order separated by barriers: one pass
 * that collects pileup data into a shared SnpModel, four likelihood rounds each followed by a
 * barrier that re-estimates site-type probabilities and the error context, and a final
 * genotype-calling pass. The SnpModel and errorContext are shared by every queued task, and
 * getErrorContext returns null until addTasks has run. The report output channel is added at
 * construction, and alignParametersToChannelUse switches the report parameter on only when that
 * channel is used.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.FixedPloidyVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.QualityErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SimpleErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;

import java.util.List;
import java.util.Set;

public class FixedPloidyVariantDetection extends VariantDetectionBase {

    public static long serialVersionUID = -8964871576005358345L;
    private ErrorContext errorContext;

    public FixedPloidyVariantDetection(ApplicationContext context) {
        super(context);
        addOutputChannel(reportChannel.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return "fixed_ploidy_variant_detection";
    }

    @Override
    public String getName() {
        return "Fixed Ploidy Variant Detection";
    }

    @Override
    public double getVersion() {
        return 2.1;
    }

    @Override
    protected MatchListIteratorParameters addTasks(TaskRunner taskRunner, CombinedVariantParameters parameters, final List<PileupFilter> filters, List<MappingVariant>[] variants) {
        FixedPloidyVariantParameters params = (FixedPloidyVariantParameters) parameters;
        int ploidy = params.fixedPloidy.get();
        setPloidy(ploidy);
        // Built anew on each call, replacing any context from an earlier run, so getErrorContext
        // reflects the most recent addTasks.
        this.errorContext = new QualityErrorContext(new SimpleErrorContext());
        final SnpModel snpModel = new SnpModel(params.fixedPloidy.get(), 0.05, errorContext);
        final int numEMSteps = 4;
        // Barrier action run after each EM round. It turns the counts of every site type except
        // the first into probabilities over their own sum, then clears all counts for the next
        // round. For example, counts of 10, 3 and 1 give a sum of 4 (the 10 is skipped), so the
        // last two types get 0.75 and 0.25 and the first keeps its old probability.
        Runnable updateProbs = new Runnable() {
            @Override
            public void run() {
                boolean first;
                double sum = 0;
                first = true;
                for(SiteType st : snpModel.siteTypes){
                    if(!first){
                        sum += st.getCount();
                    }
                    first = false;
                }
            
                first = true;
                for(SiteType st : snpModel.siteTypes){
                    if(!first){
                        st.setProb(st.getCount()/sum);
                    }
                    st.clearCount();
                    first = false;
                }
                // Refreshes the error context's probabilities after the site types have been
                // updated.
                errorContext.updateProbs();
            }
        };

        // Converts the percentage parameter to a fraction, so 90 becomes 0.9.
        final double fvp = params.fixedVariantProbability.get()/100.0;

        //tasks for collecting data:
        taskRunner.addTask(new PileupVariantBuilder(snpModel, filters, variants), "Collecting data for potential variant sites");
        // Ensures no EM round starts before all pileup data has been collected into the model.
        taskRunner.addBarrier();

        // tasks for EM iteration for model parameters
        for (int i = 0; i < numEMSteps; i++) {
            String caption = "Estimating error model: Expectation maximization, round " + (1 + i) + " of " + numEMSteps;
            taskRunner.addTask(new SnpLikelihoodIterator(snpModel), caption);
            // Each barrier runs updateProbs, so a round always sees the probabilities produced by
            // the round before it.
            taskRunner.addBarrier(updateProbs);
        }

        // task for SNV generation:
        taskRunner.addTask(new GenotypeCaller(snpModel, filters, variants, fvp), "Collecting SNVs based on the probabilistic model");
        return createIteratorParameters(params);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedInputChannels, Target<String> alignedPar) {
        super.alignParametersToChannelUse(usedInputChannels, alignedPar);
        FixedPloidyVariantParameters p = (FixedPloidyVariantParameters) getInterpreter(getParameters());
        // Set to true exactly when the report channel is among the used channels.
        p.createReport.put(usedInputChannels.contains(reportChannel));
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new FixedPloidyVariantParameters(parameters);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters p = super.createNewDefaultParameterObject();
        new FixedPloidyVariantParameters(p).setToDefault();
        return p;
    }

    @Override
    protected ErrorContext getErrorContext() {
        return errorContext;
    }
}
