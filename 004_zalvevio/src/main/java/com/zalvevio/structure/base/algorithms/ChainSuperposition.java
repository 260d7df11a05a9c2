/*
 * Superposes a set of first chains onto a set of second chains by first fitting and scoring every
 * single chain pair, then choosing a one-to-one set of pairs to fit together as one rigid body.
 * superpose fills a matrix of per-pair superpositions and keeps pairs scoring above 0.4 as
 * candidates. It then links pairs whose rotations are close, and hands both to PairingSearch,
 * which enumerates assignments and keeps the pooled fit with the highest computeTmScore value. The
 * winner is optionally cut down to the included residues and refitted. It is returned with its
 * RMSD and a TM score normalized by a second-side residue count.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.utils.KabschAlignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates the superposition of residues from two chains.
 */
public final class ChainSuperposition {
   /**
    * Residue correspondence between the two sides; getFirstResidues, getSecondResidues,
    * getAlignment and getIdentity all read it, so they need it set.
    */
   private StructureAligner correspondence;
   private MutableMatrix4 transform;
   /**
    * Stays NaN for the per-pair superpositions built by superposeChains; only the instance
    * returned by superpose carries a computed value.
    */
   private double rmsd;
   private double score;
   /**
    * One alignment per chosen chain pair; the initializer keeps this non-null for instances that
    * never receive setAlignments.
    */
   private List<Alignment> alignments;

   {
      alignments = new ArrayList<Alignment>();
   }

   /**
    * Gives an empty placeholder with score 0 and null correspondence and transform; superpose uses
    * it only as the starting value of best.
    */
   private ChainSuperposition() {
   }

   private ChainSuperposition(final StructureAligner correspondence, final MutableMatrix4 transform,
         double rmsd, double score) {

      this.correspondence = correspondence;
      this.transform = transform;
      this.rmsd = rmsd;
      this.score = score;
   }

   /**
    * Holds a first-chain index and a second-chain index, i.e. one cell of the superpositions
    * matrix built in superpose.
    */
   static class ResiduePair {
      private final int firstIndex;
      private final int secondIndex;

      @Override
      public String toString() {
         return "(" + firstIndex + "," + secondIndex + ")";
      }

      /**
       * Value-based hashing and equality let pairs serve as keys of the conflicts map and be
       * matched by removeAll in search.
       */
      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + firstIndex;
         result = prime * result + secondIndex;
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) return true;
         if (obj == null) return false;
         if (getClass() != obj.getClass()) return false;
         final ResiduePair other = (ResiduePair) obj;
         if (firstIndex != other.firstIndex) return false;
         if (secondIndex != other.secondIndex) return false;
         return true;
      }

      public ResiduePair(int firstIndex, int secondIndex) {
         this.firstIndex = firstIndex;
         this.secondIndex = secondIndex;
      }

      public int getFirstIndex() {
         return firstIndex;
      }

      public int getSecondIndex() {
         return secondIndex;
      }

   }

   static class PairingSearch {
      private final ChainSuperposition[][] superpositions;
      private final Map<Integer, HashSet<Integer>> candidates;
      /**
       * For each candidate pair, the pairs whose rotation lies close to its own, as filled in by
       * superpose.
       */
      private final Map<ResiduePair, HashSet<ResiduePair>> conflicts;
      private ChainSuperposition best;
      /**
       * Highest sum of per-pair scores seen at any leaf; a different measure from best.getScore(),
       * which holds a pooled TM score.
       */
      private double bestScore;
      /**
       * Caps how many leaves get the costly pooled refit and scoring; once it reaches 0, every
       * further call returns at once.
       */
      private int budget = 500;

      public PairingSearch(ChainSuperposition[][] superpositions, Map<Integer, HashSet<Integer>> candidates,
            Map<ResiduePair, HashSet<ResiduePair>> conflicts) {
         super();
         this.superpositions = superpositions;
         this.candidates = candidates;
         this.conflicts = conflicts;
      }

      public ChainSuperposition getBest() {
         return best;
      }

      /**
       * Depth-first search: firsts are first-chain indices still to assign, seconds the unassigned
       * second-chain indices, score the sum of per-pair scores of pairs, which holds the pairs
       * chosen so far.
       */
      public void search(final List<Integer> firsts, final List<Integer> seconds, final Set<Integer> usedSeconds,
            double score, final List<ResiduePair> pairs) {
         if (budget == 0) return;
         if (firsts.isEmpty() || seconds.isEmpty()) {
            // Only leaves whose score sum comes near the best sum are evaluated; with bestScore
            // 1.6, a leaf summing 1.4 falls below 1.44 and is skipped.
            if (score > 0.9 * bestScore) {
               budget--;

               // collect the residues of all chosen pairs
               List<Residue> firstResidues = new ArrayList<Residue>();
               List<Residue> secondResidues = new ArrayList<Residue>();
               for (ResiduePair pair : pairs) {
                  final ChainSuperposition superposition = superpositions[pair.getFirstIndex()][pair
                        .getSecondIndex()];
                  firstResidues.addAll(superposition.getFirstResidues());
                  secondResidues.addAll(superposition.getSecondResidues());
               }

               // compute super position
               MutableMatrix4 transform = computeTransform(firstResidues, secondResidues);
               // Passed in the position where tmScoreOf passes the normalizing length.
               final double TM_D0 = 1000;
               double tmScore = StructureAlignmentUtils.computeTmScore(transform, firstResidues,
                     secondResidues, TM_D0);

               if (best == null || tmScore > best.getScore()) {
                  List<Alignment> alignments = new ArrayList<Alignment>();
                  for (ResiduePair pair : pairs)
                     alignments.add(superpositions[pair.getFirstIndex()][pair.getSecondIndex()].getAlignment());

                  // The RMSD is left at 0 here; superpose computes the final value.
                  best = new ChainSuperposition(new StructureAligner(firstResidues, secondResidues,
                        StructureAlignmentUtils.concatenateAlignments(alignments)), transform, 0, tmScore);
                  best.setAlignments(alignments);
               }
            }
            // Updated even for leaves that were not evaluated, so the pruning threshold can rise
            // without spending budget.
            if (score > bestScore) bestScore = score;
         } else {
            List<Integer> remainFirsts = new ArrayList<Integer>(firsts);
            // With an int argument this removes by position, dropping the head of the list.
            remainFirsts.remove(0);
            Set<Integer> candidatesSet = new HashSet<Integer>();

            // No entry means the head first chain had no pair scoring above 0.4, so only the skip
            // branch below runs for it.
            final HashSet<Integer> set = candidates.get(firsts.get(0));
            if (set != null) {
               candidatesSet.addAll(set);
               candidatesSet.removeAll(usedSeconds);
            }

            // go through set of candidates, resolve conflicts, and run search on each in turn
            for (Integer second : candidatesSet) {
               final ResiduePair pair = new ResiduePair(firsts.get(0), second);

               final HashSet<ResiduePair> conflictSet = conflicts.get(pair);
               // A pair with an entry is kept only if every pair already chosen lies in its set of
               // close rotations; a pair with no entry is kept unconditionally.
               if (conflictSet != null) {
                  Set<ResiduePair> localConflict = new HashSet<ResiduePair>();
                  localConflict.addAll(pairs);
                  localConflict.removeAll(conflictSet);
                  if (localConflict.size() > 0) continue;
               }

               List<Integer> remainSeconds = new ArrayList<Integer>(seconds);
               // The boxed Integer argument removes by value rather than by position, so the right
               // chain index leaves the list.
               remainSeconds.remove(second);
               Set<Integer> usedSecondsInner = new HashSet<Integer>(usedSeconds);
               usedSecondsInner.add(second);
               List<ResiduePair> pairsInner = new ArrayList<ResiduePair>(pairs);
               pairsInner.add(pair);
               search(remainFirsts, remainSeconds, usedSecondsInner,
                     score + superpositions[firsts.get(0)][second].getScore(), pairsInner);
            }
            // Also explores leaving the head first chain unpaired. With candidates {0:{0,1},
            // 1:{1}}, the leaves reached are {(0,0),(1,1)}, {(0,0)}, {(0,1)}, {(1,1)} and the
            // empty set.
            search(remainFirsts, seconds, usedSeconds, score, pairs);
         }
      }
   }

   // for each index of first, set of indices of second, above threshold score
   // if second index appears in another list, check for conflict
   // if conflicts, select the enumeration with largest score
   public static ChainSuperposition superpose(List<Chain> firstChains, List<Chain> secondChains, Set<Residue> included) {
      // Builds one superposition per chain pair, so the work grows with the product of the two
      // list sizes; an empty included set means all residues are used.
      final int firstChainsLength = firstChains.size();
      final int secondChainsLength = secondChains.size();

      ChainSuperposition[][] superpositions = new ChainSuperposition[firstChainsLength][secondChainsLength];

      Map<Integer, HashSet<Integer>> candidates = new HashMap<Integer, HashSet<Integer>>();
      List<ResiduePair> allPairs = new ArrayList<ResiduePair>();

      for (int p = 0; p < firstChainsLength; p++) {
         for (int q = 0; q < secondChainsLength; q++) {
            superpositions[p][q] = superposeChains(firstChains.get(p), secondChains.get(q), included);

            // only pairs scoring above 0.4 become candidates
            if (superpositions[p][q].getScore() > 0.4) {
               HashSet<Integer> candidateSet = candidates.get(p);
               if (candidateSet == null) candidates.put(p, candidateSet = new HashSet<Integer>());
               candidateSet.add(q);
               // Only candidate pairs enter allPairs, so the rotation comparison below runs over
               // candidates alone, pairing each with every candidate including itself.
               allPairs.add(new ResiduePair(p, q));
            }
         }
      }

      List<Integer> firstIndices = new ArrayList<Integer>();
      List<Integer> secondIndices = new ArrayList<Integer>();
      for (int p = 0; p < firstChainsLength; p++)
         firstIndices.add(p);
      for (int q = 0; q < secondChainsLength; q++)
         secondIndices.add(q);

      // a pair is linked to every pair whose rotation is similar to its own,
      // i.e. the trace of R1 * R2^T exceeds this threshold
      double minimalTmScoreToRequireConflict = 2.75;

      Map<ResiduePair, HashSet<ResiduePair>> conflicts = new HashMap<ChainSuperposition.ResiduePair, HashSet<ResiduePair>>();

      for (ResiduePair common : allPairs) {
         MutableMatrix4 transform = new MutableMatrix4(superpositions[common.getFirstIndex()][common.getSecondIndex()]
               .getTransform());
         // Zeroes the fourth column, which holds the translation in a homogeneous 4x4 transform,
         // so only the orientations are compared.
         for (int i = 0; i < 4; i++)
            transform.setElement(i, 3, 0);
         for (ResiduePair other : allPairs) {
            MutableMatrix4 otherTransform = new MutableMatrix4(
                  superpositions[other.getFirstIndex()][other.getSecondIndex()].getTransform());
            for (int i = 0; i < 4; i++)
               otherTransform.setElement(i, 3, 0);

            // calculate the trace of M * M*, where M* is the conjugate transpose (entries are real, so just transpose)
            MutableMatrix4 M = transform.multiplyBy(MutableMatrix4.transpose(otherTransform));
            double trace = 0;
            for (int i = 0; i < 4; i++)
               trace += M.getElement(i, i);

            // For two pure rotations the trace of R1 times R2 transposed is 1 + 2cos of the angle
            // between them; identical rotations give 3, and 2.75 admits angles whose cosine
            // exceeds 0.875.
            if (trace > minimalTmScoreToRequireConflict) {
               HashSet<ResiduePair> conflictSet = conflicts.get(common);
               if (conflictSet == null) conflicts.put(common, conflictSet = new HashSet());
               conflictSet.add(other);
            }
         }
      }

      // Score 0 here means, in the fallback below, the first pair with a positive score replaces
      // it and later pairs must beat the best so far.
      ChainSuperposition best = new ChainSuperposition();

      // special case: no candidate pairs found
      // => find superposition with best TM score
      if (candidates.isEmpty()) {
         for (int p = 0; p < firstChainsLength; p++)
            for (int q = 0; q < secondChainsLength; q++)
               if (best == null || superpositions[p][q].getScore() > best.getScore()) {
                  best = superpositions[p][q];
                  // a single alignment
                  best.setAlignments(Collections.singletonList(superpositions[p][q].getAlignment()));
               }
      } else {
         PairingSearch pairingSearch = new PairingSearch(superpositions, candidates, conflicts);
         pairingSearch.search(firstIndices, secondIndices, new HashSet<Integer>(), 0, new ArrayList<ResiduePair>());
         // Holds null if the search evaluated no leaf, which happens when no leaf sum ever exceeds
         // 0.9 times the best sum.
         best = pairingSearch.getBest();
      }

      // restrict the correspondence to the included residues and recompute the transform
      if (!included.isEmpty()) {
         final StructureAligner correspondence = StructureAligner.restrictToResidues(best.correspondence, included);

         // With fewer than three residues left the rotation is not determined, so the unrestricted
         // correspondence and transform are kept.
         if (correspondence.firstResidues().size() >= 3) {
            best.correspondence = correspondence;
            best.transform = computeTransform(correspondence.firstResidues(), correspondence.getSecondResidues());
         }
      }
      double rmsd = rmsdOf(best.transform, best.correspondence);

      int total = 0;
      // Normalizing length: the size of included when given, otherwise the count of second-chain
      // residues with a CA atom; for example, chains with 120 and 80 such residues give 200.
      if (!included.isEmpty()) total = included.size();
      else
         for (Chain chain : secondChains)
            for (Residue residue : chain.getResidues())
               if (residue.getBackboneCA() != null) total++;
      double score = tmScoreOf(best.transform, best.correspondence, total);
      // A fresh instance carries the recomputed RMSD and score without altering the stored
      // per-pair superposition it came from.
      ChainSuperposition result = new ChainSuperposition(best.correspondence, best.transform, rmsd, score);
      result.setAlignments(best.alignments);
      return result;
   }

   private static ChainSuperposition superposeChains(Chain a, Chain b, Set<Residue> fixed) {
      StructureAligner correspondence = new StructureAligner(a, b, fixed);

      // the TM score is normalized by the number of CA positions of the second chain
      double L = StructureAlignmentUtils.getCaPositions(b.getResidues()).size();

      MutableMatrix4 transform = computeTransform(correspondence.firstResidues(), correspondence.getSecondResidues());

      double score = tmScoreOf(transform, correspondence, L);

      // Names the two rows of the pairwise alignment after their chains so they stay identifiable
      // once concatenated in search.
      correspondence.alignment().getSequence(0).setName(a.getSequenceName());
      correspondence.alignment().getSequence(1).setName(b.getSequenceName());
      return new ChainSuperposition(correspondence, transform, Double.NaN, score);
   }

   private static double rmsdOf(MutableMatrix4 transform, StructureAligner correspondence) {
      return StructureAlignmentUtils.computeRmsd(transform, correspondence.firstResidues(),
            correspondence.getSecondResidues());
   }

   public static double tmScoreOf(MutableMatrix4 transform, StructureAligner correspondence, double L) {
      return StructureAlignmentUtils.computeTmScore(transform, correspondence.firstResidues(),
            correspondence.getSecondResidues(), L);
   }

   public static MutableMatrix4 computeTransform(List<Residue> first, List<Residue> second) {
      // Fits on CA positions only; the two residue lists are paired by list position.
      return KabschAlignment.alignPositions(StructureAlignmentUtils.getCaPositions(first),
            StructureAlignmentUtils.getCaPositions(second));
   }

   public double getRmsd() {
      return rmsd;
   }

   public double getScore() {
      return score;
   }

   public List<Residue> getFirstResidues() {
      return correspondence.firstResidues();
   }

   public List<Residue> getSecondResidues() {
      return correspondence.getSecondResidues();
   }

   public int getLength() {
      return getFirstResidues().size();
   }

   public MutableMatrix4 getTransform() {
      return transform;
   }

   public Alignment getAlignment() {
      return correspondence.alignment();
   }

   private void setAlignments(List<Alignment> alignments) {
      this.alignments = alignments;
   }

   public List<Alignment> getAlignments() {
      return alignments;
   }

   /**
    * Percentage of aligned positions whose residue types match; with no aligned positions the
    * double division 0/0 yields NaN.
    */
   public double getIdentity() {
      double total = 0;
      for (int i = 0; i < getLength(); i++)
         if (correspondence.firstResidues().get(i).getResidueType() == correspondence.getSecondResidues().get(i)
               .getResidueType()) total++;
      return 100 * total / getLength();
   }

}
