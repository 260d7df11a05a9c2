/*
 * Reads one or more CAS alignment files and turns per-alignment callbacks into one match result
 * per read or read pair, posted on the output channel. calculateInner takes the reads provider
 * once and opens posting. It then feeds each CAS file description through CasReader with an
 * RNA-seq match builder that calls back into one shared handler, and closes posting after the last
 * file. The handler keeps left and right accumulation lists across callbacks. It groups a read's
 * alignments by alignment number and count, and posts a result once every alignment of a read, or
 * of both mates, has arrived.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.MultiAlignCasMatchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MultiCasReaderAlgletImpl extends AbstractAlglet {
  private static final String CAS = "cas";
  private static final String READS = "reads";
  private static final String MATCHES = "matches";

  /**
   * Passed unchanged to MatchCasBuilder.forRnaSeq for every CAS file; the public constructor
   * leaves it null.
   */
  private final Mapper<Integer, Boolean> targetReferenceCircularity;

  public MultiCasReaderAlgletImpl() {
    this(null);
  }

  MultiCasReaderAlgletImpl(Mapper<Integer, Boolean> targetReferenceCircularity) {
    super(CreateList.of(InputChannels.createDefaultChannel("CAS file", "CAS file", CasFileDescription.class, CAS),
            InputChannels.createDefaultChannel("Reads", "Provider of reads", MatchCasBuilder.ReadsProvider.class, READS)),
            CreateList.of(OutputChannels.createDefaultChannel("Matches", "Matches", MultiAlignCasMatchResult.class, MATCHES)));
    this.targetReferenceCircularity = targetReferenceCircularity;
  }

  public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
    return Collections.emptyList();
  }

  public InputChannel<CasFileDescription> getCasFilesInputChannel() {
    return getInputChannel(CasFileDescription.class, CAS);
  }

  public InputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderInputChannel() {
    return getInputChannel(MatchCasBuilder.ReadsProvider.class, READS);
  }

  public OutputChannel<MultiAlignCasMatchResult> getMatchOutputChannel() {
    return getOutputChannel(MultiAlignCasMatchResult.class, MATCHES);
  }

  @Override
  protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
    final OutputChannel<MultiAlignCasMatchResult> output = getMatchOutputChannel();
    // A single handler serves all CAS files, so its lists and states persist from one file to the
    // next.
    final MatchCasBuilder.MatchHandler handler = new MultiAlignCasMatchHandler(output);
    final MatchCasBuilder.ReadsProvider reads = InputChannels.takeSingleton(getReadsProviderInputChannel());
    InputChannel<CasFileDescription> casInput = getCasFilesInputChannel();

    try {
      // Posting brackets the whole loop, so results from every file go out in one posting session.
      output.startPosting();
      Iterator<CasFileDescription> it = InputChannels.takeIterator(casInput);
      while (it.hasNext()) {
        final CasFileDescription cfd = it.next();
        CasReader.readCas(MatchCasBuilder.forRnaSeq(reads, handler, targetReferenceCircularity), cfd.getCasFile(), activityProvider.getActivityFor(cfd));
      }
      output.endPosting();
    } catch (PersistenceException | IOException e) {
      throw new AlgoException(e);
    }
  }

  private static class MultiAlignCasMatchHandler implements MatchCasBuilder.MatchHandler {

    /**
     * START means nothing is collected for the current mate, ACCUMULATING means alignment 0 was
     * seen and more are expected, and DONE means the mate is complete or known to be unmapped.
     */
    private enum State {START, ACCUMULATING, DONE};

    private final OutputChannel<MultiAlignCasMatchResult> output;

    private final List<CasBuilder.MatchInfo> left = new ArrayList<CasBuilder.MatchInfo>();
    private final List<CasBuilder.MatchInfo> right = new ArrayList<CasBuilder.MatchInfo>();
    private State  leftIsDone = State.START, rightIsDone = State.START;
    private BasicSequence leftSeq, rightSeq;

    public MultiAlignCasMatchHandler(OutputChannel<MultiAlignCasMatchResult> outputChannel) {
      this.output = outputChannel;
    }

    public void postToChannel(MultiAlignCasMatchResult result) {
      output.postOutputObject(result);
    }

    @Override
    public void single(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo, BasicSequence sequence) {
      // Alignment number 0 starts a new read, so earlier alignments are dropped. Example: with a
      // count of 3, numbers 0, 1 and 2 are appended, and at 2 (equal to 3 - 1) the three-element
      // list is posted.
      if (matchInfo.getAlignmentNumber() == 0) {
        left.clear();
        leftSeq = null;
      }
      setLeftSeq(sequence);
      left.add(matchInfo);
      if (matchInfo.getAlignmentNumber() == matchInfo.getAlignmentCount() -1) {
        postToChannel(MultiAlignCasMatchResult.createSingleReadMapped(readSource, left, leftSeq));
      }
    }

    /**
     * Uses identity, not equals, so every alignment of one read must carry the very same sequence
     * object.
     */
    private void setLeftSeq(BasicSequence sequence) throws AssertionError {
      if (leftSeq == null) {
        leftSeq = sequence;
      } else if (leftSeq != sequence) {
        throw new AssertionError("Left sequence should not change for the same read.");
      }
    }

    private void setRightSeq(BasicSequence sequence) throws AssertionError {
      if (rightSeq == null) {
        rightSeq = sequence;
      }  else if (rightSeq != sequence) {
        throw new AssertionError("Right sequence should not change for the same read.");
      }
    }

    /**
     * Handled exactly like pair; no result is posted while either mate is still collecting
     * alignments.
     */
    @Override
    public void brokenPair(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfoLeft, BasicSequence leftSequence, CasBuilder.MatchInfo matchInfoRight, BasicSequence rightSequence) {
      MultiAlignCasMatchResult result = putPairedMatches(readSource, matchInfoLeft, leftSequence, matchInfoRight, rightSequence);
      if (result != null) {
        postToChannel(result);
      }
    }

    @Override
    public void pair(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfoLeft, BasicSequence leftSequence, CasBuilder.MatchInfo matchInfoRight, BasicSequence rightSequence) {
      MultiAlignCasMatchResult result = putPairedMatches(readSource, matchInfoLeft, leftSequence, matchInfoRight, rightSequence);
      if (result != null) {
        postToChannel(result);
      }
    }

    @Override
    public void noMatch(MatchCasBuilder.ReadSource readSource, BasicSequence sequence) {
      // Only the left state is reset here; the right list and both pair states are left as they
      // are.
      postToChannel(MultiAlignCasMatchResult.createSingleReadNotMapped(readSource, sequence));
      left.clear();
      leftSeq = null;
    }

    /**
     * Each call carries at most one alignment per mate, and the result is built only when both
     * mates reach DONE. Example: the left mate has 2 alignments and the right has 3. Calls (L0,R0)
     * and (L1,R1) leave left DONE and right ACCUMULATING. Then (null,R2) keeps the finished left
     * list and completes the right, yielding a both-mapped result.
     */
    private MultiAlignCasMatchResult putPairedMatches(MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfoLeft, BasicSequence leftSequence, CasBuilder.MatchInfo matchInfoRight, BasicSequence rightSequence) {
      // Both mates unmapped is answered at once, without touching the lists.
      if (matchInfoLeft == null && matchInfoRight == null) {
        MultiAlignCasMatchResult matches = MultiAlignCasMatchResult.createPairedReadBothNotMapped(readSource, leftSequence, rightSequence);
        leftIsDone = State.START;
        rightIsDone = State.START;
        return matches;
      }

      // A null left seen from START means an unmapped mate, so the stale list is cleared to make
      // it empty. A null seen after DONE keeps the already completed alignments.
      if (matchInfoLeft == null) {
        if (leftIsDone == State.START) {
          left.clear();
          leftSeq = null;
        }
        leftIsDone = State.DONE;
      } else {
        // Alignment 0 always restarts the mate, even if a previous group was left unfinished.
        if (matchInfoLeft.getAlignmentNumber() == 0) {
          left.clear();
          leftSeq = null;
          leftIsDone = State.ACCUMULATING;
        }
        setLeftSeq(leftSequence);
        left.add(matchInfoLeft);
        if (matchInfoLeft.getAlignmentNumber() == matchInfoLeft.getAlignmentCount() - 1) {
          leftIsDone = State.DONE;
        }
      }
      if (matchInfoRight == null) {
        if (rightIsDone == State.START) {
          right.clear();
          rightSeq = null;
        }
        rightIsDone = State.DONE;
      } else {
        if (matchInfoRight.getAlignmentNumber() == 0) {
          right.clear();
          rightSeq = null;
          rightIsDone = State.ACCUMULATING;
        }
        setRightSeq(rightSequence);
        right.add(matchInfoRight);
        if (matchInfoRight.getAlignmentNumber() == matchInfoRight.getAlignmentCount() - 1) {
          rightIsDone = State.DONE;
        }
      }
      // Stays null while either mate is still ACCUMULATING or START, and callers post nothing for
      // null.
      MultiAlignCasMatchResult matches = null;
      if (rightIsDone == State.DONE && leftIsDone == State.DONE) {
        // Left can be empty only when it arrived null from START; both empty cannot occur here
        // because the both-null case returned earlier.
        if (left.isEmpty()) {
          if (right.isEmpty()) {
            throw new AssertionError("Non mapped paired should already been handled.");
          }
          matches = MultiAlignCasMatchResult.createPairedReadLeftNotMappedRightMapped(readSource, leftSequence, right, rightSequence);
        } else if (right.isEmpty()) {
          matches = MultiAlignCasMatchResult.createPairedReadLeftMappedRightNotMapped(readSource, left, leftSequence, rightSequence);
        } else {
          matches = MultiAlignCasMatchResult.createPairedReadBothMapped(readSource, left, right, leftSequence, rightSequence);
        }
        // States return to START for the next pair; the lists keep their contents until the next
        // alignment 0 or a null from START clears them.
        leftIsDone = State.START;
        rightIsDone = State.START;
      }
      return matches;
    }
  }
}
