package com.zalvevio.genomics.base.algo.fusion.algo;

/**
 * Every method returns a fixed constant, so these are compile-time switches. Paired
 * include/exclude methods are defined through each other so they cannot disagree.
 */
public class FusionGeneSettings {
    
    /**
     * Yields true if fusion between one transcript and another transcript on the same gene 
     * should be reported 
     */
    public static boolean isIncludeSameGeneFusions() {
        return true;
    }
    
    public static boolean isExcludeSameGeneFusions() {
        return !isIncludeSameGeneFusions();
    }

    /**
     * Yields true if fusion between one transcript and another transcript on the same gene 
     * should be reported in reverse, i.e. transcript+gene1 -> transcript+gene2 AND 
     * transcript+gene2 -> transcript+gene1
     */
    public static boolean isIncludeSameGeneFusionsBackwards() {
        // Derived from the exclude flag, so that method is the single place to change this
        // behaviour.
        return !isExcludeSameGeneFusionsBackwards();
    }
    
    public static boolean isExcludeSameGeneFusionsBackwards() {
        return true;
    }

    /**
     * Yields true if fusion between one transcript and another transcript on the same gene 
     * should be reported only if both parts belong to the same transcript 
     */
    public static boolean isSameGeneFusionsMustBeSameTranscript() {
        return true;
    }
    
    /**
     * Yields true if an intron flanking the exon that contains the breakpoint
     * should be included in the transcript.<br/>
     * This is only relevant if 
     *  <tt>includeIntronBetweenExonAndBreakPoint() = false</tt>.
     */
    public static boolean includeFlankingIntrons() {
        return true;
    }

    /**
     * Yields true if an intron should be included between the exon which the
     * breakpoint inside and the part of the transcript containing right-hand part of the transcript.<br/>
     * This is only relevant if
     *  <tt>includeFlankingIntrons() = false</tt>.
     */
    public static boolean includeIntronBetweenExonAndBreakPoint() {
        return true;
    }

    /**
     * Intentionally empty marker method.
     */
    public static void assertUseMaxDistanceToExonAsMaxDanglingSplicedRead() {
    }
}
