/*
 * Turns a run of consensus columns into sequence features by tracking one open run at a time.
 * recordColumn asks the subclass whether each column belongs to a feature. A qualifying column
 * opens a run through startFeature unless one is already pending. Any other column closes the
 * pending run through the subclass's createFeature and appends the result to the shared features
 * list. The pending flag, featureStart, mainPosition and referencePosition are state shared with
 * subclasses, which drain the list in takeFeatures. formatRange renders the main-sequence residues
 * under a consensus range and shortens long ranges to their two ends.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFeatureBuilder implements FeatureCollector
{

  /**
   * Wraps the region's user-facing text as a "Reference position" key/value;
   * ConflictFeatureBuilder uses it to show where a conflict sits in the main sequence.
   */
  public static final ClcKeyValue referenceAnnotation(Region region)
  {
    return new ClcKeyValue("Reference position", region.toUserString());
  }


  protected final MatchIntersectionStatistics matchStatistics;
  protected final GlobalAlignment alignment;
  protected final SymbolSource symbolSource;

  /**
   * Completed features; subclasses append to this list and empty it in takeFeatures.
   */
  protected final List<Feature> features = new ArrayList<Feature>();
  /**
   * True from the column that opens a run until endFeature or a subclass closes it; while true,
   * startFeature ignores further qualifying columns.
   */
  protected boolean pending = false;
  /**
   * Interval value of the column that opened the pending run; subclasses use it as the region
   * start.
   */
  protected int featureStart;
  /**
   * Main-sequence position of the opening column, always stored as a non-negative value (a gap is
   * stored by its bitwise complement).
   */
  protected int mainPosition;
  protected int referencePosition;


  AbstractFeatureBuilder(MatchIntersectionStatistics statistics,
                         SymbolSource mainSource,
                         GlobalAlignment alignment,
                         ExtractConsensusSequenceParameterInterpreter pi)
  {
    // Keeps the statistics, main sequence and alignment for subclasses; the interpreter is not
    // stored here.
    this.matchStatistics = statistics;
    this.symbolSource = mainSource;
    this.alignment = alignment;
  }


  /**
   * Call once per column in order: consecutive qualifying columns merge into one run, and the
   * first non-qualifying column closes it.
   */
  public void recordColumn(int index, int interval, int offset,
                           ConsensusColumn column)
  {
    if (startsFeature(index, interval, offset, column))
    {
      startFeature(index, interval, offset, column);
    }
    else
    {
      endFeature(index, interval, offset, column);
    }
  }


  /**
   * Returns the features built so far and resets the collection; the arguments let a subclass
   * close a run still pending at the end of a chunk.
   */
  public abstract List<Feature> takeFeatures(int joinNumber,
                                             int intervalLength,
                                             int joinHead);


  /**
   * Decides whether a column belongs to a feature; a subclass may also build features directly
   * here.
   */
  protected abstract boolean startsFeature(int index, int interval, int offset,
                                           ConsensusColumn column);


  protected String formatRange(int regionStart, int regionEnd)
  {
    final Alphabet alphabet = symbolSource.getAlphabet();
    String txt;
    // Only ranges longer than 100 columns are shortened; for 10 to 200, residues 10–59 and 150–199
    // are joined by "...". A range of exactly 100 is shown in full.
    if ((regionEnd - regionStart) > 100)
    {
      int half = 50;
      byte[] fore = residuesBetween(regionStart, regionStart + half);
      byte[] aft = residuesBetween(regionEnd - half, regionEnd);
      String preview1 = AlphabetTools.convertToString(fore, alphabet);
      String preview2 = AlphabetTools.convertToString(aft, alphabet);
      txt = preview1 + "..." + preview2;
    } else
    {
      byte[] ambigRegion = residuesBetween(regionStart, regionEnd);
      txt = AlphabetTools.convertToString(ambigRegion, alphabet);
    }
    return txt;
  }


  /**
   * Reads residueAt for each consensus index in [regionStart, end); an inverted range yields an
   * empty array instead of a negative-size allocation.
   */
  private byte[] residuesBetween(int regionStart, int end)
  {
    byte[] rslt;
    if ((end - regionStart) < 0)
    {
      rslt = new byte[0];
    } else
    {
      rslt = new byte[end - regionStart];
      int i = 0;
      for (int p = regionStart; p < end; p++)
      {
        byte residue = residueAt(p);
        rslt[i++] = residue;
      }
    }
    return rslt;
  }


  byte residueAt(int consensusIndex)
  {
    // The alignment maps the consensus index to the main sequence; a negative value means the main
    // sequence has no residue there, returned as -1.
    int p = alignment.getMainPosition(true, consensusIndex);
    if (p < 0)
      return -1;
    // A new iterator is positioned for every residue read, so formatting a range moves an iterator
    // once per column.
    BulkByteIterator bbi = symbolSource.getResidueIterator();
    bbi.moveTo(p);
    byte residue = bbi.next();
    return residue;
  }


  protected abstract Feature createFeature(int index, int interval, int offset,
                                           ConsensusColumn column);


  private void endFeature(int index, int interval, int offset,
                          ConsensusColumn column)
  {
    // Closes the pending run at the current column; with nothing pending this does nothing.
    if (pending)
    {
      features.add(createFeature(index, interval, offset, column));
      pending = false;
    }
  }


  private void startFeature(int index, int interval, int offset,
                            ConsensusColumn column)
  {
    // Keeps the first start of a run, so later qualifying columns do not move featureStart.
    if (pending)
      return;
    featureStart = interval;
    mainPosition = alignment.getMainPosition(true, index);
    // Negative positions encode a gap as a bitwise complement; ~ turns, for example, -6 into 5.
    if (mainPosition < 0)
    {
      mainPosition = ~mainPosition;
    }
    referencePosition = index;
    pending = true;
  }
}
