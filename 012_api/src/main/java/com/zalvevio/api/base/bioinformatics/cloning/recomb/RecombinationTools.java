package com.zalvevio.api.base.bioinformatics.cloning.recomb;

import com.zalvevio.api.base.bioinformatics.cloning.CircularFragment;
import com.zalvevio.api.base.bioinformatics.cloning.CutSitePair;
import com.zalvevio.api.base.bioinformatics.cloning.FragmentId;
import com.zalvevio.api.base.bioinformatics.cloning.RestrictionTools;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tools for recombination of two sequences, where the regions
 * between two cut site pairs are exchanged.
 *
 */
public class RecombinationTools {


  /**
   * Sequence factory used for creating sequences, subsequences, etc.
   */
  private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();


  /**
   * Not instantiable.
   */
  private RecombinationTools() {
  }

  /**
   * Perform a half-recombination, where the inner half of two cut site pairs from two sequences
   * are exchanged between two circular sequences. This is called half-recombination
   * in order to indicate that the method only leads to a full recombination if both
   * source and destination contain cut site pairs with identical left and right cuts.
   *
   * @param source the sequence from which to get a subsequence to transfer to destination
   * @param cutSitePairSource the cutSitePair in source, which defines the subsequence to transfer
   * @param destination the sequence into which the subsequence will be inserted
   * @param cutSitePairDestination the cutSitePair in destination, which defines the subsequence that will
   * be replaced with the source subsequence
   * @param handler object specifying how to handle features in the transfer region
   * @return the insert recombination product, without undo steps
   * @throws NullPointerException if any of the arguments are null
   * @throws IllegalArgumentException if any of left or right cuts are not compatible
   * @see RestrictionTools#areCompatible(com.zalvevio.api.base.bioinformatics.cloning.Cut, com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence, com.zalvevio.api.base.bioinformatics.cloning.Cut, com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence)
   */
  public static Sequence performHalfRecombination(
          Sequence source, CutSitePair cutSitePairSource,
          Sequence destination, CutSitePair cutSitePairDestination,
          FeatureHandler handler) {
    // Both compatibility checks run before any fragment or sequence is built. If both pairs fail,
    // the left cuts are reported.
    if (!RestrictionTools.areCompatible(cutSitePairSource.left(), source,
            cutSitePairDestination.left(), destination)) {
      throw new IllegalArgumentException("Left cuts not compatible");
    }
    if (!RestrictionTools.areCompatible(cutSitePairSource.right(), source,
            cutSitePairDestination.right(), destination)) {
      throw new IllegalArgumentException("Right cuts not compatible");
    }
    // Get fragments _between_ cut site pairs
    CircularFragment betweenSource = cutSitePairSource.circularFragment(FragmentId.followingCut(0));
    // The fragment following cut 0 is the region between each pair's cuts. It is removed from the
    // destination and taken from the source.
    CircularFragment betweenDestination = cutSitePairDestination.circularFragment(FragmentId.followingCut(0));
    // The destination supplies everything outside its cut site pair, and the source supplies the
    // piece inside its pair.
    return assembleFragments(destination, betweenDestination, source, betweenSource, handler);
  }


  /**
   * Perform a full-recombination between two sequences, resulting in two
   * recombination products, where the regions located between cut site pairs of
   * two sequences are transferred to the other sequence.
   *
   * @param sequence1 the first of the sequences that are allowed to recombine
   * @param cutSitePair1 the cut site pair in the first sequence, specifying the
   * region to transfer to the second sequence
   * @param handler1 object specifying how to handle features in the first sequence
   * @param sequence2 the second of the sequences that are allowed to recombine
   * @param cutSitePair2 the cut site pair in the second sequence, specifying the
   * region to transfer to the first sequence
   * @param handler2 object specifying how to handle features in the second sequence
   * @return the two recombinant sequences in the same order that their cut site
   * pairs were specified
   * @throws NullPointerException if any of the arguments are null
   * @throws IllegalArgumentException if the cut site pairs do not have pairwise compatible
   * left or right cuts
   */
  public static Pair<Sequence, Sequence> performFullRecombination(
          Sequence sequence1, CutSitePair cutSitePair1, FeatureHandler handler1,
          Sequence sequence2, CutSitePair cutSitePair2, FeatureHandler handler2) {
    // As in the half-recombination, the left cuts are checked first and nothing is built unless
    // both pairs are compatible.
    if (!RestrictionTools.areCompatible(cutSitePair1.left(), sequence1,
            cutSitePair2.left(), sequence2)) {
      throw new IllegalArgumentException("Left cuts not compatible");
    }
    if (!RestrictionTools.areCompatible(cutSitePair1.right(), sequence1,
            cutSitePair2.right(), sequence2)) {
      throw new IllegalArgumentException("Right cuts not compatible");
    }
    // Get fragments between cut site pairs
    CircularFragment between1 = cutSitePair1.circularFragment(FragmentId.followingCut(0));
    CircularFragment between2 = cutSitePair2.circularFragment(FragmentId.followingCut(0));
    // The same two fragments are used with their roles swapped for the second product. Each
    // product uses the handler of the sequence that supplies its outer part.
    Sequence result1 = assembleFragments(sequence1, between1, sequence2, between2, handler1);
    Sequence result2 = assembleFragments(sequence2, between2, sequence1, between1, handler2);
    return Pair.of(result1, result2);
  }


  /**
   * Worker method assembling fragments for both recombination methods.
   *
   * @param beyondSource the sequence which provides fragments beyond the cut site pair
   * in the sequence destined to the recombination product
   * @param beyondSourceExclude fragment of beyondSource that is excluded from
   * the recombination product
   * @param betweenSource the sequence which provides the fragment between the
   * cut site pair, which is included in the recombination product
   * @param betweenSourceInclude the fragment of betweenSource which is included in the recombination product
   * @param handler object specifying how to handle features between the overhangs
   * @return the resulting recombination product object without undo steps
   */
  private static Sequence assembleFragments(
          Sequence beyondSource, CircularFragment beyondSourceExclude,
          Sequence betweenSource, CircularFragment betweenSourceInclude,
          FeatureHandler handler) {
    // Create variables
    // Holder of result
    Sequence result = beyondSource.createHollowSequence();
    // Range in betweenSource from which subsequence shall be retrieved
    CircularRange betweenInclRange = betweenSourceInclude.range();
    // Range in beyondSource which shall be left out of the result
    CircularRange beyondExclRange = beyondSourceExclude.range();
    // Complement of beyondExclRange
    Region beyondInclRegion = RegionTools.getOrderedRegionWithoutOverlaps(
            new Region(beyondExclRange.complement()));
    // between^incl as a region
    Region betweenInclRegion = RegionTools.getOrderedRegionWithoutOverlaps(
            new Region(betweenInclRange));
    // List for new features
    List<Feature> features = new ArrayList<Feature>();
    // Create the sequence
    // Stop recording undo actions from modification
    result.startNoUndoBlock();
    // Append subsequences according to beyondRange and betweenRange
    if (beyondSourceExclude.range().isWrapped()) {
      // A wrapped excluded range leaves one kept stretch, from its end round to its start, so the
      // insert goes first. Example: length 100, excluded wrapping from 90 to 10: insert, then
      // 10..90.
      RestrictionTools.appendWithTraceData(result,
              (Sequence) FACTORY.createSubSequence(betweenSource, betweenSourceInclude.asRegion(Region.Strand.UNDEFINED)));
      RestrictionTools.appendWithTraceData(result,
              beyondSource.getSubsequence(new Region(beyondExclRange.end(),
              beyondExclRange.start())));
    } else {
      // An unwrapped excluded range is replaced in place. Example: excluded 20..30 of 100 gives
      // 0..20, then the insert, then 30..100.
      RestrictionTools.appendWithTraceData(result,
              beyondSource.getSubsequence(new Region(0, beyondExclRange.start())));
      RestrictionTools.appendWithTraceData(result,
              (Sequence) FACTORY.createSubSequence(betweenSource, betweenSourceInclude.asRegion(Region.Strand.UNDEFINED)));
      RestrictionTools.appendWithTraceData(result,
              beyondSource.getSubsequence(new Region(beyondExclRange.end(),
              beyondSource.getLength())));
    }
    // Move features from betweenSource
    for (Iterator<Feature> i = betweenSource.getFeatureIterator();
            i.hasNext();) {
      Feature feature = i.next();
      Region region = feature.getRegion();
      // Features wholly outside the insert are dropped. Features wholly inside go to the between
      // handler; features partly inside go to the boundary handler.
      if (RegionTools.regionIsOutside(region, betweenInclRange)) {
        continue; // Ignore features outside the relevant range
      }
      FeatureAction action;
      if (RegionTools.regionIsInside(region, betweenInclRange)) {
        action = handler.handleBetweenFeature(feature);
      } else {
        action = handler.handleBoundaryFeature(feature, betweenSource);
      }
      if (action == FeatureAction.IGNORE) {
        continue; // Proceed to next feature
      } else if (action == FeatureAction.INCLUDE) {
        // Linearising first keeps positions past the origin after the range end, so one shift
        // places the whole feature.
        if (betweenInclRange.isWrapped()) {
          // Perform subsequence extraction on linearization
          Region linearizedRegion = RegionTools.getLinearized(region, betweenSource.getLength());
          features.add(feature.getFeatureWithRegion(linearizedRegion.getShifted(
                  beyondExclRange.start() - betweenInclRange.start())));
        } else {
          // The shift moves the insert start onto the excluded start. Example: insert from 50 and
          // excluded from 20 give a shift of -30, so a feature at 55 lands at 25.
          features.add(feature.getShiftedFeature(beyondExclRange.start() - betweenInclRange.start()));
        }
      } else {
        // Truncate the region
        Region adjustedRegion = RegionTools.getNewSubRegion(region, betweenInclRegion);
        // A null sub-region means no part of the feature lies in the insert, so the feature is
        // dropped.
        if (adjustedRegion != null) {
          features.add(feature.getFeatureWithRegion(
                  adjustedRegion.getShifted(beyondExclRange.start())));
        }
      }
    }
    // Copy features from beyondSource
    for (Iterator<Feature> i = beyondSource.getFeatureIterator();
            i.hasNext();) {
      Feature feature = i.next();
      Region region = feature.getRegion();
      // Features wholly inside the replaced range are dropped before any handler is asked.
      if (RegionTools.regionIsInside(region, beyondExclRange)) {
        continue; // Ignore features inside the range to cut
      }
      FeatureAction action;
      if (RegionTools.regionIsOutside(region, beyondExclRange)) {
        action = handler.handleBeyondFeature(feature);
      } else {
        action = handler.handleBoundaryFeature(feature, beyondSource);
      }
      if (action == FeatureAction.IGNORE) {
        continue; // Proceed to next feature
      } else if (action == FeatureAction.TRUNCATE || RegionTools.regionIsOutside(region, beyondExclRange)) {
        // Truncate the region
        Region adjustedRegion = RegionTools.getNewSubRegion(region, beyondInclRegion);
        // Features wholly outside also take this branch when the handler says INCLUDE. Clipping
        // keeps only the retained part, which is then adjusted for an insertion of the insert's
        // size at the excluded lower bound. Either null result drops the feature.
        if (adjustedRegion != null) {
          adjustedRegion = RegionTools.adjustToSequenceEdit(adjustedRegion, beyondExclRange.lowerBound(),
                  beyondExclRange.lowerBound(), betweenInclRange.size());
          if (adjustedRegion != null) {
            features.add(feature.getFeatureWithRegion(adjustedRegion));
          }
        }
      } else {
        // Perform a regular shift since
        // (1) the feature overlaps the recomb region, and
        // (2) the feature has not been cut
        int sizeAdjustment = betweenInclRange.size() - beyondExclRange.size();
        // sizeAdjustment is the insert size minus the removed size; for example, 12 - 8 = +4. With
        // no size change, or a feature ending by the excluded end, the feature is copied
        // unchanged.
        if (sizeAdjustment == 0 || region.getLastPos().getMax() <= beyondExclRange.end()) {
          features.add(feature.createObject());
        } else if (beyondExclRange.start() <= region.getFirstPos().getMin()) {
          features.add(feature.getShiftedFeature(sizeAdjustment));
        } else {
          Feature adjustedFeature;
          // A feature spanning the excluded start is edited there. A shrink of 4 is a deletion of
          // 4 positions from the start; a growth is an insertion of that many positions.
          if (sizeAdjustment < 0) {
            adjustedFeature = FeatureTools.adjustToSequenceEdit(feature, beyondExclRange.start(),
                    beyondExclRange.start() - sizeAdjustment, 0);
          } else {
            adjustedFeature = FeatureTools.adjustToSequenceEdit(feature, beyondExclRange.start(),
                    beyondExclRange.start(), sizeAdjustment);
          }
          // A null result means the edit removed the whole feature, so nothing is added.
          if (adjustedFeature != null) {
            features.add(adjustedFeature);
          }
        }
      }
    }
    // Add features
    result.addFeatures(features);
    // Resume undo
    result.endNoUndoBlock();
    return result;
  }
}
