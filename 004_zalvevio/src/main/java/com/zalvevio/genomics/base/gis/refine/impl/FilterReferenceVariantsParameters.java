/*
 * Interprets algorithm parameters that hold a single key, the number of available threads. The
 * container built from that key answers the default, key-set and key-object requests.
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

class FilterReferenceVariantsParameters extends AlgoParametersInterpreter{
	public FilterReferenceVariantsParameters(AlgoParameters params) {
		super(params);
	}

	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);
	/**
	 * Field initialisers run in declaration order, so threadCount is already set here; moving this
	 * line above it would put null into the container.
	 */
	KeyContainer keys = new KeyContainer(threadCount);

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public String getClassKey() {
		return "com.zalvevio.genomics.base.gis.refine.impl.FilterReferenceVariantsParameters";
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

}
