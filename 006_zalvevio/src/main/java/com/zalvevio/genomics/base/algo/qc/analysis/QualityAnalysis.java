/*
 * Holds the quality distributions produced by QualityAnalysisCalculator: one per-read-type
 * distribution of per-sequence average quality, one per sequence position, and one derived from
 * the positional ones. The per-read-type getters return getNonEmpty views of these, and
 * getTotalBaseQualityDistributions converts each position's distribution with
 * asFrequencyDistribution, so the result has one entry per position, in position order.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.Null;

import java.util.List;
import java.util.stream.Collectors;

public class QualityAnalysis {

	private final DistributionPerReadType seqQualityDistribution;
	private final List<DistributionPerReadType> baseQualityDistributions;
	private final DistributionPerReadType qualityCoverageDistribution;

	QualityAnalysis(DistributionPerReadType seqQualityDistribution, List<DistributionPerReadType> baseQualityDistributions,
			DistributionPerReadType qualityCoverageDistribution) {
		Null.check(new Object[]{seqQualityDistribution, baseQualityDistributions, qualityCoverageDistribution});
		this.seqQualityDistribution = seqQualityDistribution;
		this.baseQualityDistributions = baseQualityDistributions;
		this.qualityCoverageDistribution = qualityCoverageDistribution;
	}

	public DistributionPerReadType getSeqQualityDistributions() {
		return seqQualityDistribution.getNonEmpty();
	}

	public ListPerReadType<FrequencyDistribution> getBaseQualityDistributions() {
		return ListPerReadType.ofDistributions(baseQualityDistributions);
	}

	public List<FrequencyDistribution> getTotalBaseQualityDistributions() {
		return baseQualityDistributions.stream().map(distr -> distr.asFrequencyDistribution())
				.collect(Collectors.toList());
	}

	public DistributionPerReadType getQualityCoverageDistributions() {
		return qualityCoverageDistribution.getNonEmpty();
	}
}
