/*
 * Reads and writes barcode-related values as named annotations on a BasicSequence, and answers
 * quick questions about a whole data set by sampling only a few of its sequences. Each setter
 * first removes the old annotation and then adds the new one. Each array getter returns a clone,
 * so callers can't change the stored value through it. The sampling checks accept either a
 * BasicSequenceAccessible or a ReadMappingObject and apply one predicate to the leading sequences
 * of either.
 */
package com.zalvevio.api.clc.util.umi;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Only static members and a private constructor, so the class is never instantiated.
 */
public final class BarcodeTools {
    // barcode data is stored in BasicSequence annotations under these keys.
    public static final String MOL_BARCODE_PREFIX_CUTOFF_BEFORE = "MOL_BARCODE_PREFIX_CUTOFF_BEFORE";
    /**
     * Each _QS key holds the qual array passed to the matching setter, stored beside the nt array
     * under the key without that suffix.
     */
    public static final String MOL_BARCODE_PREFIX_CUTOFF_BEFORE_QS = "MOL_BARCODE_PREFIX_CUTOFF_BEFORE_QS";
    public static final String MOL_BARCODE_PREFIX_CUTOFF_AFTER = "MOL_BARCODE_PREFIX_CUTOFF_AFTER";
    public static final String MOL_BARCODE_PREFIX_CUTOFF_AFTER_QS = "MOL_BARCODE_PREFIX_CUTOFF_AFTER_QS";
    public static final String MOL_BARCODE_PREFIX_CUTOFF = "MOL_BARCODE_PREFIX_CUTOFF";
    public static final String MOL_BARCODE_PREFIX_CUTOFF_QS = "MOL_BARCODE_PREFIX_CUTOFF_QS";
    public static final String MOL_BARCODE_ID = "MOL_BARCODE_ID";
    public static final String MOL_BARCODE_GROUP_SIZE = "MOL_BARCODE_GROUP_SIZE";
    public static final String MOL_IS_SUPER_READS = "MOL_IS_SUPER_READS";

    public static final String MOL_BARCODE_RAW_READS_COVERAGE = "MOL_BARCODE_RAW_READS_COVERAGE";
    public static final String MOL_BARCODE_RAW_READS_AGREE = "MOL_BARCODE_RAW_READS_AGREE";

    private BarcodeTools() {}

    // accessors and mutators for all the known annotations pertaining to barcodes:

    public static byte[] getBarcode(BasicSequence seq) {
        // Returns null when the annotation is absent; a stored value of another type would fail
        // the cast with a ClassCastException.
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF);
        return arr == null ? null : arr.clone();
    }

    public static byte[] getBarcodeQs(BasicSequence seq) {
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS);
        return arr == null ? null : arr.clone();
    }

    /**
     * Both keys are removed and re-added together, so the nt and qual annotations are always
     * replaced as a pair; a null argument is stored as a null annotation value rather than
     * skipped.
     */
    public static void setBarcode(BasicSequence seq, byte[] nt, byte[] qual) {
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF);
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS);
        // Cloned so later edits to the caller's arrays don't alter the annotation.
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF, nt == null ? null : nt.clone());
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_QS, qual == null ? null : qual.clone());
    }

    public static byte[] getBeforeBarcode(BasicSequence seq) {
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE);
        return arr == null ? null : arr.clone();
    }

    public static byte[] getBeforeBarcodeQs(BasicSequence seq) {
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE_QS);
        return arr == null ? null : arr.clone();
    }

    public static void setBeforeBarcode(BasicSequence seq, byte[] nt, byte[] qual) {
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE);
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE_QS);
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE, nt == null ? null : nt.clone());
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_BEFORE_QS, qual == null ? null : qual.clone());
    }

    public static byte[] getAfterBarcode(BasicSequence seq) {
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER);
        return arr == null ? null : arr.clone();
    }

    public static byte[] getAfterBarcodeQs(BasicSequence seq) {
        byte[] arr = (byte[]) seq.getAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER_QS);
        return arr == null ? null : arr.clone();
    }

    public static void setAfterBarcode(BasicSequence seq, byte[] nt, byte[] qual) {
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER);
        seq.removeAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER_QS);
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER, nt == null ? null : nt.clone());
        seq.addAnnotation(MOL_BARCODE_PREFIX_CUTOFF_AFTER_QS, qual == null ? null : qual.clone());
    }

    /**
     * Null when the read has no ID annotation.
     */
    public static Long getBarcodeId(BasicSequence seq) {
        // an ID number for the molecule the read was sampled from.
        return (Long) seq.getAnnotation(MOL_BARCODE_ID);
    }

    public static void setBarcodeId(BasicSequence seq, Long id) {
        // an ID number for the molecule the read was sampled from.
        seq.removeAnnotation(MOL_BARCODE_ID);
        seq.addAnnotation(MOL_BARCODE_ID, id);
    }

    public static void setBarcodeGroupSize(BasicSequence seq, int size) {
        seq.removeAnnotation(MOL_BARCODE_GROUP_SIZE);
        // The int is autoboxed to Integer, which is the type getBarcodeGroupSize casts back to.
        seq.addAnnotation(MOL_BARCODE_GROUP_SIZE, size);
    }

    public static Integer getBarcodeGroupSize(BasicSequence seq) {
        return (Integer) seq.getAnnotation(MOL_BARCODE_GROUP_SIZE);
    }

    /**
     * True only when each sampled sequence carries a barcode annotation; an empty data set gives
     * false.
     */
    public static boolean isBarcodesHidden(BasicSequenceAccessible ba) {
        return checkFirstFewSequencesFor(ba, o -> getBarcode(o) != null);
    }

    public static boolean isBarcodesHidden(ReadMappingObject rmo) {
        return checkFirstFewSequencesFor(rmo, o -> getBarcode(o) != null);
    }

    /**
     * Tests for the ID annotation written by setBarcodeId rather than for the barcode bytes.
     */
    public static boolean isBarcodesGrouped(BasicSequenceAccessible ba) {
        return checkFirstFewSequencesFor(ba, o -> getBarcodeId(o) != null);
    }

    public static boolean isBarcodesGrouped(ReadMappingObject rmo) {
        return checkFirstFewSequencesFor(rmo, o -> getBarcodeId(o) != null);
    }

    /**
     * Delegates the per-sequence test to TraceDataTools, so "has quality scores" means whatever
     * that method checks on each sampled sequence.
     */
    public static boolean hasQualityScores(BasicSequenceAccessible ba) {
        return checkFirstFewSequencesFor(ba, o -> TraceDataTools.hasQualityScores(o));
    }

    public static boolean hasQualityScores(ReadMappingObject rmo) {
        return checkFirstFewSequencesFor(rmo, o -> TraceDataTools.hasQualityScores(o));
    }

    /**
     * Clone is taken on read, so the stored array stays unchanged even when the caller edits the
     * returned one.
     */
    public static int[] getRawReadsCoveragePerBase(BasicSequence seq) {
        // int array, per base of the consensus, indicating how many raw reads were used to call that base
        int[] arr = (int[]) seq.getAnnotation(MOL_BARCODE_RAW_READS_COVERAGE);
        return arr == null ? null : arr.clone();
    }

    public static void setRawReadsCoveragePerBase(BasicSequence seq, int[] arr) {
        // int array, per base of the consensus, indicating how many raw reads were used to call that base
        seq.removeAnnotation(MOL_BARCODE_RAW_READS_COVERAGE);
        seq.addAnnotation(MOL_BARCODE_RAW_READS_COVERAGE, arr);
    }

    public static int[] getRawReadsAgreementPerBase(BasicSequence seq) {
        // int array, per base of the consensus, indicating how many raw reads agreed with the call made for that base
        int[] arr = (int[]) seq.getAnnotation(MOL_BARCODE_RAW_READS_AGREE);
        return arr == null ? null : arr.clone();
    }

    public static void setRawReadsAgreementPerBase(BasicSequence seq, int[] arr) {
        // int array, per base of the consensus, indicating how many raw reads agreed with the call made for that base
        seq.removeAnnotation(MOL_BARCODE_RAW_READS_AGREE);
        seq.addAnnotation(MOL_BARCODE_RAW_READS_AGREE, arr);
    }

    // fast test that only checks the predicate on the first few sequences;
    // false for an empty data set
    private static boolean checkFirstFewSequencesFor(BasicSequenceAccessible ba, Function<BasicSequence, Boolean> f) {
        // Without this check an empty set would skip the loop and return true.
        if (ba.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL) == 0) {
            return false;
        }
        Iterator<BasicSequence> it = ba.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
        // Checks at most five sequences; with three sequences that all pass, the loop stops when
        // the iterator runs out and the result is true.
        for (int i = 0; i < 5 && it.hasNext(); i++)
            if (!f.apply(it.next())) {
                return false;
            }
        return true;
    }

    // fast test that only checks the predicate on the first few mapped reads
    private static boolean checkFirstFewSequencesFor(ReadMappingObject rmo, Function<BasicSequence, Boolean> f) {
        // Walks the match lists of the mapping in index order, testing the BasicSequence of each
        // alignment.
        ReadMapping rm = rmo.asSequenceMapping();
        int ct = 0;
        // An empty mapping, or one whose match lists are all empty, never enters the inner loop
        // and returns true, unlike the other overload.
        for (int i = 0; i < rm.size(); i++)
            for (ScatteredLocalAlignment al : rm.getMatchList(i))
                if (!f.apply(al.getBasicSequence())) {
                    return false;
                } else if (ct++ >= 5) {
                    return true;
                }
        // Reached when fewer than six reads exist and all of them passed.
        return true;
    }
}
