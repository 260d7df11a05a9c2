/*
 * Declares the options for applying a peak-shape filter: an optional filter plot, a p-value limit
 * and a switch for saving a score graph track. All three are held by one key container that backs
 * the default, key-name and key-object methods. Validation runs through a custom checker, which
 * first calls the interpreter's own validate and then has the peak-shape facade check any selected
 * filter against all input. The score switch is excluded from history.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import java.util.Collection;
import java.util.Set;

public final class PKSApplyFilterInterpreter extends AlgoParametersInterpreter {
    
    /**
     * Parent of parametersGroup, which is why it is declared first.
     */
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");
    
    public PKSApplyFilterInterpreter(final AlgoParameters model) {
        super(model);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return "peak-shape-apply-filter-interpreter";
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }
    
    public Set<String> getKeysToIgnoreInHistory() {
        return CreateSet.of(saveScore.getUniqueKey());
    }

    /**
     * Zero or one Plot may be chosen; leaving it empty is valid, and the checker then skips the
     * consistency test for this key.
     */
    public final ClcObjectKey filter = Keys.newClcObjectKey(this, "filter")
            .labelled("Peak shape filter")
            .describedAs("Peak shape filter to apply to the data. If no filter is specified, a filter is derived from the input data")
            .allowedType(Plot.class)
            .allowedTypesDescription("Peak shape filter")
            .inGroup(parametersGroup)
            .withMultiplicity(0, 1)
            .optional()
            .done();
    
    /**
     * Same 0.05 default as the other peak-shape p-value, but here the upper bound is 0.5 rather
     * than 1.0.
     */
    public final DoubleKey pval = Keys.newDoubleKey(this,"p-value")
            .labelled("Maximum P-value for peak calling")
            .inGroup(parametersGroup)
            .withMultiplicity(1, 1)
            .minMax(0.0, false, 0.5, true)
            .defaultsTo(0.05)
            .done();
    
    
    public final BooleanKey saveScore = Keys.newBooleanKey(this,"save-score")
            .labelled("Save peak shape score graph track")
            .describedAs("Saves a GraphTrack with the peak shape score at each genomic position.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(false)
            .mandatory()
            .done();
    
    /**
     * The key container.
     */
    private final KeyContainer keyContainer = new KeyContainer(
            filter, pval, saveScore);

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext ctx) {
        // The anonymous checker captures ctx, which the filter lookup below needs to resolve the
        // chosen object.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public void validate(final Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // General validation of the whole interpreter runs first; it takes no key
                // collection, so it is not limited to the keys passed in.
                PKSApplyFilterInterpreter.this.validate(handler,ctx,activity);
                   for (Key<?> key : keys) {
                       // Only the filter key gets the extra check, and other keys in the
                       // collection rely on the general validation above. Key strings are compared
                       // here, not key objects.
                       if(key.getKey().equals(filter.getKey())) {
                           // A null value means no filter was chosen, so there is nothing to
                           // compare with the input.
                           if(filter.get()== null) {
                               continue;
                           }
                           // Passes the resolved filter object and all selected input to the
                           // facade, along with the handler and the filter key.
                           PKSFacade.getInstance().checkFilterParameterConsistent(filter.getClcObject(ctx), input.getAllInput(), handler, filter);
                       }
                   }
            }
            @Override
            public boolean isEnabled(Key<?> key,AlgoInputSelection input, Activity act) throws InterruptedException{
                    // Every key is reported as enabled, whatever the input.
                    return true;
            }
        };
    }
}
