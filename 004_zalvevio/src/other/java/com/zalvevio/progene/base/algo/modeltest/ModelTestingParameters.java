/*
 * Declares the options for substitution model testing: whether to run hierarchical likelihood
 * ratio tests and at what confidence level, and whether to rank models by AIC, AICc and BIC. It
 * also sets the algorithm that builds the base tree. Every key is optional with a default and is
 * bound to the shared AlgoParameters. The KeyContainer lists the keys in its own order, which
 * differs from the order of the fields, and resets them together.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class ModelTestingParameters extends AlgoParametersInterpreter {

    public final BooleanKey dohLRT = Keys.newBooleanKey(this, "dohLRT")
            .withOptionKey("do-hlrt")
            .labelled("Perform hierarchical likelihood ratio tests (hLRT)")
            .describedAs("Perform hierarchical likelihood ratio tests (hLRT).")
            .defaultsTo(true)
            .optional().done();

    public final BooleanKey doAIC = Keys.newBooleanKey(this, "doAIC")
            .withOptionKey("do-aic")
            .labelled("Compute minimum theoretical information criterion (AIC)")
            .describedAs("Rank substitutional models based on minimum theoretical information criterion (AIC). " +
            "Formula used is AIC = -2ln(L)+2K, where ln(L) is the loglikelihood of the best tree and K is number of parameters in the model.")
            .defaultsTo(true)
            .optional().done();

    /**
     * Example: with ln(L) = -1000, K = 5 and n = 500, AIC = 2010, and the correction 2·5·6/494 ≈
     * 0.12 gives AICc ≈ 2010.12.
     */
    public final BooleanKey doAICc = Keys.newBooleanKey(this, "doAICc")
            .withOptionKey("do-aicc")
            .labelled("Compute corrected minimum theoretical information criterion (AICc)")
            .describedAs("Rank substitutional models based on minimum corrected theoretical information criterion (AICc). " +
            "Formula used is AICc = -2ln(L)+2K + 2K(K+1)/(n-K-1), where ln(L) is the loglikelihood of the best tree, K is number of parameters " +
            "in the model and n is length of the alignment. AICc is recommended over AIC roughly when n/K is less than 40.")
            .defaultsTo(true)
            .optional().done();

    /**
     * Set to 0.01 unless given and bounded by 0.0001 and 0.9999.
     */
    public final DoubleKey hLRTConfidence = Keys.newDoubleKey(this, "hLRTConfidence")
            .withOptionKey("hlrt-confidence")
            .labelled("Confidence level for LRT")
            .describedAs("Confidence level used in the likelihood ratio tests.")
            .defaultsTo(0.01)
            .minMax(0.0001, true, 0.9999, true)
            .optional().done();

    /**
     * With the same numbers, ln(L) = -1000, K = 5 and n = 500, BIC = 2000 + 5·ln(500) ≈ 2031.07,
     * which penalizes extra parameters more than AIC does here.
     */
    public final BooleanKey doBIC = Keys.newBooleanKey(this, "doBIC")
            .withOptionKey("do-bic")
            .labelled("Compute Bayesian information criterion (BIC)")
            .describedAs("Rank substitutional models based on Bayesian information criterion (BIC). " +
            "Formula used is BIC = -2ln(L)+Kln(n), where ln(L) is the loglikelihood of the best tree, K is number of parameters in the model and " +
            "ln(n) is the logarithm of the length of the alignment.")
            .defaultsTo(true)
            .optional().done();
    
    /**
     * Neighbor Joining unless another method is chosen.
     */
    public final EnumKey<MlPhylParameters.StartTreeEnum> startTreeAlgo = Keys.newEnumKey(this, "start_tree", MlPhylParameters.StartTreeEnum.class)
            .withOptionKey("starting-tree")
            .describedAs("Algorithm used to constuct a base tree. " +
            "UPGMA: Algorithm which assumes a constant rate of evolution. " +
            "Neighbor Joining: Algorithm which does not assume a constant rate of evolution. " +
            "Topology of base tree is used in hLRT. Base tree is used as starting point for topology exploration in BIC, AIC and AICc ranking.")
            .labelled("construction method")
            .defaultsTo(MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING)
            .optional().done();

    /**
     * Keys come back from getKeyObjects in this order: hLRT, its confidence, AIC, AICc, BIC, then
     * the start tree. The container must stay below the key fields, since fields initialize in the
     * order they are written.
     */
    private final KeyContainer keys = new KeyContainer(dohLRT, hLRTConfidence, doAIC, doAICc, doBIC, startTreeAlgo);

    public ModelTestingParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        return "ModelTestingParameters";
    }


}
