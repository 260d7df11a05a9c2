/*
 * Builds an expression-annotated Feature for one gene from counts and expression measures set
 * beforehand. Callers chain the setters, each of which returns this, and then call done to produce
 * the Feature. The transcript count doubles as a switch: left at -1, done writes only the
 * gene-level annotations, while any other value adds the transcript, exon, exon-exon and intron
 * columns. Region and the expression-value choice must be set before done, because done reads the
 * region size and switches on the choice.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

import java.util.LinkedHashSet;
import java.util.Set;

public class GeneExpressionValue {

    private String name;
    private Region region;
    private int exonLength;
    private double rpkm;
    /**
     * -1 means transcript data was never supplied and suppresses the transcript-level block in
     * done.
     */
    private int transcriptCount = -1;
    private int detectedTranscripts;
    private int exons;
    private int totalCount;
    private int uniqueCount;
    private int sharedCount;
    private int uniqueExonCount;
    private int sharedExonCount;
    private int uniqueExonExonCount;
    private int sharedExonExonCount;
    private int uniqueIntronCount;
    private int sharedIntronCount;
    private double tpm;
    private RnaSeqInterpreter.ExpressionValue expressionValue;
    /**
     * A LinkedHashSet, so the annotations are written in the order the caller's set iterates them,
     * and entries equal to each other are kept once.
     */
    private final Set<ClcKeyValue> recognizedAnnotations = new LinkedHashSet<>();
        
    /**
     * The flag only changes what UNIQUE_COUNTS reports. A null region or a null expression-value
     * choice throws NullPointerException here.
     */
    public Feature done(boolean hasTranscript) {
        Feature feature = new Feature(name,region,"Expression");
        feature.addAnnotation(SampleColumnEnum.GENE_LENGTH.getName(), region.getSize());
        // Unique exon hits combine single-exon and exon-exon hits, e.g. 10 + 4 = 14.
        int uniqueHitsExon = uniqueExonCount+uniqueExonExonCount;
        // With 3 shared exon and 3 shared exon-exon hits added to 14 unique, the total is 20.
        int totalHitsExon = uniqueHitsExon+sharedExonCount+sharedExonExonCount;
        int totalHitsGene = uniqueCount+sharedCount;
        // Only these four choices add an "Expression values" entry; a constant not listed here
        // adds none.
        switch(expressionValue) {
            case TPM:
               feature.addAnnotation("Expression values", tpm);
               break;
            case RPKM:
               feature.addAnnotation("Expression values", rpkm);
               break;
            case TOTAL_COUNTS:
               feature.addAnnotation("Expression values", totalCount);
               break;
            case UNIQUE_COUNTS:
               // With transcripts, the exon-based unique count (14 in the example above) is used;
               // without them, the gene's unique count.
               feature.addAnnotation("Expression values", hasTranscript ? uniqueHitsExon :  uniqueCount);
               break;
         }               
        feature.addAnnotation(SampleColumnEnum.TPM.getName(), tpm);
        feature.addAnnotation(SampleColumnEnum.RPKM.getName(), rpkm);         
        // Recognized annotations come after TPM and RPKM and before the hit counts, so their
        // position among the annotations is fixed.
        for(ClcKeyValue keyValue:recognizedAnnotations) {
            feature.addAnnotation(keyValue.getKey(), keyValue.getValue());
        }
        feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_GENE.getName(), uniqueCount);
        feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_GENE.getName(), uniqueCount + sharedCount);
        
        // Runs for any transcript count other than the -1 default, including 0.
        if(transcriptCount != -1) {
            feature.addAnnotation(SampleColumnEnum.TRANSSCRIPTS.getName(),transcriptCount);
            feature.addAnnotation(SampleColumnEnum.DETECTED_TRANSCRIPTS.getName(), detectedTranscripts);
            feature.addAnnotation(SampleColumnEnum.EXON_LENGTH.getName(),exonLength);
            feature.addAnnotation(SampleColumnEnum.EXONS.getName(),exons);
            feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_EXON.getName(),uniqueHitsExon);
            feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_EXON.getName(),totalHitsExon); // Includes the UNIQUE_HITS_EXON
            // 14 / 20 gives 0.7; when both counts are 0, double division gives NaN rather than
            // throwing.
            feature.addAnnotation(SampleColumnEnum.RATIO_UNIQUE_TO_TOTAL_HITS_EXON.getName(),(double)uniqueHitsExon/(double)totalHitsExon);
            feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_EXON_EXON.getName(),uniqueExonExonCount);
            feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_EXON_EXON.getName(),uniqueExonExonCount+sharedExonExonCount); // Includes the UNIQUE_HITS_EXON_EXON
            int totalHitsIntron = uniqueIntronCount + sharedIntronCount;
            feature.addAnnotation(SampleColumnEnum.UNIQUE_HITS_INTRON.getName(), uniqueIntronCount);
            feature.addAnnotation(SampleColumnEnum.TOTAL_HITS_INTRON.getName(), totalHitsIntron);
            // The divisor is the gene's unique plus shared hits, not the exon total; e.g. 5 intron
            // hits out of 50 gene hits gives 0.1, and 0 / 0 gives NaN.
            feature.addAnnotation(SampleColumnEnum.RATIO_INTRON_TO_TOTAL_HITS_EXON.getName(), (double)totalHitsIntron/(double)totalHitsGene);
        }
        return feature;
    }

    /**
     * Replaces rather than appends; passing null leaves the set empty. The given set's elements
     * are copied, so later changes to that set do not affect this object.
     */
    public GeneExpressionValue setRecognizedAnnotations(Set<ClcKeyValue> annotations) {
        this.recognizedAnnotations.clear();
        if(annotations != null) {
            this.recognizedAnnotations.addAll(annotations);
        }
        return this;
    }

    public GeneExpressionValue setName(String name) {
        this.name = name;
        return this;
    }

    public GeneExpressionValue setRegion(Region region) {
        this.region = region;
        return this;
    }

    public GeneExpressionValue setExonLength(int exonLength) {
        this.exonLength = exonLength;
        return this;
    }

    public GeneExpressionValue setRpkm(double rpkm) {
        this.rpkm = rpkm;
        return this;
    }

    public GeneExpressionValue setTranscriptCount(int transcriptCount) {
        this.transcriptCount = transcriptCount;
        return this;
    }

    public GeneExpressionValue setDetectedTranscripts(int detectedTranscripts) {
        this.detectedTranscripts = detectedTranscripts;
        return this;
    }

    public GeneExpressionValue setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public GeneExpressionValue setUniqueCount(int uniqueCount) {
        this.uniqueCount = uniqueCount;
        return this;
    }

    public GeneExpressionValue setSharedCount(int sharedCount) {
        this.sharedCount = sharedCount;
        return this;
    }

    public GeneExpressionValue setExons(int exons) {
        this.exons = exons;
        return this;
    }

    public GeneExpressionValue setUniqueExonCount(int uniqueExonCount) {
        this.uniqueExonCount = uniqueExonCount;
        return this;
    }

    public GeneExpressionValue setSharedExonCount(int sharedExonCount) {
        this.sharedExonCount = sharedExonCount;
        return this;
    }

    public GeneExpressionValue setUniqueExonExonCount(int uniqueExonExonCount) {
        this.uniqueExonExonCount = uniqueExonExonCount;
        return this;
    }

    public GeneExpressionValue setSharedExonExonCount(int sharedExonExonCount) {
        this.sharedExonExonCount = sharedExonExonCount;
        return this;
    }

    public GeneExpressionValue setUniqueIntronCount(int uniqueIntronCount) {
        this.uniqueIntronCount = uniqueIntronCount;
        return this;
    }

    public GeneExpressionValue setSharedIntronCount(int sharedIntronCount) {
        this.sharedIntronCount = sharedIntronCount;
        return this;
    }

    public GeneExpressionValue setExpressionValue(RnaSeqInterpreter.ExpressionValue value) {
        this.expressionValue = value;
        return this;
    }

    public GeneExpressionValue setTpm(double tpm) {
        this.tpm = tpm;
        return this;
    }

}
