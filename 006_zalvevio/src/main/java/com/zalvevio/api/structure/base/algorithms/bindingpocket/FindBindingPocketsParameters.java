/*
 * Declares the two settings for a binding pocket search: a minimum pocket volume and a flag for
 * more exposed pockets, both built against this interpreter and placed in one settings group under
 * a top-level group. The constructor gathers both keys into a KeyContainer. Resetting, key listing
 * and history recording all delegate to that container, so a key left out of it would be missing
 * from all three.
 */
package com.zalvevio.api.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class FindBindingPocketsParameters extends AlgoParametersInterpreter {

    public static final String ID = "find_binding_pcokets_parameters";
    private final KeyContainer keys;
    private final ParameterGroup topGroup = ParameterGroup.topLevel("FindBindingPocketsParameters", "Parameters");
    private final ParameterGroup settingsGroup = ParameterGroup.childOf(topGroup, "Find binding pockets settings");

    /**
     * Accepted values run from 1 to 1000 with a default of 20, so by its label pockets under 20 Å³
     * are ignored unless the user lowers the limit.
     */
    private final IntegerKey minCavityVolume = Keys.newIntegerKey(this, "minCavityVolume")
            .withOptionKey("min-cavityvolume")
            .labelled("Ignore pockets with volumes (Å³) less than")
            .describedAs("Minimum volume of pockets returned from the prediction")
            .minMax(1, 1000)
            .defaultsTo(Integer.valueOf(20))
            .inGroup(settingsGroup)
            .done();



    /**
     * Defaults to false, so more exposed pockets are left out unless the user asks for them.
     */
    private final BooleanKey includeMoreExposedCavities = Keys.newBooleanKey(this, "includeMoreExposedCavities")
            .withOptionKey("include-exposed-cavities")
            .labelled("Include more exposed pockets")
            .describedAs("More exposed binding pockets will be taken into account when finding cavities")
            .defaultsTo(false)
            .inGroup(settingsGroup)
            .done();


    public FindBindingPocketsParameters(AlgoParameters parameters) {
        super(parameters);

        // Field initializers run after super(parameters) returns and before this line, so both
        // keys already exist when the container is built.
        this.keys = new KeyContainer(minCavityVolume, includeMoreExposedCavities);
    }

    public IntegerKey getMinCavityVolume() {
        return this.minCavityVolume;
    }

    public BooleanKey getIncludeMoreExposedCavities() {
        return this.includeMoreExposedCavities;
    }

    @Override
    public void setToDefault() {
        // Only keys held in the container are reset, which here means both settings.
        this.keys.setToDefault();
    }


    public String getClassKey() {
        return ID;
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        this.keys.enrichHistoryEntry(entry);
    }
}
