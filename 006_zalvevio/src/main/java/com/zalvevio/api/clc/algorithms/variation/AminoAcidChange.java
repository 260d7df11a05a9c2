package com.zalvevio.api.clc.algorithms.variation;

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

/**
 * Contains encoding of amino acid changes
 */
@Deprecated
public final class AminoAcidChange implements Comparable<AminoAcidChange>, Replaceable {

    /**
     * Values of this enum defines how {@link AminoAcidChange} elements are {@link #format(int, byte[], byte[], int) formated} to
     * user friendly strings.
     */
    public enum Change {
        /**
         * Corresponds to a replacement of symbols in the amino acid sequence
         */
        INDEL {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                // first deleted amino acid
                String r = shortAaName(aaOld[0]) + (aaPos + 1);
                // The check compares the formatted text, so it fires only at the first position
                // (aaPos 0) when the old symbol's short name is "Met". Any change there is
                // reported as "Met1?".
                if ("Met1".equals(r)) {
                    // changes of the initial methionine are reported as uncertain
                    return "Met1?";
                }
                // A one-for-one substitution has no range or "delins", e.g. aaPos 11, Gly to Ser
                // gives "Gly12Ser".
                if (aaOld.length == 1 && aaNew.length == 1) {
                    // one aa changes to another
                    return r + shortAaName(aaNew[0]);
                }
                /**
                 * last deleted amino acid before adding changed sequence aminoAcids
                 * Append it to the tail
                 */
                if (aaOld.length != 1) {
                    // The end position is aaPos + aaOld.length, which is 1-based. E.g. aaPos 4
                    // with three old symbols gives "Ala5_Leu7".
                    r += "_" + shortAaName(aaOld[aaOld.length - 1]) + (aaPos + aaOld.length);
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : aaNew) {
                    sb.append(shortAaName(b));
                }
                // E.g. "Ala5_Leu7delinsSerThr". An empty aaNew leaves nothing after "delins".
                return r + "delins" + sb;
            }
        },
        /**
         * Corresponds to an insertion of symbols in the amino acid sequence
         */
        INSERTION {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                // aaOld must hold at least two symbols: the residues on each side of the
                // insertion, at aaPos and aaPos + 1. E.g. aaPos 9 gives "Lys10_Gly11insArg". This
                // type has no Met1 check.
                String r = shortAaName(aaOld[0]) + (aaPos + 1);
                String s = shortAaName(aaOld[1]) + (aaPos + 2);
                StringBuilder sb = new StringBuilder();
                for (byte b : aaNew) {
                    sb.append(shortAaName(b));
                }
                return r + "_" + s + "ins" + sb;
            }
        },
        /**
         * Corresponds to a deletion in reference of one or many symbols
         *
         */
        DELETION {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                // first deleted amino acid
                String r = shortAaName(aaOld[0]) + (aaPos + 1);
                if ("Met1".equals(r)) {
                    // changes of the initial methionine are reported as uncertain
                    return "Met1?";
                }
                // A single deleted residue is written without a range, e.g. "Val3del".
                if (aaOld.length != 1) {
                    r += "_" + shortAaName(aaOld[aaOld.length - 1]) + (aaPos + aaOld.length);
                }
                return r + "del";
            }
        },
        /**
         * Corresponds to a frame shift where the length of the following ORF is known
         *
         */
        FRAME_SHIFT_LONG {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                String origin = shortAaName(aaOld[0]) + (aaPos + 1);
                if ("Met1".equals(origin)) {
                    // changes of the initial methionine are reported as uncertain
                    return "Met1?";
                }
                // aaNew must hold at least one symbol. Only its first residue is written, then the
                // ORF length, e.g. "Arg97Profs*23".
                return origin + shortAaName(aaNew[0]) + "fs*" + lengthOfOrfFollowingFrameShift;
            }
        },
        /**
         * Corresponds to a frame shift where the length of the following ORF is not known
         */
        FRAME_SHIFT_SHORT {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                String origin = shortAaName(aaOld[0]) + (aaPos + 1);
                if ("Met1".equals(origin)) {
                    // changes of the initial methionine are reported as uncertain
                    return "Met1?";
                }
                // Neither a new residue nor an ORF length is written, e.g. "Arg97fs".
                return origin + "fs";
            }
        },
        /**
         * Indicates the type of change is not yet known
         */
        UNKNOWN {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                return "?";
            }
        },
        /**
         * THe amino acid sequence is unchanged
         */
        NO_CHANGE {
            @Override
            String format(int aaPos, byte[] aaOld, byte[] aaNew, int lengthOfOrfFollowingFrameShift) {
                return "=";
            }
        };

        /**
         * Returns a user friendly string format of a change.
         */
        abstract String format(int aaPos,
                               byte[] aaOld,
                               byte[] aaNew,
                               int lengthOfOrfFollowingFrameShift);
    }
    /**
     * Holds the protein amino acid alphabet
     */
    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();
    /**
     * Maps an amino acid change to its protein id, for grouping with
     * {@link com.zalvevio.api.base.util.CollectionTools#groupIntoListsBy}
     */
    private static final Mapper<AminoAcidChange, String> PROTEIN_ID_MAPPER = new Mapper<AminoAcidChange, String>() {
        @Override
        public String getMappingOf(AminoAcidChange source) {
            return source.proteinId;
        }
    };
    /**
     * Id of the protein on which this is an amino acid change
     */
    private String proteinId;
    /**
     * Position of the amino acid changes first symbol in a protein as 0-offset
     */
    private int aaPos;
    /**
     * Enumeration describing the type of the amino acid change
     */
    private Change change;
    /**
     * The reference amino acid symbols affected by the change.
     */
    private byte[] aaOld;
    /**
     * New amino acid symbols if the change contains an insertion or similar
     */
    private byte[] aaNew;
    /**
     * Length of ORF if this is a frame shift
     */
    private int lengthOfOrfFollowingFrameShift;

    /**
     * Formats a sequence of amino acid changes. Only {@link #isChange() actual changes} are included in the result.
     *
     * @return a string with all amino acid changes. If no true amino acid changes exists the output is the empty string.
     */
    public static String toUserString(List<AminoAcidChange> changes) {
        if (changes.isEmpty())
            return "";
        Map<String, List<AminoAcidChange>> groupedByProteinId = CollectionTools.groupIntoListsBy(changes, PROTEIN_ID_MAPPER);
        // Brackets depend on the total number of changes, counted across all proteins and
        // including NO_CHANGE entries, not on each protein's own count.
        boolean useBrackets = 1 < changes.size();
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, List<AminoAcidChange>> entry : groupedByProteinId.entrySet()) {
            List<AminoAcidChange> changesForProteinId = entry.getValue();
            // A protein is skipped only when every one of its changes is NO_CHANGE. Otherwise its
            // NO_CHANGE entries are still written, as "=".
            if (!hasChange(changesForProteinId)) {
                // no changes for this protein, skip it
                continue;
            } else if (0 < sb.length()) {
                sb.append("; ");
            }
            sb.append(entry.getKey());
            sb.append(':');
            sb.append("p.");
            if (useBrackets)
                sb.append('[');
            int n = changesForProteinId.size();
            for (int i = 0; i < n; i++) {
                // With brackets the result reads e.g. "P1:p.[Gly12Ser];[Val3del]".
                if (0 < i)
                    sb.append("];[");
                sb.append(changesForProteinId.get(i).toUserString());
            }
            if (useBrackets)
                sb.append(']');
        }

        return sb.toString();
    }

    /**
     * Tests if this amino acid change represents an actual change.
     *
     * @return true if this amino acid will change the sequence of amino acids. False if the change results in a amino
     *         acid that is identical in sequence to the reference.
     */
    public boolean isChange() {
        // Only NO_CHANGE counts as no change; UNKNOWN counts as a change.
        return !(this.change == Change.NO_CHANGE);
    }

    /**
     * Test if any of the amino acid changes in the parameter represents an actual change to the sequence of amino
     * acids.
     *
     * @param changes collection of amino acid changes
     * @return true if at least one amino acid change is an {@link #isChange() actual change}
     */
    public static boolean hasChange(Collection<AminoAcidChange> changes) {
        for (AminoAcidChange aminoAcidChange : changes) {
            if (aminoAcidChange.isChange())
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "AminoAcidChange[" + this.proteinId + ", " + this.aaPos + ", " + this.change + ", " + Arrays.toString(this.aaOld) + ", " + Arrays.toString(this.aaNew) + ", " + this.lengthOfOrfFollowingFrameShift + ']';
    }

    /**
     * Tests if this object is equal to <code>obj</code>. If <code>obj</code> is of Type <code>AminoAcidChange</code> the
     * test returns true if position, change type, old and new symbols and ORF length are equal.
     *
     * @param obj Object to compare with
     * @return true if this object equal to <code>obj</code>
     */
    @Override
    public boolean equals(Object obj) {
        // simple identity test
        if (obj == this)
            return true;
        if (!(obj instanceof AminoAcidChange))
            return false;
        AminoAcidChange other = (AminoAcidChange) obj;
        // proteinId is not compared, so equal changes on different proteins are equal. hashCode
        // follows the same fields.
        return this.aaPos == other.aaPos
                && this.change == other.change
                && Arrays.equals(this.aaOld, other.aaOld)
                && Arrays.equals(this.aaNew, other.aaNew)
                && this.lengthOfOrfFollowingFrameShift == other.lengthOfOrfFollowingFrameShift;
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + this.aaPos;
        // Enum hash codes are identity based, so this value can differ between runs.
        result = 31 * result + this.change.hashCode();
        result = 31 * result + Arrays.hashCode(this.aaOld);
        result = 31 * result + Arrays.hashCode(this.aaNew);
        result = 31 * result + this.lengthOfOrfFollowingFrameShift;
        return result;
    }

    /**
     * Returns a user friendly string format of this amino acid change.
     *
     * @return user string
     */
    public String toUserString() {
        return this.change.format(this.aaPos, this.aaOld, this.aaNew, this.lengthOfOrfFollowingFrameShift);
    }

    @Override
    public int compareTo(AminoAcidChange o) {
        // Changes are ordered by position only. Two changes at the same position compare as 0 even
        // when equals is false.
        return this.aaPos - o.aaPos;
    }

    /**
     * Returns the short name of an amino acid symbol; the stop symbol is written as '*'.
     */
    private static String shortAaName(byte aa) {
        Symbol s = PROTEIN.getSymbol(aa);
        // The stop symbol is written as "*" rather than its short name.
        if (s.getCharName() == '*')
            return "*";
        return s.getShortName();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value holds no protein id, and restoreState leaves proteinId unchanged. The arrays
        // are passed by reference.
        AminoAcidChangeValue aminoAcidChangeValue = new AminoAcidChangeValue();
        aminoAcidChangeValue.aaNew = aaNew;
        aminoAcidChangeValue.aaOld = aaOld;
        aminoAcidChangeValue.aaPos = aaPos;
        // The type is stored by constant name, so renaming a Change constant stops older values
        // from being restored.
        aminoAcidChangeValue.indel = change.name();
        aminoAcidChangeValue.orf = lengthOfOrfFollowingFrameShift;
        return aminoAcidChangeValue;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        AminoAcidChangeValue aminoAcidChangeValue = (AminoAcidChangeValue) o;
        aaNew = aminoAcidChangeValue.aaNew;
        aaOld = aminoAcidChangeValue.aaOld;
        aaPos = aminoAcidChangeValue.aaPos;
        // valueOf throws IllegalArgumentException when the stored name matches no constant.
        change = Change.valueOf((String) aminoAcidChangeValue.indel);
        lengthOfOrfFollowingFrameShift = aminoAcidChangeValue.orf;
    }
}
