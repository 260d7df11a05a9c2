/*
 * Detects variants by counting alleles under a user-chosen ploidy, with no probabilistic error
 * model. The default parameter object is built from the base defaults plus
 * ModelFreeVariantParameters defaults, and getInterpreter reads parameters through the same type.
 * addTasks records the ploidy, queues one AlleleCounter task with no progress caption, and returns
 * iterator parameters derived from the same parameter object.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.ModelFreeVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;

import java.util.List;

public class BasicVariantDetection extends VariantDetectionBase {

    public static long serialVersionUID = 5958897714517043007L;

    public BasicVariantDetection(ApplicationContext context) {
        super(context);
    }

    @Override
    public String getClassKey() {
        return "basic_variant_detection";
    }

    @Override
    public String getName() {
        return "Basic Variant Detection";
    }

    @Override
    public double getVersion() {
        return 2.1;
    }

    @Override
    protected MatchListIteratorParameters addTasks(TaskRunner taskRunner, CombinedVariantParameters parameters, List<PileupFilter> filters, List<MappingVariant>[] variants) {
        // This cast succeeds only when the caller passes a ModelFreeVariantParameters, the type
        // getInterpreter creates.
        ModelFreeVariantParameters  params=(ModelFreeVariantParameters )parameters;
        int ploidy = params.modelFreePloidy.get().intValue();
        setPloidy(ploidy);
        // The ploidy is passed on to the counter along with the shared filters and the per-slot
        // variant lists it fills.
        taskRunner.addTask(new AlleleCounter(params.modelFreePloidy.get(), filters, variants), null);
        return createIteratorParameters(params);
    }

    
    
    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        AlgoParameters p = super.createNewDefaultParameterObject();
        // Starts from the base defaults, then lets the model-free interpreter reset its own values
        // on that same object before it is returned.
        new ModelFreeVariantParameters(p).setToDefault();
        return p;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ModelFreeVariantParameters(parameters);
    }

    @Override
    protected ErrorContext getErrorContext() {
        // No error model is built in this mode, so this always returns null.
        return null;
    }
}
