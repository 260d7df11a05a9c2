package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.clc.base.algo.tree.MlPhylParameters;

import java.util.Set;

/**
 * Parameters for test of a substitution model in ModelTesting.
 * 
 */
class SubstitutionModel extends AlgoParametersInterpreter {

	/**
	 * ID of the substitution model.
	 */
	public final IntegerKey model = Keys.newIntegerKey(this, "Model").mandatory().done();

	/**
	 * Is this substitution model to be tested with different topologies?
	 */
	public final BooleanKey varTopo = Keys.newBooleanKey(this, "VarTopo").mandatory().done();

	/**
	 * Is this substitution model to be tested with different rates?
	 */
	public final BooleanKey varRate = Keys.newBooleanKey(this, "VarRate").mandatory().done();

	/**
	 * The actual name of this substitution model.
	 */
	public final EnumKey<MlPhylParameters.SubstitutionModelEnum> modelName = Keys.newEnumKey(this, "ModelName", MlPhylParameters.SubstitutionModelEnum.class).mandatory().done();

	/**
	 * The actual string for this substitution model.
	 */
	public final StringKey modelString = Keys.newStringKey(this, "ModelString").mandatory().done();

	/**
	 * setToDefault and getKeys cover only the keys listed here. All keys above are mandatory with
	 * no default, and TestModel.run reads modelName, varRate and varTopo, so these must be set
	 * before a test runs.
	 */
	private final KeyContainer keys = new KeyContainer(model, varTopo, varRate, modelName);

	/**
	 * Constructor.
	 * 
	 * @param algoParameters
	 */
	public SubstitutionModel(AlgoParameters algoParameters) {
		super(algoParameters);
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	/**
	 * Fixed identifier for this parameter set, distinct from the one in ModelTestingParameters.
	 */
	public String getClassKey() {
		return "SubstitutionModel";
	}
}
