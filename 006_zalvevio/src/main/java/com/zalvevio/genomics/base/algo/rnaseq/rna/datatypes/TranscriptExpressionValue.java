/*
 * Collects the values of one transcript's RNA-seq expression result through chained setters, each
 * returning this, and turns them into an annotated "Expression" Feature when done() is called. The
 * setters only store values. All derived values (feature name, hit sums, ratio) are computed in
 * done(), so every field it reads should be set before the call. Recognized annotations are copied
 * into an insertion-ordered set owned by the instance, so they are written to the feature in the
 * order supplied.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.LinkedHashSet;
import java.util.Set;

public class TranscriptExpressionValue {
    
    private String geneName;
    private Region r;
    private int transcriptLenght;
    private double rpkm;
    private double tpm;
    private int exons;
    private final Set<ClcKeyValue> recognizedAnnotations = new LinkedHashSet<ClcKeyValue>();
    private int totalCount;
    private int uniqueExonCount, uniqueExonExonCount, sharedExonCount, sharedExonExonCount;
    private int transcriptIndex;
    private int transcriptCount;
    private int detectedTranscripts;
    private double relativeRPKM;
    private RnaSeqInterpreter.ExpressionValue expressionValue;
    
    /**
     * Optional explicit feature name; when left null, done() builds one from the gene name and
     * transcript index.
     */
    private String featureName;

    /**
     * Builds the Feature from the stored values. expressionValue must be set first because
     * switching on a null enum throws NullPointerException, and a value outside the four listed
     * cases adds no "Expression values" annotation.
     */
    public Feature done() {
        if (featureName == null) {
            featureName = getTranscriptFeatureName(geneName, transcriptIndex);
        }
        Feature f = new Feature(featureName, r, "Expression");
        // Hit totals come from the four exon counts: unique exon 3, unique exon-exon 2, shared
        // exon 4 and shared exon-exon 1 give uniqueHits 5 and totalHits 10.
        int uniqueHits = uniqueExonCount + uniqueExonExonCount;
        int totalHits = uniqueHits + sharedExonCount + sharedExonExonCount; 
        switch (expressionValue) {
        	case TPM:
        		f.addAnnotation("Expression values", tpm);
        		break;
        	case RPKM:
        		f.addAnnotation("Expression values", rpkm);
        		break;
        	// TOTAL_COUNTS reports the separately set totalCount, not the totalHits summed above.
        	case TOTAL_COUNTS:
        		f.addAnnotation("Expression values", totalCount);
        		break;
        	case UNIQUE_COUNTS:
        		f.addAnnotation("Expression values", uniqueHits);
        		break;
        }
        f.addAnnotation(SampleColumnEnum.TPM.getName(), tpm);
        f.addAnnotation(SampleColumnEnum.RPKM.getName(), rpkm);
        f.addAnnotation(SampleColumnEnum.RELATIVE_RPKM.getName(), relativeRPKM);
        f.addAnnotation(SampleColumnEnum.GENE_NAME.getName(), geneName);
        f.addAnnotation(SampleColumnEnum.TRANSCRIPT_LENGTH.getName(), transcriptLenght);
        f.addAnnotation(SampleColumnEnum.EXONS.getName(), exons);
        // Recognized annotations are placed between the fixed columns and the transcript-count
        // columns, in insertion order.
        for (ClcKeyValue keyValue : recognizedAnnotations) {
            f.addAnnotation(keyValue.getKey(), keyValue.getValue());
        }
        f.addAnnotation(SampleColumnEnum.TRANSSCRIPTS.getName(), transcriptCount);
        f.addAnnotation(SampleColumnEnum.DETECTED_TRANSCRIPTS.getName(), detectedTranscripts);
        f.addAnnotation(SampleColumnEnum.UNIQUE_HITS_TRANSCRIPT.getName(), uniqueHits);
        f.addAnnotation(SampleColumnEnum.TOTAL_HITS_TRANSCRIPT.getName(), totalHits);
        // With the example counts the ratio is 5 / 10.0 = 0.5. The double cast avoids integer
        // division, and when all four counts are zero the result is 0 / 0.0, which is NaN.
        f.addAnnotation(SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_TRANSCRIPT.getName(), uniqueHits / ((double) totalHits));
        return f;
    }
    
    public TranscriptExpressionValue setGeneName(String geneName) {
    	this.geneName = geneName;
    	return this;
	}
    
	public TranscriptExpressionValue setFeatureName(String featureName) {
		this.featureName = featureName;
		return this;
	}

	/**
	 * Replaces rather than merges: the set is cleared first, and a null argument leaves it empty.
	 */
	public TranscriptExpressionValue setRecognizedAnnotations(Set<ClcKeyValue> annotations) {
        recognizedAnnotations.clear();
        if (annotations != null) {
            recognizedAnnotations.addAll(annotations);
        }
        return this;
    }
    
    public TranscriptExpressionValue setTranscriptCount(int transcriptCount) {
        this.transcriptCount = transcriptCount;
        return this;
    }
    
    public TranscriptExpressionValue setRegion(Region r) {
        this.r = r;
        return this;
    }

    public TranscriptExpressionValue setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }
    
    /**
     * Stores the exon length as the value written under TRANSCRIPT_LENGTH.
     */
    public TranscriptExpressionValue setExonLength(int exonLength) {
        this.transcriptLenght = exonLength;
        return this;
    }

    public TranscriptExpressionValue setRpkm(double rpkm) {
        this.rpkm = rpkm;
        return this;
    }

    public TranscriptExpressionValue setExons(int exons) {
        this.exons = exons;
        return this;
    }

    public TranscriptExpressionValue setUniqueExonCount(int count) {
        this.uniqueExonCount = count;
        return this;
    }
    
    public TranscriptExpressionValue setSharedExonCount(int count) {
        this.sharedExonCount = count;
        return this;        
    }

    public TranscriptExpressionValue setUniqueExonExonCount(int count) {
        this.uniqueExonExonCount = count;
        return this;
    }
    
    public TranscriptExpressionValue setSharedExonExonCount(int count) {
        this.sharedExonExonCount = count;
        return this;
    }

    /**
     * The index is zero-based; getTranscriptFeatureName adds one when naming.
     */
    public TranscriptExpressionValue setTransciptIndex(int transcriptIndex) {
        this.transcriptIndex = transcriptIndex;
        return this;
    }

    public TranscriptExpressionValue setTranscriptsDetected(int detectedTranscripts) {
        this.detectedTranscripts = detectedTranscripts;
        return this;
    }

    public TranscriptExpressionValue setRelativeRPKM(double relativeRPKM) {
        this.relativeRPKM = relativeRPKM;
        return this;
    }
    
    public TranscriptExpressionValue setExpressionValue(RnaSeqInterpreter.ExpressionValue value) {
    	this.expressionValue = value;
    	return this;
    }
    
    public TranscriptExpressionValue setTpm(double tpm) {
    	this.tpm = tpm;
    	return this;
    }
    
    /**
     * Joins the gene name and the one-based index with an underscore, so gene name "G" and index 0
     * give "G_1". A null gene name yields "null_1" through string concatenation.
     */
    public static String getTranscriptFeatureName(String geneName, int transcriptIndex) {
        return geneName + "_" + (transcriptIndex + 1);
    }
    
    
}
