/*
 * Declares the single mandatory parameter read by the FASTA sampler: the fraction of reads to
 * keep, which defaults to 0.10 and is bounded by 0.0 and 1.0.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class SampleFastaParameters extends AlgoParametersInterpreter {
	final public DoubleKey fraction;
	{
		fraction = Keys.newDoubleKey(this, "fraction")
				.withOptionKey("fraction")
				.defaultsTo(0.10)
				.minMax(0.0, false, 1.0, true)
				.labelled("Sample fraction")
				.describedAs("The fraction to sample.")
				.mandatory()
				.done()
		;
	}

	/**
	 * Declared after the initializer block so that fraction is already set when the container is
	 * built, because Java runs instance initializers in textual order.
	 */
	private KeyContainer keys = new KeyContainer(fraction);
	public SampleFastaParameters(AlgoParameters p) {
		super(p);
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

	public String getClassKey() {
		// A fixed key identifies this parameter set, independent of the class's package.
		return "com.zalvevio.plugins.SampleFastaParameters";
	}
}
