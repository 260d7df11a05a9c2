/*
 * Turns progress through one chromosome's feature tracklet into genome-wide progress and reports
 * it to a ProgressCallback. The constructor places the tracklet's chromosome within the genome as
 * a share of total length. onProcessedFeature then moves within that share feature by feature, and
 * onProcessedTracklet jumps to the end of the share. Every reported value is mapped through
 * progressOffset + progressFraction * value, so a caller can confine this iteration to a sub-range
 * of a larger task.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;

public class FeatureTrackIterationProgressReporter {

    private final ProgressCallback progressCallback;
    private final double elapsedProgressBefore;
    private final double progressForThisTracklet;
    private final double progressFraction;
    private final double progressOffset;
    private final Integer featureCount;
    private int featureIteratedCount = 0;

    public FeatureTrackIterationProgressReporter(ProgressCallback progressCallback, Genome genome, FeatureTracklet tracklet, double progressFraction, double progressOffset) {
        this.progressCallback = progressCallback;

        long genomeLength = genome.getLength();
        long sumLengthOfPrecedingChromosomes = 0;
        Chromosome chr = tracklet.getChromosome();
        // Sums the lengths of the chromosomes iterated before this one; if the chromosome is never
        // matched, every chromosome's length is added.
        for(Chromosome prevChr : genome){
            if(chr.equals(prevChr)){
                break;
            }
            sumLengthOfPrecedingChromosomes += prevChr.getLength();
        }

        // Example: lengths 100, 200 and 300 with the tracklet on the third give
        // elapsedProgressBefore 0.5 and progressForThisTracklet 0.5. A zero-length genome leaves
        // both at 0 instead of dividing by zero.
        if(genomeLength > 0){
            this.elapsedProgressBefore = 1.0 * sumLengthOfPrecedingChromosomes / genomeLength;
            this.progressForThisTracklet = 1.0 * chr.getLength() / genomeLength;
        }else{
            this.elapsedProgressBefore = 0;
            this.progressForThisTracklet = 0;
        }

        this.progressFraction = progressFraction;
        this.progressOffset = progressOffset;

        // May be null when the tracklet does not know its count; then only whole-tracklet updates
        // are reported.
        this.featureCount = tracklet.getFeatureCountIfKnown();
    }

    /**
     * Uses the full range: fraction 1.0 and offset 0.0 report the unscaled value as it is.
     */
    public FeatureTrackIterationProgressReporter(ProgressCallback progressCallback, Genome genome, FeatureTracklet tracklet) {
        this(progressCallback, genome, tracklet, 1.0, 0.0);
    }

    public void onProcessedTracklet(){
        double unscaledProgress = elapsedProgressBefore + progressForThisTracklet;
        setUnscaledProgress(unscaledProgress);
    }

    public void onProcessedFeature(){
        featureIteratedCount++;
        if(featureCount == null){
            return;
        }
        // The mask is zero on every 256th feature. With 1024 features and the shares above,
        // feature 512 reports 0.5 + 0.5 * 512 / 1024 = 0.75.
        if((featureIteratedCount & 0xFF) == 0){ // adding one feature changes progress too little to be even displayed, so that's only updated once in a while
            double unscaledProgress = elapsedProgressBefore + progressForThisTracklet * featureIteratedCount / (double) featureCount;
            setUnscaledProgress(unscaledProgress);
        }
    }

    private void setUnscaledProgress(double unscaledProgress){
        // Example: fraction 0.5 and offset 0.25 turn an unscaled 1.0 into 0.75.
        double progress = progressOffset + progressFraction * unscaledProgress;
        progressCallback.setProgress(progress);
    }
}
