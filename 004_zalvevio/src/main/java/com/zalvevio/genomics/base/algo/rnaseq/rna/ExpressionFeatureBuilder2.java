/*
 * Collects per-gene expression figures for one sample through chained setters, each of which
 * returns the same builder, and turns them into a single Feature of type "Expression" when build
 * is called. build reads every field at that moment, so the setters may be called in any order,
 * but all of them must come before it. build changes no field, so the builder can be reused.
 * Counts that were never set stay 0, and object fields stay null.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExpressionFeatureBuilder2 {
	
	
	
	/**
	 * Derives two hit totals from the four read counts. For unique 8, paired 2, spliced 5 and
	 * ambiguous 5, it gives 10 unique hits and 20 total hits, so the ratio annotation is 0.5. The
	 * feature name appends the one-based sample number, so gene "ABC" with sample index 0 becomes
	 * "ABC_1".
	 */
	public Feature build(){
		int uniqueHits = uniqueCounts + pairedCounts ;
		int totalHits = uniqueCounts + pairedCounts + splicedCounts + ambiguousCounts ;
		Feature expressionFeature = new Feature(geneName + "_" + (sampleIndex + 1), region, "Expression");
		// The chosen measure is also written under "Expression values". A null expressionValue
		// throws NullPointerException here, and a constant with no case adds no such annotation.
		// TOTAL_COUNTS reports the totalCounts field, not the totalHits sum computed above.
		switch(expressionValue){
			case RPKM: expressionFeature.addAnnotation("Expression values", rpkm);break;
			case TPM: expressionFeature.addAnnotation("Expression values", tpm);break;
			case TOTAL_COUNTS: expressionFeature.addAnnotation("Expression values", totalCounts);break;
			case UNIQUE_COUNTS: expressionFeature.addAnnotation("Expression values", uniqueHits);break;
		}
		
		expressionFeature.addAnnotation(SampleColumnEnum.TPM.getName(), tpm);
		expressionFeature.addAnnotation(SampleColumnEnum.RPKM.getName(), rpkm);
		expressionFeature.addAnnotation(SampleColumnEnum.RELATIVE_RPKM.getName(), relativeRpkm);
		expressionFeature.addAnnotation(SampleColumnEnum.GENE_NAME.getName(), geneName);
		expressionFeature.addAnnotation(SampleColumnEnum.TRANSCRIPT_LENGTH.getName(), transcriptLength);
		expressionFeature.addAnnotation(SampleColumnEnum.EXONS.getName(), exons);
		// Caller annotations are added after the fixed columns, in the set's insertion order.
		for(ClcKeyValue pair:annotations){
			expressionFeature.addAnnotation(pair.getKey(), pair.getValue());
		}
		
		// Transcript-level hit annotations.
		expressionFeature.addAnnotation(SampleColumnEnum.TRANSSCRIPTS.getName(),transcripts);
		expressionFeature.addAnnotation(SampleColumnEnum.DETECTED_TRANSCRIPTS.getName(),detectedTranscripts);
		expressionFeature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT.getName(),uniqueHits);
		expressionFeature.addAnnotation(SampleColumnEnum.TOTAL_HITS_TRANSCRIPT.getName(),totalHits);
		// When all four counts are zero this is 0.0/0, which yields NaN rather than throwing.
		expressionFeature.addAnnotation(SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_TRANSCRIPT.getName(),
				((double)uniqueHits)/totalHits);
		
		return expressionFeature;
	};
	
	
	public ExpressionFeatureBuilder2 setGeneName(String geneName){
		this.geneName = geneName;
		return this;
	};
	
	/**
	 * Replaces the extra annotations rather than merging them. The builder keeps its own set, so
	 * later changes to the argument do not reach it, and a null argument leaves the set empty.
	 */
	public ExpressionFeatureBuilder2 setAnnotations(Set<ClcKeyValue> annotations){
		this.annotations.clear();
		if(annotations!=null)
			this.annotations.addAll(annotations);
		return this;
	};
	
	public ExpressionFeatureBuilder2 setTranscripts(int transcripts){
		this.transcripts = transcripts;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setRegion(Region region){
		this.region=region;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setTotalCounts(int totalCounts){
		this.totalCounts=totalCounts;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setTranscriptLength(int transcriptLength){
		this.transcriptLength=transcriptLength;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setRpkm(double rpkm){
		this.rpkm=rpkm;
		return this;
	};
	
	
	public ExpressionFeatureBuilder2 setExons(int exons){
		this.exons=exons;
		return this;
	};
	
	
	public ExpressionFeatureBuilder2 setUniqueCounts(int uniqueCounts){
		this.uniqueCounts=uniqueCounts;
		return this;
	};
	
	
	public ExpressionFeatureBuilder2 setSplicedCounts(int splicedCounts){
		this.splicedCounts=splicedCounts;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setPairedCounts(int pairedCounts){
		this.pairedCounts=pairedCounts;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setAmbiguousCounts(int ambiguousCounts){
		this.ambiguousCounts=ambiguousCounts;
		return this;
	};
	
	/**
	 * Zero-based; build adds one when naming the feature.
	 */
	public ExpressionFeatureBuilder2 setSampleIndex(int sampleIndex){
		this.sampleIndex=sampleIndex;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setDetectedTranscripts(int detectedTranscripts){
		this.detectedTranscripts=detectedTranscripts;
		return this;
		
	};
	
	public ExpressionFeatureBuilder2 setRelativeRpkm(double relativeRpkm){
		this.relativeRpkm=relativeRpkm;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setExpressionValue(RnaSeqInterpreter.ExpressionValue expressionValue){
		this.expressionValue=expressionValue;
		return this;
	};
	
	public ExpressionFeatureBuilder2 setTpm(double tpm){
		this.tpm=tpm;
		return this;
	};
	
	private String geneName;
	private Region region;
	private int transcriptLength;
	private double rpkm;
	private double tpm;
	private int exons;
	/**
	 * Final and insertion-ordered, so setAnnotations can refill it in place and build emits the
	 * pairs in a stable order.
	 */
	private final Set<ClcKeyValue> annotations = new LinkedHashSet<>();
	private int totalCounts;
	private int uniqueCounts;
	private int pairedCounts;
	private int splicedCounts;
	private int ambiguousCounts;
	private int sampleIndex;
	private int transcripts; 	// Number of transcripts in the gene.
	private int detectedTranscripts;
	private double relativeRpkm;
	private RnaSeqInterpreter.ExpressionValue expressionValue; 
}
