/*
 * Holds a single output option, a flag for creating a sequence list of primers, which defaults to
 * true and is shown in the output options group. The getter and setter go straight through the
 * key, while resets and key listings go through a container that holds only that key.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class AddAttBSitesOutputParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * defaultsTo(true) is the value that container.setToDefault writes back, so after a reset a
     * primer list is requested.
     */
    private final BooleanKey keyCreatePrimerList = Keys.newBooleanKey(this, "create-primer-list")
            .withOptionKey("create-primer-list")
            .labelled("Create primer list")
            .describedAs("Create sequence list of primers")
            .optional()
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    private final KeyContainer container = new KeyContainer(keyCreatePrimerList);

    public AddAttBSitesOutputParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    public String getClassKey() {
        return "AddAttbSitesOutput";
    }

    public boolean getCreatePrimerList() {
        // The key's value is returned as a primitive boolean, so it is auto-unboxed here.
        return keyCreatePrimerList.get();
    }

    public void setCreatePrimerList(boolean create) {
        keyCreatePrimerList.put(create);
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public void setToDefault() {
        // The container holds only keyCreatePrimerList, so a reset sets that one flag back to
        // true.
        container.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }
}
