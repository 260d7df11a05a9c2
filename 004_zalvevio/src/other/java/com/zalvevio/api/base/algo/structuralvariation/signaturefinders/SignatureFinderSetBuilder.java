/*
 * Gathers signature finders and per-background coverage finders fluently, then wraps both
 * collections in a SignatureFinderSetImpl.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SignatureFinderSetBuilder {

	private List<SignatureFinder> signatureFinders = new ArrayList<>();
	/**
	 * EnumMap holds at most one finder per background, so a second addCoverage with the same key
	 * replaces the first.
	 */
	Map<SignatureFinderSetImpl.CoverageBackground, SignatureFinder> coverage = new EnumMap<>(SignatureFinderSetImpl.CoverageBackground.class);

	public SignatureFinderSetBuilder addSignatureFinder(SignatureFinder finder) {
		signatureFinders.add(finder);
		return this;
	}

	public SignatureFinderSetBuilder addCoverage(SignatureFinderSetImpl.CoverageBackground background, SignatureFinder coverage) {
		this.coverage.put(background, coverage);
		return this;
	}

	public SignatureFinderSet build() {
		// The list and map are handed over by reference, so finders added to this builder after
		// build also show up in the built set.
		return new SignatureFinderSetImpl(signatureFinders, coverage);
	}
}
