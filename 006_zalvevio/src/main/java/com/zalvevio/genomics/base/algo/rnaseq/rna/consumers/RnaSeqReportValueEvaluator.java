/*
 * Turns single QC measurements from an RNA-Seq run into EvaluationResult values for the report.
 * Each static method compares one number, sometimes together with the tool setting it depends on,
 * against a fixed threshold. It returns either EvaluationResult.OK or a problem carrying a
 * headline and newline-separated suggestion bullets. The methods share no state, only the string
 * constants, so they can be called in any order. Percentages are compared on a 0 to 100 scale, and
 * every threshold test is strict.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.clc.report.combine.EvaluationResult;

import java.awt.Color;

public final class RnaSeqReportValueEvaluator {

    /**
     * Space, bullet character, space; put in front of each suggestion line so problem texts render
     * as bullet lists.
     */
    public static final String ITEM_PREFIX = " \u2022 ";

    public static final Color PROBLEM_COLOR = Color.PINK;

    /**
     * Percentage used only by evaluatePercentageOfReadsMappedForwardReverse; its warning text
     * states the same 90%, so the two must be changed together.
     */
    private static final double
            READS_MAPPED_SAME_ORIENTATION_THRESHOLD = 90;

    private static final String PERCENTAGE_OF_READS_MAPPED_SAME_ORIENTATION_WARNING
        = ">90% of reads were mapped in the same orientation."
        + " Consider re-running the tool with a strand specific setting (\"Forward\"/\"Reverse\").";

    /**
     * Shared troubleshooting bullets that both spike-in count checks append after their own
     * headline.
     */
    private static final String FEW_SPIKE_INS_DETECTED_TROUBLESHOOTING
        = ITEM_PREFIX + "Check that the correct spike-in sequences are specified.\n"
        + ITEM_PREFIX + "Consider using more spike-in mix in future experiments.";

    public static EvaluationResult evaluateBrokenPairsPercentage(RnaSeqInterpreter.PairedReadsCountingScheme pairedReadsCountingScheme, double percentage){
        // Broken pairs above 40% are a problem unless the counting scheme is ONE_TWO; exactly 40.0
        // is OK, and 55.0 under any other scheme yields the problem.
        if (percentage > 40.0 && pairedReadsCountingScheme != RnaSeqInterpreter.PairedReadsCountingScheme.ONE_TWO) {
            return EvaluationResult.createProblem(
                ">40% of paired reads mapped as broken pairs. This could indicate problems with the tool settings, a low quality reference sequence, or incomplete gene/mRNA annotations. " +
                    "It could also indicate a more serious problem with the sample.\n"
                    + ITEM_PREFIX + "Check that the correct reference genome and any relevant gene/mRNA tracks have been provided.\n"
                    + ITEM_PREFIX + "Try re-running the tool with the \"Auto-detect paired distances\" option selected.\n"
                    + ITEM_PREFIX + "Check that the paired-end distances on the reads are set correctly. These are shown in the \"Element Information\" view on the reads. If these are correct, try re-running the tool without the \"Auto-detect paired distances\" option.\n"
                    + ITEM_PREFIX + "Try mapping the reads against possible contaminants. If the sample is contaminated, enrich for the target species before library preparation in future experiments."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateReadsNotMappedPercentage(double percentage){
        // Problem only when strictly more than half of the reads are unmapped; a fraction such as
        // 0.6 would never trigger it because the scale is 0 to 100.
        if (percentage > 50.0) {
            return EvaluationResult.createProblem(
                ">50% of the reads did not map. If the correct reference genome has been selected, this could indicate a serious problem with the sample.\n"
                    + ITEM_PREFIX + "Check that the correct reference genome and any relevant gene/mRNA tracks have been provided.\n"
                    + ITEM_PREFIX + "The mapping parameters may be too strict. Try resetting them to the default values.\n"
                    + ITEM_PREFIX + "Try mapping the un-mapped reads against possible contaminants. If the sample is contaminated, enrich for the target species before library preparation in future experiments.\n"
                    + ITEM_PREFIX + "Library preparation may have failed. Check the quality of the sample RNA."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateRrnaBiotypePercentage(double percentage){
        // An rRNA share over 15% reports a problem; 15.0 itself passes.
        if (percentage > 15.0) {
            return EvaluationResult.createProblem(
                ">15% of reads mapped to rRNA. This suggests that the poly-A enrichment / rRNA depletion protocol failed." +
                    " This sample can still be used for differential expression and variant calling, but expression values such as TPM and RPKM may not be comparable to those of other samples.\n"
                    + ITEM_PREFIX + "If an rRNA depletion kit has been used, check that the kit matches the species being studied.\n"
                    + ITEM_PREFIX + "In future experiments, check for rRNA depletion prior to library preparation."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateReadThroughAdapterPercentage(double percentage){
        // A read-through adapter estimate over 10% reports a problem; 10.0 itself passes.
        if (percentage > 10.0) {
            return EvaluationResult.createProblem(
                ">10% of paired-end reads are estimated to contain read-through adapters.\n"
                    + ITEM_PREFIX + "If the starts of the reads have been trimmed (5' trim), consider ignoring this warning.\n"
                    + ITEM_PREFIX + "Consider removing the adapters.\n"
                    + ITEM_PREFIX + "In future experiments, consider selecting fragments that are longer than the read size."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateNumberOfReadsMappedToSpikeIns(long numberOfReadsMappedToSpikeIns, RnaSeqInterpreter.SpikeInEvaluationMethod evaluationMethod){
        // Checked only under CORRELATION_AND_READCOUNT: with that method 9999 reads is a problem
        // and 10000 is OK, and any other method gives OK.
        if(numberOfReadsMappedToSpikeIns < 10000 && evaluationMethod == RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT) {
            return EvaluationResult.createProblem("Fewer than 10000 reads mapped to spike-ins.\n" + FEW_SPIKE_INS_DETECTED_TROUBLESHOOTING);
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateSpikeInCorrelation(double spikeInCorrelation, RnaSeqInterpreter.SpikeInEvaluationMethod evaluationMethod){
        // Also limited to CORRELATION_AND_READCOUNT; an R² of 0.79 fails and 0.8 passes.
        if (spikeInCorrelation < 0.8 && evaluationMethod == RnaSeqInterpreter.SpikeInEvaluationMethod.CORRELATION_AND_READCOUNT) {
            return EvaluationResult.createProblem(
                "The sample has poor correlation (R\u00b2 < 0.8) between known and measured spike-in concentrations." +
                    " This may indicate problems with the spike-in protocol, or a more serious problem with the sample.\n"
                    + ITEM_PREFIX + "Check that the correct spike-in file has been selected.\n"
                    + ITEM_PREFIX + "Check the integrity of the sample RNA."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateNumberOfDetectedSpikeIns(String detectedSpikeIns, RnaSeqInterpreter.SpikeInEvaluationMethod evaluationMethod){
        if (evaluationMethod == RnaSeqInterpreter.SpikeInEvaluationMethod.NUMBER_OF_DETECTED) {
            // Expects text of the form detected/total, e.g. "3/8"; text without a slash or with
            // non-numeric parts throws ArrayIndexOutOfBoundsException or NumberFormatException
            // instead of returning a result.
            String[] splitAtSlash = detectedSpikeIns.split("/");
            int numberOfDetected = Integer.parseInt(splitAtSlash[0]);
            int total = Integer.parseInt(splitAtSlash[1]);
            // Zero detected is tested before the low-count rule, so "0/8" gets the no-spike-ins
            // message rather than the fewer-than-5 one.
            if (numberOfDetected == 0) {
                return EvaluationResult.createProblem("No spike-ins were detected.\n" + FEW_SPIKE_INS_DETECTED_TROUBLESHOOTING);
            } else if (numberOfDetected < 5 && total > numberOfDetected) {
                return EvaluationResult.createProblem("Fewer than 5 spike-ins were detected and some spike-ins were not detected.\n" + FEW_SPIKE_INS_DETECTED_TROUBLESHOOTING);
            }
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluatePercentageOfReadsMappedForwardReverse(double percentage, RnaSeqInterpreter.StrandSpecific strandSpecificSetting){
        // Applies only to the BOTH_STRANDS setting: more than 90% of reads in one orientation
        // points to a strand-specific library, so the message suggests Forward or Reverse.
        if (strandSpecificSetting == RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS && percentage > READS_MAPPED_SAME_ORIENTATION_THRESHOLD) {
            return EvaluationResult.createProblem(PERCENTAGE_OF_READS_MAPPED_SAME_ORIENTATION_WARNING);
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluatePercentageOfReadsOnlyMappedToWrongStrand(double percentage, RnaSeqInterpreter.StrandSpecific strandSpecificSetting) {
        // The reverse check for FORWARD or REVERSE settings: more than 25% of reads filtered away
        // by the strand rule is a problem, so 25 itself passes.
        if ((strandSpecificSetting == RnaSeqInterpreter.StrandSpecific.FORWARD || strandSpecificSetting == RnaSeqInterpreter.StrandSpecific.REVERSE) && percentage > 25) {
            return EvaluationResult.createProblem(
                "> 25% of reads were filtered away due to the strand specific setting.\n"
                    + ITEM_PREFIX + "If a strand-specific protocol has not been used, re-run the tool with strand specific setting \"Both\".\n"
                    + ITEM_PREFIX + "If a strand-specific protocol has been used, library preparation may have failed."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluatePercentageOfReadsMappedToFeaturesLongerThan10000(double percentage) {
        // Not tied to any setting; more than 40% of reads on features longer than 10000 bp reports
        // a problem.
        if(percentage > 40){
            return EvaluationResult.createProblem(
                ">40% of reads map to features longer than 10000 bp." +
                    " This can happen if no mRNA track has been provided for a species that has mRNA splicing.\n"
                    + ITEM_PREFIX + "If splice structure is present in the organism being studied, re-run the tool with an mRNA track."
            );
        }
        return EvaluationResult.OK;
    }

    public static EvaluationResult evaluateFeatureLengthCoverageBias(double biasValue, RnaSeqInterpreter.CoverageBias coverageBias) {
        // Compares the measured 3' bias with the expected one: above 25 with UNBIASED warns of
        // unexpected bias, while 25 or less with THREE_PRIME warns that the bias is missing. For
        // example, 30 with UNBIASED is a problem, 30 with THREE_PRIME is OK, and any other
        // CoverageBias value always returns OK.
        if(biasValue > 25.0 && coverageBias == RnaSeqInterpreter.CoverageBias.UNBIASED) {
            return EvaluationResult.createProblem(
                "The sample has a strong 3' coverage bias. Care should be taken in interpreting downstream results:" +
                    " variants may not be called in low coverage regions, and TPM or RPKM values may be unreliable.\n"
                    + ITEM_PREFIX + "This is expected for some end-sequencing protocols.\n"
                    + ITEM_PREFIX + "Bias may occur if low quality RNA has been selected by poly-A enrichment." +
                    " Future experiments may benefit from using an rRNA depletion protocol."
            );
        }
        else if(biasValue <= 25.0 && coverageBias == RnaSeqInterpreter.CoverageBias.THREE_PRIME) {
            return EvaluationResult.createProblem(
                "The sample does not have the expected 3' coverage bias. Care should be taken in interpreting downstream results:" +
                    " library preparation may have failed, or many reads may come from transcripts that are shorter than the read length"
            );
        }
        return EvaluationResult.OK;
    }

}
