/*
 * Wraps a generic parameter store for a names-based annotation filter with two typed settings: a
 * list of names and a flag for whether matched names are discarded. The constructor builds a
 * top-level group with two child groups and places each key in one of them. It then registers both
 * keys in a container, and that container backs resetting to defaults and listing the keys.
 * Callers read and write the values through the paired setters and getters.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NamesFilterParameters extends AlgoParametersInterpreter {

    private final ParameterGroup topGroup;
    private final ParameterGroup annotationNamesGroup;
    private final ParameterGroup filterOptionGroup;
    private final KeyContainer keys;
    public final BooleanKey discardNamesMatched;
    public final StringKey names;

    public NamesFilterParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        this.topGroup = ParameterGroup.topLevel("names-filter-group", "Parameters");
        this.annotationNamesGroup = ParameterGroup.childOf(topGroup, "List of annotation names");
        this.filterOptionGroup = ParameterGroup.childOf(topGroup, "Filter options");
        this.keys = new KeyContainer();

        // Defaults to false, so a new or reset parameter set keeps this flag off until
        // setFilterAwayNamesMatched stores another value.
        this.discardNamesMatched = Keys.newBooleanKey(this, "DiscardMatched")
                .defaultsTo(false)
                .describedAs("Filter away names matched")
                .labelled("Filter away names matched")
                .withOptionKey("filter-away-names-matched")
                .inGroup(filterOptionGroup)
                .done();

        // A multiplicity of one up to Integer.MAX_VALUE requires at least one name and sets no
        // practical upper limit; stored values are separated by newline characters.
        this.names = Keys.newStringKey(this, "Names")
                .withOptionKey("names")
                .describedAs("Names used to filter annotations")
                .labelled("Names used to filter annotations")
                .withMultiplicity(1, Integer.MAX_VALUE)
                .inGroup(annotationNamesGroup)
                .withValueSeparator('\n')
                .done();

        // Only keys registered here take part in setToDefault, getKeyObjects and getKeys, so a key
        // created above but left out of this call would be skipped by all three.
        keys.addKeys(names, discardNamesMatched);
    }

    public void setFilterAwayNamesMatched(boolean isSelected) {
        this.discardNamesMatched.put(isSelected);
    }

    public boolean getFilterAwayNamesMatched() {
        return discardNamesMatched.get();
    }

    public final void setNames(List<String> listOfNames) {
        this.names.putAll(listOfNames);
    }

    public final List<String> getNames() {
        return this.names.getAll();
    }

    /**
     * Returns a fixed string rather than this class's own name, so renaming or moving the class
     * leaves the key unchanged.
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.refiners.NamesFilterParameters";
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }
}
