/*
 * Wraps an AlgoParameters set and exposes a single integer key, the thread count, created by
 * AvailableThreadsParameters. The KeyContainer built from that key supplies the defaults, the key
 * names and the key objects.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;

import java.util.Collection;
import java.util.Set;

/**
 * Parameters of merging annotation tracks: only the number of threads the merge may use.
 */
public class MergeAnnotationTracksParameters extends AlgoParametersInterpreter {

	public MergeAnnotationTracksParameters(AlgoParameters parameters) {
		super(parameters);
	}

	/**
	 * Field initialisers run in textual order after the super call, so threadCount already exists
	 * when keys is built below; declaring keys first would hand the container a null key.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	private final KeyContainer keys = new KeyContainer(this.threadCount);

	@Override
	public void setToDefault() {
		this.keys.setToDefault();
	}

	/**
	 * The class key is the fully qualified class name written as text, so it does not follow a
	 * rename or move of the class.
	 */
	public String getClassKey() {
		return "com.zalvevio.api.genomics.base.gis.parameter.MergeAnnotationTracksParameters";
	}

	public Set<String> getKeys() {
		return this.keys.getKeySet();
	}

	public Collection<Key<?>> getKeyObjects() {
		return this.keys.getKeys();
	}
}
