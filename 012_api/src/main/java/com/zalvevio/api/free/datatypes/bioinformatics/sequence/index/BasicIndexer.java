package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface BasicIndexer extends SequenceProvider
{
  /**
   * Returns <code>true</code> iff the sequence is circular.
   * @return true iff the sequence is circular
   */
  public boolean isCircular();

  /**
   * Returns the sequence that this <code>BasicIndexer</code> indexes.
   * @return the sequence being indexed
   */
  public BasicSequence getBasicSequence();
  
  public BasicIndexer getConcurrentInstance();

  /**
   * Returns the length of the sequence that this <code>BasicIndexer</code>
   * represents. This is also the highest sequence position.
   * @return the length of the sequence
   */
  public int getLength();

  /**
   * Finds the first sequence position that holds a symbol.
   * As long as at least one valid sequence position exists, it
   * is guaranteed that this method terminates and
   * <code>start &le; end &le; start + getLength()</code>
   * and <code>isCovering(start)</code> holds.
   *
   * In relation to the sequence positions, this method may
   * return a value that is greater than 0 for two reasons: it is either a
   * multi-sequence and this sequence is not first or otherwise the
   * first sequence position is located at position <code>start</code>.
   * The method is undefined if no sequence positions exist.
   * @return the greatest start value
   */
  public int getSequenceStart();

  /**
   * Finds the last sequence position that holds a symbol.
   * As long as at least one valid sequence position exists, it
   * is guaranteed that this method terminates and
   * <code>start &le; end &le; start + getLength()</code>
   * and <code>isCovering(end - 1)</code> holds.
   *
   * In relation to the sequence positions, this method may
   * return a value that is less than <code>getLength()</code> for two reasons: it is either a
   * multi-sequence and this sequence is not first or otherwise the
   * last sequence position is located at position <code>end - 1</code>.
   * The method is undefined if no sequence positions exist.
   * @return the least start value
   */
  public int getSequenceEnd();

  public int getChildStart();

  public int getChildEnd();

  /**
   * Returns <code>true</code> iff the specified coordinate represents a valid sequence position.
   * @param coordinate a coordinate between <code>-getLength()</code> or <code>0</code> and <code>getLength() - 1</code>, inclusive
   * @return true iff the specified coordinate represents a valid sequence position
   */
  public boolean isCovering(int coordinate);

  /**
   * Converts a sequence coordinate to a sequence position.
   * @param coordinate a sequence position between <code>-getLength()</code> or <code>0</code> and <code>getLength() - 1</code>, inclusive
   * @return the sequence coordinate
   */
  public int getSequencePosition(int coordinate);

  /**
   * Returns <code>true</code> iff an alignment is present.
   * @return true if an alignment is present, otherwise false
   */
  public boolean knowsAlignmentPositions();

  /**
   * Converts a sequence coordinate to an alignment coordinate. In cases
   * where the position does not correspond uniquely to an alignment position
   * a <code>strict</code> parameter modifies the behavior: if true then -1 is
   * returned on an exact match and -2 is returned if not; in a loose search
   * (strict is false) the first position with an equal or greater position is
   * returned.
   * @param position a sequence coordinate between <code>-getLength()</code> or <code>0</code> and <code>getLength() - 1</code>, inclusive
   * @param exact if true a strict search is performed, otherwise a loose search is performed
   * @return an alignment coordinate
   */
  public int getAlignmentPosition(int position, boolean exact);

  /**
   * Returns the selection, that is, either the sequence selection is an actual sequence selection or it is the complete sequence.
   * @return the sequence selection
   */
  public Region getSelection();

  /**
   * Returns the step.
   * @return the step
   */
  public int getStep();
}
