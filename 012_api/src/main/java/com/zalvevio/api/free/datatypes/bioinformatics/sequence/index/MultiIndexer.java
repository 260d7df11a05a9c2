/*
 * Declares a contract for indexing several sequences of one object together. Each sequence is
 * addressed by a SequenceLocator, taken from the locator iterators, from getMainLocator or from
 * getSequenceLocator, and that locator is then passed to the per-sequence queries for start, end,
 * coverage, position, selection and step. getMainIndexer offers one sequence through the
 * single-sequence BasicIndexer contract.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;

public interface MultiIndexer
{
  ClcObject getObject();
  
  /**
   * Get an instance of this indexer that can safely be used by another thread.
   * This either returns the indexer itself or a clone. In some situations
   * the implementation will throw an <code>UnsupportedOperationException</code>
   * 
   * @return a  multi indexer that is safe for concurrent use 
   */
  public MultiIndexer getConcurrentInstance();

  Alphabet getAlphabet();
  
  /**
   * The two flags choose which sequences are counted; getSequenceLocators(boolean, boolean) takes
   * the same pair of flags.
   */
  int getSequenceCount(boolean includeSpecial, boolean includeHidden);
  
  Iterator<SequenceLocator> getSequenceLocators(boolean includeSpecial, boolean includeHidden);

  /**
   * This overload bounds the iteration by two locators instead of filtering by flags.
   */
  Iterator<SequenceLocator> getSequenceLocators(SequenceLocator from, SequenceLocator before);

  SequenceLocator getMainLocator();  
  BasicIndexer getMainIndexer();

  Sequence getSequence(SequenceLocator locator);

  BasicSequence getBasicSequence(SequenceLocator locator);

  SequenceLocator getSequenceLocator(BasicSequence sequence);
  
  int getLength();
  boolean isCircular();

  int getSequenceStart(SequenceLocator locator);
  /**
   * The forChild overloads narrow a query to one child of the located sequence;
   * getSequenceChildCount gives how many children that sequence has.
   */
  int getSequenceStart(SequenceLocator locator, int forChild);
  int getSequenceStart(SequencePart part);
  int getSequenceEnd(SequenceLocator locator);
  int getSequenceEnd(SequenceLocator locator, int forChild);
  int getSequenceEnd(SequencePart part);

  int getSequenceChildCount(SequenceLocator locator);
  int getMinimumChildDistance(SequenceLocator locator);
  int getSequenceChildSeparator(SequenceLocator locator, int forChild);
  int getSequenceChildIndex(SequenceLocator locator, int coordinate);

  /**
   * This query is asked per coordinate rather than per locator, and yields entries across
   * sequences.
   */
  Iterator<AlignmentColumnEntry> getAlignmentColumn(int coordinate);

  boolean isCovering(SequenceLocator locator, int coordinate);
  boolean isCovering(SequenceLocator locator, int forChild, int coordinate);
  boolean isCovering(SequencePart part, int coordinate);

  int getSequencePosition(SequenceLocator locator, int forChild, int coordinate);
  int getSequencePosition(SequencePart part, int coordinate);

  boolean knowsAlignmentPositions(SequenceLocator locator);
  int getAlignmentPosition(SequenceLocator locator, int sequencePosition, boolean exactMatch);

  Region getSelection(SequenceLocator locator);
  int getStep(SequenceLocator locator);
  boolean isIncludingUnalignedEnds();
  
}
