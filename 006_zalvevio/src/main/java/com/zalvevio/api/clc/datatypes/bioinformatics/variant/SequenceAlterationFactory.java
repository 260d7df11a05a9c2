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

/** Creates sequence alterations from a start position and allele symbol arrays. */
public class SequenceAlterationFactory {

  /**
   * Convenient creation method which creates/discovers the type of variant
   * given only a start position, and an array of bytes for alternative allele
   * symbols and an array of bytes for reference symbols.
   * <p>
   * Null symbol arrays are treated as empty. Two empty arrays give a
   * ReferenceInsertion.
   * <p>
   * In the cases where the reference symbols and alternative symbols are
   * both one length, a Snv is created unless the reference symbol is equal
   * to the alternative allele symbol in which case a ReferenceSnv is returned.
   * Equal arrays longer than one give a ReferenceMnv.
   * <p>
   * In all other cases an Insertion, Deletion, Snv, Mnv or Replacement is
   * created. When common prefixes are stripped from the symbol arrays, the
   * start position is moved forward by the length of the stripped prefix.
   * <p>
   * Throws a {@link IllegalArgumentException}
   * if any of the symbols is negative.
   */
  public static SequenceAlteration createHeuristicSequenceAlteration(int start, byte[] alternativeSymbols, byte[] referenceSymbols) {

    // Missing symbol arrays are treated as empty
    if (alternativeSymbols == null) {
      alternativeSymbols = new byte[0];
    }
    if (referenceSymbols == null) {
      referenceSymbols = new byte[0];
    }

    // This check runs after the null replacement, so a missing array passes as empty.
    if (containsNonAlphabetSymbol(alternativeSymbols)) {
      throw new IllegalArgumentException("Negative values not allowed for alternative symbols.");
    }
    if (containsNonAlphabetSymbol(referenceSymbols)) {
      throw new IllegalArgumentException("Negative values not allowed for reference symbols.");
    }

    // This must come before the other checks, since two empty arrays would otherwise reach the
    // deletion and insertion tests.
    if (alternativeSymbols.length == 0 && referenceSymbols.length == 0) {
      return new ReferenceInsertion(start);
    } else if (alternativeSymbols.length == 1 && referenceSymbols.length == 1) {
      if (alternativeSymbols[0] != referenceSymbols[0]) {
        return new Snv(start, alternativeSymbols[0], referenceSymbols[0]);
      } else {
        return new ReferenceSnv(start, referenceSymbols[0]);
      }
    } else {
      // First checking reference MNV since it exactly compares reference and alt symbol arrays with no modification
      if (alternativeSymbols.length > 1 &&
          alternativeSymbols.length == referenceSymbols.length &&
          Arrays.equals(alternativeSymbols, referenceSymbols)
          ) {
        return new ReferenceMnv(start, referenceSymbols);
      } else {
        // Check for valid deletion
        if (alternativeSymbols.length < referenceSymbols.length &&
            Arrays.equals(alternativeSymbols, Arrays.copyOfRange(referenceSymbols, 0, alternativeSymbols.length)) &&
            Deletion.isValid(start, referenceSymbols.length - alternativeSymbols.length, referenceSymbols)) {

          // The alternative is a prefix of the reference, and the deletion length is their length
          // difference. For example, alt A against ref ACG gives a Deletion of 2 at start. An
          // empty alternative always passes the prefix test.
          return new Deletion(start, referenceSymbols.length - alternativeSymbols.length, referenceSymbols);
        } else {
          // Check for valid insertion
          if (alternativeSymbols.length > referenceSymbols.length &&
              Arrays.equals(referenceSymbols, Arrays.copyOfRange(alternativeSymbols, alternativeSymbols.length - referenceSymbols.length, alternativeSymbols.length))) {

            byte[] candidateInsertedSymbols = Arrays.copyOfRange(alternativeSymbols, 0, alternativeSymbols.length - referenceSymbols.length);
            // If the insertion is not valid, control falls through to the trimming below.
            if(Insertion.isValid(start, candidateInsertedSymbols, referenceSymbols)){
              return new Insertion(start,candidateInsertedSymbols, referenceSymbols);
            }
          }
          // If above did not return something, we are in the case of either a Replacement or an "out-of-original-place" SNV/MNV (due to lack of trimming upstream).
          // The following code strips the common prefixes and suffixes away from the symbol arrays and tries to create a Snv/Mnv/Replacement variant.

          TrimmedSymbols trimmedSymbols = stripCommonPrefixAndSuffix(Pair.of(alternativeSymbols, referenceSymbols));
          // An empty reference after trimming means the alternative only adds symbols. For
          // example, alt ACGT against ref AT trims to CG and an empty ref, giving an Insertion of
          // CG at start + 1.
          if (trimmedSymbols.right.length == 0) {
            return new Insertion(start + trimmedSymbols.trimmedPrefixCount, trimmedSymbols.left);
          } else if (trimmedSymbols.left.length == 0) {
            return new Deletion(start + trimmedSymbols.trimmedPrefixCount, trimmedSymbols.right.length, trimmedSymbols.right);
          } else {
            if (trimmedSymbols.left.length == trimmedSymbols.right.length) {
              if (trimmedSymbols.left.length == 1) {
                return new Snv(start + trimmedSymbols.trimmedPrefixCount, trimmedSymbols.left[0], trimmedSymbols.right[0]);
              } else {
                return new Mnv(start + trimmedSymbols.trimmedPrefixCount, trimmedSymbols.left, trimmedSymbols.right);
              }
            } else {
              // Creating a replacement
              return new Replacement(start + trimmedSymbols.trimmedPrefixCount, trimmedSymbols.left, trimmedSymbols.right);
            }
          }
        }
      }
    }
  }

  /**
   * Creates a SequenceAlteration with reference symbols same as nonReference.getReferenceSymbols
   * and alternative symbols same as nonReference.getReferenceSymbols
   * @return SequenceAlteration with reference symbols same as nonReference.getReferenceSymbols
   */
  public static SequenceAlteration createReferenceSequenceAlteration(SequenceAlteration nonReference){
    // The reference symbols are passed as both arrays, so the result is a ReferenceInsertion for
    // zero symbols, a ReferenceSnv for one, and a ReferenceMnv for more.
    return createHeuristicSequenceAlteration(nonReference.getStart(), nonReference.getReferenceSymbols(), nonReference.getReferenceSymbols());
  }

  /**
   * Checks if symbols contains a negative value, which is not a valid alphabet symbol.
   * @param symbols the symbols to check
   * @return true if any symbol is negative
   */
  public static boolean containsNonAlphabetSymbol(byte[] symbols){
    for (int i = 0; i < symbols.length; i++) {
      if (symbols[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /*
  Trying to generate a simpler variant by stripping away common prefixes and suffixes of the arrays.
  This makes it possible to for instance make a Snv variant even if the two arrays are of length greater than one, e.g. ACA -> ACT
   */
  public static TrimmedSymbols stripCommonPrefixAndSuffix(Pair<byte[],byte[]> byteArrays) {
    byte[] b1 = byteArrays.left();
    byte[] b2 = byteArrays.right();
    int commonPrefixCount = 0;
    int commonPostfixCount = 0;
    while(commonPrefixCount < b1.length && commonPrefixCount < b2.length && b1[commonPrefixCount] == b2[commonPrefixCount]){
      commonPrefixCount++;
    }

    // The suffix scan stops once either array has nothing left past the prefix, so prefix and
    // suffix never overlap. For example, AA against AAA gives prefix 2 and suffix 0, leaving an
    // empty left and a right of A.
    while((b1.length-commonPrefixCount-commonPostfixCount)>0 && (b2.length-commonPrefixCount-commonPostfixCount)>0 && b1[b1.length - commonPostfixCount -1] == b2[b2.length - commonPostfixCount -1]){
      commonPostfixCount++;
    }

    if(commonPrefixCount>0 || (commonPostfixCount>0)) {
      // The end bounds are never below the prefix count, so each range is valid and may be empty.
      // For example, ACA against ACT trims to A and T with a prefix count of 2.
      return new TrimmedSymbols(Arrays.copyOfRange(b1, commonPrefixCount, Math.max(b1.length - commonPostfixCount, commonPrefixCount)), Arrays.copyOfRange(b2, commonPrefixCount, Math.max(b2.length - commonPostfixCount, commonPrefixCount)), commonPrefixCount);
    }else{
      // With nothing trimmed, the caller's own arrays are returned rather than copies.
      return new TrimmedSymbols(byteArrays.left(), byteArrays.right(), 0);
    }
  }

  /**
   * Left and right keep the order of the pair passed in, so the factory gets alternative then
   * reference. The trimmed prefix count is the offset the factory adds to the start.
   */
  public static class TrimmedSymbols{
    public final byte[] left;
    public final byte[] right;
    public final int trimmedPrefixCount;

    public TrimmedSymbols(byte[] left, byte[] right, int trimmedPrefixCount){
      this.left = left;
      this.right = right;
      this.trimmedPrefixCount = trimmedPrefixCount;
    }
  }

}
