/*
 * Builds a global alignment of a reference protein sequence against a structure chain's sequence,
 * constrained to follow a BLAST segment pair between them. getAlignment takes the chain's sequence
 * and turns the match's query and hit segments into one fix point per segment column. It hands
 * those fix points to an affine-gap aligner that scores with a scaled BLOSUM62 matrix. Row 0 of
 * the result is the reference, named after the query, and row 1 is the chain, named after its
 * parent and chain identifier.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.Blosum62Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.base.algo.alignment.pairwise.GlobalAligner;
import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.SequenceMatcher;
import com.zalvevio.base.algo.alignment.pairwise.nice.AbstractAligner;
import com.zalvevio.base.algo.alignment.pairwise.nice.CheapEndAffineGapAligner;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.List;

class BlastAlignmentExtender {

  private Chain originalChain;
  private PdbMatch pdbMatch;
  private String referenceSequence;
  private String queryName;

  BlastAlignmentExtender(final Chain originalChain, final PdbMatch pdbMatch,
                         final String referenceSequence, String queryName) {
    this.originalChain = originalChain;
    this.pdbMatch = pdbMatch;
    this.referenceSequence = referenceSequence;
    this.queryName = queryName;
  }

  Alignment getAlignment() throws StructurePredictorException {
    final String hitSequence = originalChain.getSequenceString();
    final List<FixPoint> fixPoints = generateFixPoints(pdbMatch);
    return createAlignment(referenceSequence, hitSequence, fixPoints);
  }

  /**
   * Reads the match passed in rather than the field, so any match can be turned into fix points.
   */
  List<FixPoint> generateFixPoints(final PdbMatch pdbMatch) {
    List<FixPoint> fixPoints = new ArrayList<FixPoint>();
    String queryString = pdbMatch.getQuerySegment();
    String hitString = pdbMatch.getHitSegment();
    int hspLength = queryString.length();
    int queryOffset = pdbMatch.getQuerySegmentStart();
    int hitOffset = pdbMatch.getHitSegmentStart();

    // Positions start one below the segment starts, and each fix point is recorded before the
    // column advances them. Example: query 'AB-C' and hit 'A-DC' with starts 5 and 10 give fix
    // points at (4, 9), (5, 10), (6, 10), (6, 11).
    int currentFixPointQuery = queryOffset - 1;
    int currentFixPointHit = hitOffset - 1;
    for (int index = 0; index < hspLength; index++) {
      char queryChar = queryString.charAt(index);
      char hitChar = hitString.charAt(index);
      fixPoints.add(new FixPoint(currentFixPointQuery,
          currentFixPointQuery, currentFixPointHit, currentFixPointHit));

      // A column with gaps in both rows aborts with IllegalStateException; the hit segment must be
      // at least as long as the query segment, or charAt throws.
      if (hitChar == '-' && queryChar == '-')
        throw new IllegalStateException("Gap aligned to gap in BLAST alignment");
      if (queryChar != '-')
        currentFixPointQuery++;
      if (hitChar != '-')
        currentFixPointHit++;
    }
    return fixPoints;
  }

  Alignment createAlignment(String from, String to,
                            List<FixPoint> fixPoints) {

    int gapFirstScore = -100;
    int gapExtensionScore = -10;
    final int maxEndGap = 0;
    final boolean endGapsAreExtensions = true;

    final Matrix m = Blosum62Matrix.getMatrix();
    // Scores are BLOSUM62 entries times ten, truncated to int; the 21st row and column stay zero.
    final int[][] scoreMatrix = new int[21][21];
    for (int i = 0; i < 20; i++) {
      for (int j = 0; j < 20; j++) {
        scoreMatrix[i][j] = (int) (m.getEntry(i, j) * 10);
      }
    }

    ProteinSequence seq1 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(
        "Query " + queryName, from, AlphabetTools.PROTEINTYPE);

    String proteinName = originalChain.getParent().getDisplayName();
    ProteinSequence seq2 = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(
        proteinName + " " + originalChain.getIdentifier(), to, AlphabetTools.PROTEINTYPE);

    Matcher matcher = new SequenceMatcher(scoreMatrix);
    LowLevelAligner lowLevelAligner = new CheapEndAffineGapAligner(matcher, -100, -10, 0, true);
    // The global aligner wraps the low-level one; the sequences go to the wrapper, while the fix
    // points are set on the low-level aligner directly.
    GlobalAligner aligner = new GlobalAligner(lowLevelAligner);
    aligner.setSequenceOne(seq1);
    aligner.setSequenceTwo(seq2);
    ((AbstractAligner) lowLevelAligner).setFixPoints(fixPoints);

    return (Alignment) aligner.getAlignment();
  }

}
