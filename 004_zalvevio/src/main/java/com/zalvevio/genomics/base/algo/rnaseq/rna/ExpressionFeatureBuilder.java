/*
 * Collects per-gene read counts and expression values through chained setters, then turns them
 * into one Feature of type "Expression" on the given region, with its annotations added in a fixed
 * order. buildFeature needs featureName, region and expressionValue set first: region supplies the
 * gene length, and a null expressionValue makes the switch throw NullPointerException. The
 * transcript, exon, exon-exon and intron columns are written only when setTranscriptCount was
 * given a value other than -1, so one builder serves inputs with and without that detail.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExpressionFeatureBuilder {
	private String featureName;
	private Region region;
	private int exonLength;
	private double rpkm;
	/**
	 * -1 marks that no transcript count was given, and buildFeature then skips every transcript,
	 * exon and intron annotation.
	 */
	private int transcriptCount = -1;
	private int detectedTranscripts;
	private int exonCount;
	private int totalCounts;
	private int uniqueHitsGene;
	private int multiHitsGene;
	private int uniqueHitsExonOnly;
	private int multiHitsExon;
	private int uniqueHitsExonExon;
	private int multiHitsExonExon;
	private int uniqueHitsIntron;
	private int multiHitsIntron;
	private double tpm;
	private RnaSeqInterpreter.ExpressionValue expressionValue;
	/**
	 * A LinkedHashSet keeps the extras in the order they were added, which is the order
	 * buildFeature writes them onto the feature.
	 */
	private final Set<ClcKeyValue> extraAnnotations = new LinkedHashSet<>();

	/**
	 * exonLevel matters only for UNIQUE_COUNTS: true reports unique exon hits, false reports
	 * unique gene hits.
	 */
	public Feature buildFeature(final boolean exonLevel) {
		final Feature feature = new Feature(featureName, region, "Expression");

		feature.addAnnotation(SampleColumnEnum.GENE_LENGTH.getName(), region.getSize());

		// exonUnique adds the exon-only and exon-exon unique counts; e.g. 30 and 10 give 40, and
		// with 5 exon and 2 exon-exon multi hits exonTotal is 47.
		final int exonUnique = uniqueHitsExonOnly + uniqueHitsExonExon;
		final int exonTotal = (exonUnique) + (multiHitsExon) + multiHitsExonExon;
		final int geneUnique = uniqueHitsGene;
		final int geneTotal = (uniqueHitsGene) + (multiHitsGene);
		
		// The "Expression values" annotation repeats whichever measure was chosen; a constant with
		// no case here adds no such annotation.
		switch (expressionValue) {
			case TPM:
				feature.addAnnotation("Expression values", tpm);
				break;
			case RPKM:
				feature.addAnnotation("Expression values", rpkm);
				break;
			case TOTAL_COUNTS:
				feature.addAnnotation("Expression values", totalCounts);
				break;
			case UNIQUE_COUNTS:
				feature.addAnnotation("Expression values",
				exonLevel ? exonUnique
				: geneUnique);
				break;
		}

		// TPM and RPKM are always written to their own columns too, even when one of them is also
		// the chosen expression value.
		feature.addAnnotation(SampleColumnEnum.TPM.getName(), tpm);
		feature.addAnnotation(SampleColumnEnum.RPKM.getName(), rpkm);
		
		// Extras go between the normalised values and the hit counts, keeping the caller's order.
		for (final ClcKeyValue extra : extraAnnotations) {
			feature.addAnnotation(extra.getKey(), extra.getValue());
		}

		feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_GENE.getName(), uniqueHitsGene);
		feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_GENE.getName(), uniqueHitsGene + multiHitsGene);

		if (transcriptCount != -1) {
			feature.addAnnotation(SampleColumnEnum.TRANSSCRIPTS.getName(), transcriptCount);
			feature.addAnnotation(SampleColumnEnum.DETECTED_TRANSCRIPTS.getName(), detectedTranscripts);
			feature.addAnnotation(SampleColumnEnum.EXON_LENGTH.getName(), exonLength);
			feature.addAnnotation(SampleColumnEnum.EXONS.getName(), exonCount);
			feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_EXON.getName(), exonUnique);
			feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_EXON.getName(), exonTotal);
			// The cast makes this a floating-point division, so a zero exonTotal gives NaN instead
			// of an exception; e.g. 40 / 47 is about 0.851.
			feature.addAnnotation(SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_EXON.getName(), (double) exonUnique / exonTotal);

			feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_EXON_EXON.getName(), uniqueHitsExonExon);
			feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_EXON_EXON.getName(), uniqueHitsExonExon + multiHitsExonExon);

			int totalIntron = uniqueHitsIntron + multiHitsIntron;
			feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_INTRON.getName(), uniqueHitsIntron);
			feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_INTRON.getName(), totalIntron);
			// Intron hits over all gene hits; e.g. 8 intron hits out of 100 gene hits give 0.08,
			// and a geneTotal of 0 gives NaN or infinity, not an exception.
			feature.addAnnotation(SampleColumnEnum.RATIO_INTRON_TO_TOTAL_HITS_EXON.getName(), (double) totalIntron / geneTotal);
		}
		return feature;
	}

	/**
	 * Replaces rather than appends: the old extras are cleared first, and null leaves the set
	 * empty.
	 */
	public ExpressionFeatureBuilder setExtraAnnotations(final Set<ClcKeyValue> extraAnnotations) {
		this.extraAnnotations.clear();
		if (extraAnnotations != null) {
			this.extraAnnotations.addAll(extraAnnotations);
		}
		return this;
	}

	public ExpressionFeatureBuilder setFeatureName(String featureName) {
		this.featureName = featureName;
		return this;
	}

	public ExpressionFeatureBuilder setRegion(Region region) {
		this.region = region;
		return this;
	}

	public ExpressionFeatureBuilder setExonLength(int exonLength) {
		this.exonLength = exonLength;
		return this;
	}

	public ExpressionFeatureBuilder setRpkm(double rpkm) {
		this.rpkm = rpkm;
		return this;
	}

	public ExpressionFeatureBuilder setTranscriptCount(int transcriptCount) {
		this.transcriptCount = transcriptCount;
		return this;
	}

	public ExpressionFeatureBuilder setDetectedTranscripts(int detectedTranscripts) {
		this.detectedTranscripts = detectedTranscripts;
		return this;
	}

	public ExpressionFeatureBuilder setTotalCounts(int totalCounts) {
		this.totalCounts = totalCounts;
		return this;
	}

	public ExpressionFeatureBuilder setUniqueHitsGene(int uniqueHitsGene) {
		this.uniqueHitsGene = uniqueHitsGene;
		return this;
	}

	public ExpressionFeatureBuilder setMultiHitsGene(int multiHitsGene) {
		this.multiHitsGene = multiHitsGene;
		return this;
	}

	public ExpressionFeatureBuilder setExonCount(int exonCount) {
		this.exonCount = exonCount;
		return this;
	}

	public ExpressionFeatureBuilder setUniqueHitsExonOnly(int uniqueHitsExonOnly) {
		this.uniqueHitsExonOnly = uniqueHitsExonOnly;
		return this;
	}

	public ExpressionFeatureBuilder setMultiHitsExon(int multiHitsExon) {
		this.multiHitsExon = multiHitsExon;
		return this;
	}

	public ExpressionFeatureBuilder setUniqueHitsExonExon(int uniqueHitsExonExon) {
		this.uniqueHitsExonExon = uniqueHitsExonExon;
		return this;
	}

	public ExpressionFeatureBuilder setMultiHitsExonExon(int multiHitsExonExon) {
		this.multiHitsExonExon = multiHitsExonExon;
		return this;
	}

	public ExpressionFeatureBuilder setUniqueHitsIntron(int uniqueHitsIntron) {
		this.uniqueHitsIntron = uniqueHitsIntron;
		return this;
	}

	public ExpressionFeatureBuilder setMultiHitsIntron(int multiHitsIntron) {
		this.multiHitsIntron = multiHitsIntron;
		return this;
	}

	public ExpressionFeatureBuilder setExpressionValue(final RnaSeqInterpreter.ExpressionValue expressionValue) {
		this.expressionValue = expressionValue;
		return this;
	}

	public ExpressionFeatureBuilder setTpm(double tpm) {
		this.tpm = tpm;
		return this;
	}
}
