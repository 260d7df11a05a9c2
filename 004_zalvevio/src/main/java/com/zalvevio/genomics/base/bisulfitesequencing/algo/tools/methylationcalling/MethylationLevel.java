/*
 * Stores the coverage counts observed at one single-base site on one strand, and derives the
 * methylation level as methylated coverage over context coverage. Instances are immutable, and the
 * two-argument constructor merges two records for the same site by summing each count. toFeature
 * and fromFeature convert to and from a Feature of type FEATURE_TYPE. They store the four counts
 * and the level as key-value annotations under the constant keys, so both directions must use
 * identical keys.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public class MethylationLevel {

	public static final String FEATURE_TYPE = FeatureTypes.METHYLATION_SITE;

	/**
	 * These annotation keys are shared by toFeature and fromFeature, so changing one makes
	 * fromFeature miss the value that toFeature wrote under the other key.
	 */
	private static final String TOTAL_COVERAGE_KEY = "Total coverage".intern();

	private static final String STRAND_COVERAGE_KEY = "Strand coverage".intern();

	private static final String CONTEXT_COVERAGE_KEY = "Context coverage".intern();

	private static final String METHYLATED_COVERAGE_KEY = "Methylated coverage".intern();

	public static final String METHYLATION_LEVEL_KEY = "Methylation level".intern();

	private final String featureName;

	private final int position;
	
	private final Region.Strand strand;

	private final int totalCoverage;

	private final int strandCoverage;

	private final int contextCoverage;

	private final int methylatedCoverage;

	public MethylationLevel(
		final String featureName,
		final int position,
		final Region.Strand strand,
				int totalCoverage,
				int strandCoverage,
				int contextCoverage,
				int methylatedCoverage
	) {

		this.featureName = featureName;

		this.position = position;
		
		this.strand = strand;

		this.totalCoverage = totalCoverage;

		this.strandCoverage = strandCoverage;

		this.contextCoverage = contextCoverage;

		this.methylatedCoverage = methylatedCoverage;
	}

	/**
	 * Collate two methylation levels into one. Both must have the same position
	 * and strand.
	 */
	public MethylationLevel(final MethylationLevel a, final MethylationLevel b) {
		// Each count is the sum of both inputs, so a context coverage of 4 plus 6 gives 10; the
		// name, position and strand come from a.
		this(
			a.featureName,
			a.position,
			a.strand,

			a.totalCoverage + b.totalCoverage,
			a.strandCoverage + b.strandCoverage,

			a.contextCoverage + b.contextCoverage,
			a.methylatedCoverage + b.methylatedCoverage
		);
		// The checks run after the fields are set because the this(...) call must come first; a
		// mismatch in position or strand throws a RuntimeException with no message.
		if (a.position != b.position) throw new RuntimeException();
		if (!a.strand.equals(b.strand)) throw new RuntimeException();
	}

	public String getFeatureName() {
		return featureName;
	}

	public int getPosition() {
		return position;
	}
	
	public Region.Strand getStrand() {
		return strand;
	}

	/**
	 * The number of reads overlapping the site (independent of direction and
	 * methylation status).
	 */
	public int getTotalCoverage() {
		return totalCoverage;
	}

	/**
	 * The number of reads overlapping the site in the same direction as the site
	 * (independent of methylation status).
	 */
	public int getStrandCoverage() {
		return strandCoverage;
	}

	public int getContextCoverage() {
		return contextCoverage;
	}

	public int getMethylatedCoverage() {
		return methylatedCoverage;
	}

	/**
	 * The methylation level: methylated coverage divided by context coverage,
	 * or 0 if there is no context coverage.
	 */
	public double getLevel() {
		// With no context coverage the level is 0 rather than a division by zero; with 3
		// methylated reads out of 4 context reads the level is 0.75.
		if (contextCoverage == 0)
			return 0;
		return ((double) methylatedCoverage) / contextCoverage;
	}

	@Override
	public String toString() {
		return String.format(
			"%s: %d%s totalCov:%d strandCov:%d contextCov:%d methylatedCov:%d",
			featureName,
			position,
			strand.toShortString(),
			totalCoverage,
			strandCoverage,
			contextCoverage,
			methylatedCoverage
		);
	}

	public Feature toFeature() {
		// The five annotations are the four counts plus the level computed at the moment of
		// conversion.
		List data = new ArrayList(5);

		data.add(new ClcKeyValue(TOTAL_COVERAGE_KEY, totalCoverage));

		data.add(new ClcKeyValue(STRAND_COVERAGE_KEY, strandCoverage));

		data.add(new ClcKeyValue(
			CONTEXT_COVERAGE_KEY,
			contextCoverage
		));

		data.add(new ClcKeyValue(
			METHYLATED_COVERAGE_KEY,
			methylatedCoverage
		));

		data.add(new ClcKeyValue(METHYLATION_LEVEL_KEY, getLevel()));

		// name and region
		Region region = new Region(
			position,
			position + 1,
			strand
		);

		// The feature's region spans one base, from position to position + 1, on the site's
		// strand.
		return new Feature(
			featureName,
			region,
			FEATURE_TYPE,
			data
		);
	}
	
	public static MethylationLevel fromFeature(Feature feature) {
		// The type is compared by reference, so the feature's type must be the same String
		// instance as FEATURE_TYPE.
		if (feature.getType() != FEATURE_TYPE) {
			throw new IllegalArgumentException("Not a MethylationLevel-feature");
		}
		
		// The position is the minimum of the region's first position, which matches the start that
		// toFeature writes. The stored level annotation is not read back, because getLevel
		// recomputes it. Each count must be stored as an Integer for the cast and unboxing to
		// succeed.
		return new MethylationLevel(
				feature.getName(),
				feature.getRegion().getFirstPos().getMin(),
				feature.getRegion().getStrand(),
				
				(Integer) feature.getFirstAnnotation(TOTAL_COVERAGE_KEY),
				(Integer) feature.getFirstAnnotation(STRAND_COVERAGE_KEY),
				(Integer) feature.getFirstAnnotation(CONTEXT_COVERAGE_KEY),
				(Integer) feature.getFirstAnnotation(METHYLATED_COVERAGE_KEY)
				
				);
		
	}
}
