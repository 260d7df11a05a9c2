/*
 * Holds the two parameters of the iterate dummy algorithm, both mandatory boolean keys that
 * default to false. One enables error injection and the other renames the original inputs. The
 * KeyContainer groups them, so setToDefault resets both and getKeyObjects and getKeys report both.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class DummyIterateParameters extends AlgoParametersInterpreter {
	public final BooleanKey errorInjection = Keys.newBooleanKey(this, "error-injection").mandatory().defaultsTo(false).labelled("Error injection").done();
	public final BooleanKey renameOriginal = Keys.newBooleanKey(this, "rename-original").mandatory().defaultsTo(false).labelled("Rename the original").done();

	/**
	 * Must stay below both key fields, since field initializers run in textual order and an
	 * earlier position would pass null keys.
	 */
	private final KeyContainer keys = new KeyContainer(errorInjection, renameOriginal);

	public DummyIterateParameters(AlgoParameters object) {
		super(object);
	}

	public String getClassKey() {
		return "com.zalvevio.progene.base.workflow.developer.DummyIterateParameters";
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
