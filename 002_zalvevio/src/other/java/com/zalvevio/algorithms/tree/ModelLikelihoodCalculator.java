/*
 * Computes the log-likelihood of an alignment given a phylogenetic tree with one propagator per
 * node, and fits branch lengths and substitution-rate parameters. setAlignment first collapses
 * identical columns into patterns with repeat counts, so each distinct column is scored once by
 * the tree calculator and weighted by its count. Likelihoods can be computed directly or averaged
 * over gamma rate categories. Parameters are estimated either by expectation maximization
 * (expMaxClear, then expMaxAdd, then expMaxUpdate) or by a numeric optimizer. setTree,
 * setSequences and setAlignment must all be called before any likelihood or estimation call,
 * because leaf states depend on the leaf indices, the id map and the residue iterators.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.alignment.Propagator;
import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.calc.TreeCalculator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.algo.alignment.emodel.rate.RatePropagator;
import com.zalvevio.api.base.algo.tree.Pattern;
import com.zalvevio.api.base.algo.tree.PatternAndAlignmentPositionProvider;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.math.numeric.Gamma;
import com.zalvevio.api.clc.math.numeric.RateWeights;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.ParallelTreeCalculator;
import com.zalvevio.base.algo.alignment.ProbabilityState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelLikelihoodCalculator extends AbstractProgressMeasurable implements TreeLogLikelihoodCalculator {
   /**
    * Input sequences whose unique ids are mapped to array positions in idToIndex; a position is
    * also used as the row index into the alignment's residue iterators.
    */
   public Sequence[] sequences;
   public Alignment alignment;
   public PhyloTree tree;
   public Propagator[] propagators;
   protected Joiner joiner;
   protected Terminator terminator;
   private Alphabet alphabet;
   private int alphabetSize;
   /**
    * Node indices of the tree's leaves, filled in setTree in node order.
    */
   private int[] leafIndices;
   private Map<String,Integer> idToIndex;
   /**
    * Maps each distinct column pattern to its first alignment position and repeat count; insertion
    * order keeps patterns in order of first appearance.
    */
   private Map<Pattern,PatternAndAlignmentPositionProvider> patternToPosition;
   /**
    * Summed expected transition counts over all propagators, indexed [from][to] by alphabet
    * position; filled by computeTransitionCounts.
    */
   private double[/*character*/][/*character*/] transitionCounts;
   /**
    * Summed expected waiting counts per character, weighted by branch time; recomputed on every
    * expMaxUpdate iteration.
    */
   private double[/*character*/] waitCounts;
   /**
    * Frequency ratio table sqrt(f[i]*f[j]/(f[k]*f[l])), built lazily by doExpMax and shared by
    * reference with every propagator.
    */
   public double[/*character*/][/*character*/][/*character*/][/*character*/] sqrtFactors;
   private final TreeCalculator treeCalculator;
   /**
    * One iterator per alignment row; readColumn advances them in step, and inititalizeStates
    * repositions them with moveTo.
    */
   private MovableByteIterator[] residueIterators;
   private boolean useRateVariation = false;
   private int rateCategories = 1;
   private double gammaParameter = 1.0;
   /**
    * Result of the last gamma fit in doExpMax, kept separate from gammaParameter, which drives the
    * likelihood.
    */
   private double estimatedGammaParameter;
   private boolean estimateGammaParameter = false;
   private boolean estimateModelParameters = true;
   /**
    * Model label derived from the last propagator's class; buildOptimizationVector uses it to
    * choose which rate entries become free parameters.
    */
   private String modelName;

   /**
    * The propagator array is shared, not copied, with the internal ParallelTreeCalculator. The
    * model name is chosen from the type of the last propagator; if no listed type matches,
    * modelName stays null.
    */
   public ModelLikelihoodCalculator(Propagator[] prop, Joiner join, Terminator term) {
      Null.check(prop, join, term);
      this.propagators = prop;
      this.joiner = join;
      this.terminator = term;
      this.treeCalculator = new ParallelTreeCalculator(prop, join, term);
      Propagator p = prop[prop.length - 1];
      if(p instanceof JukesCantorPropagator) {
         this.modelName = "JC";
      } else if(p instanceof KimuraPropagator) {
         this.modelName = "kimura";
      } else if(p instanceof HkyPropagator) {
         this.modelName = "HKY";
      } else if(p instanceof GtrPropagator) {
         this.modelName = "GTR";
      } else if(p instanceof F81Propagator) {
         this.modelName = "F81";
      }

   }

   /**
    * Shares the other calculator's propagator array, joiner and terminator but builds a separate
    * tree calculator. Tree, sequences, alignment, rate settings and model name keep their
    * defaults, so setTree, setSequences and setAlignment must be called again before use.
    */
   public ModelLikelihoodCalculator(ModelLikelihoodCalculator oLC) {
      this.propagators = oLC.propagators;
      this.joiner = oLC.joiner;
      this.terminator = oLC.terminator;
      this.treeCalculator = new ParallelTreeCalculator(this.propagators, this.joiner, this.terminator);
   }

   public void setTree(PhyloTree tree) {
      this.tree = tree;
      // The branch annotation must be an ArrayAnnotationData, or the cast fails; the Bootstrap
      // annotation is removed before the tree is passed to the calculator.
      ArrayAnnotationData branches = (ArrayAnnotationData)tree.getAnnotation("branch");
      branches.removeAnnotation("Bootstrap");
      this.treeCalculator.setTree(tree);
      int leaves = 0;
      int nodeCount = tree.getNodeCount();
      // Sizes the leaf array from the node count: odd counts give (n+1)/2 slots and even counts
      // give (n+2)/2. For example, 7 nodes give 4 slots and 8 nodes give 5.
      int limit = nodeCount % 2 == 1?(nodeCount + 1) / 2:(nodeCount + 2) / 2;
      this.leafIndices = new int[limit];

      for(int i = 0; i < nodeCount; ++i) {
         PhyloNode node = tree.getNode(i);
         if(node.isLeaf()) {
            this.leafIndices[leaves++] = i;
         }
      }

   }

   /**
    * Builds the id-to-index lookup that inititalizeStates uses to find each leaf's row. If two
    * sequences share a unique id, the later index overwrites the earlier one.
    */
   public void setSequences(Sequence[] sequences) {
      this.sequences = sequences;
      this.idToIndex = new HashMap(sequences.length);

      for(int i = 0; i < sequences.length; ++i) {
         String key = PhyloTools.getUniqueSequenceId(sequences[i]);
         this.idToIndex.put(key, i);
      }

   }

   public Sequence[] getSequences() {
      return this.sequences;
   }

   /**
    * Sets the alphabet from the first aligned sequence and compresses the columns into patterns.
    * Every iterator is left at the end of its row afterwards.
    */
   public void setAlignment(Alignment alignment) {
      this.alignment = alignment;
      this.alphabet = alignment.getSequence(0).getAlphabet();
      this.alphabetSize = this.alphabet.size();
      this.patternToPosition = new LinkedHashMap();
      this.residueIterators = new MovableByteIterator[alignment.getSequenceCount()];

      for(int i = 0; i < this.residueIterators.length; ++i) {
         this.residueIterators[i] = alignment.getResidueIterator(i);
      }

      // Each pass reads the next column because readColumn advances every iterator by one. Each
      // new column is compared against every stored pattern with isEqual, a linear scan rather
      // than a hash lookup. A match only increments that pattern's count, so an alignment with
      // columns A,A,B yields two patterns with counts 2 and 1.
      for(int position = 0; position < alignment.getLength(); ++position) {
         Pattern p = new Pattern(this.readColumn(this.residueIterators));
         boolean existingPattern = false;
         Iterator keyIterator = this.patternToPosition.keySet().iterator();

         while(keyIterator.hasNext()) {
            Pattern key = (Pattern)keyIterator.next();
            if(p.isEqual(key)) {
               PatternAndAlignmentPositionProvider pp = this.patternToPosition.get(key);
               pp.setNumberOfPatterns(pp.getNumberOfPatterns() + 1);
               existingPattern = true;
               break;
            }
         }

         // A new pattern records the position where it first appears, and later scoring reads
         // residues at that position only.
         if(!existingPattern) {
            PatternAndAlignmentPositionProvider provider = new PatternAndAlignmentPositionProvider(position, 1);
            this.patternToPosition.put(p, provider);
         }
      }

   }

   /**
    * Reads one byte from each row iterator, so consecutive calls return consecutive columns.
    */
   private byte[] readColumn(MovableByteIterator[] residueIterators) {
      byte[] currentColumn = new byte[this.alignment.getSequenceCount()];

      for(int i = 0; i < currentColumn.length; ++i) {
         currentColumn[i] = residueIterators[i].next();
      }

      return currentColumn;
   }

   /**
    * Despite the parameter name, the argument is an alignment position. The returned array is
    * sized to all nodes, but only leaf slots are filled; internal slots stay null.
    */
   public State[] inititalizeStates(int numberOfPosition) {
      State[] states = new State[this.tree.getNodeCount()];

      for(int j = 0; j < this.leafIndices.length; ++j) {
         PhyloNode leaf = this.tree.getNode(this.leafIndices[j]);
         // A leaf without an attached sequence is matched by its sequence name. Otherwise it is
         // matched by the same unique id that setSequences used as the key.
         String id = leaf.getSeq() == null?leaf.getSeqName():PhyloTools.getUniqueSequenceId(leaf.getSeq());
         Integer index = this.idToIndex.get(id);
         if(index == null) {
            throw new IllegalStateException("No index found for id " + id);
         }

         this.residueIterators[index.intValue()].moveTo(numberOfPosition);
         byte residue = this.residueIterators[index.intValue()].next();
         // A residue of -1 becomes an all-ones vector, so every character is equally compatible at
         // that leaf and the leaf does not constrain the score.
         if(residue == -1) {
            double[] distribution = new double[this.alphabetSize];
            Arrays.fill(distribution, 1.0D);
            states[this.leafIndices[j]] = new ProbabilityState(distribution);
         } else {
            double[] residueDistribution = AlphabetTools.getDistribution(this.alphabet, residue);
            states[this.leafIndices[j]] = new ProbabilityState(residueDistribution);
         }
      }

      return states;
   }

   /**
    * Without rate variation the likelihood is evaluated with a contribution factor of 1.
    */
   public double getLogLikelihood() {
      return !this.useRateVariation?this.getLogLikelihood(1.0D):this.getLogLikelihoodIncludingRateVariation();
   }

   /**
    * Resets every calculator state to all-ones before scoring, so values left by a previous
    * pattern cannot leak into this one. The score is then scaled by gammaContribution, the
    * category weight.
    */
   public double getLikelihood(int patternNumber, double gammaContribution) {
      double[] allAmbiguous = new double[this.alphabetSize];
      Arrays.fill(allAmbiguous, 1.0D);
      this.treeCalculator.fillStates(new ProbabilityState(allAmbiguous));
      State[] s = this.inititalizeStates(patternNumber);
      return gammaContribution * this.treeCalculator.score(s);
   }

   /**
    * Sums count times log(likelihood) over the distinct patterns. For example, a pattern seen 3
    * times with likelihood 0.01 adds 3*ln(0.01), about -13.8. A likelihood of 0 gives negative
    * infinity.
    */
   public double getLogLikelihood(double gammaContribution) {
      double sumlogProb = 0.0D;

      PatternAndAlignmentPositionProvider pp;
      for(Iterator patternIterator = this.patternToPosition.values().iterator(); patternIterator.hasNext(); sumlogProb += (double)pp.getNumberOfPatterns() * Math.log(this.getLikelihood(pp.getAlignmentPosition(), gammaContribution))) {
         pp = (PatternAndAlignmentPositionProvider)patternIterator.next();
      }

      return sumlogProb;
   }

   /**
    * For each pattern, averages the likelihood over the rate categories with weight 1/K each, then
    * adds count times the log of that average. Scaled propagator copies are built once, while the
    * first pattern is processed, and reused for all later patterns. On return, this.propagators
    * and the tree calculator hold the copies for the last category.
    */
   public double getLogLikelihoodIncludingRateVariation() {
      double sumlogProb = 0.0D;
      RateWeights gammaRateWeights = Gamma.getGammaRateWeights(this.gammaParameter, this.rateCategories);
      boolean firstTime = true;
      // Each category gets its own copy of every node's propagator, with time set to branch length
      // times the category rate. For example, a branch of 0.2 with rate 1.5 gets time 0.3. The
      // propagators must be ModelRatePropagator instances for these casts to succeed.
      ModelRatePropagator[][] nodePropagators = new ModelRatePropagator[this.rateCategories][this.tree.getNodeCount()];
      Iterator patternIterator = this.patternToPosition.values().iterator();

      while(patternIterator.hasNext()) {
         PatternAndAlignmentPositionProvider lc = (PatternAndAlignmentPositionProvider)patternIterator.next();
         double probabilityForPattern = 0.0D;

         for(int i = 0; i < this.rateCategories; ++i) {
            double rate = gammaRateWeights.rate[i];
            if(firstTime) {
               for(int j = 0; j < this.tree.getNodeCount(); ++j) {
                  nodePropagators[i][j] = new ModelRatePropagator((ModelRatePropagator)this.propagators[j]);
                  nodePropagators[i][j].setTime(this.tree.getNode(j).getBranchLength() * rate, false);
               }
            }

            // Swaps in this category's propagators before scoring, because getLikelihood scores
            // with whatever the tree calculator currently holds.
            this.setPropagators(nodePropagators[i]);
            probabilityForPattern += this.getLikelihood(lc.getAlignmentPosition(), 1.0D / (double)this.rateCategories);
         }

         firstTime = false;
         sumlogProb += (double)lc.getNumberOfPatterns() * Math.log(probabilityForPattern);
      }

      return sumlogProb;
   }

   /**
    * Always estimates branch lengths; the model-parameter and gamma choices come from the stored
    * flags.
    */
   public void doExpMax(int iterations, int expMaxIterations) throws InterruptedException {
      this.doExpMax(iterations, expMaxIterations, true, this.estimateModelParameters, this.estimateGammaParameter);
   }

   public void doExpMax(int iterations, int expMaxIterations, boolean estimateBranchLengths, boolean estimateSubstitutionRateParameters, boolean estimateGammaParameter) throws InterruptedException {
      // The frequency ratio table is built on first use from the frequencies of propagator 0 and
      // handed to every propagator.
      if(this.sqrtFactors == null) {
         this.setSqrtFactors();
      }

      int nodeCount = this.tree.getNodeCount();
      // The EM path runs only without rate variation and when branch lengths are estimated. Each
      // round clears the counts, accumulates expected counts over all patterns, runs the inner
      // update steps and copies the fitted times back into the tree's branch lengths. Progress is
      // reported per outer round.
      if(!this.useRateVariation && estimateBranchLengths) {
         // expectation maximization is used except for 20-state alphabets, which go through the optimizer below
         if(((ModelRatePropagator)this.propagators[0]).frequencies.length != 20) {
            for(int i = 0; i < iterations; ++i) {
               this.checkStop();
               this.expMaxClear();
               this.expMaxAdd();
               this.setProgress((double)(i + 1) / (double)iterations);
               this.expMaxUpdate(expMaxIterations, estimateBranchLengths, estimateSubstitutionRateParameters);

               for(int j = 0; j < nodeCount; ++j) {
                  this.tree.getNode(j).setBranchLength(((ModelRatePropagator)this.propagators[j]).getTime());
               }
            }

            return;
         }
      }

      // Optimizer layout: branch lengths in node order come first, followed by any rate
      // parameters. An empty vector means nothing is free, so the method returns without setting
      // progress to 1.
      double[] vector = this.buildOptimizationVector(estimateBranchLengths, estimateSubstitutionRateParameters);
      this.checkStop();
      if(vector.length == 0) {
         return;
      }

      Matrix rateMatrix = null;
      if(estimateSubstitutionRateParameters) {
         ModelRatePropagator last = (ModelRatePropagator)this.propagators[this.propagators.length - 1];
         // The remainder after dividing by the node count gives the number of rate parameters at
         // the end of the vector. For example, with 7 nodes, branches plus five GTR parameters
         // give a length of 12, and 12 % 7 = 5. Without branches, a length of 1 or 5 gives the
         // same remainders whenever nodeCount exceeds 5.
         if(vector.length % nodeCount == 1) {
            rateMatrix = FourStateRateMatrices.buildRateMatrix(vector[vector.length - 1], last.frequencies);
         } else if(vector.length % nodeCount == 5) {
            rateMatrix = NucleotideRateMatrixFactory.buildRateMatrix(vector[vector.length - 5], vector[vector.length - 4], vector[vector.length - 3], vector[vector.length - 2], vector[vector.length - 1], last.frequencies);
         }
      }

      this.checkStop();
      // The same rebuilt rate matrix object is given to every propagator, and each node's
      // optimized time is written both to the tree and to its propagator.
      if(estimateBranchLengths || rateMatrix != null) {
         for(int i = 0; i < nodeCount; ++i) {
            if(rateMatrix != null) {
               ((ReversibleRatePropagator)this.propagators[i]).setProbMatrix(rateMatrix);
            }

            if(estimateBranchLengths) {
               this.tree.getNode(i).setBranchLength(vector[i]);
               ((ReversibleRatePropagator)this.propagators[i]).setTime(vector[i], false);
            }
         }
      }

      this.checkStop();
      // Pushes the updated propagators back into the tree calculator so that the gamma fit and
      // later scores use them.
      this.setPropagators(this.propagators);
      if(estimateGammaParameter) {
         this.estimatedGammaParameter = this.fitGammaParameter();
         this.setGammaDistributionParameter(this.estimatedGammaParameter);
      }

      this.setProgress(1.0D);
   }

   /**
    * Resets the global counts and every propagator's own accumulators; it must run before
    * expMaxAdd, or counts from earlier rounds carry over.
    */
   public void expMaxClear() {
      this.transitionCounts = new double[this.alphabetSize][this.alphabetSize];
      this.waitCounts = new double[this.alphabetSize];

      for(int j = 0; j < this.propagators.length; ++j) {
         ((RatePropagator)this.propagators[j]).expMaxClear();
      }

   }

   public void expMaxAdd() {
      this.accumulatePatterns(1.0D);
   }

   /**
    * E-step: for each pattern, leaf states are set up, the calculator is reset to all-ones, an
    * upward pass gives the root probability through the terminator, and a downward pass follows.
    * Each propagator then adds expected counts from its node's bottom-down and top-up states,
    * normalized by the root probability and weighted by pattern count times repetitions.
    */
   private void accumulatePatterns(double repetitions) {
      Iterator patternIterator = this.patternToPosition.values().iterator();

      while(patternIterator.hasNext()) {
         PatternAndAlignmentPositionProvider lc = (PatternAndAlignmentPositionProvider)patternIterator.next();
         State[] states = this.inititalizeStates(lc.getAlignmentPosition());
         double[] allAmbiguous = new double[this.alphabetSize];
         Arrays.fill(allAmbiguous, 1.0D);
         this.treeCalculator.fillStates(new ProbabilityState(allAmbiguous));
         this.treeCalculator.calcUp(states);
         // The root probability must be read after calcUp and before the per-node accumulation,
         // because each propagator normalizes by it.
         double rootProb = this.terminator.terminate(this.treeCalculator.getTopDownState(this.tree.getRoot().getId()));
         this.treeCalculator.calcDown(states);

         for(int j = 0; j < this.tree.getNodeCount(); ++j) {
            ((RatePropagator)this.propagators[j]).expMaxAdd(this.treeCalculator.getBottomDownState(j), this.treeCalculator.getTopUpState(j), rootProb, (double)lc.getNumberOfPatterns() * repetitions);
         }
      }

   }

   /**
    * Updates both branch times and the shared rate matrix.
    */
   public void expMaxUpdate(int iterations) {
      this.expMaxUpdate(iterations, true, true);
   }

   /**
    * M-step loop. Waiting counts are recomputed on every iteration because they depend on the
    * times just updated, while transition counts are summed only once, on the first iteration. The
    * new rate matrix is derived from the first propagator and the same object is set on all of
    * them. When rates are not updated, each propagator's current time is re-applied through
    * setTime instead.
    */
   public void expMaxUpdate(int iterations, boolean updateTime, boolean updateRates) {
      for(int i = 0; i < iterations; ++i) {
         this.computeWaitCounts();
         if(i == 0) {
            this.computeTransitionCounts();
         }

         SimpleMatrix newProbMatrix = null;

         for(int j = 0; j < this.propagators.length; ++j) {
            RatePropagator p = (RatePropagator)this.propagators[j];
            if(updateTime) {
               p.expMaxUpdate();
            }

            if(updateRates) {
               if(newProbMatrix == null) {
                  newProbMatrix = (SimpleMatrix)p.getUpdatedRateMatrix(this.transitionCounts, this.waitCounts);
               }

               p.setProbMatrix(newProbMatrix);
            } else {
               ((ReversibleRatePropagator)p).setTime(p.getTime(), false);
            }
         }
      }

   }

   /**
    * Sums each propagator's local wait count per character times its branch time. Branches shorter
    * than 1e-10 are skipped, so zero-length branches add nothing.
    */
   private void computeWaitCounts() {
      this.waitCounts = new double[this.alphabetSize];

      for(int j = 0; j < this.propagators.length; ++j) {
         RatePropagator p = (RatePropagator)this.propagators[j];
         double time = p.getTime();
         if(time >= 1.0E-10D) {
            for(int c = 0; c < this.alphabetSize; ++c) {
               this.waitCounts[c] += p.getLocalWaitCount(c) * time;
            }
         }
      }

   }

   /**
    * Sums each propagator's local transition counts into a single from-to table.
    */
   private void computeTransitionCounts() {
      this.transitionCounts = new double[this.alphabetSize][this.alphabetSize];

      for(int j = 0; j < this.propagators.length; ++j) {
         RatePropagator p = (RatePropagator)this.propagators[j];

         for(int fromChar = 0; fromChar < this.alphabetSize; ++fromChar) {
            for(int toChar = 0; toChar < this.alphabetSize; ++toChar) {
               this.transitionCounts[fromChar][toChar] += p.getLocalTransitionCount(fromChar, toChar);
            }
         }
      }

   }

   private double fitGammaParameter() {
      GammaShapeOptimizer gammaOpt = new GammaShapeOptimizer(this);
      return gammaOpt.estimateGammaParameter();
   }

   /**
    * Builds the initial parameter vector and returns the optimized one from ParameterOptimizer.
    * Negative branch lengths start at 0.
    */
   private double[] buildOptimizationVector(boolean optimizeBranches, boolean optimizeRates) {
      int nodeCount = this.tree.getNodeCount();
      int optVecSize = 0;
      List params = new ArrayList();
      if(optimizeBranches) {
         optVecSize = nodeCount + optVecSize;

         for(int factor = 0; factor < nodeCount; ++factor) {
            if(this.tree.getNode(factor).getBranchLength() >= 0.0D) {
               params.add(new Double(this.tree.getNode(factor).getBranchLength()));
            } else {
               params.add(new Double(0.0D));
            }
         }
      }

      // Rate parameters are read from the last propagator's rate matrix, each entry divided by the
      // frequency of its target character, with 0 when that frequency is 0. GTR contributes five
      // values, JC and F81 none, and any other model one value from entry (0,2). For example, an
      // entry of 0.5 with a frequency of 0.25 gives 2.0.
      if(optimizeRates) {
         ModelRatePropagator prop = (ModelRatePropagator)this.propagators[this.propagators.length - 1];
         Matrix prob = prop.rateMatrix;
         double[] freq = prop.frequencies;
         if(this.modelName.equalsIgnoreCase("GTR")) {
            params.add(Double.valueOf(freq[3] != 0.0D?prob.getEntry(1, 3) / freq[3]:0.0D));
            params.add(Double.valueOf(freq[3] != 0.0D?prob.getEntry(0, 3) / freq[3]:0.0D));
            params.add(Double.valueOf(freq[3] != 0.0D?prob.getEntry(2, 3) / freq[3]:0.0D));
            params.add(Double.valueOf(freq[1] != 0.0D?prob.getEntry(0, 1) / freq[1]:0.0D));
            params.add(Double.valueOf(freq[2] != 0.0D?prob.getEntry(1, 2) / freq[2]:0.0D));
            optVecSize += 5;
         } else if(this.modelName.equalsIgnoreCase("JC") || this.modelName.equalsIgnoreCase("F81")) {
            optVecSize += 0;
         } else {
            params.add(Double.valueOf(freq[2] != 0.0D?prob.getEntry(0, 2) / freq[2]:0.0D));
            ++optVecSize;
         }
      }

      // The vector length must equal the number of collected values, because the loop writes each
      // one in order.
      double[] initialValues = new double[optVecSize];
      int j = 0;

      for(Iterator paramIterator = params.iterator(); paramIterator.hasNext(); initialValues[j++] = ((Double)paramIterator.next()).doubleValue()) {
         ;
      }

      ParameterOptimizer optFunc = new ParameterOptimizer(this, optVecSize, optimizeBranches, optimizeRates, this.progressMeasurer);
      double[] freqParameters = optFunc.optimize(initialValues);
      return freqParameters;
   }

   public TreeCalculator getTreeCalculator() {
      return this.treeCalculator;
   }

   public int getAlphaSize() {
      return this.alphabetSize;
   }

   public int getAlignmentLength() {
      return this.alignment.getLength();
   }

   /**
    * Returns the internal array itself, so changes made by the caller affect this calculator.
    */
   public double[] getGlobalWaitCounts() {
      return this.waitCounts;
   }

   /**
    * Returns the live pattern map, not a copy.
    */
   public Map<Pattern,PatternAndAlignmentPositionProvider> getPatternNumberToAlignmentPosition() {
      return this.patternToPosition;
   }

   public Map<String,Integer> getIdToIndex() {
      return this.idToIndex;
   }

   public double getGammaDistributionParameter() {
      return this.gammaParameter;
   }

   public boolean isUseRateVariation() {
      return this.useRateVariation;
   }

   public boolean isEstimateGammaParameter() {
      return this.estimateGammaParameter;
   }

   public boolean isEstimateModelParameters() {
      return this.estimateModelParameters;
   }

   public int getRateCategories() {
      return this.rateCategories;
   }

   /**
    * Fills the four-index table from propagator 0's frequencies. For example, f[i]=f[j]=0.4 and
    * f[k]=f[l]=0.1 give sqrt(0.16/0.01) = 4. Under IEEE division, a zero frequency in the
    * denominator yields an infinite or NaN entry.
    */
   public void setSqrtFactors() {
      this.sqrtFactors = new double[this.alphabetSize][this.alphabetSize][this.alphabetSize][this.alphabetSize];
      double[] freq = ((ModelRatePropagator)this.propagators[0]).frequencies;

      for(int i = 0; i < this.alphabetSize; ++i) {
         for(int j = 0; j < this.alphabetSize; ++j) {
            for(int k = 0; k < this.alphabetSize; ++k) {
               for(int l = 0; l < this.alphabetSize; ++l) {
                  this.sqrtFactors[i][j][k][l] = Math.sqrt(freq[i] * freq[j] / (freq[k] * freq[l]));
               }
            }
         }
      }

      for(int idx = 0; idx < this.propagators.length; ++idx) {
         ((ReversibleRatePropagator)this.propagators[idx]).setSqrtFactors(this.sqrtFactors);
      }

   }

   /**
    * Replaces the propagators both here and in the tree calculator, so scoring and estimation stay
    * consistent.
    */
   public void setPropagators(Propagator[] propagators) {
      this.propagators = propagators;
      this.treeCalculator.setPropagators(propagators);
   }

   public void setUseDifferentRates(boolean useRateVariation) {
      this.useRateVariation = useRateVariation;
   }

   public void setRateCategories(int rateCategories) {
      this.rateCategories = rateCategories;
   }

   public void setOptimizeGammaParameter(boolean estimateGammaParameter) {
      this.estimateGammaParameter = estimateGammaParameter;
   }

   public void setEstimateSubstitutionRateParameters(boolean estimateModelParameters) {
      this.estimateModelParameters = estimateModelParameters;
   }

   /**
    * Sets the shape used by getLogLikelihoodIncludingRateVariation; doExpMax overwrites it after
    * fitting.
    */
   public void setGammaDistributionParameter(double parameter) {
      this.gammaParameter = parameter;
   }

   public double getEstimatedGammaDistributionParameter() {
      return this.estimatedGammaParameter;
   }

   public PhyloTree getTree() {
      return this.tree;
   }

   public Alignment getAlignment() {
      return this.alignment;
   }

   public double[][][][] getSqrtFactors() {
      return this.sqrtFactors;
   }

   public Propagator[] getPropagators() {
      return this.propagators;
   }
}
