/*
 * Records which gateway cloning configuration is selected, stored as two string parameters, its
 * name and its type, and turns them back into a configuration object through the provider
 * singleton. The default is the first configuration the provider lists when the instance is built.
 * setToDefault and setConfiguration both write name and type together, and
 * getSelectedConfiguration reads both to look the entry up again.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfiguration;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfigurationProvider;

import java.util.Collection;
import java.util.Set;

public class SelectConfigurationParametersInterpreter extends AlgoParametersInterpreter {

    // state.
    private final GatewayCloningConfiguration config =
            GatewayCloningConfigurationProvider.INSTANCE.getConfigurations().get(0);

    // keys.
    private final StringKey keyName =
            Keys.newStringKey(this, "configuration-name")
                    .withOptionKey("name")
                    .describedAs("Configuration")
                    .labelled("Configuration")
                    .mandatory()
                    .defaultsTo(config.getName())
                    .done();

    /**
     * Like the name key above, this initializer reads the config field, so config must stay
     * declared above both keys: Java runs field initializers in textual order, and config would
     * still be null here.
     */
    private final StringKey keyType =
            Keys.newStringKey(this, "configuration-type")
                    .withOptionKey("type")
                    .describedAs("Configuration type")
                    .labelled("Configuration type")
                    .mandatory()
                    .defaultsTo(config.getType())
                    .done();


    /**
     * The container backs getKeys and getKeyObjects, but setToDefault does not use it and writes
     * the captured config instead.
     */
    private final KeyContainer container = new KeyContainer(keyName,keyType);
    public SelectConfigurationParametersInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        // Writes the same configuration the keys' defaults were taken from, so a reset and an
        // untouched key agree.
        setConfiguration(config);
    }

    // ------ user API ----------------------------------------------------------------
    public void setConfiguration(GatewayCloningConfiguration config) {
        keyName.put(config.getName());
        keyType.put(config.getType());
    }

    public GatewayCloningConfiguration getSelectedConfiguration() {
        // The provider is asked with the type first and the name second, the reverse of the order
        // the keys are declared in.
        return GatewayCloningConfigurationProvider.INSTANCE.getConfigurationByName(keyType.get(),keyName.get());
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    // ------ system API ----------------------------------------------------------------
    public String getClassKey() {
        return "SelectConfigurationParametersInterpreter";
    }
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

}
