/*
 * Declares the user-settable options of the model testing run as typed keys bound to this
 * interpreter: switches for hLRT, AIC, AICc and BIC, the hLRT confidence level and the
 * starting-tree construction method. Each key gets an internal name, an option name, a label, help
 * text, a default and optional status through the Keys builder chain. The overrides that list
 * keys, list key names and reset to defaults all delegate to one KeyContainer, so a key left out
 * of it is neither listed nor reset.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;

import java.util.Collection;
import java.util.Set;

/**
 * Algorithm specific parameters for the model testing algorithm.
 * 
 */
public class ModelTestingParameters extends AlgoParametersInterpreter {

	/**
	 * Internal name of the starting-tree key; the other keys write their internal names inline
	 * instead.
	 */
	private static final String UKEY_STARTING_TREE = "start_tree";

	private final static String DESC_STARTING_TREE = "Algorithm used to constuct a base tree. "
			+ "UPGMA: Algorithm which assumes a constant rate of evolution." + " Neighbor Joining: Algorithm which does not assume a constant rate of evolution."
			+ " Topology of base tree is used in hLRT."
			+ " Base tree is used as starting point for topology exploration in BIC, AIC and AICc ranking.";

	private final static String DO_HLRT = "Perform hierarchical likelihood ratio tests (hLRT).";
	private final static String HLRT_CONF = "Confidence level used in the likelihood ratio tests.";
	/**
	 * Help texts only: the AIC, BIC and AICc formulas quoted here are shown to users and are not
	 * evaluated anywhere in this class.
	 */
	private final static String DO_AIC = "Rank substitutional models based on minimum theoretical information criterion (AIC). Formula used is AIC = -2ln(L)+2K, "
			+ "where ln(L) is the loglikelihood of the best tree and K is number of parameters in the model.";
	private final static String DO_BIC = "Rank substitutional models based on Bayesian information criterion (BIC). "
			+ "Formula used is BIC = -2ln(L)+Kln(n), where ln(L) is the loglikelihood of the best tree, "
			+ "K is number of parameters in the model and ln(n) is the logarithm of the length of the alignment.";
	private final static String DO_AIC_C = "Rank substitutional models based on minimum corrected theoretical information criterion (AICc). "
			+ "Formula used is AICc = -2ln(L)+2K + 2K(K+1)/(n-K-1), where ln(L) is the loglikelihood of the best tree, "
			+ "K is number of parameters in the model and n is length of the alignment. "
			+ "AICc is recommended over AIC roughly when n/K is less than 40.";

	public final BooleanKey dohLRT = Keys.newBooleanKey(this, "dohLRT").withOptionKey("do-hlrt").labelled("Perform hierarchical likelihood ratio tests (hLRT)")
			.describedAs(DO_HLRT).defaultsTo(true).optional().done();

	public final BooleanKey doAIC = Keys.newBooleanKey(this, "doAIC").withOptionKey("do-aic").labelled("Compute minimum theoretical information criterion (AIC)")
			.describedAs(DO_AIC).defaultsTo(true).optional().done();

	public final BooleanKey doAICc = Keys.newBooleanKey(this, "doAICc").withOptionKey("do-aicc").labelled("Compute corrected minimum theoretical information criterion (AICc)")
			.describedAs(DO_AIC_C).defaultsTo(true).optional().done();

	/**
	 * Defaults to 0.01 and is constrained by minMax to the interval from 0.0001 to 0.9999, with
	 * both bound flags passed as true.
	 */
	public final DoubleKey hLRTConfidence = Keys.newDoubleKey(this, "hLRTConfidence").withOptionKey("hlrt-confidence").labelled("Confidence level for LRT")
			.describedAs(HLRT_CONF).defaultsTo(0.01).minMax(0.0001, true, 0.9999, true).optional().done();

	public final BooleanKey doBIC = Keys.newBooleanKey(this, "doBIC").withOptionKey("do-bic").labelled("Compute Bayesian information criterion (BIC)").describedAs(DO_BIC)
			.defaultsTo(true).optional().done();

	/**
	 * Its values are the StartTreeEnum constants, defaulting to NEIGHBOR_JOINING.
	 * LABEL_STARTING_TREE can be used here though declared further down, because it is a static
	 * compile-time constant.
	 */
	public final EnumKey<MlPhylParameters.StartTreeEnum> startTreeAlgo = Keys.newEnumKey(this, UKEY_STARTING_TREE, MlPhylParameters.StartTreeEnum.class)
			.withOptionKey("starting-tree").describedAs(DESC_STARTING_TREE).labelled(LABEL_STARTING_TREE).defaultsTo(MlPhylParameters.StartTreeEnum.NEIGHBOR_JOINING)
			.optional().done();

	/**
	 * Must stay below all six key fields: instance initializers run in textual order, so moving
	 * this line up would hand the container null keys.
	 */
	private final KeyContainer keys = new KeyContainer(dohLRT, hLRTConfidence, doAIC, doAICc, doBIC, startTreeAlgo);

	private final static String LABEL_STARTING_TREE = "construction method";

	/**
	 * Constructor.
	 * 
	 * @param algoParameters
	 */
	public ModelTestingParameters(final AlgoParameters algoParameters) {
		super(algoParameters);
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	/**
	 * Sets all the parameters to their defaults.
	 */
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	/**
	 * Returns key names from the container, whereas getKeyObjects returns the key objects
	 * themselves.
	 */
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	/**
	 * A fixed identifier, independent of the runtime class, so a subclass would return the same
	 * string.
	 */
	public String getClassKey() {
		return "ModelTestingParameters";
	}
}
