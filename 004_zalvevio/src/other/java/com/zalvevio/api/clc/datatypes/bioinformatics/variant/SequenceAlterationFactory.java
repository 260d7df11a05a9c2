package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;

import java.util.Arrays;

/**
 * Builds SequenceAlteration instances from a reference (left) and alternative (right) symbol pair.
 */
public class SequenceAlterationFactory {

    /**
     * Result of stripCommonPrefixAndSuffix; trimmedPrefixCount is how many leading symbols were
     * removed and must be added to the original position.
     */
    public static class  TrimmedSymbols {
        public TrimmedSymbols(byte[] left, byte[] right, int trimmedPrefix) {
            this.left = left;
            this.right = right;
            this.trimmedPrefixCount = trimmedPrefix;
        }

        public final byte[] left;
        public final byte[] right;
        public final int trimmedPrefixCount;
    }

    /**
     * This can be used when the type of variant is unknown but you have the left (main/reference)
     * and right (match/alternative) side of the variant.
     *
     * @param pos The position in the left sequence before the change
     * @param rightSymbols the right (match/alternative) side of the alteration
     * @param leftSymbols the left (main/reference) side of the alternation
     *
     * @return a new SequenceAlteration
     *
     * @throws IllegalArgumentException if this cannot be represented as a sequence alteration.
     */
    public static SequenceAlteration createHeuristicSequenceAlteration(int pos, byte[] rightSymbols, byte[] leftSymbols) {
        // A null side is treated as empty, so null/null yields a ReferenceInsertion.
        if( rightSymbols == null ) {
            rightSymbols = new byte[0];
        }
        if( leftSymbols == null ) {
            leftSymbols = new byte[0];
        }
        try {
            if (containsNonAlphabetSymbol(rightSymbols)) {
                throw new IllegalArgumentException("Negative values not allowed for alternative symbols.");
            }
            if (containsNonAlphabetSymbol(leftSymbols)) {
                throw new IllegalArgumentException("Negative values not allowed for reference symbols.");
            }
            if (rightSymbols.length == 0 && leftSymbols.length == 0) { // inserting zero bytes at a position is the same as doing nothing
                return new ReferenceInsertion(pos);
            }
            if (rightSymbols.length == 1 && leftSymbols.length == 1) {      // can be a SNV or ReferenceSNV
                if(rightSymbols[0] == leftSymbols[0]) {
                    return new ReferenceSnv(pos, leftSymbols[0]);
                }
                return new Snv(pos, rightSymbols[0], leftSymbols[0]);     // checked constraint above that >= 0
            }
            if (rightSymbols.length > 1 && (rightSymbols.length == leftSymbols.length)) {      // can be a MNV or ReferenceMNV
                if (Arrays.equals(rightSymbols, leftSymbols)) {
                    return new ReferenceMnv(pos, leftSymbols);
                }
            }

            // A deletion is produced when the alternative is a prefix of the reference and
            // Deletion.isValid accepts it, e.g. left {A,C,G} and right {A} give a deletion of
            // length 2.
            if (rightSymbols.length < leftSymbols.length && Arrays.equals(rightSymbols, Arrays.copyOfRange(leftSymbols, 0, rightSymbols.length)) && Deletion.isValid(pos, leftSymbols.length - rightSymbols.length, leftSymbols)) {
                return new Deletion(pos, leftSymbols.length - rightSymbols.length, leftSymbols);
            }

            // An insertion is produced when the reference is the tail of the alternative; e.g.
            // right {T,T,A,C} and left {A,C} insert {T,T}.
            if (rightSymbols.length > leftSymbols.length && Arrays.equals(leftSymbols, Arrays.copyOfRange(rightSymbols, rightSymbols.length - leftSymbols.length, rightSymbols.length))) {
                byte[] suffixInserted = Arrays.copyOfRange(rightSymbols, 0, rightSymbols.length - leftSymbols.length);
                if(Insertion.isValid(pos, suffixInserted, leftSymbols)) {
                    return new Insertion(pos, suffixInserted, leftSymbols);
                }
            }

            // remove common prefix and suffix of left and right symbols.
            // this will produce an instance of one of the sequence alterations that only have
            // primitive chars, like the Replacement/MNV/SNV/Deletion/Insertion.
            TrimmedSymbols trimmed = stripCommonPrefixAndSuffix(Pair.of(rightSymbols, leftSymbols));
            // No reference symbols remain, so only inserted symbols are left. Example: pos 10,
            // right {A,G,T,C}, left {A,G,C} strip prefix 2 and suffix 1, giving Insertion(12,
            // {T}).
            if( trimmed.right.length == 0 ) {
                return new Insertion( pos + trimmed.trimmedPrefixCount, trimmed.left);
            } else if( trimmed.left.length == 0 ) {
                // No alternative symbols remain, so the remaining reference symbols are deleted.
                return new Deletion(pos + trimmed.trimmedPrefixCount, trimmed.right.length, trimmed.right);
            }
            else if( trimmed.left.length == trimmed.right.length ) {
                if( trimmed.left.length == 1 ) {
                    // Argument order (alternative, reference) matches the Snv call above.
                    return new Snv(pos + trimmed.trimmedPrefixCount, trimmed.left[0], trimmed.right[0]);
                } else {
                    return new Mnv(pos + trimmed.trimmedPrefixCount, trimmed.left, trimmed.right);
                }
            }
            return new Replacement(pos + trimmed.trimmedPrefixCount, trimmed.left, trimmed.right);

        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Returns true if any byte is negative; an empty array returns false.
     */
    public static boolean containsNonAlphabetSymbol(byte[] symbols) {
       for(int i = 0; i < symbols.length; i++) {
           if(symbols[i] < 0) {
               return true;
           }
       }

       return false;
    }

    /*
     * Returns a triple [left2, right2, trimmed] where left2 and right2 has all common
     * prefix and suffix symbols removed from from 'left' and 'right'. 'trimmed' will
     * be set to the number of trimmed symbols at the beginning of left or right.
     *
     */
    public static TrimmedSymbols stripCommonPrefixAndSuffix(Pair<byte[], byte[]> leftAndRight) {
        byte[] left = leftAndRight.left();
        byte[] right = leftAndRight.right();
        // find common prefix
        int commonPrefixLength = 0;
        while(commonPrefixLength < left.length && commonPrefixLength < right.length && left[commonPrefixLength] ==right[commonPrefixLength]) {
            commonPrefixLength++;
        }

        // remove common suffix if any (if prefix removal has caused 1 to be empty, then there just won't be any common symbols
        int commonSuffixLength = 0;
        // The remaining-length guards stop the suffix from overlapping the prefix. For left {A,A}
        // and right {A}, the prefix takes 1 and the suffix loop stops at 0 instead of matching the
        // same A again.
        while(left.length - commonPrefixLength - commonSuffixLength > 0 // this guard prevents complete stripping if prefix stripping already stripped everything
                && right.length - commonPrefixLength - commonSuffixLength > 0
                && left[left.length - 1 - commonSuffixLength] == right[right.length - 1 - commonSuffixLength]) {
            commonSuffixLength++;
        }

        // if we found common prefix and/or suffix, then remove them, otherwise just return the original arrays + zero length to indicate nothing has been trimmed
        if(commonPrefixLength > 0 || commonSuffixLength > 0) {
            return new TrimmedSymbols(
                    Arrays.copyOfRange(left, commonPrefixLength, Math.max(left.length - commonSuffixLength, commonPrefixLength)),
                    Arrays.copyOfRange(right, commonPrefixLength, Math.max(right.length - commonSuffixLength, commonPrefixLength)),
                    commonPrefixLength);
        }
        // Nothing was trimmed, so the input arrays themselves are returned, not copies.
        return new TrimmedSymbols(leftAndRight.left(), leftAndRight.right(),0);
    }
}
