/*
 * Models one DNA variant on a coding sequence, identified by cdsId, and renders it in HGVS-like
 * "c." text. Each variant has 0-based start and end positions, intron offsets for those positions,
 * a Change kind and old and new symbol bytes. The factory methods normalise their input before
 * calling the private constructor: empty symbol arrays collapse to a no-change record, and exon
 * variants get zero offsets. The instance toUserString passes the record to its Change constant's
 * format method. The static toUserString groups records by cdsId, sorts them and joins them.
 * equals, hashCode and the serialised DnaChangeValue cover positions, kind and symbols, but not
 * repeatCount or shiftedStartOfVariant.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.DnaChangeValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class DnaChange implements Comparable<DnaChange>, Replaceable {
    /**
     * Every format call uses this alphabet to turn symbol bytes into text.
     */
    private final static Alphabet DNA = AlphabetTools.getDnaAlphabet();
    /**
     * With a count of 1, DUPLICATION prints as "dup". With any other count it falls back to the
     * INSERTION format.
     */
    private final static int DEFAULT_REPEAT_COUNT = 1;

    /**
     * Marks shiftedStartOfVariant as not set. The shorter createIntronDeletion passes the same -1
     * as a literal.
     */
    public final static int SHIFTED_START_OF_VARIANT_UNSET = -1;

// factory methods

    public final static String DNA_CHANGE_UNKNOWN = "?";
    /**
     * Text that NO_CHANGE formats to. DNA_CHANGE_UNKNOWN above is the text that UNKNOWN formats
     * to.
     */
    public final static String DNA_CHANGE_SAME = "=";

    /**
     * Positions are all zero and both symbol arrays are null, which no format path reads for this
     * kind.
     */
    public static DnaChange createNoChange(String cdsId, int cdsLength) {
        return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.NO_CHANGE, null, null);
    }

    public static DnaChange createUnknown(String cdsId, int cdsLength) {
        return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.UNKNOWN, null, null);
    }

    /**
     * Stores the flanking pair position-1..position around the 0-based insertion point. For
     * example, position 5 with symbols "AC" becomes start 4 and end 5, printed as "5_6insAC" when
     * cdsLength is above 5.
     */
    public static DnaChange createExonInsertion(String cdsId, int cdsLength, int position, byte[] newSymbols) {
        if (newSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        return new DnaChange(cdsId, cdsLength, position - 1, 0, position, 0, Change.INSERTION, null, newSymbols);
    }

    /**
     * Unlike the exon variant, the caller supplies both flanks and their offsets directly.
     */
    public static DnaChange createIntronInsertion(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, byte[] newSymbols, int shiftedStartOfVariant) {
        if (newSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.INSERTION, null, newSymbols);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;
    }

    /**
     * Uses the same flanking pair as an exon insertion. With position 5 and the single symbol "A"
     * this prints "5dupA". With "AC" it prints "5_6dupAC".
     */
    public static DnaChange createExonDuplication(String cdsId, int cdsLength, int position, byte[] newSymbols) {
        if (newSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        return new DnaChange(cdsId, cdsLength, position - 1, 0, position, 0, Change.DUPLICATION, null, newSymbols);
    }

    /**
     * Any repeatCount other than 1 makes this record print through the INSERTION format.
     */
    public static DnaChange createDuplication(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, byte[] newSymbols, int repeatCount, int shiftedStartOfVariant) {
        if (newSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.DUPLICATION, null, newSymbols);
        dnaChange.setRepeatCount(repeatCount);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;
    }

    /**
     * Covers position..position+length-1. For example, position 9 with three old symbols spans
     * 9..11 and prints "10_12del" followed by the symbols. newSymbols is the empty array rather
     * than null.
     */
    public static DnaChange createExonDeletion(String cdsId, int cdsLength, int position, byte[] oldSymbols) {
        if (oldSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        return new DnaChange(cdsId, cdsLength, position, 0, position + oldSymbols.length - 1, 0, Change.DELETION, oldSymbols, ArrayTools.NO_BYTES);
    }

    /**
     * Passes -1, the same value as SHIFTED_START_OF_VARIANT_UNSET.
     */
    public static DnaChange createIntronDeletion(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, byte[] oldSymbols) {
        return createIntronDeletion(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, oldSymbols, -1);
    }

    public static DnaChange createIntronDeletion(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, byte[] oldSymbols, int shiftedStartOfVariant) {
        if (oldSymbols.length == 0) return createNoChange(cdsId, cdsLength);
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.DELETION, oldSymbols, ArrayTools.NO_BYTES);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;
    }

    /**
     * The checks run in order. Equal arrays, including two empty ones, give no change. An empty
     * side then gives a pure insertion or deletion. Only a true replacement becomes an INDEL
     * spanning the old symbols.
     */
    public static DnaChange createExonIndel(String cdsId, int cdsLength, int position, byte[] oldSymbols, byte[] newSymbols) {
        if (Arrays.equals(oldSymbols, newSymbols)) return createNoChange(cdsId, cdsLength);
        if (oldSymbols.length == 0) return createExonInsertion(cdsId, cdsLength, position, newSymbols);
        if (newSymbols.length == 0) return createExonDeletion(cdsId, cdsLength, position, oldSymbols);
        return new DnaChange(cdsId, cdsLength, position, 0, position + oldSymbols.length - 1, 0, Change.INDEL, oldSymbols, newSymbols);
    }

    /**
     * An empty old side throws here, because the caller-supplied flanks cannot be turned into an
     * insertion. An empty new side delegates to the deletion overload that leaves the shifted
     * start unset.
     */
    public static DnaChange createIntronIndel(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, byte[] oldSymbols, byte[] newSymbols) {
        if (Arrays.equals(oldSymbols, newSymbols)) return createNoChange(cdsId, cdsLength);
        if (oldSymbols.length == 0)
            throw new IllegalArgumentException("Cannot create pure insertion with indel call");
        if (newSymbols.length == 0)
            return createIntronDeletion(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, oldSymbols);
        return new DnaChange(cdsId, cdsLength, startPos, startIntronOffset, endPos, endIntronOffset, Change.INDEL, oldSymbols, newSymbols);
    }

// misc

    public static String toUserString(List<DnaChange> dnaChanges) {
        // An empty input yields an empty string, not "=".
        if (dnaChanges.isEmpty()) return "";

        // Groups records by cdsId through TRANSCRIPT_ID_MAPPER.
        Map<String, List<DnaChange>> transcriptId2changes = CollectionTools.groupIntoListsBy(dnaChanges, TRANSCRIPT_ID_MAPPER);
        StringBuilder stringBuilder = new StringBuilder();
        List<String> keys = new ArrayList<>(transcriptId2changes.keySet());
        // Sorting the transcript ids makes the output order independent of the map's iteration
        // order.
        Collections.sort(keys);
        for (String transcriptId : keys) {
            List<DnaChange> dnaChangesSameTranscript = transcriptId2changes.get(transcriptId);
            // Skips transcripts whose records are all NO_CHANGE. A group with at least one real
            // change is printed in full, including any "=" entries.
            if (!hasChange(dnaChangesSameTranscript)) continue;
            // Transcripts after the first are separated by "; ".
            if (0 < stringBuilder.length()) stringBuilder.append("; ");
            stringBuilder.append(transcriptId);
            stringBuilder.append(':');
            stringBuilder.append("c.");

            // When every pair of changes overlaps, the output uses "[a];[b]". Otherwise it uses
            // "(;)". For example, changes spanning 4..6 and 5..5 give "c.[...];[...]".
            boolean createExclusiveVariants = isMultipleMutuallyExclusiveVariants(dnaChangesSameTranscript);
            if (createExclusiveVariants) stringBuilder.append('[');
            List<String> dnaChangeStrings = new ArrayList<>(dnaChangesSameTranscript.size());

            for (DnaChange dnaChange : dnaChangesSameTranscript)
                dnaChangeStrings.add(dnaChange.toUserString());

            // Sorts by rendered text, not by position, so "10A>G" comes before "9A>G".
            Collections.sort(dnaChangeStrings);

            // The group size equals the size of dnaChangeStrings, since each record added exactly
            // one string.
            for (int i = 0, size = dnaChangesSameTranscript.size(); i < size; i++) {
                if (0 < i) {
                    if (createExclusiveVariants) {
                        stringBuilder.append("];[");
                    } else {
                        stringBuilder.append("(;)");
                    }
                }
                stringBuilder.append(dnaChangeStrings.get(i));
            }

            if (createExclusiveVariants) stringBuilder.append(']');
        }
        return stringBuilder.toString();
    }

    /**
     * Returns true only for two or more changes where every later [startPos, endPos] interval
     * intersects every earlier one, as judged by isIntersecting. Intron offsets are not
     * considered.
     */
    private static boolean isMultipleMutuallyExclusiveVariants(List<DnaChange> dnaChanges) {
        if (dnaChanges.size() <= 1) return false;

        List<Interval> previousIntervals = new ArrayList<>(dnaChanges.size());
        for (DnaChange dnaChange : dnaChanges) {
            Interval interval = new SimpleInterval(dnaChange.startPos, dnaChange.endPos);
            for (Interval previousInterval : previousIntervals) {
                if (!interval.isIntersecting(previousInterval)) return false;
            }
            previousIntervals.add(interval);
        }
        return true;
    }

// static fields

    private static final Mapper<DnaChange, String> TRANSCRIPT_ID_MAPPER = new Mapper<DnaChange, String>() {
        @Override
        public String getMappingOf(DnaChange object) {
            return object.cdsId;
        }
    };

    /**
     * Each constant renders one kind of change. formatResidue turns positions into text.
     */
    private static enum Change {
        INDEL {
            String format(DnaChange dnaChange) {
                // Renders a single-base substitution such as start 9, A to G, as "10A>G".
                if (dnaChange.oldSymbols.length == 1 && dnaChange.newSymbols.length == 1) {
                    return formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength)
                            + AlphabetTools.convertToString(dnaChange.oldSymbols, DNA)
                            + '>'
                            + AlphabetTools.convertToString(dnaChange.newSymbols, DNA);

                } else {

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength));
                    // A range is printed only when more than one base is replaced. "delins" is
                    // followed by the new bases.
                    if (1 < dnaChange.oldSymbols.length) {
                        stringBuilder.append("_");
                        stringBuilder.append(formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength));
                    }
                    stringBuilder.append("delins");
                    stringBuilder.append(AlphabetTools.convertToString(dnaChange.newSymbols, DNA));
                    return stringBuilder.toString();

                }
            }
        },
        /**
         * Always prints both flanking residues, even for a single inserted base.
         */
        INSERTION {
            String format(DnaChange dnaChange) {
                return formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength)
                        + "_"
                        + formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength)
                        + "ins"
                        + AlphabetTools.convertToString(dnaChange.newSymbols, DNA);
            }
        },
        DUPLICATION {
            String format(DnaChange dnaChange) {
                StringBuilder stringBuilder = new StringBuilder();
                String formatStartResidue = formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength);
                // A single duplicated base prints only the start position.
                if (1 == dnaChange.newSymbols.length) {
                    stringBuilder.append(formatStartResidue);
                } else {
                    String formatEndResidue = formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength);
                    stringBuilder.append(formatStartResidue + "_" + formatEndResidue);
                }
                // A non-default repeat count discards the partly built text and uses the insertion
                // form instead.
                if (dnaChange.repeatCount != DEFAULT_REPEAT_COUNT) {
                    return INSERTION.format(dnaChange);
                }
                stringBuilder.append("dup");
                // The duplicated bases are written out only up to 50 symbols. Longer duplications
                // end in a bare "dup".
                if (dnaChange.newSymbols.length <= 50) {
                    stringBuilder.append(AlphabetTools.convertToString(dnaChange.newSymbols, DNA));
                }
                return stringBuilder.toString();
            }
        },
        DELETION {
            String format(DnaChange dnaChange) {
                String formatStartResidue = formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength);
                String desc;
                if (1 < dnaChange.oldSymbols.length) {
                    String formatEndResidue = formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength);
                    desc = formatStartResidue + "_" + formatEndResidue;
                } else {
                    desc = formatStartResidue;
                }
                StringBuffer stringBuffer = new StringBuffer(desc);
                stringBuffer.append("del");
                // The same 50-symbol limit applies here: longer deletions end in a bare "del".
                if (dnaChange.oldSymbols.length <= 50) {
                    stringBuffer.append(AlphabetTools.convertToString(dnaChange.oldSymbols, DNA));
                }
                return stringBuffer.toString();
            }
        },
        UNKNOWN {
            String format(DnaChange dnaChange) {
                return DNA_CHANGE_UNKNOWN;
            }
        },
        NO_CHANGE {
            String format(DnaChange dnaChange) {
                return DNA_CHANGE_SAME;
            }
        },
        ;

        /**
         * A negative position is printed unchanged, without adding 1. A position at or past
         * cdsLength prints as '*' plus (position-cdsLength+1), so cdsLength 100 and position 102
         * give "*3". A cdsLength of 0 turns off the '*' case. Other positions print as position+1.
         * A non-zero offset follows with its sign, so position 4 with offset 2 gives "5+2".
         */
        private static String formatResidue(int position, int offset, int cdsLength) {
            String pos;
            if (position < 0) {
                pos = String.valueOf(position);
            } else if (cdsLength != 0 && position >= cdsLength) {
                pos = '*' + (String.valueOf(position - cdsLength + 1));
            } else {
                pos = String.valueOf(position + 1);
            }
            String offsetString;
            if (offset == 0) {
                offsetString = "";
            } else if (offset < 0) {
                offsetString = String.valueOf(offset);
            } else {
                offsetString = "+" + offset;
            }
            return pos + offsetString;
        }

        abstract String format(DnaChange dnaChange);
    }

    /**
     * Transcript id used for grouping, for ordering and as the prefix of the user text.
     */
    private String cdsId;
    private int cdsLength;
    /**
     * 0-based. Exon insertions and duplications store the left flank here.
     */
    private int startPos;
    private int startIntronOffset;
    private int endPos;
    private int endIntronOffset;
    private Change change;
    /**
     * Null for NO_CHANGE and UNKNOWN records and for insertions and duplications.
     */
    private byte[] oldSymbols;
    private byte[] newSymbols;
    /**
     * Only duplications set this. It is not part of equals, hashCode or the serialised form.
     */
    private int repeatCount = DEFAULT_REPEAT_COUNT;
    /**
     * Set by the intron and duplication factories. It is not part of equals, hashCode or the
     * serialised form.
     */
    private int shiftedStartOfVariant = SHIFTED_START_OF_VARIANT_UNSET;

    /**
     * The arrays are stored by reference.
     */
    private DnaChange(String cdsId, int cdsLength, int startPos, int startIntronOffset, int endPos, int endIntronOffset, Change change, byte[] oldSymbols, byte[] newSymbols) {
        this.cdsId = cdsId;
        this.cdsLength = cdsLength;
        this.startPos = startPos;
        this.startIntronOffset = startIntronOffset;
        this.endPos = endPos;
        this.endIntronOffset = endIntronOffset;
        this.change = change;
        this.oldSymbols = oldSymbols;
        this.newSymbols = newSymbols;
    }

    /**
     * UNKNOWN counts as a change. Only NO_CHANGE does not.
     */
    public boolean isChange() {
        return change != Change.NO_CHANGE;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setShiftedStartOfVariant(int shiftedStartOfVariant) {
        this.shiftedStartOfVariant = shiftedStartOfVariant;
    }

    public int getShiftedStartOfVariant() {
        return shiftedStartOfVariant;
    }

    /**
     * Returns the stored array itself, which may be null.
     */
    public byte[] getOldSymbols() {
        return oldSymbols;
    }

    public byte[] getNewSymbols() {
        return newSymbols;
    }

    /**
     * Returns false for an empty collection or one made only of NO_CHANGE records.
     */
    public static boolean hasChange(Collection<DnaChange> dnaChangesSameTranscript) {
        for (DnaChange dnaChange : dnaChangesSameTranscript) {
            if (dnaChange.isChange()) {
                return true;
            }
        }
        return false;
    }

// methods from Object

    @Override
    public String toString() {
        // Shows raw 0-based fields and byte values for debugging, not the user notation.
        StringBuilder stringBuilder = new StringBuilder("DnaChange[");
        stringBuilder.append(cdsId)
                .append(", (").append(startPos).append(", ").append(startIntronOffset).append(')')
                .append(", (").append(endPos).append(", ").append(endIntronOffset).append(')')
                .append(", ").append(change)
                .append(", ").append(Arrays.toString(oldSymbols))
                .append(", ").append(Arrays.toString(newSymbols))
                .append(']');
        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof DnaChange)) return false;
        DnaChange other = (DnaChange) obj;
        // EqualsBuilder compares the byte arrays element by element, so two separate arrays with
        // the same bases count as equal.
        return new EqualsBuilder()
                .append(cdsId, other.cdsId)
                .append(cdsLength, other.cdsLength)
                .append(startPos, other.startPos)
                .append(startIntronOffset, other.startIntronOffset)
                .append(endPos, other.endPos)
                .append(endIntronOffset, other.endIntronOffset)
                .append(change, other.change)
                .append(oldSymbols, other.oldSymbols)
                .append(newSymbols, other.newSymbols)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal records hash alike.
        return new HashCodeBuilder()
                .append(cdsId)
                .append(cdsLength)
                .append(startPos)
                .append(startIntronOffset)
                .append(endPos)
                .append(endIntronOffset)
                .append(change)
                .append(oldSymbols)
                .append(newSymbols)
                .toHashCode();
    }

// methods from DnaChange

    public String toUserString() {
        // Dispatches to the formatting of this record's Change constant.
        return change.format(this);
    }

// methods from Comparable

    public int compareTo(DnaChange other) {
        // Orders by id, then start, then end. Kind and symbols are not compared, so two records at
        // the same positions compare as 0 even when equals is false.
        int c = this.cdsId.compareTo(other.cdsId);
        if (c == 0) c = this.startPos - other.startPos;
        if (c == 0) c = this.startIntronOffset - other.startIntronOffset;
        if (c == 0) c = this.endPos - other.endPos;
        if (c == 0) c = this.endIntronOffset - other.endIntronOffset;
        return c;
    }

// methods from Replaceable

    public DnaChange() {
    }

    /**
     * Copies the fields into a DnaChangeValue and stores the kind by its enum name. repeatCount
     * and shiftedStartOfVariant keep their defaults after restore.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        DnaChangeValue dnaChangeValue = new DnaChangeValue();
        dnaChangeValue.transcriptId = cdsId;
        dnaChangeValue.cdsLength = cdsLength;
        dnaChangeValue.startPos = startPos;
        dnaChangeValue.startIntronOffset = startIntronOffset;
        dnaChangeValue.endPos = endPos;
        dnaChangeValue.endIntronOffset = endIntronOffset;
        dnaChangeValue.newSymbols = newSymbols;
        dnaChangeValue.oldSymbols = oldSymbols;
        dnaChangeValue.change = change.name();
        return dnaChangeValue;
    }

    @Override
    public void restoreState(Object v) throws ObjectStreamException {
        DnaChangeValue dnaChangeValue = (DnaChangeValue) v;
        cdsId = dnaChangeValue.transcriptId;
        cdsLength = dnaChangeValue.cdsLength;
        startPos = dnaChangeValue.startPos;
        startIntronOffset = dnaChangeValue.startIntronOffset;
        endPos = dnaChangeValue.endPos;
        endIntronOffset = dnaChangeValue.endIntronOffset;
        newSymbols = dnaChangeValue.newSymbols;
        oldSymbols = dnaChangeValue.oldSymbols;
        // Change.valueOf throws IllegalArgumentException for a name that is not a Change constant.
        change = Change.valueOf((String) dnaChangeValue.change);
    }
}
