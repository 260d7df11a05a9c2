/*
 * Builds one distance-based phylogenetic tree per input alignment. For each alignment, calculate
 * picks Jukes-Cantor or Kimura distances from the nucleotide or protein setting and caps them at
 * 10. It then builds the tree with DistanceTreeBuilder2 for UPGMA or NeighbourJoinFacade
 * otherwise. With bootstrapping, replicate trees from resampled alignments score the main tree.
 * History entries go on the tree and its sequences, and all trees are posted only after the last
 * alignment.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.TreeConstructionParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JukesCantorMethods;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.KimuraMethods;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares one thread as both the minimum and the maximum.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class TreeConstructionAlgo extends Algo {

	public static long serialVersionUID = 67523937236551240L;

	public final static ChannelDescription<Alignment> inputChannel = new ChannelDescription<Alignment>("Alignments", "Alignments", Alignment.class, "input-tree-construction-algo");
	public final static ChannelDescription<PhyloTree> outputChannel = new ChannelDescription<PhyloTree>("Phylogeny trees", "Phylogeny trees", PhyloTree.class, "output-tree-construction-algo");

	/**
	 * Filled afresh on every calculate call and posted as a whole at the end.
	 */
	protected List<PhyloTree> outputTrees = null;
	private ClcObject[] inputObjects;

	private TreeConstructionParameters.TreeConstructionAlgoEnum algorithm;
	private boolean doBootstrap;
	private int numBootstraps;
	private TreeConstructionParameters.DistanceEnum distance;
	private TreeConstructionParameters.DistanceProteinEnum distanceProtein;


	public TreeConstructionAlgo(ApplicationContext context) {
		super(context);
		this.addInputChannel(inputChannel.createDefaultInputChannel());
		this.addOutputChannel(outputChannel.createDefaultOutputChannel());
	}

	/**
	 * Snapshots the input iterator into an array so each alignment can be reached by index.
	 */
	private void loadInputObjects() {
		List<ClcObject> objList = IteratorTools.getList(getInputObjectsIterator());
		inputObjects = objList.toArray(new ClcObject[0]);
	}

	/**
	 * Base-class checks run first, then a problem is added when no input is selected.
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		if (this.getInputObjectsCount() < 1) {
			problems.put("Select at least one input alignment.");
			return;
		}
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		//get parameters
		TreeConstructionParameters  parameters = new TreeConstructionParameters(getParameters());
		// Parameters are kept in fields because createHistoryEntry reports them later.
		algorithm = (TreeConstructionParameters.TreeConstructionAlgoEnum) parameters.algo.get();
		doBootstrap = (Boolean) parameters.doBootstrap.get();
		distance = (TreeConstructionParameters.DistanceEnum) parameters.distance.get();
		distanceProtein = (TreeConstructionParameters.DistanceProteinEnum) parameters.distanceProtein.get();
		numBootstraps = (Integer) parameters.numBootstraps.get();
		loadInputObjects();
		outputTrees = new ArrayList<PhyloTree>();
		Activity activity = getActivity();

		for (int i = 0; i < inputObjects.length; i++) {

			// Each alignment gets an equal share of progress, e.g. 0.25 each for four inputs.
			Activity subActivity = activity.getChildActivity(1.0/ inputObjects.length);
			Alignment alignment = (Alignment) inputObjects[i];
			Matrix similarityMatrix;
			// The first sequence decides the alphabet: a nucleotide alignment uses the nucleotide
			// distance choice and anything else uses the protein choice, and any option other than
			// Jukes-Cantor means Kimura.
			boolean nucleotide = alignment.getSequence(0) instanceof NucleotideSequence;
			boolean jukesCantor = nucleotide ?
									distance == TreeConstructionParameters.DistanceEnum.JUKES_CANTOR : distanceProtein == TreeConstructionParameters.DistanceProteinEnum.JUKES_CANTOR;
			// Only without bootstrapping does the distance step report to subActivity; with
			// bootstrapping, that share tracks the replicates instead.
			if (!doBootstrap) {
				if (jukesCantor) { // jukes cantor
					similarityMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment, subActivity);
				}
				else {  //Kimura
					similarityMatrix = KimuraMethods.kimuraMatrix(alignment, subActivity);
				}
			}
			else {
				if (jukesCantor) {
					similarityMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment);
				}
				else {
					similarityMatrix = KimuraMethods.kimuraMatrix(alignment);
				}
			}
			// Entries above 10 are capped at 10, e.g. 13.7 becomes 10, for the main matrix and
			// every replicate matrix.
			clampDistances(similarityMatrix, 10.0);
			Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
			for (int j = 0; j < sequences.length; j++) {
				sequences[j] = alignment.getSequence(j);
			}
			PhyloTree tree = null;
			if (algorithm == TreeConstructionParameters.TreeConstructionAlgoEnum.UPGMA) {
				tree = DistanceTreeBuilder2.build(sequences, similarityMatrix);
			}
			else {
				tree = NeighbourJoinFacade.neighbourJoinTree(sequences, similarityMatrix);
			}
			// The no-undo block opened here is closed only after naming, bootstrap scoring and
			// history edits.
			tree.startNoUndoBlock();
			tree.setName(alignment.getName() + "_tree");

			if (doBootstrap) {
				PhyloTree[] trees = new PhyloTree[numBootstraps];
				// Replicates are built from the sequences PhyloTools collects from the main tree,
				// not from the sequences array above.
				Sequence[] sequencesToBuildFrom = PhyloTools.collectSequencesForBootstrapping(tree);

				for (int j = 0; j < trees.length; j++) {
					// Checked before each replicate and again before scoring.
					checkStop();
					// Each replicate resamples the alignment and uses the same distance and tree
					// method as the main tree.
					Alignment bootstKeAlig = AlignmentTools.getBootstrapped(getApplicationContext(),alignment);
					Matrix dist;
					if (jukesCantor){
						dist = JukesCantorMethods.correctedDistanceMatrix(bootstKeAlig);
					}

					else{
						dist = KimuraMethods.kimuraMatrix(bootstKeAlig);
					}

					bootstKeAlig.increaseUsage(); // pull it to memory
					bootstKeAlig.decreaseUsage(); // release it

					clampDistances(dist, 10.0);
					if (algorithm == TreeConstructionParameters.TreeConstructionAlgoEnum.UPGMA) {
						trees[j] = DistanceTreeBuilder2.build(sequencesToBuildFrom, dist, true);
					}

					else{
						trees[j] = NeighbourJoinFacade.neighbourJoinTree(sequencesToBuildFrom, dist, true);
					}
					// Progress reaches 1.0 after the last replicate, e.g. 0.5 after 50 of 100.
					subActivity.setProgress(((double)j+1) / trees.length);
				}
				checkStop();
				// Passes the main tree and all replicates to PhyloTools for scoring.
				PhyloTools.setBootstrapScore(tree, trees);

				for(PhyloTree t: trees) {
					t.increaseUsage();//retrieve
					t.decreaseUsage();//dispose
				}
			}

			// The tree gets one creation entry; inside the child-history block, each node that
			// carries a sequence gets a "Used to create tree" entry referring back to the tree.
			tree.addHistory(createHistoryEntry(alignment));
			tree.startNoChildHistoriesBlock();
			for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
				if (node.getSeq() != null ) {
					HistoryEntry histEntry = new HistoryEntry("Used to create tree",getApplicationContext());
					histEntry.addReferredObject(tree);
					node.getSeq().addHistory(histEntry);
				}
			}
			tree.endNoChildHistoriesBlock();
			tree.endNoUndoBlock();
			outputTrees.add(tree);
		}
		// All trees go to the handler and to the output channel together, once every alignment is
		// done.
		outputHandler.postOutputObjects(outputTrees, this);
		postToChannel(outputChannel, outputTrees);
	}


	/**
	 * Caps every entry greater than val in place; entries at or below it are kept.
	 */
	private void clampDistances(Matrix m, double val) {
		for (int i = 0; i < m.numRows(); i++) {
			for (int j = 0; j < m.numColumns(); j++) {
				if (m.getEntry(i,j) > val) {
					m.setEntry(i,j,val);
				}
			}
		}

	}


	/**
	 * Records the method, distance, alignment name and bootstrap count, e.g. "Bootstrap" reads
	 * "100 Replicates" or "No", and links the alignment.
	 */
	public HistoryEntry createHistoryEntry(Alignment alignment) {
		//present history
		boolean nucleotide = alignment.getSequence(0) instanceof NucleotideSequence;
		HistoryEntry histEntry = new HistoryEntry("Created phylogenetic tree",getApplicationContext());
		histEntry.addParameterEntry("Algorithm", ""+algorithm.toString());
		histEntry.addParameterEntry("Distance measure", ""+( nucleotide ? distance.toString() : distanceProtein.toString()) );
		histEntry.addParameterEntry("Selected alignment", ""+alignment.getName());
		histEntry.addParameterEntry("Bootstrap", "" + (doBootstrap ? (numBootstraps + " Replicates") : "No"));
		histEntry.addReferredObject(alignment);
		return histEntry;

	}


	@Override
	public String getName() {
		return "Create Tree";
	}


	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new TreeConstructionParameters(parameters);
	}


	@Override
	public String getClassKey() {
		return "tree_construction";
	}

	@Override
	public double getVersion() {
		return 1.5;
	}

}
