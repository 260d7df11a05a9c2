package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JukesCantorMethods;
import com.zalvevio.api.free.algorithms.TreeConstructionAlgorithm;
import com.zalvevio.api.free.algorithms.framework.AbstractAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.wizard.AlgorithmWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds one tree per input alignment from Jukes-Cantor corrected distances, using UPGMA or
 * Neighbour Joining, with optional bootstrap support scores.
 */
public class FreeTreeConstructionAlgorithm extends AbstractAlgorithm implements TreeConstructionAlgorithm {

    /**
     * The results. Can be created once and then simply added to
     *
     * @see @Algorithm#calculate
     */
    private List<ClcObject> results = null;

    /**
     * The input objects
     */
    private ClcObject[] objects;

    /**
     * Mapping for usersettings:
     */
    private static final String UKEY_ALGORITHM = "algorithm2";
    private static final String UKEY_BOOTSTRAP = "bootstrap";
    private static final String UKEY_BOOTSTRAPREP = "bootstrap_replicates";

    //max distance between sequences
    private static final double MAX_DISTANCE = 10.0;

    private static final String[] ALGORITHM_NAMES = {
            "UPGMA",
            "Neighbor Joining"
    };

    /**
     * What algorithm do the user pick this time?
     */
    private int algorithm;

    /**
     * User settings:
     */
    private boolean bootstrap;

    /**
     * Number of replicates, used for bootstrapping
     */
    private int numReplicates;

    private final WorkbenchManager manager;

    /**
     * Default constructor
     *
     * @param manager the Workbench manager instance.
     */
    public FreeTreeConstructionAlgorithm(final WorkbenchManager manager) {
        this.manager = manager;
    }

    /**
     * This method returns true if the algorithm is able to handle the given
     * type. Only alignments are accepted.
     *
     * @param type The class to check if this algorithm is able handle
     * @return true if the algorithm can handle the given class
     */
    public boolean acceptsObject(final Class<?> type) {
        return Alignment.class.isAssignableFrom(type);
    }

    public void cleanup() {
        results = null;
        objects = null;
    }

    /**
     * Set the objects to be made a tree from
     *
     * @param objects the input alignments
     */
    public void setObjects(final ClcObject[] objects) {
        this.objects = objects;
    }

    /**
     * The input objects of this algorithm
     *
     * @return The input objects
     */
    public ClcObject[] getInputObjects() {
        return objects;
    }

    /**
     * Algorithm method: return output objects of a run
     *
     * @return A result object list
     * @see @Algorithm#getOutputObjects
     */
    public ClcObject[] getOutputObjects() {
        // A stopped run returns null rather than partial results.
        if (shouldStop()) {
            return null;
        }
        return results.toArray(new ClcObject[0]);
    }

    public Class<?>[] getOutputTypes() {
        return new Class[]{PhyloTree.class};
    }

    public void setToDefault() {
        // Index 1 in ALGORITHM_NAMES; the history entry looks the name up by this index.
        algorithm = 1;//default to Neighbour Joining
        bootstrap = true;
        numReplicates = 100;
    }

    /**
     * Calculate a tree using the given parameters
     *
     * @throws PersistenceException if unable to read child objects
     * @throws InterruptedException if this process was aborted
     */
    public void calculate() throws PersistenceException, InterruptedException {
        results = new ArrayList<ClcObject>();
        //For each alignment, do the usual tree construction
        for (int k = 0; k < objects.length; k++) {
            // Each alignment gets an equal share of the progress; for example, 4 alignments get
            // 0.25 each.
            Activity pm = getChildMeasurer(1.0 / objects.length);
            Alignment align = (Alignment) objects[k];
            Matrix distance;
            // Without bootstrapping, the distance computation reports progress. With it, the
            // replicate loop reports progress instead.
            if (!bootstrap) {
                distance = JukesCantorMethods.correctedDistanceMatrix(align, pm);
            } else {
                distance = JukesCantorMethods.correctedDistanceMatrix(align);
            }
            //Trim all entries to max 10:
            setMatrixMax(distance, MAX_DISTANCE);
            Sequence[] sequences = new Sequence[align.getSequenceCount()];
            for (int i = 0; i < sequences.length; i++) {
                sequences[i] = align.getSequence(i);
            }
            //Different algorithms:
            PhyloTree tree;
            if (algorithm == 0) {
                tree = UPGMA.getTree(sequences, distance);
            } else {//neighbour joining is default
                tree = NeighbourJoin.getTree(sequences, distance);
            }
            // Naming, bootstrap scores and history are all set inside one no-undo block, which is
            // closed just before the tree is added.
            tree.startNoUndoBlock();
            tree.setName(align.getName() + "_tree");

            if (bootstrap) {
                PhyloTree[] treeList = new PhyloTree[numReplicates];
                // Replicate trees are built with isBootstrapCopy true, so their leaves carry ids
                // instead of the alignment's sequences.
                Sequence[] copiedSequences = PhyloTools.collectSequencesForBootstrapping(tree);
                for (int i = 0; i < treeList.length; i++) {
                    checkStop();
                    // Each replicate resamples the alignment, then uses the same distance cap and
                    // the same algorithm as the main tree.
                    distance = JukesCantorMethods.correctedDistanceMatrix(AlignmentTools.getBootstrapped(manager, align));
                    setMatrixMax(distance, MAX_DISTANCE);
                    if (algorithm == 0) {
                        treeList[i] = UPGMA.getTree(copiedSequences, distance, true);
                    } else {
                        treeList[i] = NeighbourJoin.getTree(copiedSequences, distance, true);
                    }
                    // For example, with 100 replicates progress is 0.01 after the first replicate
                    // and 1.0 after the last.
                    double j = (double) (i + 1) / treeList.length;
                    pm.setProgress(j);
                }
                checkStop();
                PhyloTools.setBootstrapScore(tree, treeList);
            }

            tree.addHistory(getHistoryEntry(align));
            tree.endNoUndoBlock();
            results.add(tree);
        }
    }

    /**
     * Caps in place: any entry above max, +infinity included, is set to max. NaN compares false
     * and is kept as it is.
     */
    private void setMatrixMax(final Matrix dist, final double max) {
        for (int k = 0; k < dist.numRows(); k++) {
            for (int j = 0; j < dist.numColumns(); j++) {
                double d = dist.getEntry(k, j);
                if (d > max) {
                    dist.setEntry(k, j, max);
                }
            }
        }
    }

    private HistoryEntry getHistoryEntry(final Alignment align) {
        HistoryEntry entry = new HistoryEntry("Created phylogenetic tree", manager);
        entry.addParameterEntry("Algorithm", ALGORITHM_NAMES[algorithm]);
        entry.addParameterEntry("Selected alignment", align.getName());
        entry.addParameterEntry("Bootstrap", bootstrap ? numReplicates + " Replicates" : "No");
        entry.addReferredObject(align);
        return entry;
    }

    /**
     * Algorithm method: return modified input objects of a run
     *
     * @return modified objects, or null if none
     */
    public List<ClcObject> getModifiedObjects() {
        return null;
    }

    /**
     * What type of algorithm?
     * NJ - Neighbour-Joining
     * UPGMA
     *
     * @return the numeric id of the algorithm in use
     */
    public int getAlgorithm() {
        return algorithm;
    }

    /**
     * @param algorithm use 0 for UPGMA, anything else for Neighbour Joining
     */
    public void setAlgorithm(final int algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Use bootstrapping in calculations?
     *
     * @return true if option in use
     */
    public boolean isBootstrap() {
        return bootstrap;
    }

    /**
     * Turn on/off bootstrapping
     *
     * @param bootstrap true to use, false to skip
     */
    public void setBootstrap(final boolean bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * Get the number of replicas to run
     *
     * @return the number of times to replicate
     */
    public int getNumReplicates() {
        return numReplicates;
    }

    /**
     * Bootstrapping: How many replicates?
     *
     * @param numReplicates the number of replicates to calculate per alignment
     */
    public void setNumReplicates(final int numReplicates) {
        this.numReplicates = numReplicates;
    }

    public Serializable getUserState() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(UKEY_ALGORITHM, algorithm);
        map.put(UKEY_BOOTSTRAP, bootstrap);
        map.put(UKEY_BOOTSTRAPREP, numReplicates);
        return map;
    }

    public void setUserState(final Serializable state) {
        // A null state leaves all settings unchanged, and a missing key keeps its current value.
        // Values must have the types that getUserState writes.
        HashMap modelMap = (HashMap) state;
        if (modelMap != null) {
            Integer i = (Integer) modelMap.get(UKEY_ALGORITHM);
            if (i != null) {
                algorithm = i;
            }
            Boolean b = (Boolean) modelMap.get(UKEY_BOOTSTRAP);
            if (b != null) {
                bootstrap = b;
            }
            i = (Integer) modelMap.get(UKEY_BOOTSTRAPREP);
            if (i != null) {
                numReplicates = i;
            }
        }
    }

    /**
     * Return the names of algorithms supported
     */
    public String[] getAlgorithmNames() {
        return ALGORITHM_NAMES;
    }

    public ClcWizardStepModel getFirstWizardStepModel(final WorkbenchManager manager, final ClcWizardStepModel nextStep) {
        AlgorithmWizardStepModel model = new AlgorithmWizardStepModel(this, manager, nextStep);
        model.setView(new TreeConstructionStepView(model));
        return model;
    }

    public int getOutputObjectsCount() {
        // One tree per input alignment.
        return objects.length;
    }
}
