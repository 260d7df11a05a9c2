/*
 * Describes one fusion of two genes as two mirrored features, one on each gene's region, each
 * recording the partner gene, the partner's chromosome and region, and the supporting read count.
 * Both setFirstGene and setSecondGene must be called before either build method, since each
 * feature reads fields of both genes.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class FusionFeatureBuilder {
	public static final String FUSION_GENE_TYPE = "Fusion Gene";
	private Chromosome chromosomeA;
	private Region regionA;
	private String geneA;
	private Region spanA;

	private Chromosome chromosomeB;
	private Region regionB;
	private String geneB;
	private Region spanB;
	private int readCount;

	public void setFirstGene(final Chromosome chromosome, final Region region, final String gene, final Region span) {
		chromosomeA = chromosome;
		regionA = region;
		geneA = gene;
		spanA = span;
	}

	public void setSecondGene(final Chromosome chromosome, final Region region, final String gene, final Region span) {
		chromosomeB = chromosome;
		regionB = region;
		geneB = gene;
		spanB = span;
	}

	public void setReadCount(final int count) {
		readCount = count;
	}

	public Pair<Chromosome, Feature> buildFirstFeature() {
		// Both features share the name "geneA-geneB" in that order, so the second feature's name
		// starts with its partner gene.
		Feature fusion = new Feature(geneA + "-" + geneB, regionA, FUSION_GENE_TYPE);
		fusion.addAnnotation("Gene", geneA);
		fusion.addAnnotation("Chromosome (other)", chromosomeB.getName());
		fusion.addAnnotation("Gene Region (other)", regionB.toUserString());
		fusion.addAnnotation("Gene (other)", geneB);
		fusion.addAnnotation("Reads ", readCount);
		// The chromosome comes back with the feature so the caller can place it on gene A's
		// chromosome; buildSecondFeature does the same with gene B's.
		return Pair.of(chromosomeA, fusion);
	}

	public Pair<Chromosome, Feature> buildSecondFeature() {
		Feature fusion = new Feature(geneA + "-" + geneB, regionB, FUSION_GENE_TYPE);
		fusion.addAnnotation("Gene", geneB);
		fusion.addAnnotation("Chromosome (other)", chromosomeA.getName());
		fusion.addAnnotation("Gene Region (other)", regionA.toUserString());
		fusion.addAnnotation("Gene (other)", geneA);
		fusion.addAnnotation("Reads ", readCount);
		return Pair.of(chromosomeB, fusion);
	}
}
