/*
 * Interprets the parameters of an annotation filter that works on names. The parameters are a list
 * of at least one name and a flag that chooses whether matched names are discarded. The two keys
 * sit in sibling groups under one top-level group. The typed getters and setters read and write
 * through the keys, and a key container handles defaults and key listing.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NamesFilterParameters extends AlgoParametersInterpreter {
	private final ParameterGroup topGroup =  ParameterGroup.topLevel("names-filter-group", "Parameters");
	private final ParameterGroup annotationNamesGroup = ParameterGroup.childOf(topGroup, "List of annotation names");
	private final ParameterGroup filterOptionGroup = ParameterGroup.childOf(topGroup, "Filter options");
	private final KeyContainer keys = new KeyContainer();

	/**
	 * This defaults to false; the key is listed in the container after names, though it is
	 * declared first here.
	 */
	public final BooleanKey discardNamesMatched = Keys.newBooleanKey(this, "DiscardMatched")
			.defaultsTo(false)
			.describedAs("Filter away names matched")
			.labelled("Filter away names matched")
			.withOptionKey("filter-away-names-matched")
			.inGroup(filterOptionGroup)
			.done();

	/**
	 * At least one name is required, and the values are split on newlines, so a text of three
	 * lines gives three names.
	 */
	public final StringKey names = Keys.newStringKey(this, "Names")
			.withOptionKey("names")
			.describedAs("Names used to filter annotations")
			.labelled("Names used to filter annotations")
			.withMultiplicity(1, Integer.MAX_VALUE)
			.inGroup(annotationNamesGroup)
			.withValueSeparator('\n')
			.done();

	public NamesFilterParameters(AlgoParameters params) {
		super(params);
		keys.addKeys(names, discardNamesMatched);
	}

	public void setFilterAwayNamesMatched(boolean match) {
		// The value is stored through the key rather than a field, so it shares storage with the
		// wrapped parameters.
		discardNamesMatched.put(match);
	}

	public boolean getFilterAwayNamesMatched() {
		return discardNamesMatched.get();
	}

	public final void setNames(List<String> names){
		// All the given names are written to the key in one call.
		this.names.putAll(names);
	}

	public final List<String> getNames(){
		return names.getAll();
	}

	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.refiners.NamesFilterParameters";
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

}
