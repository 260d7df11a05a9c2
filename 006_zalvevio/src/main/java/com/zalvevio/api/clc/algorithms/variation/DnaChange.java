/*
 * Models one variant on a coding sequence, identified by a CDS id and length, and renders it in
 * HGVS-style "c." notation. Static factories check the input and pick a Change kind. Empty or
 * identical symbol arrays collapse to a no-change instance. Positions are stored zero-based, and
 * intronic positions carry an offset. The nested Change enum formats a single instance.
 * toUserString(List) groups instances by CDS id and joins their formatted strings. writeReplace
 * and restoreState copy the state to and from a DnaChangeValue for persistence.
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

/**
 * Represents a change in a nucleotide sequence, i.e. the difference between an
 * reference DNA sequence and a variant (e.g. SNV, del, ins or indel)
 */
public final class DnaChange implements Comparable<DnaChange>, Replaceable {

    /**
     * Every symbol-to-text conversion in the format methods uses this DNA alphabet.
     */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
    /**
     * Dup and del notation list the affected symbols only up to this length. For example, 60
     * deleted symbols starting at zero-based 4 print as "5_64del" with no bases.
     */
    static final int DUP_DEL_MAX_LENGTH_LONG_FORMAT = 50;
    /**
     * A repeat count equal to this prints as "dup". Any other value makes DUPLICATION print in
     * insertion notation.
     */
    private static final int DEFAULT_REPEAT_COUNT = 1;
    /**
     * Marks that no shifted start was given. Both the field default and the intron deletion
     * overload without a shift argument use it.
     */
    public static final int SHIFTED_START_OF_VARIANT_UNSET = -1;
    public static final String DNA_CHANGE_UNKNOWN = "?";
    public static final String DNA_CHANGE_SAME = "=";
    /**
     * Grouping key for toUserString(List), so changes are grouped by cdsId.
     */
    private static final Mapper<DnaChange, String> TRANSCRIPT_ID_MAPPER = new Mapper<DnaChange, String>() {
        @Override
        public String getMappingOf(DnaChange source) {
            return source.cdsId;
        }
    };

    /**
     * Positions are zeroed and the symbol arrays are null. NO_CHANGE.format never reads them and
     * always returns "=".
     */
    public static DnaChange createNoChange(String cdsId, int cdsLength) {
        return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.NO_CHANGE, null, null);
    }

    public static DnaChange createUnknown(String cdsId, int cdsLength) {
        return new DnaChange(cdsId, cdsLength, 0, 0, 0, 0, Change.UNKNOWN, null, null);
    }

    /**
     * Stores the two flanking positions pos-1 and pos. For example, pos 10 gives startPos 9 and
     * endPos 10, printed as "10_11ins...". An empty insert returns a no-change instead.
     */
    public static DnaChange createExonInsertion(String cdsId, int cdsLength, int pos, byte[] symbolsInserted) {
        if (symbolsInserted.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        return new DnaChange(cdsId, cdsLength, pos - 1, 0, pos, 0, Change.INSERTION, null, symbolsInserted);
    }

    /**
     * Intronic flanks are given as position/offset pairs and stored as passed. The shifted start
     * is set after construction because the constructor does not take it.
     */
    public static DnaChange createIntronInsertion(
            String cdsId,
            int cdsLength,
            int beforePos, int beforeIntronOffset,
            int afterPos, int afterIntronOffset,
            byte[] symbolsInserted,
            int shiftedStartOfVariant
    ) {
        if (symbolsInserted.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, beforePos, beforeIntronOffset, afterPos, afterIntronOffset, Change.INSERTION, null, symbolsInserted);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;
    }

    /**
     * Uses the same flanks as an exon insertion. When one symbol is duplicated, DUPLICATION prints
     * only the start, so pos 10 with "A" gives "10dupA".
     */
    public static DnaChange createExonDuplication(String cdsId, int cdsLength, int pos, byte[] symbolsDuplicated) {
        if (symbolsDuplicated.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        return new DnaChange(cdsId, cdsLength, pos - 1, 0, pos, 0, Change.DUPLICATION, null, symbolsDuplicated);
    }

    /**
     * Unlike the exon variant, this sets both the repeat count and the shifted start. A repeat
     * count other than one changes the output from dup to insertion notation.
     */
    public static DnaChange createDuplication(
            String cdsId,
            int cdsLength,
            int beforePos, int beforeIntronOffset,
            int afterPos, int afterIntronOffset,
            byte[] symbolsDuplicated,
            int repeatCount,
            int shiftedStartOfVariant
    ) {
        if (symbolsDuplicated.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, beforePos, beforeIntronOffset, afterPos, afterIntronOffset, Change.DUPLICATION, null, symbolsDuplicated);
        dnaChange.setRepeatCount(repeatCount);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;
    }

    /**
     * endPos is derived from the length. For example, firstDeletedPos 4 with 3 symbols gives
     * endPos 6, printed as "5_7del" plus the bases. newSymbols is an empty array, not null.
     */
    public static DnaChange createExonDeletion(String cdsId, int cdsLength, int firstDeletedPos, byte[] symbolsDeleted) {
        if (symbolsDeleted.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        return new DnaChange(cdsId, cdsLength, firstDeletedPos, 0, firstDeletedPos + symbolsDeleted.length - 1, 0, Change.DELETION, symbolsDeleted, ArrayTools.NO_BYTES);
    }

    /**
     * Delegates with SHIFTED_START_OF_VARIANT_UNSET.
     */
    public static DnaChange createIntronDeletion(String cdsId, int cdsLength,
                                                 int firstDeletedPos, int firstDeletedIntronOffset,
                                                 int lastDeletedPos, int lastDeletedIntronOffset,
                                                 byte[] symbolsDeleted) {

        return createIntronDeletion(cdsId, cdsLength,
                firstDeletedPos, firstDeletedIntronOffset,
                lastDeletedPos, lastDeletedIntronOffset,
                symbolsDeleted, SHIFTED_START_OF_VARIANT_UNSET);
    }

    public static DnaChange createIntronDeletion(String cdsId, int cdsLength,
                                                 int firstDeletedPos, int firstDeletedIntronOffset,
                                                 int lastDeletedPos, int lastDeletedIntronOffset,
                                                 byte[] symbolsDeleted,
                                                 int shiftedStartOfVariant
    ) {

        // An empty deletion becomes a no-change even when intronic positions are given.
        if (symbolsDeleted.length == 0) {
            return createNoChange(cdsId, cdsLength);
        }
        DnaChange dnaChange = new DnaChange(cdsId, cdsLength, firstDeletedPos, firstDeletedIntronOffset, lastDeletedPos, lastDeletedIntronOffset, Change.DELETION, symbolsDeleted, ArrayTools.NO_BYTES);
        dnaChange.setShiftedStartOfVariant(shiftedStartOfVariant);
        return dnaChange;

    }

    /**
     * Order matters. The equality check comes first, so two empty arrays give a no-change and not
     * an empty insertion. A pure insertion is then handed to createExonInsertion, which treats pos
     * as the position after the insertion point, and a pure deletion becomes a deletion starting
     * at pos.
     */
    public static DnaChange createExonIndel(String cdsId, int cdsLength, int pos, byte[] oldSymbols, byte[] newSymbols) {
        if (Arrays.equals(oldSymbols, newSymbols)) {
            return createNoChange(cdsId, cdsLength);
        }
        if (oldSymbols.length == 0) {
            return createExonInsertion(cdsId, cdsLength, pos, newSymbols);
        }
        if (newSymbols.length == 0) {
            return createExonDeletion(cdsId, cdsLength, pos, oldSymbols);
        }
        // The span covers the old symbols. For example, pos 4 with two old symbols gives endPos 5,
        // printed "5_6delins...". With one old and one new symbol, INDEL prints a substitution
        // such as "5A>G".
        return new DnaChange(cdsId, cdsLength, pos, 0, pos + oldSymbols.length - 1, 0, Change.INDEL, oldSymbols, newSymbols);
    }

    public static DnaChange createIntronIndel(String cdsId, int cdsLength,
                                              int firstDeletedPos, int firstDeletedIntronOffset,
                                              int lastDeletedPos, int lastDeletedIntronOffset,
                                              byte[] oldSymbols, byte[] newSymbols) {
        if (Arrays.equals(oldSymbols, newSymbols)) {
            return createNoChange(cdsId, cdsLength);
        }
        // An empty old array has no deleted span, so pure intronic insertions must go through
        // createIntronInsertion.
        if (oldSymbols.length == 0) {
            throw new IllegalArgumentException("Cannot create pure insertion with indel call");
        }
        if (newSymbols.length == 0) {
            return createIntronDeletion(cdsId, cdsLength,
                    firstDeletedPos, firstDeletedIntronOffset,
                    lastDeletedPos, lastDeletedIntronOffset,
                    oldSymbols);
        }
        return new DnaChange(cdsId, cdsLength,
                firstDeletedPos, firstDeletedIntronOffset,
                lastDeletedPos, lastDeletedIntronOffset,
                Change.INDEL,
                oldSymbols,
                newSymbols);

    }

    /**
     * An empty list gives "". Otherwise each group is written as "id:c." followed by its changes,
     * and groups are separated by "; ".
     */
    public static String toUserString(List<DnaChange> changes) {
        if (changes.isEmpty()) {
            return "";
        }
        // CDS ids are sorted so the output order does not depend on the input order.
        Map<String, List<DnaChange>> groupedByTranscriptId = CollectionTools.groupIntoListsBy(changes, TRANSCRIPT_ID_MAPPER);
        StringBuilder sb = new StringBuilder();
        List<String> transcriptIds = new ArrayList<>(groupedByTranscriptId.keySet());
        Collections.sort(transcriptIds);
        for (String transcriptId : transcriptIds) {
            List<DnaChange> changesForTranscriptId = groupedByTranscriptId.get(transcriptId);
            // A group is skipped only when none of its entries is a change. In a group with at
            // least one change, any NO_CHANGE entries still print "=".
            if (!hasChange(changesForTranscriptId)) {
                continue;
            }
            if (0 < sb.length()) {
                sb.append("; ");
            }
            sb.append(transcriptId);
            sb.append(':');
            sb.append("c.");
            // Overlapping changes are written as "[a];[b]". Otherwise entries are joined with
            // "(;)", as in "T1:c.a(;)b".
            boolean changesAreMutuallyExclusive = isMultipleMutuallyExclusiveVariants(changesForTranscriptId);
            if (changesAreMutuallyExclusive) {
                sb.append('[');
            }
            List<String> changesForTranscriptStrings = new ArrayList<>(changesForTranscriptId.size());
            for (DnaChange change : changesForTranscriptId) {
                changesForTranscriptStrings.add(change.toUserString());
            }
            // Entries are sorted as strings, not by position, so "10delA" comes before "9delA".
            Collections.sort(changesForTranscriptStrings);
            int n = changesForTranscriptId.size();
            for (int i = 0; i < n; i++) {
                if (0 < i) {
                    if (changesAreMutuallyExclusive) {
                        sb.append("];[");
                    } else {
                        sb.append("(;)");
                    }
                }
                String changesForTranscriptString = changesForTranscriptStrings.get(i);
                sb.append(changesForTranscriptString);
            }
            if (changesAreMutuallyExclusive) {
                sb.append(']');
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only for two or more changes whose [startPos, endPos] intervals all pairwise
     * intersect. It returns false at the first pair that does not intersect. Intron offsets are
     * ignored, so intronic changes at the same exon anchor look overlapping.
     */
    private static boolean isMultipleMutuallyExclusiveVariants(List<DnaChange> changes) {
        if (changes.size() <= 1) {
            return false;
        }
        List<Interval> changeIntervals = new ArrayList<>(changes.size());
        for (DnaChange change : changes) {
            SimpleInterval currentInterval = new SimpleInterval(change.startPos, change.endPos);
            for (Interval interval : changeIntervals) {
                if (!currentInterval.isIntersecting(interval)) {
                    return false;
                }
            }
            changeIntervals.add(currentInterval);
        }
        return true;
    }


    /**
     * Each kind formats a DnaChange on its own. None of the kinds prints the CDS id prefix.
     */
    private enum Change {
        INDEL {
            @Override
            String format(DnaChange dnaChange) {
                // A one-for-one replacement prints as a substitution. Anything else prints as
                // delins, with a range only when more than one old symbol is replaced.
                if (dnaChange.oldSymbols.length == 1 && dnaChange.newSymbols.length == 1) {
                    return Change.formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength) +
                            AlphabetTools.convertToString(dnaChange.oldSymbols, DNA) + ">" +
                            AlphabetTools.convertToString(dnaChange.newSymbols, DNA);
                }
                StringBuilder result = new StringBuilder();
                result.append(Change.formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength));
                if (1 < dnaChange.oldSymbols.length) {
                    result.append("_");
                    result.append(Change.formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength));
                }
                result.append("delins");
                result.append(AlphabetTools.convertToString(dnaChange.newSymbols, DNA));
                return result.toString();
            }
        },
        INSERTION {
            @Override
            String format(DnaChange dnaChange) {
                // Always prints both flanks, even when they are adjacent.
                return Change.formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength) + "_" +
                        Change.formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength) +
                        "ins" + AlphabetTools.convertToString(dnaChange.newSymbols, DNA);
            }
        },
        DUPLICATION {
            @Override
            String format(DnaChange dnaChange) {
                StringBuilder sb = new StringBuilder();
                String forStart = Change.formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength);

                if (1 == dnaChange.newSymbols.length) {
                    sb.append(forStart);
                } else {
                    String forEnd = Change.formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength);
                    sb.append(forStart + "_" + forEnd);
                }
                // For any repeat count other than one, the result is the insertion notation of the
                // same positions and newSymbols, for example "10_11insAA".
                if (dnaChange.repeatCount != DEFAULT_REPEAT_COUNT) {
                    return INSERTION.format(dnaChange);
                }
                sb.append("dup");
                // Symbols are added only up to DUP_DEL_MAX_LENGTH_LONG_FORMAT. Longer duplications
                // print just positions and "dup".
                if (dnaChange.newSymbols.length <= DUP_DEL_MAX_LENGTH_LONG_FORMAT) {
                    sb.append(AlphabetTools.convertToString(dnaChange.newSymbols, DNA));
                }
                String s = sb.toString();
                return s;
            }
        },
        DELETION {
            @Override
            String format(DnaChange dnaChange) {
                String prefix = Change.formatResidue(dnaChange.startPos, dnaChange.startIntronOffset, dnaChange.cdsLength);
                final String position;
                // A single deleted symbol prints one position. Longer deletions print a start_end
                // range.
                if (1 < dnaChange.oldSymbols.length) {
                    position = prefix + "_" + Change.formatResidue(dnaChange.endPos, dnaChange.endIntronOffset, dnaChange.cdsLength);
                } else {
                    position = prefix;
                }
                StringBuffer result = new StringBuffer(position);
                result.append("del");
                if (dnaChange.oldSymbols.length <= DUP_DEL_MAX_LENGTH_LONG_FORMAT) {
                    result.append(AlphabetTools.convertToString(dnaChange.oldSymbols, DNA));
                }
                return result.toString();
            }
        },
        UNKNOWN {
            @Override
            String format(DnaChange dnaChange) {
                return DNA_CHANGE_UNKNOWN;
            }
        },
        NO_CHANGE {
            @Override
            String format(DnaChange dnaChange) {
                return DNA_CHANGE_SAME;
            }
        };

        abstract String format(DnaChange dnaChange);

        /**
         * Converts a zero-based position and offset to notation text. For example, (9, 0) gives
         * "10", (9, 3) gives "10+3", and (9, -2) gives "10-2".
         */
        private static String formatResidue(int pos, int intronOffset, int cdsLength) {
            String posString;
            // Negative positions are printed as they are, without the +1. So -5 stays "-5".
            if (pos < 0) {
                posString = String.valueOf(pos);
            } else if (cdsLength != 0 && cdsLength <= pos) {
                posString = "*" + (pos - cdsLength + 1);
            } else {
                posString = String.valueOf(pos + 1);
            }
            String intronOffsetString;
            if (intronOffset == 0) {
                intronOffsetString = "";
            } else if (intronOffset < 0) {
                intronOffsetString = String.valueOf(intronOffset);
            } else {
                intronOffsetString = "+" + intronOffset;
            }
            return posString + intronOffsetString;
        }
    }

    /**
     * Printed as the transcript id by toUserString(List) and persisted under transcriptId.
     */
    private String cdsId;
    private int cdsLength;
    /**
     * Zero-based. For insertions and duplications, startPos and endPos are the flanking positions.
     * For deletions and indels, they are the first and last replaced positions. For no-change and
     * unknown, both are 0.
     */
    private int startPos;
    private int startIntronOffset;
    private int endPos;
    private int endIntronOffset;
    private Change change;
    /**
     * null for instances built by the insertion, duplication, no-change and unknown factories.
     */
    private byte[] oldSymbols;
    /**
     * An empty array for deletions, and null for no-change and unknown.
     */
    private byte[] newSymbols;
    /**
     * These two fields are not part of equals, hashCode, toString or the persisted value.
     */
    private int repeatCount = DEFAULT_REPEAT_COUNT;
    private int shiftedStartOfVariant = SHIFTED_START_OF_VARIANT_UNSET;

    private DnaChange(String cdsId, int cdsLength,
                      int startPos, int startIntronOffset,
                      int endPos, int endIntronOffset,
                      Change change,
                      byte[] oldSymbols, byte[] newSymbols
    ) {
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
     * UNKNOWN counts as a change here. Only NO_CHANGE does not.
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

    public byte[] getOldSymbols() {
        return oldSymbols;
    }

    public byte[] getNewSymbols() {
        return newSymbols;
    }

    /**
     * Returns true at the first change found. An empty collection gives false.
     */
    public static boolean hasChange(Collection<DnaChange> changes) {
        for (DnaChange change : changes) {
            if (change.isChange()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DnaChange[" +
                cdsId + ", " +
                "(" + startPos + ", " + startIntronOffset + "), " +
                "(" + endPos + ", " + endIntronOffset + "), " +
                change + ", " +
                Arrays.toString(oldSymbols) + ", " +
                Arrays.toString(newSymbols) + "]";
    }

    /**
     * Compares the same fields as hashCode, with arrays compared element by element. repeatCount
     * and shiftedStartOfVariant are ignored, so two duplications that differ only in repeat count
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DnaChange)) {
            return false;
        }
        DnaChange other = (DnaChange) obj;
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

    /**
     * Uses exactly the fields that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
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

    /**
     * Only the change itself, without the "id:c." prefix that toUserString(List) adds.
     */
    public String toUserString() {
        return change.format(this);
    }

    /**
     * Orders by cdsId, then startPos, startIntronOffset, endPos and endIntronOffset, using
     * differences of the values. The kind and the symbols are not compared, so a deletion and an
     * indel over the same span compare as 0 while not being equal.
     */
    public int compareTo(DnaChange o) {
        int c = cdsId.compareTo(o.cdsId);
        if (c == 0) {
            c = startPos - o.startPos;
        }
        if (c == 0) {
            c = startIntronOffset - o.startIntronOffset;
        }
        if (c == 0) {
            c = endPos - o.endPos;
        }
        if (c == 0) {
            c = endIntronOffset - o.endIntronOffset;
        }
        return c;
    }

    // Persistence

    public DnaChange() {
    }

    /**
     * Copies the persisted fields into a DnaChangeValue and stores the kind by its enum name.
     */
    public Object writeReplace() throws ObjectStreamException {
        DnaChangeValue value = new DnaChangeValue();
        value.transcriptId = cdsId;
        value.cdsLength = cdsLength;
        value.startPos = startPos;
        value.startIntronOffset = startIntronOffset;
        value.endPos = endPos;
        value.endIntronOffset = endIntronOffset;
        value.newSymbols = newSymbols;
        value.oldSymbols = oldSymbols;
        value.change = change.name();
        return value;
    }

    /**
     * Reverses writeReplace. The cast fails for any other type, and Enum.valueOf throws for a name
     * that is not a Change constant. repeatCount and shiftedStartOfVariant are not in the value,
     * so they keep their initial values of 1 and -1.
     */
    public void restoreState(Object o) throws ObjectStreamException {
        DnaChangeValue value = (DnaChangeValue) o;
        cdsId = value.transcriptId;
        cdsLength = value.cdsLength;
        startPos = value.startPos;
        startIntronOffset = value.startIntronOffset;
        endPos = value.endPos;
        endIntronOffset = value.endIntronOffset;
        newSymbols = value.newSymbols;
        oldSymbols = value.oldSymbols;
        change = Change.valueOf((String) value.change);
    }
}
