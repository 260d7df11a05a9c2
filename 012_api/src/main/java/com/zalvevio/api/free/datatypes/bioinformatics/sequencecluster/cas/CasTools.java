/*
 * Decodes the compact run-length byte encoding of an alignment held in CAS match data, and derives
 * counts, start and end positions and per-position residue masks from it. interpretMatchData is
 * the single decoder. It walks the bytes, merges consecutive bytes of one kind into a run, and
 * reports each run once to a MatchDataCallBack through the MatchDataState enum. Each public query
 * creates a fresh private callback that accumulates only the run kinds it needs, since those
 * callbacks keep state between calls. getTrimAdjusted, normalizeIfNeeded and normalize go the
 * other way: they write bytes and merge neighbouring runs so each byte carries as long a run as
 * its range allows.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas;

import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.base.util.primitive.chars.CharCollections;
import com.zalvevio.api.base.util.primitive.chars.CharList;

/**
 * Tools to extract useful information from match data in CAS files.
 */
public final class CasTools
{
  /**
   * Holds static methods only, so it is never instantiated.
   */
  private CasTools()
  {
  }

  /** callback interface for interpretMatchData(). */
  public interface MatchDataCallBack
  {
    /** The next so many residues/positions are matched. */
    void matches(int count);

    /** The next so many residues are insertions. */
    void insertions(int count);

    /** The next so many residues/positions are deletions. */
    void deletions(int count);

    /** The next so many residues are insertions before the alignment starts. */
    void startInsertions(int count);

    /** The next so many residues are insertions. No influence on end position. */
    void endInsertions(int count);

    /**
     * A long gap in the main sequence.
     * The reported length is one longer than the stored value.
     */
    void longGap(int gapLength);
  }

  /**
   * Gives no-op defaults so a subclass overrides only the run kinds it counts; anything not
   * overridden is silently ignored.
   */
  public static abstract class AbstractMatchDataCallBack implements MatchDataCallBack
  {
    public void insertions(int count)
    {
    }

    public void deletions(int count)
    {
    }

    public void endInsertions(int count)
    {
    }

    public void longGap(int gapLength)
    {
    }

    public void matches(int count)
    {
    }
    
    public void startInsertions(int count)
    {
    }
  }
  
  /**
   * Byte codes are: 0x00-0x7f for b+1 matches (1-128), 0x80-0xbf for b-0x7f insertions (1-64),
   * 0xc0-0xfe for b-0xbf deletions (1-63), and 0xff as an escape. The byte after 0xff selects a
   * two-byte (4) or four-byte (5) little-endian long gap, stored one less than reported; codes 0-3
   * throw IllegalArgumentException. Example: {0x81, 0x05, 0xc1, 0x82} gives startInsertions(2),
   * matches(6), deletions(2), endInsertions(3).
   */
  public static void interpretMatchData(byte[] matchData, MatchDataCallBack callback)
  {
    //First seek prefix and suffix insertions.
    int prefix = 0;
    int suffix = matchData.length;
    {
      // A pre-pass finds where leading insertions end (prefix) and where trailing insertions begin
      // (suffix), so the main loop can sort each insertion byte into start, interior or end. A
      // 0xff pair at either end is stepped over two bytes at a time rather than stopping the scan.
      if (0 < matchData.length)
      {
        while (prefix < matchData.length)
        {
          int b = 0xff & matchData[prefix];
          if (0x80 <= b && b < 0xc0)
          {
            ++prefix;
          }
          else if (b == 0xff)
          {
            prefix += 2;
          }
          else
          {
            break;
          }
        }
        while (0 < suffix)
        {
          // The 0xff check looks at the second-to-last byte, and does so only while at least two
          // bytes remain.
          int b = 0xff & matchData[suffix - 1];
          if (0x80 <= b && b < 0xc0)
          {
            --suffix;
          }
          else if (1 < suffix && (0xff & matchData[suffix - 2]) == 0xff)
          {
            suffix -= 2;
          }
          else
          {
            break;
          }
        }
      }
    }

    // Starting in START_INSERTIONS with value 0 means the first change of kind flushes a zero
    // count, which START_INSERTIONS drops, so no empty callback is made.
    MatchDataState previousState = MatchDataState.START_INSERTIONS;
    int value = 0;
    for (int i = 0; i < matchData.length; ++i)
    {
      int b = 0xff & matchData[i];
      if (b < 128)
      {
        // A run is reported only when the kind changes; until then value keeps growing. For
        // example, 0x7f then 0x00 gives a single matches(129).
        if (previousState != MatchDataState.MATCHES)
        {
          previousState.callback(callback, value);
          value = 0;
          previousState = MatchDataState.MATCHES;
        }
        value += b - 0 + 1;
      }
      else if (b < 192)
      {
        // Insertion bytes pick their state by position against prefix and suffix; when the state
        // already fits, no branch fires and the count just adds on.
        if (i < prefix && previousState != MatchDataState.START_INSERTIONS)
        {
          previousState.callback(callback, value);
          value = 0;
          previousState = MatchDataState.START_INSERTIONS;
        }
        else if (prefix <= i && i < suffix && previousState != MatchDataState.INSERTIONS)
        {
          previousState.callback(callback, value);
          value = 0;
          previousState = MatchDataState.INSERTIONS;
        }
        else if (suffix <= i && previousState != MatchDataState.END_INSERTIONS)
        {
          previousState.callback(callback, value);
          value = 0;
          previousState = MatchDataState.END_INSERTIONS;
        }
        value += b - 128 + 1;
      }
      else if (b < 255)
      {
        if (previousState != MatchDataState.DELETIONS)
        {
          previousState.callback(callback, value);
          value = 0;
          previousState = MatchDataState.DELETIONS;
        }
        value += b - 192 + 1;
      }
      else
      {
        // Every escape flushes the current run first, so a long gap starts its own run instead of
        // adding to the one before.
        previousState.callback(callback, value);
        // Each byte consumed here advances i, so the for loop resumes after the escape's payload.
        byte code = matchData[++i];
        if (code < 4)
        {
          throw new IllegalArgumentException(
            "Match data contains 255 + 0-3 signifying a color space phase change. Color space is no longer supported.");
        }
        else if (code == 4)
        {
          previousState = MatchDataState.LONG_GAP;
          // Low byte first, then high byte, plus one. For example, payload 0x10 0x00 reports
          // longGap(17).
          value = (matchData[++i] & 0xff);
          value |= (matchData[++i] & 0xff) << 8;
          value += 1;
        }
        else if (code == 5)
        {
          previousState = MatchDataState.LONG_GAP;
          value = (matchData[++i] & 0xff);
          value |= (matchData[++i] & 0xff) << 8;
          value |= (matchData[++i] & 0xff) << 16;
          value |= (matchData[++i] & 0xff) << 24;
          value += 1;
        }
      }
    }
    // Flushes the last run. With empty input this is START_INSERTIONS with 0, which reports
    // nothing.
    previousState.callback(callback, value);
  }

  /**
   * Each constant forwards an accumulated count to its matching callback method. START_INSERTIONS
   * and END_INSERTIONS skip zero counts; the other constants pass on whatever value they get.
   */
  public enum MatchDataState
  {
    START_INSERTIONS
    {
      void callback(MatchDataCallBack callback, int value)
      {
        if (0 < value)
          callback.startInsertions(value);
      }
    },
    MATCHES
    {
      void callback(MatchDataCallBack callback, int value)
      {
        callback.matches(value);
      }
    },
    DELETIONS
    {
      void callback(MatchDataCallBack callback, int value)
      {
        callback.deletions(value);
      }
    },
    INSERTIONS
    {
      void callback(MatchDataCallBack callback, int value)
      {
        callback.insertions(value);
      }
    },
    LONG_GAP
    {
      void callback(MatchDataCallBack callback, int value)
      {
        callback.longGap(value);
      }
    },
    END_INSERTIONS
    {
      void callback(MatchDataCallBack callback, int value)
      {
        if (0 < value)
          callback.endInsertions(value);
      }
    };

    abstract void callback(MatchDataCallBack callback, int value);
  }

  /**
   * Builds two equal-length boolean columns, one entry per aligned position. mainResidues is true
   * where the main sequence has a residue (match, deletion, long gap), and matchResidues is true
   * where the match sequence has one (match, insertion). Start insertions only move the start, and
   * end insertions fall to the inherited no-op.
   */
  private static class LocalAlignmentCallBack extends AbstractMatchDataCallBack
  {
    private final BooleanList mainResidues = BooleanCollections.mutableListOf();
    private final BooleanList matchResidues = BooleanCollections.mutableListOf();
    /**
     * Sum of all start-insertion counts; getValue adds matchShift to it.
     */
    private int matchStartPosition;

    public void matches(int count)
    {
      for (int i = 0; i < count; ++i)
      {
        mainResidues.add(true);
        matchResidues.add(true);
      }
    }

    public void deletions(int count)
    {
      for (int i = 0; i < count; ++i)
      {
        mainResidues.add(true);
        matchResidues.add(false);
      }
    }

    public void insertions(int count)
    {
      for (int i = 0; i < count; ++i)
      {
        mainResidues.add(false);
        matchResidues.add(true);
      }
    }

    public void longGap(int gapLength)
    {
      for (int i = 0; i < gapLength; ++i)
      {
        mainResidues.add(true);
        matchResidues.add(false);
      }
    }

    @Override
    public void startInsertions(int count)
    {
      matchStartPosition += count;
    }

    /**
     * @return main residues, match start in main, match residues
     */
    Triple<boolean[], Integer, boolean[]> getValue(byte[] matchData, int matchShift)
    {
      // The lists and start only accumulate, so one instance serves a single getValue call.
      interpretMatchData(matchData, this);
      return Triple.of(
        (boolean[]) mainResidues.toArray(),
        matchStartPosition + matchShift,
        (boolean[]) matchResidues.toArray());
    }
  }

  // Return is a triple of main residues, match start and match residues.
  public static Triple<boolean[], Integer, boolean[]> getLocalAlignmentInfo(byte[] matchData, int matchShift)
  {
    return new LocalAlignmentCallBack().getValue(matchData, matchShift);
  }

  /**
   * Writes the same alignment as packed chars instead of one boolean per position. The current run
   * is buffered in count, and isInsertion or isDeletion tells which kind is pending; neither being
   * set means a match. When the kind changes, the run is flushed into both lists: a match adds
   * residues to both, an insertion adds gaps to main and residues to match, and a deletion does
   * the reverse.
   */
  private static class PackedLocalAlignmentCallBack
    extends AbstractMatchDataCallBack
    implements PackedLocalAlignmentInfo
  {
    /**
     * Each list starts with one empty char, so addGaps and addResidues always have a last element
     * to read and extend.
     */
    private CharList mainData = CharCollections.mutableListOf((char) 0);
    private CharList matchData = CharCollections.mutableListOf((char) 0);
    private boolean isInsertion;
    private boolean isDeletion;
    private int count;
    /**
     * Grows on matches, insertions, deletions and long gaps, so it counts every aligned column.
     */
    private int matchLength;
    private int matchStartPosition;

    public void matches(int count)
    {
      if (isInsertion)
      {
        endInsertion();
      }
      else if (isDeletion)
      {
        endDeletion();
      }
      // A match pending from an earlier call just grows, so consecutive matches calls form one
      // run.
      this.count += count;
      this.matchLength += count;
    }

    public void deletions(int count)
    {
      if (isInsertion)
      {
        endInsertion();
      }
      else if (!isDeletion)
      {
        // Flushes a pending match. If count is 0, as at the very start, endMatch writes nothing.
        endMatch();
      }
      this.count += count;
      this.matchLength += count;
      isDeletion = true;
    }

    public void insertions(int count)
    {
      if (isDeletion)
      {
        endDeletion();
      }
      else if (!isInsertion)
      {
        endMatch();
      }
      this.count += count;
      this.matchLength += count;
      isInsertion = true;
    }

    public void longGap(int gapLength)
    {
      // Treated as a deletion, so it joins an adjacent deletion run.
      deletions(gapLength);
    }

    @Override
    public void startInsertions(int count)
    {
      matchStartPosition += count;
    }

    private void endInsertion()
    {
      addGaps(mainData, count);
      addResidues(matchData, count);
      count = 0;
      isInsertion = false;
    }

    private void endDeletion()
    {
      addResidues(mainData, count);
      addGaps(matchData, count);
      count = 0;
      isDeletion = false;
    }

    private void endMatch()
    {
      addResidues(mainData, count);
      addResidues(matchData, count);
      count = 0;
    }

    /**
     * A char holds gaps in its low byte, followed by residues in its high byte. Gaps can therefore
     * join the last char only while it has no residues and fewer than 255 gaps; otherwise a new
     * char starts. Example: on [0] with count 300, the last char becomes 255, a 0 is appended and
     * then set to 45, giving [255, 45].
     */
    private void addGaps(CharList data, int count)
    {
      while (0 < count)
      {
        int n = data.size();
        char current = data.get(n - 1);
        int gaps = current & 0xff;
        int residues = current >>> 8;
        int doHere;
        if (0 < residues || gaps == 0xff)
        {
          doHere = Math.min(0xff, count);
          data.add((char) doHere);
        }
        else
        {
          doHere = Math.min(0xff - gaps, count);
          data.set(n - 1, (char) (gaps + doHere));
        }
        count -= doHere;
        // This placeholder is filled on the next pass by the else branch.
        if (0 < count)
          data.add((char) 0);
      }
    }

    /**
     * Residues go into the last char's high byte, after any gaps it already has, until that byte
     * reaches 255; then a new char begins. Example: [3], which is 3 gaps, plus 2 residues becomes
     * [0x0203]; a later addGaps(1) then appends 0x0001 because residues are present.
     */
    private void addResidues(CharList data, int count)
    {
      while (0 < count)
      {
        int n = data.size();
        char current = data.get(n - 1);
        int gaps = current & 0xff;
        int residues = current >>> 8;
        int doHere;
        if (residues == 0xff)
        {
          doHere = Math.min(0xff, count);
          data.add((char) (doHere << 8));
        }
        else
        {
          doHere = Math.min(0xff - residues, count);
          data.set(n - 1, (char) (((residues + doHere) << 8) | gaps));
        }
        count -= doHere;
        if (0 < count)
          data.add((char) 0);
      }
    }

    /**
     * Flushes any nonzero pending count through endMatch and applies matchShift. It returns this,
     * so the callback object itself is the result.
     */
    private PackedLocalAlignmentInfo finish(int matchShift)
    {
      if (0 < count)
      {
        endMatch();
      }
      matchStartPosition += matchShift;
      return this;
    }

    public Object getMainData()
    {
      return mainData.toArray();
    }


    public Object getMatchData()
    {
      return matchData.toArray();
    }

    public int getMatchLength()
    {
      return matchLength;
    }

    public int getMatchStart()
    {
      return matchStartPosition;
    }


    PackedLocalAlignmentInfo getValue(byte[] matchData, int matchShift)
    {
      interpretMatchData(matchData, this);
      return finish(matchShift);
    }
  }

  /**
   * Main and match data are packed chars, each holding a gap count in the low byte
   * and a residue count in the high byte.
   */
  public interface PackedLocalAlignmentInfo
  {
    int getMatchLength();
    int getMatchStart();
    Object getMainData();
    Object getMatchData();
  }

  public static PackedLocalAlignmentInfo getPackedLocalAlignmentInfo(byte[] matchData, int matchShift)
  {
    return new PackedLocalAlignmentCallBack().getValue(matchData, matchShift);
  }


  /**
   * Adds up only start insertions, which gives the offset of the first aligned position.
   */
  private static class MatchStartPositionCallBack extends AbstractMatchDataCallBack
  {
    private int value;

    @Override
    public void startInsertions(int count)
    {
      value += count;
    }

    int getValue(byte[] matchData)
    {
      interpretMatchData(matchData, this);
      return value;
    }
  }

  /**
   * Two fast paths avoid a full decode. A leading match byte means there are no start insertions.
   * A single insertion byte followed by a match byte gives its count directly: 0x83 then 0x10
   * returns 4 + matchShift. Otherwise the whole array is decoded. The array must be non-empty, and
   * the second check also reads index 1.
   */
  public static int getMatchStartPosition(byte[] matchData, int matchShift)
  {
    // A signed byte of at least 0 is 0x00-0x7f, which is a match code.
    if (0 <= matchData[0])
      return matchShift;
    int firstCode = matchData[0] & 0xff;
    if (0x80 <= firstCode && firstCode < 0xc0 && 0 <= matchData[1])
      return firstCode - (0x80 - 0x01) + matchShift;

    return new MatchStartPositionCallBack().getValue(matchData) + matchShift;
  }

  /**
   * Counts start insertions, matches and interior insertions; deletions, long gaps and end
   * insertions leave it unchanged. For {0x81, 0x05, 0xc1, 0x82} this is 2 + 6 + 0 = 8.
   */
  private static class MatchEndPositionCallBack extends AbstractMatchDataCallBack
  {
    private int value;

    @Override
    public void startInsertions(int count)
    {
      value += count;
    }

    @Override
    public void matches(int count)
    {
      value += count;
    }

    @Override
    public void insertions(int count)
    {
      value += count;
    }

    int getValue(byte[] matchData)
    {
      interpretMatchData(matchData, this);
      return value;
    }
  }

  public static int getMatchEndPosition(byte[] matchData, int matchShift)
  {
    return new MatchEndPositionCallBack().getValue(matchData) + matchShift;
  }


  /**
   * Counts matches and interior insertions only, leaving out start and end insertions; for {0x81,
   * 0x05, 0xc1, 0x82} it gives 6.
   */
  private static class MatchResidueCountCallBack extends AbstractMatchDataCallBack
  {
    private int value;

    @Override
    public void insertions(int count)
    {
      value += count;
    }

    @Override
    public void matches(int count)
    {
      value += count;
    }

    int getValue(byte[] matchData)
    {
      interpretMatchData(matchData, this);
      return value;
    }
  }

  public static int getMatchResidueCount(byte[] matchData)
  {
    return new MatchResidueCountCallBack().getValue(matchData);
  }


  /**
   * Counts matches, deletions and long gaps; for {0x81, 0x05, 0xc1, 0x82} it gives 6 + 2 = 8.
   */
  private static class MainResidueCountCallBack extends AbstractMatchDataCallBack
  {
    private int value;

    @Override
    public void matches(int count)
    {
      value += count;
    }

    @Override
    public void deletions(int count)
    {
      value += count;
    }

    @Override
    public void longGap(int gapLength)
    {
      value += gapLength;
    }

    int getValue(byte[] matchData)
    {
      interpretMatchData(matchData, this);
      return value;
    }
  }

  public static int getMainResidueCount(byte[] matchData)
  {
    return new MainResidueCountCallBack().getValue(matchData);
  }

  /**
   * Collects one boolean per aligned position of a single sequence. Matches are always true, and
   * subclasses choose the value for the other kinds. getValue returns the list it filled.
   */
  private static class AbstractResiduesCallBack extends AbstractMatchDataCallBack
  {
    private final BooleanList residues = BooleanCollections.mutableListOf();

    public final void matches(int count)
    {
      add(count, true);
    }

    protected final void add(int count, boolean value)
    {
      for (int i = 0; i < count; ++i)
      {
        residues.add(value);
      }
    }

    final BooleanList getValue(byte[] matchData)
    {
      interpretMatchData(matchData, this);
      return residues;
    }
  }

  /**
   * Insertions are gaps in the main sequence, so false; deletions and long gaps are true. Start
   * and end insertions add no entries.
   */
  private static class MainResiduesCallBack extends AbstractResiduesCallBack
  {
    public void insertions(int count)
    {
      add(count, false);
    }

    public void deletions(int count)
    {
      add(count, true);
    }

    public void longGap(int gapLength)
    {
      add(gapLength, true);
    }
  }

  /**
   * The reverse of the main view: insertions are true, and deletions and long gaps are false.
   */
  private static class MatchResiduesCallBack extends AbstractResiduesCallBack
  {
    public void insertions(int count)
    {
      add(count, true);
    }

    public void deletions(int count)
    {
      add(count, false);
    }

    public void longGap(int gapLength)
    {
      add(gapLength, false);
    }
  }


  public static boolean[] getAllMainResidues(byte[] matchData)
  {
    return new MainResiduesCallBack().getValue(matchData).toArray();
  }

  public static boolean[] getAllMatchResidues(byte[] matchData)
  {
    return new MatchResiduesCallBack().getValue(matchData).toArray();
  }


  /**
   * Looks for a 0xff byte followed by a code from 0 to 3, the escape that interpretMatchData
   * rejects. The loop stops one byte short of the end because a pair needs two bytes.
   */
  public static boolean hasColorSpacePhaseShifts(byte[] matchData)
  {
    for (int i = 0; i < matchData.length - 1; ++i)
    {
      if (matchData[i] == (byte) 0xff && 0 <= matchData[i + 1] && matchData[i + 1] < 4)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds prefix residues as leading insertions and suffix residues as trailing insertions, each in
   * chunks of up to 64 written as 0x7f + chunk; a prefix of 130 gives 0xbf, 0xbf, 0x81. The
   * original bytes are copied between the two groups, and the result is normalized if a new chunk
   * can merge with a neighbouring byte.
   */
  public static byte[] getTrimAdjusted(byte[] matchData, int prefix, int suffix)
  {
    final int prefixLength = ModulusTools.bucketCount(prefix, 64);
    final int suffixLength = ModulusTools.bucketCount(suffix, 64);
    // prefixLength and suffixLength must equal the number of bytes the loops below write, one per
    // started chunk of 64.
    byte[] result = new byte[matchData.length + prefixLength + suffixLength];
    System.arraycopy(matchData, 0, result, prefixLength, matchData.length);
    {
      int i = 0;
      while (0 < prefix)
      {
        int prefixChunk = Math.min(64, prefix);
        result[i++] = (byte) (0x7f + prefixChunk);
        prefix -= prefixChunk;
      }
    }
    {
      int i = result.length - suffixLength;
      while (0 < suffix)
      {
        int suffixChunk = Math.min(64, suffix);
        result[i++] = (byte) (0x7f + suffixChunk);
        suffix -= suffixChunk;
      }
    }
    return normalizeIfNeeded(result);
  }

  /**
   * Returns the same array when nothing can be merged, and a new array otherwise.
   */
  static byte[] normalizeIfNeeded(byte[] matchData)
  {
    if (checkNormalizationNeeded(matchData))
    {
      return normalize(matchData);
    }
    return matchData;
  }

  /**
   * True when two neighbouring bytes are of one kind and the first is not yet full (0x7f, 0xbf or
   * 0xfe), which is exactly when normalize could merge them.
   */
  static boolean checkNormalizationNeeded(byte[] matchData)
  {
    for (int i = 0; i < matchData.length - 1; ++i)
    {
      int code = matchData[i] & 0xff;
      int nextCode = matchData[i + 1] & 0xff;
      if (code < 0x7f && nextCode < 0x80)
        return true;
      if (0x80 <= code && code < 0xbf && 0x80 <= nextCode && nextCode < 0xc0)
        return true;
      if (0xc0 <= code && code < 0xfe && 0xc0 <= nextCode && nextCode < 0xff)
        return true;
      if (code == 0xff)
      {
        // ++i moves to the escape's code byte, and the extra skip passes its payload, so payload
        // bytes are never tested as codes.
        if (matchData[++i] == 4)
        {
          i += 2;
        }
        else if (matchData[i] == 5)
        {
          i += 4;
        }
      }
    }
    return false;
  }

  /**
   * carryCode holds the one code not yet written, or -1 for none. A byte of the carry's kind is
   * added into it; if the sum overflows that kind's range, a full byte (0x7f, 0xbf or 0xfe) is
   * written and the rest is carried. A byte of another kind writes the carry and becomes the new
   * carry. An escape writes the carry and is copied through with its payload.
   */
  static byte[] normalize(byte[] matchData)
  {
    ByteList result = ByteCollections.mutableListOf();
    int carryCode = -1;
    for (int i = 0; i < matchData.length; ++i)
    {
      int code = matchData[i] & 0xff;
      if (code == 0xff || carryCode != -1)
      {
        if (code < 0x80)
        {
          if (carryCode < 0x80)
          {
            // Match counts are code+1, so (carry+1)+(code+1) matches encode as carry+code+1.
            int newCode = code + carryCode + 1;
            if (newCode < 0x80)
            {
              carryCode = newCode;
            }
            else
            {
              // Example: carry 0x70 (113) and code 0x20 (33) make 146, so 0x7f (128) is written
              // and 0x11 (18) is carried.
              result.add((byte) 0x7f);
              carryCode = carryCode + code - 0x7f;
            }
          }
          else
          {
            result.add((byte) carryCode);
            carryCode = code;
          }
        }
        else if (code < 0xc0)
        {
          if (0x80 <= carryCode && carryCode < 0xc0)
          {
            // Insertion counts are code-0x7f. Example: 0xb0 (49) plus 0xa0 (33) makes 82, so 0xbf
            // (64) is written and 0x91 (18) is carried.
            int newCode = carryCode + code - 0x7f;
            if (newCode < 0xc0)
            {
              carryCode = newCode;
            }
            else
            {
              result.add((byte) 0xbf);
              carryCode = carryCode + code - 0xbf;
            }
          }
          else
          {
            result.add((byte) carryCode);
            carryCode = code;
          }
        }
        else if (code < 0xff)
        {
          if (0xc0 <= carryCode)
          {
            // Deletion counts are code-0xbf, and an overflow writes 0xfe (63), so a deletion never
            // becomes the escape byte 0xff.
            int newCode = carryCode + code - 0xbf;
            if (newCode < 0xff)
            {
              carryCode = newCode;
            }
            else
            {
              result.add((byte) 0xfe);
              carryCode = carryCode + code - 0xfe;
            }
          }
          else
          {
            result.add((byte) carryCode);
            carryCode = code;
          }
        }
        else
        {
          // The carry is written before the escape, so the order of runs is kept.
          if (0 <= carryCode)
          {
            result.add((byte) carryCode);
            carryCode = -1;
          }
          result.add(matchData[i]);
          byte next = matchData[++i];
          result.add(next);
          if (next == 4)
          {
            result.add(matchData[++i]);
            result.add(matchData[++i]);
          }
          else if (next == 5)
          {
            result.add(matchData[++i]);
            result.add(matchData[++i]);
            result.add(matchData[++i]);
            result.add(matchData[++i]);
          }
        }
      }
      else
      {
        // Reached only for the first byte, or the first byte after an escape, when there is no
        // carry yet.
        carryCode = code;
      }
    }
    // Writes the last pending code; empty input yields an empty array.
    if (0 <= carryCode)
      result.add((byte) carryCode);
    return result.toArray();
  }
}
