/*
 * Scores how reliably each column of a two-row alignment is placed. It reruns a pair aligner over
 * a window around the region where both rows hold residues, then writes the per-column
 * probabilities into new source types on the template chain's atoms. setAlignmentQuality runs two
 * steps in order: getAlignmentProbabilities sets offset, endPosition and alignmentProbability, and
 * replaceSourceTypesWithAlignmentQuality reads all three. Row 0 is the reference and row 1 the
 * template, whose residues must match the chain's residue list one to one. Backbone breaks in the
 * chain reach the aligner as break points.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.progene.base.algo.pairhmm.PairAligner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calculates the quality of an alignment by estimating the probability of each alignment column in the aligner. The
 * quality scores are then stored in the prediction source types of the atoms of the template.
 */
class AlignmentQualityAssessment {

  /**
   * Number of extra columns kept before the later of the two rows' first columns and after the
   * earlier of their last columns.
   */
  private static final int OVERHANG = 15;
  private final Alignment alignment;
  private Chain chain;
  private final PairAligner aligner = new PairAligner();
  private double[] alignmentProbability;
  /**
   * offset and endPosition bound the scored window as a half-open range of full-alignment columns;
   * both stay zero until getAlignmentProbabilities runs.
   */
  private int offset;
  private int endPosition;

  /**
   * Constructor
   *
   * @param alignment aligned query and template
   * @param chain     the chain that was aligned as the template
   * @throws IllegalArgumentException if the alignment does not contain exactly two sequences
   */
  AlignmentQualityAssessment(final Alignment alignment, final Chain chain) {
    // Anything but exactly two rows is rejected, because the rest of the code reads row 0 as
    // reference and row 1 as template.
    if (alignment.getSequenceCount() != 2)
      throw new IllegalArgumentException("Alignment quality may only be assessed for a pairwise aligner");
    this.alignment = alignment;
    this.chain = chain;
  }

  /**
   * Replace the source types of the template atoms with the probabilities of the alignment columns.
   */
  void setAlignmentQuality() {
    // Must run first, since the replacement step indexes alignmentProbability by column minus
    // offset.
    getAlignmentProbabilities();
    replaceSourceTypesWithAlignmentQuality();
  }

  /**
   * Run the aligner and record the probabilities in each alignment column.
   */
  private void getAlignmentProbabilities() {
    final BasicIndexer indexerReference =
            new AlignmentSequenceIndexer(alignment, 0);
    final int lastPositionReference = RegionTools.convertLastPosition(
            alignment.getSequence(0).getLength(), indexerReference);
    final int firstPositionReference  = RegionTools.convertFirstPosition(
            0, indexerReference);
    final BasicIndexer indexerTemplate =
            new AlignmentSequenceIndexer(alignment, 1);
    final int lastPositionTemplate = RegionTools.convertLastPosition(
            alignment.getSequence(1).getLength(), indexerTemplate);
    final int firstPositionTemplate  = RegionTools.convertFirstPosition(
            0, indexerTemplate);
    // Example: if the reference's residues start at column 20 and the template's at 40, the window
    // starts at max(0, 40 - 15) = 25; the clamp keeps it at 0 when the later start is below 15.
    this.offset = Math.max(0, Math.max(firstPositionTemplate, firstPositionReference) - OVERHANG);
    final int[] startPosition = {offset};
    // With last columns 300 (reference) and 250 (template), the window ends at min(300, 15 + 250)
    // = 265, so it covers columns 25 to 264, 240 columns in all.
    this.endPosition = Math.min(Math.max(lastPositionTemplate, lastPositionReference),
            OVERHANG + Math.min(lastPositionTemplate, lastPositionReference));
    // A single all-true mask selects every column of the window from the one source alignment
    // given to createAlignment.
    final boolean[][] alignColumn = new boolean[1][endPosition - startPosition[0]];
    Arrays.fill(alignColumn[0], true);
    final Alignment subAlignment = FactoryManager.getInstance().getAlignmentFactory().createAlignment(
            new Alignment[]{alignment}, startPosition, alignColumn);
    // The window bounds are mapped back to template residue positions, so break points can be
    // filtered and shifted in the same frame.
    final int offsetInTemplateCoordinates = RegionTools.convertFromAlignmentCoordinates(offset, indexerTemplate);
    final int endPointInTemplateCoordinates =
            RegionTools.convertFromAlignmentCoordinates(endPosition, indexerTemplate);
    final int[] breakPoints = generateBreakPoints(offsetInTemplateCoordinates, endPointInTemplateCoordinates);
    // The template row goes to the aligner first, and moveToFirst brings row 1 of the
    // sub-alignment to the front to match that order before probabilities are read.
    this.aligner.setSequences(subAlignment.getSequence(1),
            subAlignment.getSequence(0), breakPoints);
    AlignmentTools.moveToFirst(subAlignment, 1);
    // One probability per window column, looked up later at index column - offset.
    this.alignmentProbability = aligner.getProbabilities(subAlignment);
  }

  /**
   * Dis-continuities are marked with break points in the Hmm aligner.
   *
   * @param templateSubAlignmentStartPos alignment start in template coordinates
   * @param templateSubAlignmentEndPos   alignment end in template coordinates
   * @return break points between chain pieces in the aligned part.
   */
  private int[] generateBreakPoints(final int templateSubAlignmentStartPos,
                                    final int templateSubAlignmentEndPos) {
    // Candidates are residue indices in the whole chain: 0, i + 1 for each i where
    // isBackboneBrokenFor(i) holds, and the chain length. Example: 100 residues with a break at i
    // = 39 give [0, 40, 100]; a window of template positions 30 to 90 keeps only 40, stored as 10.
    final List<Integer> breakPoints = new ArrayList<Integer>();
    breakPoints.add(0);
    for (int i = 0; i < chain.getResidues().size() - 1; i++) {
      if (chain.isBackboneBrokenFor(i))
        breakPoints.add(i + 1);
    }
    breakPoints.add(chain.getResidues().size());
    List<Integer> breakPointList = new ArrayList<Integer>();
    for (Integer residueNumber : breakPoints) {
      // Both window ends are inclusive, and each kept point is shifted to count from the window
      // start.
      if (residueNumber >= templateSubAlignmentStartPos && residueNumber <= templateSubAlignmentEndPos) {
        breakPointList.add(residueNumber - templateSubAlignmentStartPos);
      }
    }
    // Stays null when no point falls inside the window, so the aligner then receives null and the
    // log line prints null.
    int[] breakPointArray = null;
    if (!breakPointList.isEmpty()) {
      breakPointArray = new int[breakPointList.size()];
      int i = 0;
      for (Integer breakIndex : breakPointList) {
        breakPointArray[i] = breakIndex;
        i++;
      }
    }
    Logger.dev("Added break points at positions " + Arrays.toString(breakPointArray) + " for chain of length " +
            chain.getResidues().size());
    return breakPointArray;
  }

  private void replaceSourceTypesWithAlignmentQuality() {
    // Walks the template row of the full alignment: i counts columns, and resCount advances only
    // where the row holds a residue, so residues.get(resCount) is the residue in column i.
    final MovableBooleanIterator templateResidueIterator = alignment.getIsResidueIterator(1);
    final List<Residue> residues = chain.getResidues();
    int i = 0;
    int resCount = 0;
    while (templateResidueIterator.hasNext()) {
      if (templateResidueIterator.next()) {
        final Residue currentResidue = residues.get(resCount);
        // Residues outside the window keep their existing source types.
        if (i >= offset && i < endPosition) {
          for (Atom atom : currentResidue.getAtoms()) {
            // Each atom's source type is replaced, keeping its atom name and temperature and
            // taking this column's probability.
            atom.setSourceType(new PredictionSourceType(atom.getAtomName(),
                    0.0, atom.getTemperature(), alignmentProbability[i - offset], Double.NEGATIVE_INFINITY));
          }
        }
        resCount++;
      }
      i++;
    }
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Each column maps to one symbol: above 0.95 '#', above 0.9 '*', above 0.8 '+', above 0.6 '-',
    // otherwise '.', and a space outside the window; for example, 0.85 gives '+'. Before
    // setAlignmentQuality has run, offset and endPosition are zero, so every column prints as a
    // space.
    for (int i = 0; i < alignment.getLength(); i++) {
      if (i >= offset && i < endPosition) {
        if (alignmentProbability[i - offset] > 0.95)
          sb.append("#");
        else if (alignmentProbability[i - offset] > 0.9)
          sb.append("*");
        else if (alignmentProbability[i - offset] > 0.8)
          sb.append("+");
        else if (alignmentProbability[i - offset] > 0.6)
          sb.append("-");
        else
          sb.append(".");
      } else {
        sb.append(" ");
      }

    }
    // Both alignment rows are printed above the symbol line, so each symbol sits under its column.
    return String.format("%n%n%s%n%s%n%s%n%n", alignment.getSequenceString(0),
            alignment.getSequenceString(1), sb.toString());
  }
}
