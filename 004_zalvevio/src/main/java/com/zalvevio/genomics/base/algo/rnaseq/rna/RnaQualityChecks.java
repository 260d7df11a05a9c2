/*
 * Turns RNA-seq mapping statistics into pass or fail verdicts. Each static method compares one
 * measured value with a fixed threshold, some only under a particular tool setting, and returns
 * either EvaluationResult.OK or a problem whose message ends in bulleted suggestions. The methods
 * share only the BULLET and PROBLEM_COLOR constants, so they can be called independently and in
 * any order.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.genomics.base.report.EvaluationResult;

import java.awt.Color;

/**
 * Quality checks for RNA.
 */
public final class RnaQualityChecks {

    /**
     * Placed after each "\n" in the messages so that every suggestion starts a new line behind a
     * bullet with a space on each side.
     */
    public static final String BULLET = " \u2022 ";
    /**
     * Public pink colour kept beside the messages; none of the checks here reads it.
     */
    public static final Color PROBLEM_COLOR = Color.PINK;

    /**
     * Expects a percentage on a 0 to 100 scale, as the ">40%" text shows, and a fraction such as
     * 0.45 never reaches the threshold. The test is strict, so 40.0 returns OK and 40.5 returns
     * the problem.
     */
    public static EvaluationResult checkBrokenPairRate(double brokenPairedPercentage) {
        if (brokenPairedPercentage > 40) {
            return EvaluationResult.createProblem(">40% of paired reads mapped as broken pairs. This could " +
                    "indicate problems with the tool settings, a low quality reference sequence, or incomplete " +
                    "gene/mRNA annotations. It could also indicate a more serious problem with the sample.\n"
                    + BULLET + "Check that the correct reference genome and " +
                    "any relevant gene/mRNA tracks have been provided.\n"
                    + BULLET + "Try re-running the tool with the \"Auto-detect paired distances\" option selected." +
                    "\n" + BULLET + "Check that the paired-end distances on the reads are set correctly. These are "
                    + "shown in the \"Element Information\" view on the reads. If these are correct, try re-running" +
                    " the tool without the \"Auto-detect paired distances\" option.\n"
                    + BULLET + "Try mapping the reads against possible contaminants. If the " +
                    "sample is contaminated, enrich for the target species before library preparation in future " +
                    "experiments.");
        }
        return EvaluationResult.OK;
    }


    /**
     * Strictly above 50, so 50.0 passes and 50.1 fails. A NaN input compares false and yields OK,
     * as in every other check here that takes a double.
     */
    public static EvaluationResult checkUnmappedRate(double unmappedPercentage) {
        if (unmappedPercentage > 50) {
            return EvaluationResult.createProblem(">50% of the reads did not map. If the correct reference genome" +
                    " has been selected, this could indicate a serious problem with the sample.\n" +
                    BULLET + "Check that the correct reference genome and any relevant gene/mRNA tracks have been " +
                    "provided.\n" + BULLET + "The mapping parameters may be too strict. Try resetting them to the " +
                    "default values.\n" + BULLET + "Try mapping the un-mapped reads against possible contaminants." +
                    " If the sample is contaminated, enrich for the target species before library preparation in" +
                    " future experiments.\n" + BULLET + "Library preparation may have failed. Check the quality of " +
                    "the sample RNA.");
        }
        return EvaluationResult.OK;
    }

    /**
     * The threshold is 15: 15.2 fails and 15 passes.
     */
    public static EvaluationResult checkRrnaRate(double rRNAPercentage) {
        if (rRNAPercentage > 15) {
            return EvaluationResult.createProblem(">15% of reads mapped to rRNA. This suggests that the poly-A"
                    + " enrichment / rRNA depletion protocol failed. This sample can still be used for differential "
                    + "expression and variant calling, but expression values such as TPM and RPKM may not be "
                    + "comparable to those of other samples.\n" + BULLET + "If an rRNA depletion kit has been used, "
                    + "check that the kit matches the species being studied.\n" + BULLET + "In future experiments, "
                    + "check for rRNA depletion prior to library preparation.");
        }
        return EvaluationResult.OK;
    }

    /**
     * 12.5 produces the problem, while exactly 10 does not.
     */
    public static EvaluationResult checkAdapterRate(double pairedTruncatedPercentage) {
        if (pairedTruncatedPercentage > 10) {
            return EvaluationResult.createProblem(">10% of paired-end reads are estimated to contain read-through " +
                    "adapters.\n" + BULLET + "Consider removing the adapters.\n" + BULLET +
                    "In future experiments, consider selecting fragments that are longer than the read size.");
        }
        return EvaluationResult.OK;
    }

    /**
     * Applies only under CORRELATION_AND_READCOUNT; under any other method every count, even zero,
     * returns OK. With that method 9999 reads fail and 10000 pass, because the test is strictly
     * less than.
     */
    public static EvaluationResult checkSpikeInReadCount(long spikeInReadCount, final RnaSeqInterpreter.SpikeInEvaluationMethod spikeInEvaluationMethod) {
        if (spikeInReadCount < 10000 && spikeInEvaluationMethod== RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT) {
            return EvaluationResult.createProblem("Fewer than 10000 reads mapped to spike-ins.\n" + BULLET + "Check" +
                    " that the correct spike-in sequences are specified.\n" + BULLET + "Consider using more spike-in" +
                    " mix in future experiments.");
        }
        return EvaluationResult.OK;
    }

    /**
     * Has the same method gate as the read-count check. The message calls the value R², and it is
     * compared with 0.8: 0.79 fails, 0.8 passes, and NaN passes because the comparison is false.
     */
    public static EvaluationResult checkSpikeInCorrelation(double spikeInCorrelation, final RnaSeqInterpreter.SpikeInEvaluationMethod spikeInEvaluationMethod) {
        if (spikeInCorrelation < 0.8 && spikeInEvaluationMethod== RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT) {
            return EvaluationResult.createProblem("The sample has poor correlation (R\u00B2 < 0.8) between known"
                    + " and measured spike-in concentrations. This may indicate problems with the spike-in protocol, "
                    + "or a more serious problem with the sample.\n" + BULLET + "Check that the correct spike-in file"
                    + " has been selected.\n" + BULLET + "Check the integrity of the sample RNA.");
        }
        return EvaluationResult.OK;
    }

    /**
     * Runs only under NUMBER_OF_DETECTED; under any other method the string is never read.
     */
    public static EvaluationResult checkSpikeInDetected(String nofDetected, final RnaSeqInterpreter.SpikeInEvaluationMethod spikeInEvaluationMethod) {
        if(spikeInEvaluationMethod== RnaSeqInterpreter.SpikeInEvaluationMethod.NUMBER_OF_DETECTED) {
            // The string has the form "detected/total". Splitting "3/92" gives "3" and "92". A
            // string without a slash leaves one element, so reading index 1 throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part makes parseInt throw
            // NumberFormatException.
            final String[] splitted = nofDetected.split("/");
            final int nDetected = Integer.parseInt(splitted[0]);
            final int nTotal = Integer.parseInt(splitted[1]);

            // Zero detected is tested before the fewer-than-five rule, so "0/92" gets the "No
            // spike-ins" message.
            if (nDetected == 0) {
                return EvaluationResult.createProblem("No spike-ins were detected.\n" + BULLET + "Check" +
                        " that the correct spike-in sequences are specified.\n" + BULLET + "Consider using more spike-in"
                        + " mix in future experiments.");
            } else if(nDetected<5 && nTotal > nDetected){
                // Reached when 1 to 4 spike-ins were detected and some were missed, so "3/92"
                // fails. "4/4" passes because all of them were found, and "7/92" passes because at
                // least five were found.
                return EvaluationResult.createProblem("Fewer than 5 spike-ins were detected and some spike-ins were" +
                        " not detected.\n" + BULLET + "Check" +
                        " that the correct spike-in sequences are specified.\n" + BULLET + "Consider using more spike-in"
                        + " mix in future experiments.");
            }
        }
        return EvaluationResult.OK;
    }

    /**
     * Can fail only when the setting is BOTH_STRANDS and more than 90 percent of reads share one
     * orientation; the Forward and Reverse settings always return OK here.
     */
    public static EvaluationResult checkOrientationBias(double percentage, RnaSeqInterpreter.StrandSpecific strandSpecific) {
        if(strandSpecific== RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS && percentage > 90) {
            return EvaluationResult.createProblem(">90% of reads were mapped in the same orientation. Consider"
                    + " re-running the tool with a strand specific setting (\"Forward\"/\"Reverse\").");
        }
        return EvaluationResult.OK;
    }

    /**
     * Mirrors the orientation check: only the Forward and Reverse settings can fail, when more
     * than 25 percent of reads were filtered away; the Both setting always returns OK.
     */
    public static EvaluationResult checkStrandFilteredReads(double percentage, RnaSeqInterpreter.StrandSpecific strandSpecific) {
        if(strandSpecific== RnaSeqInterpreter.StrandSpecific.FORWARD || strandSpecific== RnaSeqInterpreter.StrandSpecific.REVERSE) {
            if(percentage > 25) {
                return EvaluationResult.createProblem("> 25% of reads were filtered away due to the strand specific"
                        + " setting.\n" + BULLET + "If a strand-specific protocol has not been used, re-run the tool " +
                        "with strand specific setting \"Both\".\n" + BULLET + "If a strand-specific protocol " +
                        "has been used, library preparation may have failed.");
            }
        }
        return EvaluationResult.OK;
    }

    /**
     * The threshold is 40; the 10000 bp feature length appears only in the message, not in this
     * comparison.
     */
    public static EvaluationResult checkLongFeatureRate(double longFeatureMapped){
        if (longFeatureMapped > 40) {
            return EvaluationResult.createProblem(">40% of reads map to features longer than 10000 bp. This can"
                    + " happen if no mRNA track has been provided for a species that has mRNA splicing."
                    + "\n" + BULLET + "If splice structure is present in the organism being studied,"
                    + " re-run the tool with an mRNA track.");
        }
        return EvaluationResult.OK;
    }

    /**
     * Compares the measured 3' share with the expected bias passed in. UNBIASED with more than 25
     * reports a strong bias, and THREE_PRIME with 25 or less reports that the bias is missing.
     * Exactly 25 passes under UNBIASED but fails under THREE_PRIME. Any other expected value, or a
     * NaN share, returns OK.
     */
    public static EvaluationResult checkCoverageBias(double threePrimeCoverage,
                                                     RnaSeqInterpreter.CoverageBias coverageBias) {

        if (threePrimeCoverage> 25 && coverageBias==RnaSeqInterpreter.CoverageBias.UNBIASED) {
            return EvaluationResult.createProblem("The sample has a strong 3' coverage bias. Care should be taken in"
                    + " interpreting downstream results: variants may not be called in low coverage regions, and TPM or"
                    + " RPKM values may be unreliable.\n" + "" + BULLET + "This is expected for some"
                    + " end-sequencing protocols.\n" + BULLET + "Bias may occur if low quality RNA has been selected" +
                    " by poly-A enrichment. Future experiments may benefit from using an rRNA depletion protocol.");

        } else if(threePrimeCoverage<= 25 && coverageBias==RnaSeqInterpreter.CoverageBias.THREE_PRIME) {
            return EvaluationResult.createProblem("The sample does not have the expected 3' coverage bias. Care should"
                    + " be taken in interpreting downstream results: library preparation may have failed, or many reads"
                    + " may come from transcripts that are shorter than the read length");
        }
        return EvaluationResult.OK;
    }
}
