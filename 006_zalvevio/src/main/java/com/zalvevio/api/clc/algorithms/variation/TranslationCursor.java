package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

/**
 * Walks a transcript codon by codon from the CDS start. Bases are read from the DNA, with the
 * variant bytes standing in for the reference range [start, end), and each complete codon is
 * translated.
 */
public final class TranslationCursor {

  private static final int CODON_LENGTH = 3;

  // --- State ---------------------------------
  private final BulkByteIterator dna;
  private final Translator translator;
  private final int start;
  private final int end;
  private final byte[] variant;
  private final byte[] dnaCodon = new byte[CODON_LENGTH];
  private final boolean isMinus;
  private final int[] transcriptToDnaMap;
  private final int transcriptMapIndexForCdsStart;
  private int transcriptMapIndex;
  private int aaPos;

  private Codon current = null;

  public TranslationCursor(SymbolSource dna, Region cds, Region transcript,
      Translator translator) {
    // With an empty edit at 0, no position falls in the variant and a position p is read from DNA
    // position 0 + p - 0 = p, so the plain reference is translated.
    this(dna, 0, 0, ArrayTools.NO_BYTES, cds, transcript, translator);
  }

  /**
   * start and end bound the replaced reference range, and variant.length may differ from end -
   * start. Transcript and CDS are therefore shifted into edited coordinates first.
   */
  public TranslationCursor(SymbolSource dna, int start, int end, byte[] variant,
      Region cds, Region transcript, Translator translator) {
    this.dna = dna.getResidueIterator();
    this.start = start;
    this.end = end;
    this.variant = variant;
    this.translator = translator;

    final Region transcriptRegion =
        RegionTools.adjustToSequenceEdit(transcript, start, end, variant.length);
    transcriptToDnaMap = RegionTools.mapRegion(transcriptRegion);
    isMinus = cds != null && cds.getStrand() == Region.Strand.MINUS;
    // On the minus strand the map is reversed so that index 0 is the 5' end of the transcript and
    // indices still grow in reading order.
    if (isMinus) ArrayTools.reverse(transcriptToDnaMap);
    final Region newCds = RegionTools.adjustToSequenceEdit(cds, start, end, variant.length);
    // Without an adjusted CDS the cursor starts at the first transcript position.
    if (newCds == null) {
      transcriptMapIndexForCdsStart = 0;
    } else {
      final int cdsStart;
      // Minus-strand translation begins at the highest coordinate of the CDS, taken from its last
      // interval.
      if (isMinus) {
        final Interval lastInterval = newCds.getIntervalAt(newCds.numIntervals() - 1);
        final Position lastPos = lastInterval.getLastPos();
        cdsStart = lastPos.getMax() - 1;
      } else {
        final Interval firstInterval = newCds.getIntervalAt(0);
        final Position firstPos = firstInterval.getFirstPos();
        cdsStart = firstPos.getMin();
      }
      transcriptMapIndexForCdsStart = ArrayTools.indexOf(transcriptToDnaMap, cdsStart);
    }
    this.transcriptMapIndex = this.transcriptMapIndexForCdsStart;
  }

  /**
   * Position the cursor before the {@link #variant}. The translation cursor is initially placed at
   * the beginning of the CDS.
   * 
   * @return this translation cursor.
   */
  public TranslationCursor placeBeforeVariant() {
    // Restarts from the CDS start on every call, so repeated calls land on the same codon. It then
    // advances whole codons while the codon still lies before the variant, and aaPos counts the
    // skipped codons.
    transcriptMapIndex = transcriptMapIndexForCdsStart;
    aaPos = 0;
    if (transcriptToDnaMap.length < CODON_LENGTH) {
      // Less than a codon: stay at the CDS start so that an incomplete codon is read.
    } else if (isMinus) {
      while (isNotBeforeVariantMinus()) move(1);
    } else {
      while (isNotBeforeVariantPlus()) move(1);
    }
    return this;
  }

  private boolean isNotBeforeVariantMinus() {
    if (transcriptMapIndex >= transcriptToDnaMap.length) {
      return false;
    } else {
      // Clamped so that a partial codon at the end of the map tests its last real position instead
      // of indexing past the array.
      final int index = Math.min(transcriptMapIndex + CODON_LENGTH - 1, transcriptToDnaMap.length - 1);
      final int dnaPosition = transcriptToDnaMap[index];
      final int endOfVariant = start + variant.length;
      // DNA positions decrease along a reversed minus map, so the codon is still before the
      // variant while its last base lies at or beyond the variant's end.
      return endOfVariant <= dnaPosition;
    }
  }

  private boolean isNotBeforeVariantPlus() {
    if (transcriptMapIndex >= transcriptToDnaMap.length) {
      return false;
    } else {
      final int index = Math.min(transcriptMapIndex + CODON_LENGTH - 1, transcriptToDnaMap.length - 1);
      final int dnaPosition = transcriptToDnaMap[index];
      return dnaPosition < start;
    }
  }

  private void move(int codonDelta) {
    // The delta is in codons: move(-1) from index 6 and aaPos 2 gives index 3 and aaPos 1.
    transcriptMapIndex += CODON_LENGTH * codonDelta;
    aaPos += codonDelta;
  }

  private Codon readCodon() {
    // Outside the map means end of stream. If fewer than three positions are left, the result is
    // an incomplete codon with one or two positions and no translation.
    if (transcriptMapIndex < 0 || transcriptToDnaMap.length <= transcriptMapIndex) {
      return Codon.endOfStream(aaPos);
    } else if (transcriptToDnaMap.length < transcriptMapIndex + CODON_LENGTH) {
      final int fromTxMap = transcriptToDnaMap.length - transcriptMapIndex;
      final int[] dnaPos = new int[fromTxMap];
      int variantDnaSymbolCount = 0;
      for (int i = 0; i < dnaPos.length; i++) {
        final int pos = transcriptToDnaMap[transcriptMapIndex + i];
        dnaPos[i] = pos;
        if (start <= pos && pos < start + variant.length) variantDnaSymbolCount++;
      }
      return Codon.incomplete(aaPos, dnaPos, variantDnaSymbolCount);
    } else {
      int variantDnaSymbolCount = 0;
      final int[] dnaPos = new int[CODON_LENGTH];
      for (int i = 0; i < CODON_LENGTH; i++) {
        final int pos = transcriptToDnaMap[transcriptMapIndex + i];
        dnaPos[i] = pos;
        if (pos < start) {
          dna.moveTo(pos);
          dnaCodon[i] = dna.next();
        } else if (start + variant.length <= pos) {
          // Positions past the variant are mapped back to reference coordinates: with start 10,
          // end 12 and variant length 3, edited position 13 reads DNA position 12.
          dna.moveTo(end + pos - (start + variant.length));
          dnaCodon[i] = dna.next();
        } else {
          dnaCodon[i] = variant[pos - start];
          variantDnaSymbolCount++;
        }
      }
      // Only complemented, not reversed, because the reversed map already yields the bases in
      // 5'-to-3' order.
      if (isMinus) AlphabetTools.getDnaAlphabet().complement(dnaCodon);
      final byte aaSymbol = translator.translate(dnaCodon)[0];
      // dnaCodon is a buffer reused by every read, so each Codon gets its own copy.
      return Codon.complete(aaPos, aaSymbol, dnaCodon.clone(), dnaPos, variantDnaSymbolCount);
    }
  }

  /**
   * The last codon returned from {@link #next()} or {@link #prev()}.
   */
  public Codon current() {
    return current;
  }

  /**
   * Move the cursor backwards and return the codon found at the new position.
   * 
   * @return the codon at the new position, or an end-of-stream codon if the new position is before
   *         the start of the transcript.
   */
  public Codon prev() {
    move(-1);
    current = readCodon();
    return current;
  }

  /**
   * Move the cursor forward and return the codon found at the old position.
   * 
   * @return the codon at the old position, or an end-of-stream codon if the old position was past
   *         the end of the transcript.
   */
  public Codon next() {
    // Reads before moving, so next() followed by prev() returns the same codon twice.
    current = readCodon();
    move(1);
    return current;
  }

  /**
   * A summary text containing {@link #transcriptMapIndex} and, if it lies within
   * {@link #transcriptToDnaMap}, the DNA position it maps to.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(transcriptMapIndex);
    if (transcriptMapIndex >= 0 && transcriptMapIndex < transcriptToDnaMap.length) {
      final int position = transcriptToDnaMap[transcriptMapIndex];
      sb.append(" (").append(position).append(")");
    }
    return sb.toString();
  }

  /**
   * One step of the cursor. It is complete with three positions and a translation, incomplete with
   * one or two positions and symbol -1, or end of stream with no positions and symbol -1.
   */
  public static final class Codon {

    private int aaPos;
    private int[] dnaPos;
    private byte aaSymbol;
    private int variantDnaSymbolCount;
    private byte[] dnaCodon;

    static Codon complete(int aaPos, byte aaSymbol, byte[] dnaCodon, int[] dnaPos,
        int variantDnaSymbolCount) {
      if (dnaPos.length != CODON_LENGTH) {
        throw new IllegalArgumentException("Complete codon must involve three dna positions. Was "
            + Arrays.toString(dnaPos));
      } else {
        return new Codon(aaPos, aaSymbol, dnaCodon, dnaPos, variantDnaSymbolCount);
      }
    }

    static Codon incomplete(int aaPos, int[] dnaPos, int variantDnaSymbolCount) {
      if (dnaPos.length == 0 || CODON_LENGTH - 1 < dnaPos.length) {
        throw new IllegalArgumentException("Incomplete codon must involve one or two dna positions. Was "
            + Arrays.toString(dnaPos));
      } else {
        return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, dnaPos, variantDnaSymbolCount);
      }
    }

    static Codon endOfStream(int aaPos) {
      return new Codon(aaPos, (byte) -1, ArrayTools.NO_BYTES, ArrayTools.NO_INTS, 0);
    }

    private Codon(int aaPos, byte aaSymbol, byte[] dnaCodon, int[] dnaPos,
        int variantDnaSymbolCount) {
      super();
      this.aaPos = aaPos;
      this.aaSymbol = aaSymbol;
      this.dnaPos = dnaPos;
      this.variantDnaSymbolCount = variantDnaSymbolCount;
      this.dnaCodon = dnaCodon;
    }

    /**
     * @return this amino acid's position counted from the CDS start (zero based).
     */
    public int aaPos() {
      return aaPos;
    }

    /**
     * @return a copy of the DNA positions of this codon.
     */
    public int[] dnaPos() {
      return dnaPos.clone();
    }

    /**
     * @return the amino acid. -1, if this codon is incomplete or {@link #isEndOfStream}.
     */
    public byte aaSymbol() {
      return aaSymbol;
    }

    /**
     * @return the three DNA bases of this codon; empty if it is incomplete or
     *         {@link #isEndOfStream}.
     */
    public byte[] dnaCodon() {
      // Returns the stored array itself, unlike dnaPos().
      return dnaCodon;
    }

    /**
     * @return whether this amino acid does not match the normal codon length (3).
     */
    public boolean isIncomplete() {
      return 0 < dnaPos.length && dnaPos.length < CODON_LENGTH;
    }

    /**
     * @return whether this amino acid is not a proper amino acid - either end of stream or the
     *         translation is at some undefined frame within the CDS (once there is no three
     *         adjacent bases).
     */
    public boolean isBeyond() {
      return aaSymbol < 0;
    }

    /**
     * @return whether this Codon is empty due to the end of stream.
     */
    public boolean isEndOfStream() {
      return dnaPos.length == 0;
    }

    /**
     * @return the number of symbols in this codon that is within the variant.
     */
    public int variantDnaSymbolCount() {
      return variantDnaSymbolCount;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this)
        return true;
      if (!(obj instanceof Codon))
        return false;
      Codon other = (Codon) obj;
      // dnaCodon is left out of equality; hashCode uses the same four fields, so the two stay
      // consistent.
      return aaPos == other.aaPos && aaSymbol == other.aaSymbol
          && variantDnaSymbolCount == other.variantDnaSymbolCount
          && Arrays.equals(dnaPos, other.dnaPos);
    }

    @Override
    public int hashCode() {
      int result = 19;
      result = 31 * result + aaPos;
      result = 31 * result + aaSymbol;
      result = 31 * result + variantDnaSymbolCount;
      result = 31 * result + Arrays.hashCode(dnaPos);
      return result;
    }

    @Override
    public String toString() {
      return "Codon [aaPos=" + aaPos + ", dnaPos=" + Arrays.toString(dnaPos) + ", aaSymbol="
          + aaSymbol + ", variantDnaSymbolCount=" + variantDnaSymbolCount + ", dnaCodon="
          + Arrays.toString(dnaCodon) + "]";
    }
  }
}
