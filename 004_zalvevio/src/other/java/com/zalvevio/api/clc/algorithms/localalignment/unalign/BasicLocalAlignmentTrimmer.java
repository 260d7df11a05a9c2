/*
 * Cuts a number of alignment columns off the 5' and 3' ends of a basic local alignment. The
 * constructor moves a LocalCursor to the trim points and reads the main and match residue flags
 * between them. It builds the shorter alignment through the sequence cluster factory and records
 * the cut match stretches as a plus-strand 5' region and a minus-strand 3' region.
 * moveAlignmentMatchStart later shifts the alignment and both regions by one offset.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

/**
 * Determine trimmed alignment and regions from a {@link LocalCursor} and a
 * {@link TrimPoints}.
 */
public final class BasicLocalAlignmentTrimmer {
  private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
  private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();

  private BasicLocalAlignment alignment;
  private Region fivePrimeRegion;
  private Region threePrimeRegion;

  /**
   * Consider ...
   * <pre>
   * REF:	-CAGAC-CC--CAGCCGCGGCT--GCACCCTCTGCCGGCCAG-----------
   * READ:	--AGAC-CCGGCAGCCG--GGCTCGCACCCTCTG-----------TCTGCCC
   * 					  ^						 ^
   *                   CURSOR
   * 
   * Moving 5' 5 and 3' 4 results in:
   * 
   * REF:	-CAGAC-CC--CAGCCGCGGCT--GCACCCTCTGCCGGCCAG-----------
   *  mainStart,
   * MOVED:   ---CAGAC-CCGGCAGCCG--GGCTCGCACCCTCTGCCG-----------
   *  main start start + fivePrimeAlignments - matchPadding,
   * 
   * READ:	--AGAC-CCGGCAGCCG--GGCTCGCACCCTCTG-----------TCTGCCC
   *   				  ^			    		^
   *                   match start				match end
   * </pre>
   */
  public BasicLocalAlignmentTrimmer(final LocalCursor cursor, final TrimPoints points, final BasicLocalAlignment alignment) {
    int fivePrimeTrim = points.getFivePrimeTrim();
    int threePrimeTrim = points.getThreePrimeTrim();

    try {
      // The trims must leave at least one column; for example, cursor length 10 with trims 5 and 5
      // throws.
      if (cursor.length() <= fivePrimeTrim + threePrimeTrim) {
        throw new IllegalArgumentException(String.format("Cannot use '%s' to trim alignment '%s'", points, alignment));
      }

      // With no trim, the input alignment is kept as it is and both regions stay null.
      if (points.nothingToTrim()) {
        this.alignment = alignment;
        return;
      }

      int mainPos = cursor.mainStart();
      int matchPos = cursor.matchStart();
      cursor.moveTo(fivePrimeTrim);
      int from = 0;
      // Start coordinates and from change only when the 5' end is trimmed; otherwise they keep the
      // cursor's original starts and from stays 0.
      if (fivePrimeTrim != 0) {
        // The cursor can report a negative position, and position() turns it back with a bitwise
        // complement; for example, -6 becomes 5.
        mainPos = position(cursor.mainPosition());
        matchPos = position(cursor.matchPosition());
        // Slice bounds are local alignment columns shifted by the match padding, and they are used
        // as from and to for the residue arrays below.
        from = cursor.localAlignmentPosition() + cursor.matchPadding();
      }
      int to = cursor.length() + cursor.matchPadding();

      if (threePrimeTrim != 0) {
        // This is the column where the 3' cut begins, counted back from the cursor length.
        cursor.moveTo(cursor.length() - threePrimeTrim);
        to = cursor.localAlignmentPosition() + cursor.matchPadding();
      }

      boolean[] mainReisdues = alignment.getMainResidues(from, to);
      boolean[] matchResidues = alignment.getMatchResidues(from, to);
      this.alignment = SEQUENCE_CLUSTER_FACTORY.createBasicLocalAlignment(mainPos, mainReisdues, matchPos, matchResidues);

      int endMatch = this.alignment.getMatchEndPosition();

      // The 5' region spans the fivePrimeTrim positions just before the new match start; for
      // example, matchPos 20 and trim 5 give a region from 15 to 20.
      if (fivePrimeTrim > 0) {
        this.fivePrimeRegion = new Region(matchPos - fivePrimeTrim, matchPos, Region.Strand.PLUS);
      }

      // The 3' region starts at the trimmed alignment's match end and spans threePrimeTrim
      // positions.
      if (threePrimeTrim > 0) {
        this.threePrimeRegion = new Region(endMatch, endMatch + threePrimeTrim, Region.Strand.MINUS);
      }
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  /**
   * The match start and both regions shift by reverseOffset while the main start stays. Regions
   * are rebuilt from their min and max ends and keep their strand.
   */
  public void moveAlignmentMatchStart(int reverseOffset) {
    try {
      this.alignment = SEQUENCE_CLUSTER_FACTORY.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition(), alignment.getMatchStartPosition() + reverseOffset);

      if (this.fivePrimeRegion != null) {
        this.fivePrimeRegion = moveRegion(this.fivePrimeRegion, reverseOffset);
      }
      if (this.threePrimeRegion != null) {
        this.threePrimeRegion = moveRegion(this.threePrimeRegion, reverseOffset);
      }
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  private Region moveRegion(Region region, int reverseOffset) {
    return new Region(region.getFirstPos().getMin() + reverseOffset, region.getLastPos().getMax() + reverseOffset, region.getStrand());
  }

  private static int position(int position) {
    return position < 0 ? ~position : position;
  }

  /**
   * This checks the recorded regions, not the TrimPoints; a negative trim leaves its region null
   * and so counts as nothing to trim.
   */
  public boolean nothingToTrim() {
    try {
      if (fivePrimeRegion != null)
        return false;
      if (threePrimeRegion != null)
        return false;
      return true;
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  public Region getFivePrimeTrimmedRegion() {
    return fivePrimeRegion;
  }

  public Region getThreePrimeTrimmedRegion() {
    return threePrimeRegion;
  }

  public BasicLocalAlignment getTrimmedBasicLocalAlignment() {
    return alignment;
  }

  /**
   * The argument is returned unchanged, so each catch block rethrows the original exception.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException argumentException) {
    return argumentException;
  }
}
