/*
 * Builds one phylogenetic tree per input alignment and posts the list as output. calculate copies
 * the algorithm, distance and bootstrap settings from the parameters into fields and takes a
 * snapshot of the inputs. For each alignment it computes a Jukes-Cantor or Kimura distance matrix,
 * caps it at 10.0, and builds a UPGMA or Neighbor Joining tree. When bootstrapping, it repeats
 * this on resampled alignments and scores the main tree from the replicates. Each tree and each
 * sequence in it gets a history entry before all trees go to the output handler and channel.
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

@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateTreeAlgo extends Algo {
	
	public static long serialVersionUID = 67523937236551240L;
	
	/**
	 * The input channel carries alignments, and calculate fills the output channel with one
	 * PhyloTree per alignment after the output handler has received the same list.
	 */
	public static final ChannelDescription<Alignment> alignmentsChannel = new ChannelDescription<Alignment>("Alignments", "Alignments", Alignment.class, "input-tree-construction-algo");
	public static final ChannelDescription<PhyloTree> phylogenyTreesChannel = new ChannelDescription<PhyloTree>("Phylogeny trees", "Phylogeny trees", PhyloTree.class, "output-tree-construction-algo");
	
	/**
	 * Holds the trees of the latest calculate call. It is null until then and replaced by a fresh
	 * list on every call.
	 */
	protected List<PhyloTree> outputTrees = null;

	/**
	 * Array of the inputs taken by loadInputObjects at the start of calculate; calculate casts
	 * each element to Alignment.
	 */
	private ClcObject[] inputObjects;

	/**
	 * Settings copied from TreeConstructionParameters by calculate. createHistoryEntry reads them,
	 * so it depends on calculate having filled them first.
	 */
	private TreeConstructionParameters.TreeConstructionAlgoEnum treeAlgorithm;
	private boolean bootstrap;
	private int numBootstraps;
	private TreeConstructionParameters.DistanceEnum distanceMeasure;
	private TreeConstructionParameters.DistanceProteinEnum proteinDistanceMeasure;

	public CreateTreeAlgo(ApplicationContext appctx) {
		super(appctx);
		addInputChannel(alignmentsChannel.createDefaultInputChannel());
		addOutputChannel(phylogenyTreesChannel.createDefaultOutputChannel());
	}
	
    /**
     * Drains the input iterator into a list and then an array, so the count and the indexed access
     * in calculate refer to one fixed set.
     */
    private void loadInputObjects() {
    	List<ClcObject> objects = IteratorTools.getList(getInputObjectsIterator());
    	inputObjects = objects.toArray(new ClcObject[0]);
    }
	
	/**
	 * Reports an error and stops further checks when no input is given. This keeps the
	 * per-alignment share 1d / count in calculate finite.
	 */
	public void checkParametersAndInput(Target<String> errorTarget) {
		super.checkParametersAndInput(errorTarget);
		if(getInputObjectsCount() < 1) {
			errorTarget.put("Select at least one input alignment.");
			return;
		}
	}

	public void calculate(OutputHandler oh, CallableExecutor ce) throws AlgoException, InterruptedException {
		TreeConstructionParameters prefs = new TreeConstructionParameters(getParameters());

		treeAlgorithm = prefs.algo.get();
		bootstrap = prefs.doBootstrap.get();
		distanceMeasure = prefs.distance.get();
		proteinDistanceMeasure = prefs.distanceProtein.get();
		numBootstraps = prefs.numBootstraps.get();

		loadInputObjects();
		outputTrees = new ArrayList<PhyloTree>();
		
		// Each alignment gets an equal slice of the overall progress: with 4 alignments, each
		// child activity covers 0.25.
		double progressPerAln = 1d / inputObjects.length;
		Activity activity = getActivity();
		for(int i = 0; i < inputObjects.length; i++) {
			Activity childActivity = activity.getChildActivity(progressPerAln);
			Alignment alignment = (Alignment) inputObjects[i];
		
		Matrix distanceMatrix;
		// The sequence type is decided from the first sequence alone. The measure then comes from
		// the nucleotide or the protein setting, and any value other than JUKES_CANTOR selects
		// Kimura.
		boolean nucleotides = (alignment.getSequence(0) instanceof NucleotideSequence);
		boolean nuc_useJC = !nucleotides ? (proteinDistanceMeasure == TreeConstructionParameters.DistanceProteinEnum.JUKES_CANTOR) : (distanceMeasure == TreeConstructionParameters.DistanceEnum.JUKES_CANTOR);
		// Upper bound applied to the main matrix and to every bootstrap matrix before tree
		// building.
		double divergenceEstimate = 10.0;
		
		// When bootstrapping, progress is reported by the replicate loop instead
		if(bootstrap) {
			if(nuc_useJC) { distanceMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment); }
			else { distanceMatrix = KimuraMethods.kimuraMatrix(alignment); }
		} else {
			if(nuc_useJC) { distanceMatrix = JukesCantorMethods.correctedDistanceMatrix(alignment, childActivity); }
			else { distanceMatrix = KimuraMethods.kimuraMatrix(alignment, childActivity); }
		}
		
		clampDistances(distanceMatrix, divergenceEstimate);
		Sequence[] sequences = new Sequence[alignment.getSequenceCount()];
		for(int j = 0; j < sequences.length; j++) {
			sequences[j] = alignment.getSequence(j);
		}
		
		PhyloTree tree;
		if(treeAlgorithm == TreeConstructionParameters.TreeConstructionAlgoEnum.UPGMA) {
			// UPGMA when selected; every other enum value gives Neighbor Joining.
			tree = UpgmaTreeBuilder.buildTree(sequences, distanceMatrix);
		} else {
			tree = NeighborJoining.buildTree(sequences, distanceMatrix);
		}
		
		// Paired with endNoUndoBlock at the end of the loop body. Renaming, bootstrap scoring and
		// all history entries happen between the two calls.
		tree.startNoUndoBlock();
		tree.setName(alignment.getName() + "_tree");

		if(bootstrap) {
			PhyloTree[] bootstrappedTrees = new PhyloTree[numBootstraps];
			// Every replicate is built over this one array taken from the finished tree, not over
			// the bootstrap sample's own sequences.
			Sequence[] referenceSequences = PhyloTools.collectSequencesForBootstrapping(tree);
			for(int t = 0; t < bootstrappedTrees.length; t++) {
				// Checked before each replicate, so a stop request takes effect between
				// replicates.
				checkStop();
				// Each replicate draws a new bootstrap sample of the alignment and uses the same
				// distance measure and the same cap as the main tree.
				Alignment bootstrapSample = AlignmentTools.getBootstrapped(getApplicationContext(), alignment);
				Matrix bootstrapMatrix;
				if(!nuc_useJC) { bootstrapMatrix = KimuraMethods.kimuraMatrix(bootstrapSample); }
				else { bootstrapMatrix = JukesCantorMethods.correctedDistanceMatrix(bootstrapSample); }
				
				bootstrapSample.increaseUsage();
				bootstrapSample.decreaseUsage();
				clampDistances(bootstrapMatrix, divergenceEstimate);
				if(treeAlgorithm == TreeConstructionParameters.TreeConstructionAlgoEnum.UPGMA) {
					bootstrappedTrees[t] = UpgmaTreeBuilder.buildTree(referenceSequences, bootstrapMatrix, true);
				} else {
					bootstrappedTrees[t] = NeighborJoining.buildTree(referenceSequences, bootstrapMatrix, true);
				}
				// Progress within this alignment's share: with 100 replicates it reaches 0.25
				// after replicate 25 and 1.0 after the last.
				childActivity.setProgress((double) (t + 1) / bootstrappedTrees.length);
			}
			
			checkStop();
			// Annotates the main tree from the whole set of replicates, only once all of them are
			// built.
			PhyloTools.setBootstrapScore(tree, bootstrappedTrees);

			for(PhyloTree bt : bootstrappedTrees) {
				bt.increaseUsage();
				bt.decreaseUsage();
			}
		}

		// The tree's history records the settings. Then, inside the no-child-histories block, a
		// depth-first walk from the root gives every node that carries a sequence an entry
		// referring back to the tree.
		tree.addHistory(createHistoryEntry(alignment));
		tree.startNoChildHistoriesBlock();
		for(PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot())) ) {
			if (node.getSeq() != null) {
				HistoryEntry hist = new HistoryEntry("Used to create tree", getApplicationContext());
				hist.addReferredObject(tree);
				node.getSeq().addHistory(hist);
			}
		}
		tree.endNoChildHistoriesBlock();
		tree.endNoUndoBlock();

		outputTrees.add(tree);
		
		}

		// The full list is handed to the output handler and then posted on the output channel.
		oh.postOutputObjects(outputTrees, this);
		postToChannel(phylogenyTreesChannel, outputTrees);
	}

	/**
	 * Caps every entry, the diagonal included, at maxDist in place. With maxDist 10.0, both 12.3
	 * and positive infinity become 10.0, and 4.2 stays. NaN fails the comparison and stays NaN.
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

	/**
	 * Builds the entry for one run, and the distance measure shown follows the first sequence's
	 * type, as in calculate. It must run after calculate has filled the settings fields, since
	 * toString on a null enum throws NullPointerException.
	 */
	public HistoryEntry createHistoryEntry(Alignment alignment) {
		boolean nucleotides = (alignment.getSequence(0) instanceof NucleotideSequence);
		HistoryEntry hist = new HistoryEntry("Created phylogenetic tree", getApplicationContext());
		hist.addParameterEntry("Algorithm", treeAlgorithm.toString());
		hist.addParameterEntry("Distance measure", nucleotides ? distanceMeasure.toString() : proteinDistanceMeasure.toString() );
		hist.addParameterEntry("Selected alignment", alignment.getName());
		hist.addParameterEntry("Bootstrap", bootstrap ? (numBootstraps + " Replicates") : "No");
		hist.addReferredObject(alignment);
		return hist;
	}

	public String getName() {
		return "Create Tree";
	}
	
	/**
	 * Gives the framework the same parameter view that calculate builds from getParameters.
	 */
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters ap) {
		return new TreeConstructionParameters(ap);
	}

	public String getClassKey() {
		return "tree_construction";
	}

	public double getVersion() {
		return 1.4;
	}

}
