/*
 * Wraps an AlgoParameters store so the variant-comparison algorithm can read and write one integer
 * setting, a frequency percentage. The key is built in a field initializer with this object as
 * owner, and the constructor then registers it in the KeyContainer. setToDefault, getKeyObjects
 * and getKeys all work through that container, so a key not added there is not reset by
 * setToDefault or listed by getKeyObjects and getKeys.
 */
package com.zalvevio.api.genomics.base.algo.comparevariantswithingroup;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompareVariantTracksParameters extends AlgoParametersInterpreter {

	private static final int DEFAULT_THRESHOLD = 100;

	private final KeyContainer keys = new KeyContainer();

	/**
	 * Bounded to 0–100 and defaulting to 100. Going by its description, 100 keeps variants found
	 * in all input tracks, and 50 with four input tracks keeps variants found in at least two.
	 */
	public final IntegerKey threshold =
			Keys.newIntegerKey(this, "Frequency Threshold")
					.withOptionKey("keep")
					.minMax(0, DEFAULT_THRESHOLD)
					.defaultsTo(DEFAULT_THRESHOLD)
					.withOptionKey("threshold")
					.labelled("Frequency threshold (%)")
					.describedAs("Include variants that have been seen in at least this frequency of the input tracks")
					.optional()
					.done();


	public CompareVariantTracksParameters(AlgoParameters parameters) {
		super(parameters);
		keys.addKeys(threshold);
	}

	public String getClassKey() {
		StringBuilder sb = new StringBuilder("");
		sb.append("com_zalvevio_genomics_base_gis_compare_frequency_CompareVariantTracksParameters");

		// Underscores become dots, giving
		// com.zalvevio.genomics.base.gis.compare.frequency.CompareVariantTracksParameters, which
		// differs from this class's package; editing the string changes the key callers see.
		return sb.toString().replaceAll("_", ".");
	}

	public void setThreshold(int threshold) {
		this.threshold.put(threshold);
	}

	public int getThreshold() {
		return threshold.get();
	}


	public final void setToDefault() {
		keys.setToDefault();
	}

	@Override
	public final List<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public final Set<String> getKeys() {
		// Copied into a new HashSet, so callers can change the returned set without changing the
		// container's own key set.
		return new HashSet<>(keys.getKeySet());
	}

}
