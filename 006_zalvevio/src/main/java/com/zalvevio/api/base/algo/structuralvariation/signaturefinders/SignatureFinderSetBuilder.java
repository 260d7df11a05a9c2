/*
 * Collects finders in insertion order, plus at most one coverage finder per CoverageBackground,
 * and hands both collections to a new SignatureFinderSetImpl.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SignatureFinderSetBuilder {

    private List<SignatureFinder> signatureFinders = new ArrayList<>();
    /**
     * A second addCoverage with the same background replaces the first.
     */
    Map<SignatureFinderSetImpl.CoverageBackground, SignatureFinder> coverage = new EnumMap<>(SignatureFinderSetImpl.CoverageBackground.class);

    public SignatureFinderSetBuilder addSignatureFinder(SignatureFinder signatureFinder) {
        signatureFinders.add(signatureFinder);
        return this;
    }

    public SignatureFinderSetBuilder addCoverage(SignatureFinderSetImpl.CoverageBackground background, SignatureFinder signatureFinder) {
        coverage.put(background, signatureFinder);
        return this;
    }

    public SignatureFinderSet build() {
        // The same list and map objects are passed, so later additions through this builder reach
        // the built set.
        return new SignatureFinderSetImpl(signatureFinders, coverage);
    }

}
