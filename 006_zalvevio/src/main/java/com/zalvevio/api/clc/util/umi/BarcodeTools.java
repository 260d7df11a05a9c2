/*
 * Reads and writes barcode-related annotations on BasicSequence objects under the string keys
 * declared below, and works out alignment start positions that take unaligned read ends into
 * account. Byte-array and int-array getters hand back clones, so callers cannot change a stored
 * array through a returned value. The source-level checks sample the first few sequences of a
 * sequence collection or read mapping and apply a predicate to each. getLogicalStartPosition does
 * the position arithmetic for single and paired-end alignments, and the comparator orders
 * alignments by these positions for the read numbers that carry the UMI.
 */
package com.zalvevio.api.clc.util.umi;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class BarcodeTools {

    /**
     * Annotation keys shared by every getter and setter here; a getter only finds a value stored
     * under the identical string, so renaming a key splits readers from writers.
     */
    public static final String MOL_BARCODE_PREFIX_CUTOFF = "MOL_BARCODE_PREFIX_CUTOFF";
    public static final String MOL_BARCODE_PREFIX_CUTOFF_QS = "MOL_BARCODE_PREFIX_CUTOFF_QS";
    public static final String MOL_BARCODE_ID = "MOL_BARCODE_ID";
    public static final String MOL_BARCODE_GROUP_SIZE = "MOL_BARCODE_GROUP_SIZE";
    public static final String MOL_IS_SUPER_READS = "MOL_IS_SUPER_READS";
    public static final String MOL_BARCODE_RAW_READS_COVERAGE = "MOL_BARCODE_RAW_READS_COVERAGE";
    public static final String MOL_BARCODE_RAW_READS_AGREE = "MOL_BARCODE_RAW_READS_AGREE";
    public static final String MOL_BARCODE_DUPLEX_TAG = "MOL_BARCODE_DUPLEX_TAG";
    public static final String MOL_BARCODE_READ_NUMBERS_WITH_UMI = "MOL_BARCODE_READ_NUMBERS_WITH_UMI";

    private BarcodeTools() {
    }

    /**
     * Returns null when the annotation is absent; a value of another type under this key makes the
     * cast throw ClassCastException.
     */
    public static byte[] getBarcode(BasicSequence sequence) {
        byte[] barcode = (byte[]) sequence.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF);
        return barcode == null ? null : barcode.clone();
    }

    public static boolean hasBarcode(BasicSequence bs) {
        return bs.hasAnnotation(MOL_BARCODE_PREFIX_CUTOFF);
    }

    public static byte[] getBarcodeQs(BasicSequence sequence) {
        byte[] barcodeQs = (byte[]) sequence.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS);
        return barcodeQs == null ? null : barcodeQs.clone();
    }

    /**
     * Barcode and quality bytes are written as a pair from copies of the inputs, so later changes
     * to the caller's arrays do not reach the annotations.
     */
    public static void setBarcode(BasicSequence sequence, byte[] barcode, byte[] qs) {
        sequence.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF, barcode == null ? null : barcode.clone());
        sequence.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS, qs == null ? null : qs.clone());
    }

    public static Long getBarcodeId(BasicSequence sequence) {
        return (Long) sequence.getAnnotation(MOL_BARCODE_ID);
    }

    public static void setBarcodeId(BasicSequence sequence, Long barcodeId) {
        sequence.addAnnotation(MOL_BARCODE_ID, barcodeId);
    }

    /**
     * The int is boxed to Integer, matching the cast in getBarcodeGroupSize, which returns null
     * when no size was set.
     */
    public static void setBarcodeGroupSize(BasicSequence sequence, int barcodeGroupSize) {
        sequence.addAnnotation(MOL_BARCODE_GROUP_SIZE, barcodeGroupSize);
    }

    public static Integer getBarcodeGroupSize(BasicSequence sequence) {
        return (Integer) sequence.getAnnotation(MOL_BARCODE_GROUP_SIZE);
    }

    /**
     * True only when each sampled sequence carries a barcode annotation; see the two
     * checkFirstFewSequencesFor variants for how the sample is taken and what an empty source
     * returns.
     */
    public static boolean isBarcodesHidden(BasicSequenceAccessible source) {
        return checkFirstFewSequencesFor(source, seq -> getBarcode(seq) != null);
    }

    public static boolean isBarcodesHidden(ReadMappingObject source) {
        return checkFirstFewSequencesFor(source, seq -> getBarcode(seq) != null);
    }

    public static boolean isBarcodesGrouped(BasicSequenceAccessible source) {
        return checkFirstFewSequencesFor(source, seq -> getBarcodeId(seq) != null);
    }

    public static boolean isBarcodesGrouped(ReadMappingObject source) {
        return checkFirstFewSequencesFor(source, seq -> getBarcodeId(seq) != null);
    }

    public static byte[] getDuplexTag(BasicSequence sequence) {
        byte[] tag = (byte[]) sequence.getAnnotation(MOL_BARCODE_DUPLEX_TAG);
        return tag == null ? null : tag.clone();
    }

    /**
     * Writes the barcode, its quality bytes and the duplex tag together, each copied from the
     * input and each null when the input is null.
     */
    public static void setBarcodeAndDuplexTag(BasicSequence sequence, byte[] barcode, byte[] qs, byte[] tag) {
        sequence.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF, barcode == null ? null : barcode.clone());
        sequence.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS, qs == null ? null : qs.clone());
        sequence.addAnnotation(MOL_BARCODE_DUPLEX_TAG, tag == null ? null : tag.clone());
    }

    public static boolean hasQualityScores(BasicSequenceAccessible source) {
        return checkFirstFewSequencesFor(source, TraceDataTools::hasQualityScores);
    }

    public static boolean hasQualityScores(ReadMappingObject source) {
        return checkFirstFewSequencesFor(source, TraceDataTools::hasQualityScores);
    }

    /**
     * The stored array is read and cloned on each call, so repeated calls allocate a new array
     * each time.
     */
    public static int[] getRawReadsCoveragePerBase(BasicSequence sequence) {
        int[] rawReadsCoveragePerBase = (int[]) sequence.getAnnotation(MOL_BARCODE_RAW_READS_COVERAGE);
        return rawReadsCoveragePerBase == null ? null : rawReadsCoveragePerBase.clone();
    }

    public static void setRawReadsCoveragePerBase(BasicSequence sequence, int[] rawReadsCoveragePerBase) {
        sequence.addAnnotation(MOL_BARCODE_RAW_READS_COVERAGE, rawReadsCoveragePerBase);
    }

    public static int[] getRawReadsAgreementPerBase(BasicSequence sequence) {
        int[] rawReadsAgreePerBase = (int[]) sequence.getAnnotation(MOL_BARCODE_RAW_READS_AGREE);
        return rawReadsAgreePerBase == null ? null : rawReadsAgreePerBase.clone();
    }

    public static void setRawReadsAgreementPerBase(BasicSequence sequence, int[] rawReadsAgreePerBase) {
        sequence.addAnnotation(MOL_BARCODE_RAW_READS_AGREE, rawReadsAgreePerBase);
    }

    public static boolean hasReadNumbersWithUmi(BasicSequence sequence) {
        return sequence.getAnnotation(MOL_BARCODE_READ_NUMBERS_WITH_UMI) != null;
    }

    /**
     * Decodes the integer written by setReadNumbersWithUmi: 1 gives [1], 2 gives [2], 3 gives [1,
     * 2]. A null sequence, a missing annotation, a non-Integer value or any other number falls
     * back to [2]. Every returned list comes from List.of and is immutable.
     */
    public static List<Integer> getReadNumbersWithUmi(BasicSequence sequence) {
        if (sequence != null) {
            Object readNumbers = sequence.getAnnotation(MOL_BARCODE_READ_NUMBERS_WITH_UMI);
            if (readNumbers instanceof Integer) {
                int readNumbersInt = (int) readNumbers;
                if (readNumbersInt == 1) return List.of(1);
                if (readNumbersInt == 2) return List.of(2);
                if (readNumbersInt == 3) return List.of(1, 2);
            }
        }
        return List.of(2);
    }

    /**
     * The old value is removed first, so passing null clears the annotation. Only [1], [2] and [1,
     * 2] are accepted, and order matters: [2, 1] throws. Because removal happens before
     * validation, a rejected list still leaves the annotation cleared.
     */
    public static void setReadNumbersWithUmi(BasicSequence sequence, List<Integer> readNumbers) {
        sequence.removeAnnotation(MOL_BARCODE_READ_NUMBERS_WITH_UMI);
        if (readNumbers != null) {
            int readNumbersInt;
            if (readNumbers.equals(List.of(1))) readNumbersInt = 1;
            else if (readNumbers.equals(List.of(2))) readNumbersInt = 2;
            else if (readNumbers.equals(List.of(1, 2))) readNumbersInt = 3;
            else throw new IllegalArgumentException("Invalid readNumbers");
            sequence.addAnnotation(MOL_BARCODE_READ_NUMBERS_WITH_UMI, readNumbersInt);
        }
    }

    /**
     * Gets the logical start positions of the given read alignment match, taking into consideration which read numbers
     * holds the UMI (returns either 1 or 2 positions in a list).
     */
    public static List<Integer> getLogicalStartPositions(ScatteredLocalAlignment match) {
        // Capacity 2 matches the longest list getReadNumbersWithUmi can return.
        List<Integer> logicalStartPositions = new ArrayList<>(2);
        for (Integer readNumberWithUmi : getReadNumbersWithUmi(match.getBasicSequence())) {
            logicalStartPositions.add(getLogicalStartPosition(match, readNumberWithUmi));
        }
        return logicalStartPositions;
    }

    public static Comparator<ScatteredLocalAlignment> getLogicalStartPositionsComparator() {
        return new Comparator<>() {
            // Caches the read numbers taken from the first alignment passed to compare and uses
            // them for every later comparison. One comparator instance therefore assumes all
            // alignments it sees share that setting. compareAndSet keeps a single value when the
            // first calls race.
            AtomicReference<List<Integer>> readNumbersWithUmi = new AtomicReference<>(null);
            @Override
            public int compare(ScatteredLocalAlignment a, ScatteredLocalAlignment b) {
                if (readNumbersWithUmi.get() == null) {
                    readNumbersWithUmi.compareAndSet(null,getReadNumbersWithUmi(a.getBasicSequence()));
                }
                // Compares lexicographically: positions for the first read number decide, and the
                // second read number only breaks ties.
                for (Integer readNumberWithUmi : readNumbersWithUmi.get()) {
                    final int compare = Integer.compare(
                            getLogicalStartPosition(a, readNumberWithUmi),
                            getLogicalStartPosition(b, readNumberWithUmi)
                    );
                    if (compare != 0) {
                        return compare;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * Gets the logical start position of the given read alignment match.
     *
     * @param match The annotated read alignment match.
     * @param pairedReadNumber 1 or 2, indicating which read in the pair found on the match.
     */
    public static int getLogicalStartPosition(ScatteredLocalAlignment match, int pairedReadNumber) {
        // If paired end, get the paired alignment, else return the "readstart" position:
        if (match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pela = (PairedEndLocalAlignment) match;
            // The FIRST_SEGMENT flag on the left alignment tells which mate sits on the left, so a
            // requested read number can be mapped to the left or right side of the pair.
            boolean leftIsR1 = pela.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT);
            boolean leftIsChosenRead;
            // Only 1 and 2 are valid; any other number throws before an alignment is read.
            if (pairedReadNumber == 1) leftIsChosenRead = leftIsR1;
            else if (pairedReadNumber == 2) leftIsChosenRead = !leftIsR1;
            else throw new IllegalArgumentException("Invalid pairedReadNumber");

            boolean isReversed;
            int childIndex;
            // Children with index below getRightAlignmentIndex belong to the left read and the
            // rest to the right read. A reversed read takes its last child, since its logical
            // start lies at the high end; a forward read takes its first child.
            if (leftIsChosenRead) {
                isReversed = ReverseTools.isLeftReversed(pela);
                childIndex = isReversed ? pela.getRightAlignmentIndex() - 1 : 0;
            } else {
                isReversed = ReverseTools.isRightReversed(pela);
                childIndex = isReversed ? pela.getChildLocalAlignmentCount() - 1 : pela.getRightAlignmentIndex();
            }
            BasicLocalAlignment childAlignment = match.getChildLocalAlignment(childIndex);
            // Reversed: the child's end on the main sequence is pushed out by the read bases
            // between the match end and the next separator. Forward: the child's start is pulled
            // back by the bases between the separator and the match start. Example: separator 0,
            // match start 5, main start 100 gives 95.
            if (isReversed) {
                return childAlignment.getMainEndPosition() +
                        (pela.getChildLocalAlignmentSeparator(childIndex+1) - childAlignment.getMatchEndPosition());
            } else {
                return childAlignment.getMainStartPosition() -
                        (childAlignment.getMatchStartPosition() - pela.getChildLocalAlignmentSeparator(childIndex));
            }
        } else {
            // Single alignment, reversed: extends the end by the read bases after the match end.
            // Example: length 50, match end 45, main end 200 gives 205.
            if (ReverseTools.isReversed(match)) {
                return match.getMainEndPosition() - match.getMatchEndPosition() + match.getBasicSequence().getLength();
            } else {
                // Forward: subtracts the read bases before the match start. Example: match start
                // 3, main start 100 gives 97.
                return match.getMainStartPosition() - match.getMatchStartPosition();
            }
        }
    }

    /**
     * Sample size shared by both checkFirstFewSequencesFor variants.
     */
    private static final int checkNSequences = 5;

    private static boolean checkFirstFewSequencesFor(BasicSequenceAccessible source, Function<BasicSequence, Boolean> isValid) {
        // An empty source reports false, so a collection with no sequences never counts as having
        // a property.
        if (source.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL) == 0) {
            return false;
        }
        Iterator<BasicSequence> it = source.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
        // Checks up to five sequences in iterator order; the first failing one returns false, and
        // a source with fewer than five passes if all of them pass.
        for (int i = 0; i < checkNSequences && it.hasNext(); i++) {
            BasicSequence seq = it.next();
            if (!isValid.apply(seq)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkFirstFewSequencesFor(ReadMappingObject source, Function<BasicSequence, Boolean> isValid) {
        // Walks each match list in index order and checks the sequence behind each match, so a
        // read mapped more than once is checked more than once.
        ReadMapping rm = source.asSequenceMapping();
        int seen = 0;
        for (int chrIdx = 0; chrIdx < rm.size(); chrIdx++) {
            MatchList matchList =  rm.getMatchList(chrIdx);
            for (ScatteredLocalAlignment match : matchList) {
                BasicSequence seq = match.getBasicSequence();
                if (!isValid.apply(seq)) {
                    return false;
                } else if (seen++ >= checkNSequences) {
                    return true;
                }
            }
        }
        // Reached when the mapping runs out of matches before the sample is full, including a
        // mapping with no matches, which returns true, unlike the empty-source case of the other
        // variant.
        return true;
    }

}
