package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a file name into sample, lane and read parts; lane or read may be null when found by the
 * fallback.
 */
public class IlluminaNameDecomposition {

    /**
     * Matches the file name convention used by Illumina paired-end Fastq file names.
     * The file name format is SampleName_S#_L###_R#_### - i.e. mouse-poo_S4_L001_R2_001.fastq.gz
     */
    private static final Pattern ILLUMINA_FILE_PATTERN =
            Pattern.compile("(.*?)_(L[0-9][0-9][0-9])_([RI][0-9])_[0-9][0-9][0-9]");

    // matches e.g. _R1 - the [RI] indicates it is used for both paired and index files
    private static final Pattern ILLUMINA_FILE_READ_PATTERN =
            Pattern.compile("_([RI][0-9])");

    // matches e.g. _L001, with any number of digits
    private static final Pattern ILLUMINA_FILE_LANE_PATTERN =
            Pattern.compile("_(L[0-9]+)");


    private final String sample;
    private final String lane;
    private final String read;

    public IlluminaNameDecomposition(String sample, String lane, String read) {
        this.sample = sample;
        this.lane = lane;
        this.read = read;
    }

    public String getSample() {
        return sample;
    }

    public String getLane() {
        return lane;
    }

    public String getRead() {
        return read;
    }

    @Override
    public String toString() {
        // A missing lane or read prints as "null".
        return sample + "-" + lane + "-" + read;
    }

    public static IlluminaNameDecomposition tryGetFromFileName(String fileName) {
        // The lazy sample group with find() takes the first match, e.g.
        // "mouse-poo_S4_L001_R2_001.fastq.gz" gives sample "mouse-poo_S4", lane "L001" and read
        // "R2".
        Matcher m = ILLUMINA_FILE_PATTERN.matcher(fileName);
        if (m.find()) {
            String sample = m.group(1);
            String lane = m.group(2);
            String read = m.group(3);
            return new IlluminaNameDecomposition(sample, lane, read);
        } else {
            // try guessing from filename
            String objectName = NgsImportHelper.getObjectName(fileName);
            String read = null;
            String lane = null;
            // The read tag is removed before the lane is searched, so the lane comes from the
            // remainder; each takes its last occurrence, e.g. an object name "x_L12_R1" gives read
            // "R1", lane "L12" and sample "x".
            Pair<String, String> nameRemainderAndR = getLastMatchingGroup1AndInputWithoutMatching(objectName, ILLUMINA_FILE_READ_PATTERN);
            if (nameRemainderAndR != null) {
                read = nameRemainderAndR.left();
                objectName = nameRemainderAndR.right();
            }
            Pair<String, String> nameRemainderAndL = getLastMatchingGroup1AndInputWithoutMatching(objectName, ILLUMINA_FILE_LANE_PATTERN);
            if (nameRemainderAndL != null) {
                lane = nameRemainderAndL.left();
                objectName = nameRemainderAndL.right();
            }
            // Null when neither tag is present, so callers must handle null.
            if (read != null || lane != null) {
                return new IlluminaNameDecomposition(objectName, lane, read);
            } else {
                return null;
            }
        }
    }

    /**
     * Finds the last match of the given pattern, assuming that the first group within the pattern
     * captures the interesting content.
     * Then returns that interesting content, plus the rest of the input with that last match removed.
     * E.g. given input artifact_S1_L008_R1_001_L032_R1-ins.bam and pattern _(R[0-9]), returns (R1, artifact_S1_L008_R1_001_L032-ins.bam).
     */
    private static Pair<String, String> getLastMatchingGroup1AndInputWithoutMatching(String input, Pattern pattern) {
        String matchingGroup1 = null;
        Matcher matcher = pattern.matcher(input);
        int startIndex = -1;
        int endIndex = -1;
        while (matcher.find()) {
            startIndex = matcher.start();
            endIndex = matcher.end();
            matchingGroup1 = matcher.group(1);
        }
        // The pattern did not match anywhere in the input.
        if (startIndex == -1) {
            return null;
        }
        // Only the last match is cut out; earlier matches stay in the remainder.
        return Pair.of(matchingGroup1, input.substring(0, startIndex) + input.substring(endIndex));
    }
}
