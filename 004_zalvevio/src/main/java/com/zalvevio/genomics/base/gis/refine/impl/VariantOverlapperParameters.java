/*
 * Describes the parameters of a variant overlap, which hold a single key: the available thread
 * count. setToDefault, getKeys and getKeyObjects all pass through to one KeyContainer that holds
 * just that key.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;

import java.util.Collection;
import java.util.Set;

/* package */
class VariantOverlapperParameters extends AlgoParametersInterpreter {

	public VariantOverlapperParameters(AlgoParameters parameters) {
		super(parameters);
	}

	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);
	/**
	 * This field is initialized after threadCount because it reads threadCount during
	 * construction. Declaring it first would store null in the container.
	 */
	KeyContainer keys = new KeyContainer(this.threadCount);

	@Override
	public void setToDefault() {
		this.keys.setToDefault();
	}

	public String getClassKey() {
		// The stored class key is the fully qualified name of this class, written as a literal
		// string.
		return "com.zalvevio.genomics.base.gis.refine.impl.VariantOverlapperParameters";
	}

	public Set<String> getKeys() {
		return this.keys.getKeySet();
	}

	public Collection<Key<?>> getKeyObjects() {
		return this.keys.getKeys();
	}
}
