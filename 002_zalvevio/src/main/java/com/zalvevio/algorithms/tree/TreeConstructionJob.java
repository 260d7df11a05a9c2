/*
 * Builds one phylogenetic tree per alignment, using Jukes-Cantor distances capped at 10.0, UPGMA
 * or Neighbor Joining, and optional bootstrap scoring. Callers pass the inputs to setObjects, run
 * calculate, then read the trees through getOutputObjects, and cleanup drops both. The algorithm
 * index, bootstrap flag and replicate count are plain fields. The setters, setToDefault and
 * setUserState change them, and createHistoryEntry records them on each tree.
 */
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

public class TreeConstructionJob extends AbstractAlgorithm implements TreeConstructionAlgorithm {
	/**
	 * Filled by calculate with one tree per input. It is null before the first run and after
	 * cleanup.
	 */
	private List<ClcObject> treeResults = null;
	private ClcObject[] inputObjects;

	/**
	 * Accepts Alignment and any subtype of it.
	 */
	public boolean acceptsObject(Class clazz) {
		return com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment.class.isAssignableFrom(clazz);
	}

	public TreeConstructionJob(WorkbenchManager wm) {
		this.workbenchManager = wm;
	}

	public void cleanup() {
		treeResults = null;
		inputObjects = null;
	}

	public void setObjects(ClcObject[] objects) {
		inputObjects = objects;
	}

	public ClcObject[] getInputObjects() {
		return inputObjects;
	}

	public ClcObject[] getOutputObjects() {
		// A stop request yields null instead of partial results. Otherwise calculate must have
		// run, since treeResults is dereferenced.
		if(shouldStop()) return null;
		return treeResults.toArray(new ClcObject[0]);
	}

	public Class[] getOutputTypes() {
		return new Class[] {PhyloTree.class};
	}

	public void setToDefault() {
		// Index 1 is Neighbor Joining in ALGORITHM_NAMES, and bootstrapping is on with 100
		// replicates.
		algorithm = 1;
		bootstrap = true;
		numReplicates = 100;
	}

	public void calculate() throws PersistenceException, InterruptedException {
		treeResults = new ArrayList<ClcObject>();
		for(int i = 0; i < inputObjects.length; i++) {
			// Each alignment's measurer covers 1/n of the progress, 0.5 each for two alignments.
			// Without bootstrapping it goes to the distance calculation; with bootstrapping the
			// replicate loop advances it.
			Activity activity = getChildMeasurer(1d / inputObjects.length);
			Alignment alignment = (Alignment) inputObjects[i];
			Matrix distanceMatrix;
			
			double divergenceEstimate = 10.0;
			
			if(!bootstrap) { 
				distanceMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment, activity);
			} else {
				 distanceMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment);
			}
				
			clampDistances(distanceMatrix, divergenceEstimate);
			Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
			for(int j = 0; j < sequences.length; j++) {
				sequences[j] = alignment.getSequence(j);
			}

			PhyloTree tree;
			// 0 selects UPGMA and any other value Neighbor Joining. createHistoryEntry indexes
			// ALGORITHM_NAMES with the same value, so only 0 and 1 complete a run.
			if(algorithm == 0) {
				tree = UpgmaTreeBuilder.buildTree(sequences, distanceMatrix);
			} else {
				tree = NeighborJoining.buildTree(sequences, distanceMatrix);
			}

			// Renaming, bootstrap scoring and the history entry all happen between this call and
			// endNoUndoBlock.
			tree.startNoUndoBlock();
			tree.setName(alignment.getName() + "_tree");
			if(bootstrap) {
				PhyloTree[] bootstrappedTrees = new PhyloTree[numReplicates];
				Sequence[] referenceSequences = PhyloTools.collectSequencesForBootstrapping(tree);
				for(int t = 0; t < bootstrappedTrees.length; t++) {
					// Checked before each replicate, so a stop request takes effect between
					// replicates.
					checkStop();
					// Each replicate resamples the alignment anew, applies the same cap, and
					// builds over the sequences taken from the main tree.
					Matrix bootstrapMatrix = JukesCantorMethods.correctedDistanceMatrix(AlignmentTools.getBootstrapped(workbenchManager, alignment));
					clampDistances(bootstrapMatrix, divergenceEstimate);
					if(algorithm == 0) {
						bootstrappedTrees[t] = UpgmaTreeBuilder.buildTree(referenceSequences, bootstrapMatrix, true);
					} else {
						bootstrappedTrees[t] = NeighborJoining.buildTree(referenceSequences, bootstrapMatrix, true);
					}
					// Progress within this alignment's share: replicate 50 of 100 sets 0.5.
					activity.setProgress((double) (t + 1) / bootstrappedTrees.length);
				}
				checkStop();
				// Scores the main tree against all replicates once they are built.
				PhyloTools.setBootstrapScore(tree, bootstrappedTrees);
			}
			tree.addHistory(createHistoryEntry(alignment));
			tree.endNoUndoBlock();

			treeResults.add(tree);
		}
	}

	/**
	 * Caps each entry at maxDist in place: with maxDist 10.0, 12.3 becomes 10.0, while smaller
	 * values and NaN stay.
	 */
	private void clampDistances(Matrix distanceMatrix, double maxDist) {
		for(int i = 0; i < distanceMatrix.numRows(); i++) {
			for(int j = 0; j < distanceMatrix.numColumns(); j++) {
				if(distanceMatrix.getEntry(i,j) > maxDist) {
					distanceMatrix.setEntry(i,j,maxDist);
				}
			}
		}
	}

	private HistoryEntry createHistoryEntry(Alignment alignment) {
		HistoryEntry hist = new HistoryEntry("Created phylogenetic tree", workbenchManager);
		hist.addParameterEntry("Algorithm", ALGORITHM_NAMES[algorithm]);
		hist.addParameterEntry("Selected alignment", alignment.getName());
		hist.addParameterEntry("Bootstrap", bootstrap ? (numReplicates + " Replicates") : "No");
		hist.addReferredObject(alignment);
		return hist;
	}


	
	//**************************
	//* UI
	//**************************
	
	/**
	 * Always returns <tt>null</tt>.
	 * 
	 * @return <tt>null</tt>
	 */
	public List<ClcObject> getTreeResults() { return null; }
	
	public int getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}
	public boolean isBootstrap() {
		return bootstrap;
	}
	public void setBootstrap(boolean bootstrap) {
		this.bootstrap = bootstrap;
	}
	public int getNumReplicates() {
		return numReplicates;
	}
	public void setNumReplicates(int numReplicates) {
		this.numReplicates = numReplicates;
	}

	/**
	 * Indexed by algorithm, so 0 is UPGMA and 1 is Neighbor Joining.
	 */
	private static final String[] ALGORITHM_NAMES = new String[] {"UPGMA", "Neighbor Joining"};

	/**
	 * Index into ALGORITHM_NAMES; calculate treats 0 as UPGMA and any other value as Neighbor
	 * Joining.
	 */
	private int algorithm;
	private boolean bootstrap;
	private int numReplicates;
    private final WorkbenchManager workbenchManager;

	/**
	 * Stores the three settings under fixed keys, including the name algorithm2, which
	 * setUserState reads back.
	 */
	public Serializable getUserState() {
		HashMap ret = new HashMap();
		ret.put("algorithm2", new Integer(algorithm));
		ret.put("bootstrap", new Boolean(bootstrap));
		ret.put("bootstrap_replicates", new Integer(numReplicates));
		return ret;
	}

	/**
	 * A null map or a missing key leaves the current value unchanged. A value of the wrong type
	 * throws ClassCastException.
	 */
	public void setUserState(Serializable userState) {
		HashMap m = (HashMap) userState;
		if (m != null) {
			Integer i = (Integer) m.get("algorithm2");
			if(i != null) algorithm = i.intValue();
			Boolean b = (Boolean) m.get("bootstrap");
			if(b != null) bootstrap = b.booleanValue();
			Integer r = (Integer) m.get("bootstrap_replicates");
			if(r != null) numReplicates = r.intValue();
		}
	}

	public String[] getAlgorithmNames() {
		return ALGORITHM_NAMES;
	}

	/**
	 * Creates the first wizard step bound to this job and shows it with TreeConstructionStepView.
	 */
	public ClcWizardStepModel getFirstWizardStepModel(WorkbenchManager wm, ClcWizardStepModel parent) {
		AlgorithmWizardStepModel algoWSM = new AlgorithmWizardStepModel(this, wm, parent);
		algoWSM.setView(new TreeConstructionStepView(algoWSM));
		return algoWSM;
	}

	/**
	 * One tree per input alignment, so the count equals the input count; setObjects must have been
	 * called first.
	 */
	public int getOutputObjectsCount() {
		return inputObjects.length;
	}
}
