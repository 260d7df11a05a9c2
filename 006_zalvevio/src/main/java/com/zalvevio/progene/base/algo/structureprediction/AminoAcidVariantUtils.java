package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;

/**
 * Utilities related to essential (esp. biologically relevant) functionality of {@link com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant}.
 */
public class AminoAcidVariantUtils {

  // prevent instantiation
  private AminoAcidVariantUtils() {
  }


  /**
   * If the Reference Symbols is not known, we return null.
   * Otherwise we return the array of Reference Symbols (which are the relevant Amino Acids of the reference sequence involved in the variant).
   * If there happens to be no relevant Reference Amino Acids, we return an empty array.
   *
   * @param variant the amino acid variant
   * @return a byte[] representing the involved Amino Acids of the reference sequence
   */
  public static byte[] getReferenceSymbols(final AminoAcidVariant variant) {
    // Returns null when unknown and an empty array when no reference residues are involved.
    return variant.getSequenceAlteration().accept(ReferenceSymbolsVisitor.INSTANCE);
  }


  /**
   * null means the symbols are unknown. A zero-length array has no elements to change, so one
   * instance is returned to every caller.
   */
  private static final byte[] SYMBOLS_UNKNOWN = null;
  private static final byte[] SYMBOLS_NONE = new byte[0];


  /**
   * Stateless, so a single shared instance serves all calls.
   */
  private static class ReferenceSymbolsVisitor implements AminoAcidSequenceAlterationVisitor<byte[]> {


    static final ReferenceSymbolsVisitor INSTANCE = new ReferenceSymbolsVisitor();


    @Override
    public byte[] visit(final AminoAcidDeletion aminoAcidDeletion) {
      return aminoAcidDeletion.getDeletedReferenceSymbols();
    }


    @Override
    public byte[] visit(final AminoAcidUnknown aminoAcidUnknown) {
      return SYMBOLS_UNKNOWN;
    }


    @Override
    public byte[] visit(final AminoAcidSynonymous aminoAcidSynonymous) {
      // Synonymous variants give null, just like unknown ones, and not the unchanged residue.
      return SYMBOLS_UNKNOWN;
    }


    @Override
    public byte[] visit(final AminoAcidReplacement aminoAcidReplacement) {
      return aminoAcidReplacement.getReferenceSymbols();
    }


    /**
     * Insertion, duplication and frameshift consume no reference residues here.
     */
    @Override
    public byte[] visit(final AminoAcidInsertion aminoAcidInsertion) {
      return SYMBOLS_NONE;
    }


    @Override
    public byte[] visit(final AminoAcidDuplication aminoAcidDuplication) {
      return SYMBOLS_NONE;
    }


    @Override
    public byte[] visit(final AminoAcidFrameshift aminoAcidFrameshift) {
      return SYMBOLS_NONE;
    }

  }


  /**
   * If the Alternative Symbols is not known, we return null.
   * Otherwise we return the array of Alternative Symbols (which are the relevant Amino Acids of the alternative sequence involved in the variant).
   * If there happens to be no relevant Alternative Amino Acids, we return an empty array.
   *
   * @param variant the amino acid variant
   * @return a byte[] representing the involved Amino Acids of the alternative (mutated) sequence
   */
  public static byte[] getAlternativeSymbols(final AminoAcidVariant variant) {
    // Same null and empty conventions as getReferenceSymbols.
    return variant.getSequenceAlteration().accept(AlternativeSymbolsVisitor.INSTANCE);
  }


  /**
   * Stateless, so a single shared instance serves all calls.
   */
  private static class AlternativeSymbolsVisitor implements AminoAcidSequenceAlterationVisitor<byte[]> {


    static final AlternativeSymbolsVisitor INSTANCE = new AlternativeSymbolsVisitor();


    @Override
    public byte[] visit(final AminoAcidDeletion aminoAcidDeletion) {
      // A deletion has no alternative residues.
      return SYMBOLS_NONE;
    }


    @Override
    public byte[] visit(final AminoAcidUnknown aminoAcidUnknown) {
      return SYMBOLS_UNKNOWN;
    }


    @Override
    public byte[] visit(final AminoAcidSynonymous aminoAcidSynonymous) {
      return SYMBOLS_UNKNOWN;
    }


    @Override
    public byte[] visit(final AminoAcidReplacement aminoAcidReplacement) {
      return aminoAcidReplacement.getAlternativeSymbols();
    }


    @Override
    public byte[] visit(final AminoAcidInsertion aminoAcidInsertion) {
      return aminoAcidInsertion.getInsertedSymbols();
    }


    @Override
    public byte[] visit(final AminoAcidDuplication aminoAcidDuplication) {
      // The duplicated residues count as the alternative, while the reference side is empty, the
      // same as an insertion.
      return aminoAcidDuplication.getDuplicatedSymbols();
    }


    @Override
    public byte[] visit(final AminoAcidFrameshift aminoAcidFrameshift) {
      // A frameshift yields an empty array on both the reference and the alternative side.
      return SYMBOLS_NONE;
    }

  }

}
