/*
 * Turns per-read alignment callbacks into small-RNA annotations. Each read produces either one
 * addNoMatch call or a run of addMatch calls numbered 0 to alignmentCount-1, and both paths
 * advance the read cursor and readIndex together so the two stay in step. A read not yet flagged
 * in the shared alreadyMapped array has its alignments collected; it is then flagged and counted,
 * and addMatches keeps the lowest-score, then lowest-subscore, alignments for the consumer. A read
 * that is already flagged still advances the cursor and the index but adds nothing.
 */
package com.zalvevio.api.genomics.base.io.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasIteratorProvider;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CAS builder for small-RNA matching
 */
public class SmallRnaAnnotateCasBuilderImpl implements SmallRnaAnnotateCasBuilder
{
  /**
   * Constructor
   * @param readIterator An iterator in order over all reads
   * @param alreadyMapped Initial 'already mapped' list
   * @param scorer Scorer used to rank the matches
   * @param consumer Receiver of the best matches
   * @param mismatchesAllowed Number of mismatches allowed for database assignment
   * @param manager manager
   */
  public SmallRnaAnnotateCasBuilderImpl(
          CasIteratorProvider<BasicSequence> readIterator,
          IoArray.Session.Boolean alreadyMapped,
          SmallRnaMatchScorer scorer,
          SmallRnaAnnotationConsumer consumer,
          int mismatchesAllowed,
          TemporaryObjectManager manager)
  {
    // The cursor is built over the same list that addReadFile appends to.
    readFileInfos = new ArrayList<>();
    readCursor = new MatchCasBuilder.FileListCursor<>(readFileInfos, readIterator);
    matchInfos = new ArrayList<>();
    this.scorer = scorer;
    this.alreadyMapped = alreadyMapped;
    this.mismatchesAllowed = mismatchesAllowed;
    this.consumer = consumer;
  }

  /**
   * Get the total number of reads matched by this builder
   * @return Mapped reads
   */
  @Override
  public int getMappedCount()
  {
    return mappedCount;
  }

  @Override
  public void addMatch(MatchInfo match) throws IOException, PersistenceException
  {
    // The flag is read before any state changes, so every alignment of one read sees the same
    // value; it is set only when the read's last alignment arrives.
    final boolean wasAlreadyMapped = alreadyMapped.get(readIndex);
    
    // Alignment 0 starts a new read: the cursor moves to its sequence and the previous read's
    // collected matches are dropped. A read with three alignments arrives as numbers 0, 1, 2.
    if (match.getAlignmentNumber() == 0)
    {
      currentMatch = readCursor.next();
      matchInfos.clear();
    }

    if (!wasAlreadyMapped)
    {
      matchInfos.add(match);
    }

    // True on the read's last alignment, such as number 2 of count 3; only then is the read
    // finished and readIndex moved on.
    if (match.getAlignmentNumber() + 1 == match.getAlignmentCount())
    {
      if (!wasAlreadyMapped)
      {
        ++mappedCount;
        alreadyMapped.set(readIndex, true);
        addMatches(matchInfos);
      }
      ++readIndex;
    }
  }



  @Override
  public void addNoMatch() throws IOException, PersistenceException
  {
    // A read without alignments still uses up one sequence from the cursor and one index, which
    // keeps later reads aligned with their flags.
    readCursor.next();
    ++readIndex;
  }

  // Ignored

  @Override
  public void addReferenceFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException, PersistenceException
  {
  }

  @Override
  public void addReference(ReferenceInfo referenceInfo) throws IOException, PersistenceException
  {
  }

  @Override
  public void addReadFile(CasMetaDataBuilder.FileInfo fileInfo) throws IOException
  {
    readFileInfos.add(fileInfo);
  }

  @Override
  public void setMatchCount(long matchCount)
  {
  }

  @Override
  public void setProgramName(String programName)
  {
  }

  @Override
  public void setProgramParameters(String programParameters)
  {
  }

  @Override
  public void setProgramVersion(String programVersion)
  {
  }

  @Override
  public void setReferenceCount(int referenceCount)
  {
  }

  @Override
  public void setScoringScheme(CasMetaDataBuilder.ScoringSchemeInfo scoringSchemeInfo)
  {
  }

  // Private

  // Input

  private final List<CasMetaDataBuilder.FileInfo> readFileInfos;
  private final MatchCasBuilder.FileListCursor<BasicSequence> readCursor;
  private final SmallRnaMatchScorer scorer;
  private final SmallRnaAnnotationConsumer consumer;
  private final int mismatchesAllowed;
  private final IoArray.Session.Boolean alreadyMapped;

  // State

  private int readIndex;
  private int mappedCount;
  private final List<MatchInfo> matchInfos;
  private BasicSequence currentMatch;

  /**
   * Scratch lists reused from read to read: the first is cleared on the first score below
   * Integer.MAX_VALUE, and the second just before its loop.
   */
  private final List<MatchInfo> bestScoringMatches = new ArrayList<>();
  private final List<MatchInfo> bestSubScoringMatches = new ArrayList<>();

  private void addMatches(List<MatchInfo> matches)
  {
    // The first pass keeps every match tied for the lowest score. Scores 3, 1, 1 give lowestScore
    // 1 and keep two matches.
    int lowestScore = Integer.MAX_VALUE;
    final int matchCount = matches.size();
    for (int a = 0; a < matchCount; ++a)
    {
      final MatchInfo match = matches.get(a);
      final int start = getStartPosition(match);
      final int end = getEndPosition(match);
      final SmallRnaMatchScorer.Score score = scorer.getScore(start, end, match.getReferenceNumber());
      if (score.score < lowestScore)
      {
        bestScoringMatches.clear();
        bestScoringMatches.add(match);
        lowestScore = score.score;
      }
      else if (score.score == lowestScore)
      {
        bestScoringMatches.add(match);
      }
    }

    // The second pass breaks ties among those matches by subscore and again keeps every tie, so
    // several matches can reach the consumer.
    int lowestSubScore = Integer.MAX_VALUE;
    bestSubScoringMatches.clear();
    final int bestMatchCount = bestScoringMatches.size();
    for (int a = 0; a < bestMatchCount; ++a)
    {
      final MatchInfo match = bestScoringMatches.get(a);
      final int start = getStartPosition(match);
      final int end = getEndPosition(match);
      final int subscore = scorer.getSubScore(start, end, match.getReferenceNumber());
      if (subscore < lowestSubScore)
      {
        bestSubScoringMatches.clear();
        bestSubScoringMatches.add(match);
        lowestSubScore = subscore;
      }
      else if (subscore == lowestSubScore)
      {
        bestSubScoringMatches.add(match);
      }
    }

    for (final MatchInfo match : bestSubScoringMatches)
    {
      // Each surviving match is passed with the current read's sequence string and the Score
      // constant for the shared lowest score.
      consumer.addMatch(currentMatch.getString(),
                        SmallRnaMatchScorer.Score.fromScore(lowestScore),
                        match,
                        mismatchesAllowed);
    }
  }

  private static final int getStartPosition(MatchInfo match)
  {
    return match.getReferencePosition();
  }

  /**
   * The end is the reference position plus a sum over the match data bytes. A byte below 0x80 adds
   * its value plus one, a byte from 0xc0 to 0xfe adds its value minus 0xbf, and the bytes from
   * 0x80 to 0xbf and 0xff add nothing. Start 100 with bytes 0x13 and 0xc2 gives 100 + 20 + 3 =
   * 123.
   */
  private static final int getEndPosition(MatchInfo match)
  {
    int position = match.getReferencePosition();

    // Walk the encoded match data to find the end position on the reference
    final byte[] data = match.getMatchData();
    for (int a = 0; a < data.length; ++a)
    {
      final int byt = 0xff & data[a];
      if (byt < 0x80)
      {
        position += byt + 1;
      }
      else if (byt >= 0xc0 && byt < 0xff)
      {
        position += (byt - 0xbf);
      }
    }

    return position;
  }
}
