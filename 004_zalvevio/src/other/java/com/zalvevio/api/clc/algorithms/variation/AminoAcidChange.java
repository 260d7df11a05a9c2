/*
 * Stores one protein-level change: a kind, a zero-based position, the old and new residues as
 * protein alphabet bytes, and for long frame shifts the length of the reading frame that follows.
 * Static factories pick the kind and fill only the fields that kind's formatter reads. Each Change
 * constant turns those fields into a short text such as "...del" or "...fs", with positions shown
 * one-based. The list form groups changes by protein id and joins them into one line.
 * Serialization goes through a value object, and the kind is stored by enum name.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.polymorphism.AminoAcidChangeValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds information about an amino acid level change. This information is mainly used for presenting
 * information to the user.
 */
@Deprecated
public final class AminoAcidChange implements Comparable<AminoAcidChange>, Replaceable {

    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();

    /**
     * Groups changes by their protein id for the list form of toUserString.
     */
    private static final Mapper<AminoAcidChange, String> PROTEIN_ID_MAPPER =
            new Mapper<AminoAcidChange, String>() {
                @Override
                public String getMappingOf(AminoAcidChange v) {
                    return v.proteinId;
                }
            };

    /**
     * Position -2 is never printed, because NO_CHANGE ignores it; compareTo orders it before
     * UNKNOWN (-1) and before every real position.
     */
    public static AminoAcidChange createNoChange(String proteinId) {
        return new AminoAcidChange(proteinId, -2, Change.NO_CHANGE, null, null, 0);
    }

    public static AminoAcidChange createUnknown(String proteinId) {
        return new AminoAcidChange(proteinId, -1, Change.UNKNOWN, null, null, 0);
    }

    /**
     * aaOld holds the two flanking residues, and pos is the zero-based index of the left one; for
     * pos 4 the text reads <left>5_<right>6ins followed by the inserted residues.
     */
    public static AminoAcidChange createInsertion(String proteinId, int pos, byte aaOldLeft,
            byte aaOldRight, byte[] aaNew) {
        return new AminoAcidChange(proteinId, pos, Change.INSERTION, new byte[]{aaOldLeft,
                aaOldRight}, aaNew, 0);
    }

    public static AminoAcidChange createDeletion(String proteinId, int pos, byte[] aaOld) {
        return new AminoAcidChange(proteinId, pos, Change.DELETION, aaOld, ArrayTools.NO_BYTES, 0);
    }

    /**
     * Equal old and new arrays give NO_CHANGE, and the position is dropped. An empty new array
     * gives a DELETION. Anything else is an INDEL, which also covers a one-for-one substitution.
     */
    public static AminoAcidChange createIndel(String proteinId, int pos, byte[] aaOld, byte[] aaNew) {
        if (Arrays.equals(aaOld, aaNew)) {
            return createNoChange(proteinId);
        }
        if (aaNew.length == 0) {
            return createDeletion(proteinId, pos, aaOld);
        }
        return new AminoAcidChange(proteinId, pos, Change.INDEL, aaOld, aaNew, 0);
    }

    /**
     * The new residue array is empty and the ORF length is 0, so getLengthOfOrfFollowingFrameShift
     * cannot tell a short shift apart from a shift with an ORF of length 0.
     */
    public static AminoAcidChange createFrameShift(String proteinId, int posOfFirstChange,
            byte oldAminoAcid) {
        return new AminoAcidChange(proteinId, posOfFirstChange, Change.FRAME_SHIFT_SHORT,
                new byte[]{oldAminoAcid}, ArrayTools.NO_BYTES, 0);
    }

    public static AminoAcidChange createFrameShift(String proteinId, int posOfFirstChange,
            byte oldAminoAcid, byte newFirstAminoAcid, int lengthOfOrfAfterFrameShift) {
        return new AminoAcidChange(proteinId, posOfFirstChange, Change.FRAME_SHIFT_LONG,
                new byte[]{oldAminoAcid}, new byte[]{newFirstAminoAcid},
                lengthOfOrfAfterFrameShift);
    }

    /**
     * Returns amino acid changes in human readable format. Takes a list in case multiple changes
     * occurs to a single protein (including the case where frame shifts occur). 
     * @param changes a list of changes, may be empty
     * @return a human readable string, may be empty
     */
    public static String toUserString(List<AminoAcidChange> changes) {
        if (changes.isEmpty()) {
            return "";
        }
        Map<String, List<AminoAcidChange>> grouped =
                CollectionTools.groupIntoListsBy(changes, PROTEIN_ID_MAPPER);
        // Brackets depend on the size of the whole list, not of each group, so two changes in two
        // different proteins print as "A:p.[x]; B:p.[y]".
        boolean useBrackets = 1 < changes.size();
        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, List<AminoAcidChange>> grp : grouped.entrySet()) {
            List<AminoAcidChange> cur = grp.getValue();
            // A protein whose changes are all NO_CHANGE is left out; in a group that is printed,
            // any NO_CHANGE entries still appear as "=".
            if (!hasChange(cur)) {
                continue;
            }
            if (0 < output.length()) {
                output.append("; ");
            }
            output.append(grp.getKey());
            output.append(':');
            output.append("p.");
            if (useBrackets) {
                output.append('[');
            }
            // Changes of one protein are joined as "[x];[y]" inside the outer brackets.
            for (int j = 0, n = cur.size(); j < n; ++j) {
                if (0 < j) {
                    output.append("];[");
                }
                AminoAcidChange change = cur.get(j);
                output.append(change.toUserString());
            }
            if (useBrackets) {
                output.append(']');
            }
        }
        return output.toString();
    }

    public enum Change {
        INDEL {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                // When the first old residue is written as Met at position 1 (pos 0), the start
                // residue is affected, so the result is "Met1?" whatever the new residues are.
                String result = shortAaName(aaOld[0]) + (pos + 1);
                if ("Met1".equals(result)) {
                    return "Met1?";
                }
                // A one-for-one change prints as a substitution: old residue, position, new
                // residue.
                if (aaOld.length == 1 && aaNew.length == 1) {
                    return result + shortAaName(aaNew[0]);
                }
                // For several old residues the range ends at pos + length; pos 9 with three old
                // residues gives 10_12.
                result =
                        (aaOld.length == 1) ? result : result + "_"
                                + shortAaName(aaOld[aaOld.length - 1]) + (pos + aaOld.length);
                StringBuilder newAa = new StringBuilder();
                for (byte aa : aaNew) {
                    newAa.append(shortAaName(aa));
                }
                return result + "delins" + newAa;
            }
        },
        INSERTION {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                // This kind has no "Met1?" case; both flanking positions are always printed.
                String result = shortAaName(aaOld[0]) + (pos + 1);
                result += "_" + shortAaName(aaOld[1]) + (pos + 2);
                StringBuilder newAa = new StringBuilder();
                for (byte aa : aaNew) {
                    newAa.append(shortAaName(aa));
                }
                return result + "ins" + newAa;
            }
        },
        DELETION {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                String result = shortAaName(aaOld[0]) + (pos + 1);
                if ("Met1".equals(result)) {
                    return "Met1?";
                }
                result =
                        (aaOld.length == 1) ? result : result + "_"
                                + shortAaName(aaOld[aaOld.length - 1]) + (pos + aaOld.length);
                return result + "del";
            }
        },
        FRAME_SHIFT_LONG {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                String result = shortAaName(aaOld[0]) + (pos + 1);
                if ("Met1".equals(result)) {
                    return "Met1?";
                }
                // Old residue, its position, the first new residue, then "fs*" and the ORF length;
                // pos 9 with length 12 ends in "fs*12".
                result += shortAaName(aaNew[0]) + "fs*" + lengthOfOrfAfterFrameShift;
                return result;
            }
        },
        FRAME_SHIFT_SHORT {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                String result = shortAaName(aaOld[0]) + (pos + 1);
                if ("Met1".equals(result)) {
                    return "Met1?";
                }
                result += "fs";
                return result;
            }
        },
        UNKNOWN {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                return "?";
            }
        },
        NO_CHANGE {
            @Override
            String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift) {
                return "=";
            }
        };

        /**
         * pos is zero-based. Each constant reads only the arrays its factory fills, so passing a
         * kind with arrays it does not expect can fail with an index or null error.
         */
        abstract String format(int pos, byte[] aaOld, byte[] aaNew, int lengthOfOrfAfterFrameShift);
    }

    private String proteinId;

    /**
     * Zero-based position; the formatters add 1 when printing.
     */
    private int aaPos;

    private Change change;

    private byte[] aaOld;

    private byte[] aaNew;

    /**
     * Set only by the long frame-shift factory; every other factory passes 0.
     */
    private int lengthOfOrfFollowingFrameShift;

    /**
     * The arrays are stored without copying, so a caller that changes an array after creation also
     * changes this object.
     */
    private AminoAcidChange(String proteinId, int aaPos, Change change, byte[] aaOld, byte[] aaNew,
            int lengthOfOrfFollowingFrameShift) {
        super();
        this.proteinId = proteinId;
        this.aaPos = aaPos;
        this.change = change;
        this.aaOld = aaOld;
        this.aaNew = aaNew;
        this.lengthOfOrfFollowingFrameShift = lengthOfOrfFollowingFrameShift;
    }

    public Change getChange() {
        return change;
    }

    /**
     * Returns true if this change is not a silent change.
     * @return false for no (silent change)
     */
    public boolean isChange() {
        return (change != Change.NO_CHANGE);
    }

    /**
     * Returns true if the list has any actual change.
     * @param list the list with amino acid changes
     * @return true if the export should contain information about protein change
     */
    public static boolean hasChange(Collection<AminoAcidChange> list) {
        for (AminoAcidChange c : list) {
            if (c.isChange()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("AminoAcidChange[");
        buf.append(proteinId).append(", ").append(aaPos);
        buf.append(", ").append(change);
        buf.append(", ").append(Arrays.toString(aaOld));
        buf.append(", ").append(Arrays.toString(aaNew));
        buf.append(", ").append(lengthOfOrfFollowingFrameShift);
        buf.append("]");
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AminoAcidChange == false) {
            return false;
        }
        AminoAcidChange other = (AminoAcidChange) o;
        // proteinId is not compared, and hashCode below uses the same five fields so that the two
        // stay consistent.
        return aaPos == other.aaPos && change == other.change && Arrays.equals(aaOld, other.aaOld)
                && Arrays.equals(aaNew, other.aaNew)
                && lengthOfOrfFollowingFrameShift == other.lengthOfOrfFollowingFrameShift;
    }

    @Override
    public int hashCode() {
        int hashCode = 19;
        hashCode = 31 * hashCode + aaPos;
        hashCode = 31 * hashCode + change.hashCode();
        hashCode = 31 * hashCode + Arrays.hashCode(aaOld);
        hashCode = 31 * hashCode + Arrays.hashCode(aaNew);
        hashCode = 31 * hashCode + lengthOfOrfFollowingFrameShift;
        return hashCode;
    }

    public String toUserString() {
        return change.format(aaPos, aaOld, aaNew, lengthOfOrfFollowingFrameShift);
    }

    public boolean isFrameShift() {
        return change == Change.FRAME_SHIFT_SHORT || change == Change.FRAME_SHIFT_LONG;
    }

    /**
     * @return the aaOld
     */
    public byte[] getAaOld() {
        // Returns a copy so callers cannot alter the stored residues; it throws if aaOld is null,
        // as it is for NO_CHANGE and UNKNOWN.
        return aaOld.clone();
    }

    /**
     * @return the aaNew
     */
    public byte[] getAaNew() {
        return aaNew.clone();
    }

    @Override
    public int compareTo(AminoAcidChange o) {
        // Orders by position only, so two different changes at the same position compare as 0 even
        // though equals is false.
        return aaPos - o.aaPos;
    }

    private static String shortAaName(byte aaSymbol) {
        Symbol s = PROTEIN.getSymbol(aaSymbol);
        // A stop symbol is printed as "*" instead of its short name.
        if (s.getCharName() == '*') {
            return "*";
        }
        return s.getShortName();
    }

    /**
     * If the change is a short frame shift, then this method will yield 0 instead of the real length.
     * @return the length of the ORF after the frame shift
     */
    public int getLengthOfOrfFollowingFrameShift() {
        return lengthOfOrfFollowingFrameShift;
    }

    /**
     * Leaves every field at its default until restoreState fills them.
     */
    public AminoAcidChange() {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        AminoAcidChangeValue v = new AminoAcidChangeValue();
        v.aaNew = aaNew;
        v.aaOld = aaOld;
        v.aaPos = aaPos;
        // The kind is stored by constant name and read back with Change.valueOf, so renaming a
        // constant would make values that are already stored fail to restore.
        v.indel = change.name();
        v.orf = lengthOfOrfFollowingFrameShift;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        AminoAcidChangeValue v = (AminoAcidChangeValue) state;
        // Restores position, kind, both arrays and ORF length; proteinId is not part of the stored
        // value.
        this.aaNew = v.aaNew;
        this.aaOld = v.aaOld;
        this.aaPos = v.aaPos;
        this.change = Change.valueOf((String) v.indel);
        this.lengthOfOrfFollowingFrameShift = v.orf;
    }
}
