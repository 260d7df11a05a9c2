/*
 * Fits one substitution model to an alignment on its own copy of a tree, as a Runnable so that
 * several models can be scored in parallel. The constructor copies the tree, tags each leaf
 * sequence with its position in the caller's sequence array, and collects the copy's sequences.
 * run builds propagators and equilibrium frequencies for the model and sets up a likelihood
 * calculator. It then either searches topology with PhyML or only optimizes parameters on the
 * fixed tree, and stores the log-likelihood in result. Every exit path counts down the shared
 * latch, so a waiting caller should check result for null and errors for failures.
 */
package com.zalvevio.progene.base.algo.modeltest;

import com.zalvevio.api.base.algo.alignment.Terminator;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.algo.tree.MlPhylFacade;
import com.zalvevio.api.base.algo.tree.MlPhylParameters;
import com.zalvevio.api.base.algo.tree.PhyMlCalculator;
import com.zalvevio.api.base.algo.tree.ReversibleRatePropagator;
import com.zalvevio.api.base.algo.tree.TreeLogLikelihoodCalculator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;

class ModelTestTask implements Runnable {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "TestModel");

    /**
     * Each task uses its own copy of the tree, so parallel tasks do not change each other's branch
     * lengths or topology.
     */
    private final PhyloTree treeCopy;
    private final Alignment alignment;
    private final Sequence[] sequences;
    private final Activity activity;
    private SubstitutionModel model;
    /**
     * Written by the worker thread before it counts down the latch, so a thread returning from
     * await on that latch sees it; it stays null after an interrupt or an error.
     */
    ModelTestResult result;
    private CountDownLatch doneSignal;
    /**
     * Holds any Throwable caught in run; it is filled only by the thread that runs this task.
     */
    final public List<Throwable> errors = new ArrayList();

    public ModelTestTask(PhyloTree tree, Alignment alignment, Sequence[] sequences
            , Activity activity, SubstitutionModel model, CountDownLatch doneSignal)
            throws CloneNotSupportedException {
        this.activity = activity;
        this.alignment = alignment;
        this.model = model;
        this.doneSignal = doneSignal;

        // All later steps use this copy, never the tree that was passed in.
        treeCopy = (PhyloTree) tree.createObject();

        /*
         * We need a map of name->index for the sequences, which we store as
         * transient annotations on the sequences of the tree nodes. 
         */
        Map<String, Integer> seqNameToIndexMap = new HashMap<String, Integer>();

        // If two sequences share a name, the later index replaces the earlier one in the map.
        for (int i = 0; i < sequences.length; ++i) {
            seqNameToIndexMap.put(sequences[i].getName(), i);
        }

        for (int i = 0; i < treeCopy.getNodeCount(); ++i) {
            PhyloTree.Node node = treeCopy.getNode(i);
            Sequence seq = node.getSeq();
            if (seq == null) {
                continue;
            }
            String name = seq.getName();
            // Every sequence on the tree must have its name in the given array; otherwise get
            // returns null and unboxing it throws NullPointerException.
            int index = seqNameToIndexMap.get(name);
            seq.addTransientAnnotation("original_index", index);
        }



        // From here on the field refers to the sequences collected from the tree copy, not to the
        // array passed in, which served only to build the index map.
        this.sequences = PhyloTools.collectSequencesForBootstrapping(treeCopy);
    }

    @Override
    public void run() {
        try {
            Joiner joiner = MlPhylFacade.getInstance().createProbabilityJoiner();
            ReversibleRatePropagator[] props = new ReversibleRatePropagator[treeCopy.getNodeCount()];

            MlPhylParameters params = new MlPhylParameters(new AlgoParameters());
            params.substitutionModel.put(model.modelName.get());
            
            // The props array is empty until this call fills it, so this call must come before the
            // setTime loop below.
            double[] eFreqs = MlPhylFacade.getInstance().getEquiFreq(alignment, sequences, props, params, 2);

            for (int i = 0; i < treeCopy.getNodeCount(); ++i) {
                // Each propagator gets the branch length of the node with the same index, so props
                // and nodes must stay in the same order.
                props[i].setTime(treeCopy.getNode(i).getBranchLength(), true);
            }

            Terminator terminator = MlPhylFacade.getInstance().createFrequencyTerminator(eFreqs);

            TreeLogLikelihoodCalculator calculator = MlPhylFacade.getInstance().createTreeLogLikelihoodCalculator(props, joiner, terminator);

            calculator.setAlignment(alignment);
            calculator.setSequences(sequences);
            calculator.setTree(treeCopy);
            calculator.setSqrtFactors();
            calculator.setEstimateSubstitutionRateParameters(true);
            calculator.setUseDifferentRates(model.varRate.get());
            // Four gamma rate categories start from shape 1.0; the shape is optimized only when
            // the model allows varying rates.
            calculator.setRateCategories(4);
            calculator.setGammaDistributionParameter(1.0);
            calculator.setOptimizeGammaParameter(model.varRate.get());

            // Models with variable topology go through the PhyML search; the others keep the
            // tree's topology and only fit parameters with doExpMax.
            if (model.varTopo.get()) {
                PhyMlCalculator phymlCalculator = MlPhylFacade.getInstance().createPhyMlCalculator(calculator);

                try {
                    phymlCalculator.setActivity(activity);
                    phymlCalculator.runAlgorithm();
                } catch (InterruptedException ex) {
                    logger.error("", ex);
                    activity.setProgress(1.0);
                    doneSignal.countDown();
                    return;
                }

            } else {
                try {
                    calculator.setActivity(activity);
                    calculator.doExpMax(10, 1);
                } catch (InterruptedException ex) {
                    logger.error("", ex);
                    activity.setProgress(1.0);
                    doneSignal.countDown();
                    return;
                }

            }

            double logLikelihood = calculator.getLogLikelihood();
            result = new ModelTestResult(logLikelihood, model);
            activity.setProgress(1.0);
            doneSignal.countDown();
        } catch (Throwable ex) {
            logger.error("", ex);
            errors.add(ex);
            doneSignal.countDown();
            activity.setProgress(1.0);
        }
    }
}
