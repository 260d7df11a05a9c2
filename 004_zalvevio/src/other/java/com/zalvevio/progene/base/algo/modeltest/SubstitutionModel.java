/*
 * Describes one candidate substitution model as a set of mandatory parameters: a numeric
 * identifier, whether tree topology and site rates may vary, the model enum and a model string.
 * ModelTestTask reads the model enum, varTopo and varRate to set up and run each fit. The
 * KeyContainer holds only model, varTopo, varRate and modelName, so setToDefault and getKeys do
 * not touch modelString.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Set;

class SubstitutionModel extends AlgoParametersInterpreter {

    final public IntegerKey model = Keys.newIntegerKey(this, "Model")
            .mandatory().done();
    final public BooleanKey varTopo = Keys.newBooleanKey(this, "VarTopo")
            .mandatory().done();
    final public BooleanKey varRate = Keys.newBooleanKey(this, "VarRate")
            .mandatory().done();
    final public EnumKey<MlPhylParameters.SubstitutionModelEnum> modelName = Keys.newEnumKey(this, "ModelName", MlPhylParameters.SubstitutionModelEnum.class)
            .mandatory().done();
    final public StringKey modelString = Keys.newStringKey(this, "ModelString")
            .mandatory().done();

    /**
     * Declared after the keys, so they are already set when the container is built.
     */
    private final KeyContainer keys = new KeyContainer(model, varTopo, varRate, modelName);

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

    public String getClassKey() {
        return "SubstitutionModel";
    }
}
