package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.persistence.fulltextsearch.HasSearchIndexableChildren;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;

/** Mature interface for alignments in any format, e.g. PRC/EMBOSS or dialign.<p>
 * This interface makes (almost) no assumption about alignment registration.
 *
 *
 */

public interface Alignment extends PermissionController, ClcObject, SequenceSource,HasSearchIndexableChildren {

  /** This is the length of the alignment.<p>

   * The length of the alignment is the length of the sequences (aligned/
   * including gap characters) in the alignment.*/

  int getLength();

  /** The number of sequences in the alignment. */

  int getSequenceCount();

  /** Return the sequence with the specified number for the alignment.
      The sequence number is a number from <code>0</code> to one less than the
      number of sequences in the alignment, {@link #getSequenceCount()}.<p>

      The <code>Sequence</code> instance returned for a given sequence
      number is the same for repeated calls; i.e. <code>sequence.equals(other)</code>
      implies <code>sequence == other</code>.
      @param sequenceNumber the sequence number, a number in the range <tt>[0..getSequenceCount()-1]</tt>
      @return the sequence with the given number
      @see #getSequenceNumber(Sequence) */

  Sequence getSequence(int sequenceNumber);

  /** Return the sequence number of the specified sequence. This is the inverse of
      {@link #getSequence(int)}. Where {@link #getSequence(int)} is used to get a sequence
      given a sequence number, this method return the sequence number given a sequence. <p>

      If the input sequence is not part of the alignment, -1 is returned. If the input sequence
      is part of this alignment for several sequence number only the first sequence is returned.
      @return sequence number of the input sequence, or -1 if it is not part of this alignment.
      @see #getSequence(int)*/

  int getSequenceNumber(Sequence sequence);

  /** Get the position in {@link #getSequence(int) the given sequence} for
   * the <code>i</code>'th position in the alignment.
   * Gap characters will be ignored in calculating the sequence position.
   *
   * @param sequenceNumber the number of the sequence
   * @param i              the position in ungapped 'pure' alignment coordinates
   * @return the position in the given sequence
   */

  int getSequencePosition(int sequenceNumber, int i);

  /** This is basically an iterator over
   * {@link #getSequencePosition(int, int) sequence positions}. This
   * method is provided for efficiency providing a faster iteration
   * than repeated calls to <code>getSequencePosition(int,int)</code>.
   *
   * @param sequenceNumber the number of the sequence for which
   *                       the sequence positions should be returned
   * @return an iterator over the sequence positions.
   */

  MovableIntegerIterator getSequencePositionIterator(int sequenceNumber);

  /**
   * Provide an array of the sequence positions as given by {@link
   * #getSequencePosition}. Note that the size of returned array might
   * be smaller than the alignment length due to trailing gaps. That
   * is, for any sequence <code>seq_i</code> in an alignment it holds
   * that <code>getSequencePositions(i)[j] == getSequencePosition(i,
   * j)</code> for all <code>0 &lt; j &lt; getSequencePositions(i).length</code>
   * and <code>getSequencePosition(i, x) == -1</code> for all
   * <code>x &ge; getSequencePositions(i).length</code>.

   * @param sequenceNumber the number of the sequence for which
   *                       the sequence positions should be returned
   * @return an array of the sequence positions.
   */
  int[] getSequencePositions(int sequenceNumber);

  /** Return the index of the residue name at the given gapped
   * position for the given sequence.
   * @param sequenceNumber number/index of the sequence
   * @param alignmentPosition position in gapped sequence coordinates in the range
   *                          [0..getLength()-1]
   * @return the index of the residue name of the given sequence at the specified position.
   *         This corresponds to the list of names returned
   *         by <code>getSequence(sequenceNumber).getResidueSet().getSymbolNames()</code>
   * @see #getLength()
   * @see #getSequence(int)
   *
   */

  byte getResidueIndexAt(int sequenceNumber, int alignmentPosition);

  /**
   * Returns an iterator which can be used for iteration over the
   * residues in an alignment row. Gap characters will be returned as
   * start, '*', end characters.
   *
   * @param sequenceNumber sequence number of the row which residues
   *                       should be iterated over
   *
   * @return an instance of a {@link com.zalvevio.api.base.util.iterator.MovableByteIterator iterator}
   *         which can be used to iterate over the residues in the
   *         specified <code>sequenceNumber</code>.
   *
   */

  MovableByteIterator getResidueIterator(int sequenceNumber);

  /**
   * Returns an iterator which can be used for iteration over the
   * residues in an alignment row. Gap characters will be returned as
   * start, '*', end characters.
   *
   * @param sequenceNumber sequence number of the row which residues
   *                       should be iterated over
   *
   * @return an instance of a {@link com.zalvevio.api.base.util.iterator.MovableBooleanIterator iterator}
   *         which can be used to iterate over if the
   *         residues in <code>sequenceNumber</code> are in a specific state
   *         at their various aligned regions.
   *
   */

  MovableBooleanIterator getIsResidueIterator(int sequenceNumber);

  /**
   * Returns an iterator which can be used for iteration over the
   * residues in an alignment row where residues are shown in their lowercase or
   * uppercase equivalent due to state (i.e. exon/intron). Gap characters will be returned in their
   * gap symbol.
   *
   * @param sequenceNumber sequence number of the row which residues
   *                       should be iterated over
   *
   * @return an instance of a {@link com.zalvevio.api.base.util.iterator.MovableByteIterator iterator}
   *         which can be used to iterate over the residues in the
   *         specified <code>sequenceNumber</code>.
   */

  MovableByteIterator getSymbolIterator(int sequenceNumber);

    /**
     * Returns the as a String.
     * The gap symbol is represented
     * by '<code>*</code>' and is made common for all alignments independent
     * of the gap symbol in the underlying sequence, e.g. '<code>-</code>'.
     *
     * @param seqNum sequence number, one of the numbers given by
     * {@link #getSequenceNumber(Sequence)}.
     *
     * @return alignment as string
     */

  String getSequenceString(int seqNum);

  /**
   * Returns the selection of this alignment. A selection can be modified via the
   * returned {@link AlignmentSelection} instance.
   * An {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent AlignmentSelectionChangedEvent} will be fired
   * if the selection of the alignment is updated.
   *
   * @return the selection of this alignment
   */

  AlignmentSelection getSelection();

  /**
   * Creates a new alignment from the selected part of this alignment.
   * All sequences which are marked as selected are included in the extracted
   * alignment. The selction in the new alignment will contain only the selected
   * regions of the included sequences.
   *
   * @return the extracted alignment.
   * @see AlignmentSelection
   */

  Alignment extractSelection();

  // methods with side-effects:

  /**
   * Add a sequence to the alignment, if not already present. The sequence
   * will be added as the last sequence and hence have sequence number
   * {@link #getSequenceCount()}.
   *
   * @param sequence the sequence to be added.
   *
   * @param changes  should be a boolean array of the same length as the
   *                 number of sequences in the alignment. An element of
   *                 <code>true</code> of the <code>changes[i]</code> means that
   *                 <code>sequence</code> should be inserted with a gap
   *                 at position <code>i</code>.
   *                 All elements must be false for the alignment length
   *                 to be increased by 1 and start/stop must be true
   *                 for the sequence length to be increased by 1.
   */

  void addSequence(Sequence sequence, boolean[] changes);

  /**
   * Rearranges the sequences according to a given permutation. Please
   * note that the highlighted alignment interval is NOT changed.
   *
   * @param permutation defines the new arrangement of the sequences.
   */

  void rearrangeSequences(Permutation permutation);

  /**
   * Remove alignment columns, including the residues at the positions
   * covered in the removed gaps. The gaps removed might exist in
   * multiple positions in a sequence (on different sides of a
   * deleted gap), and both residues are removed from the sequence. <p>

   * All alignment rows will be included in the removal of residues.
   *
   * @param start  column number where removal should start
   * @param length length of the region to remove
   * @see #removeColumns(int, int, boolean[])
   */

  void removeColumns(int start, int length);

  /** Remove alignment columns, including the residues at the positions
   * covered in the removed gaps. The gaps removed might exist in
   * multiple positions in a sequence (on different sides of a
   * deleted gap), and both residues are removed from the sequence. <p>

   * This method server the same purpose as {@link #removeColumns(int,
   * int)}, with the additional ability to specify which alignment
   * rows should be included in the removal of residues/colums. The <code>changes</code>
   * parameter must contain a true value for all rows which should
   * be removed. The length of this array must be equal to the number
   * of sequences in the alignment.
   *
   * @param start   column number where removal should start
   * @param length  length of the region to remove
   * @param changes array of booleans determining the rows to be edited.
   * @see #removeColumns(int, int)
   * @see #getSequenceCount()
   */

  void removeColumns(int start, int length, boolean[] changes);

  /**
   * Insert alignment gap columns before the specified position.
   *
   * @param start  column number where insetion should start
   * @param length length of the region to insert
   * @see #insertGapColumns(int, int, boolean[])
   */

  void insertGapColumns(int start, int length);

  /**
   * Insert alignment gap columns before the specified position.
   * The <code>changes</code> array specifies if/when the
   * residues in given column should be edited.
   *
   * @param start   column number where insetion should start
   * @param length  length of the region to insert
   * @param changes array of booleans
   * @see #removeColumns(int, int)
   */

  void insertGapColumns(int start, int length, boolean[] changes);

  /**
   * Remove the specified sequence from the alignment. When a sequence
   * is removed from an alignment, this means that the alignment is
   * "cleaned up" by removing columns where all the sequences have
   * gaps. Please note that this can potentially lead to quite
   * large changes to the alignment, since all columns where
   * this particular sequence has a non-gap residue will have to be removed
   * because all other sequences will have gaps at those positions.
   *
   * @param sequenceNumber which sequence should be removed.
   */

  void removeSequence(int sequenceNumber);

  /**
   * Changes the alignment for the specified sequence using the
   * <code>changes</code> array. Changes are interpreted as follows:
   * a change string specified the changes that should be done to the
   * <code>changeNumber</code>'th sequence. A <code>true</code> at position
   * <code>i</code> means that the current character at position <code>i</code>
   * in the sequence should be removed. A <code>false</code> means that
   * unchanged character is carried over to a new position and a new
   * gap is inserted at that position. As with {@link #addSequence(Sequence,
   * boolean[])}, the length of the <code>changes</code> string must
   * be the length of the alignment after editing.
   *
   * @param changeNumber the sequence (number) that should be changed.
   * @param newPosition the new position of the sequence (alignment row)
   * @param changes      a string specifying how
   *                     gaps should be inserted into that sequence.
   *                     See method description
    */

  void changeAlignment(int changeNumber, int newPosition, boolean[] changes);
  
  void setIgnoreAllButNextSequenceFeatureChangeEvent();
  
  void clearIgnoreAllButNextSequenceSequenceChangeEvents();
}
