/*
 * Reads the parameters of AddAttributesToResultMetadataTableAlgo, which consist of one optional
 * string naming the result metadata column. A KeyContainer that holds only this key backs
 * resetting to defaults and listing the keys.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.Collection;
import java.util.Set;

public class AddAttributesToResultMetadataTableParameters extends AlgoParametersInterpreter {

	/**
	 * Stored under "iterateColumnName" with the command-line option "iterate-column-name". Because
	 * it is optional, get may return null, and the algo then adds no value.
	 */
	public final StringKey iterateColumnName = Keys.newStringKey(this, "iterateColumnName").withOptionKey("iterate-column-name")
			.labelled("Iterate column name").optional().done();

	private final KeyContainer keys = new KeyContainer(iterateColumnName);

	public AddAttributesToResultMetadataTableParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public void setToDefault() {
	  keys.setToDefault();
	}

	public Set<String> getKeys() {
	  return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
	  return keys.getKeys();
	}

	public String getClassKey() {
	  // The fully qualified class name serves as the class key.
	  return "com.zalvevio.main.base.algo.sequence.split.workflow.AddAttributesToResultMetadataTableParameters";
	}

}
