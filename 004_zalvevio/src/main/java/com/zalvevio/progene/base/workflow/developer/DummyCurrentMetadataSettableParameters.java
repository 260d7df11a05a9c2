/*
 * Defines the single parameter of the current-metadata dummy algorithm: a multi-valued string key
 * named columns, placed in a Settings group under a top-level Parameters group, that takes one or
 * more values and is unlocked in workflows by default. The KeyContainer gathers that key, so
 * setToDefault, getKeyObjects and getKeys all work on the same set.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;

import java.util.Collection;
import java.util.Set;

public class DummyCurrentMetadataSettableParameters extends AlgoParametersInterpreter {
	private final ParameterGroup top = ParameterGroup.topLevel("top", "Parameters");
	private final ParameterGroup child = ParameterGroup.childOf(top, "Settings");
	public final StringKey columns = Keys.newStringKey(this, "columns").withOptionKey("columns").labelled("Columns").inGroup(child).withMultiplicity(1, Integer.MAX_VALUE).workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT).done();

	/**
	 * Field initializers run in textual order, so this container must stay below columns or it
	 * would receive a null key.
	 */
	private final KeyContainer keys = new KeyContainer(columns);

	public DummyCurrentMetadataSettableParameters(AlgoParameters object) {
		super(object);
	}

	public String getClassKey() {
		return "com.zalvevio.progene.base.workflow.developer.DummyCurrentMetadataSettableParameters";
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
