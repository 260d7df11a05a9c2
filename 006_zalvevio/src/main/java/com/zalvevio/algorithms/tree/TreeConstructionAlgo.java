/*
 * Builds one phylogenetic tree for each input alignment. For each one it picks Jukes-Cantor or
 * Kimura distances, using the nucleotide or the protein setting according to the first sequence,
 * caps the distances, and joins the sequences with UPGMA or Neighbour Joining. With bootstrapping
 * it repeats the distance and tree steps on numReplicates resampled alignments and scores the main
 * tree against those replicates. Each tree and each of its sequences gets a history entry, and all
 * trees are posted together at the end. The parameter fields are set at the start of calculate and
 * read later by getHistoryEntry.
 */
package com.zalvevio.algorithms.tree;

import com.zalvevio.api.base.algo.tree.TreeConstructionParameters;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters.DistanceEnum;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters.DistanceProteinEnum;
import com.zalvevio.api.base.algo.tree.TreeConstructionParameters.TreeConstructionAlgoEnum;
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
 * Tree constructions. Uses either UPGMA or Neighbor Joining,
 * with Jukes-Cantor or Kimura-2-par distance matrix
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class TreeConstructionAlgo extends Algo {

	private static final String ID = "tree_construction";
	private static final double VERSION = 1.5;
	public static long algoVersionUID = 67523937236551240L;
	
	//Distances above this value are capped
	private static final double MAX_DISTANCE = 10;
	
	public static final ChannelDescription<Alignment> INPUT = new ChannelDescription<Alignment>("Alignments", "Alignments", Alignment.class, "input-tree-construction-algo");
	public static final ChannelDescription<PhyloTree> OUTPUT = new ChannelDescription<PhyloTree>("Phylogeny trees", "Phylogeny trees", PhyloTree.class, "output-tree-construction-algo");
	
	/**
	 * Rebuilt on every calculate call, with trees in input order.
	 */
	protected List<PhyloTree> results = null;
	
	private ClcObject[] objects;
	
	private TreeConstructionAlgoEnum algorithm;
	private boolean bootstrap;
	private int numReplicates;
	private DistanceEnum distanceMeasure;
	private DistanceProteinEnum distanceProteinMeasure;
	
	public TreeConstructionAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());

	}


	@Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new TreeConstructionParameters(algoParameters);
    }

	private void prepareInput() {
		// Takes a snapshot of every input object; calculate casts each one to Alignment.
		objects = (ClcObject[]) IteratorTools.getList(getInputObjectsIterator()).toArray(new ClcObject[0]);
	}
	
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		// Reports the problem and stops further checks when there is no input.
		if(getInputObjectsCount() < 1) {
			problems.put("Select at least one input alignment.");
			return;
		}
	}
	
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// The values are read once per run into fields, so getHistoryEntry records the same
		// settings the trees were built with.
		TreeConstructionParameters p = new TreeConstructionParameters(getParameters());
		algorithm = p.algo.get();
		bootstrap = p.doBootstrap.get();
		distanceMeasure = p.distance.get();
		distanceProteinMeasure = p.distanceProtein.get();
		numReplicates = p.numBootstraps.get();
		prepareInput();
		results = new ArrayList<PhyloTree>();
        Activity activity = getActivity();
        for (int k = 0; k < objects.length; k++) {
            // Each alignment gets an equal share of the progress, e.g. four inputs give 0.25 each.
            Activity pm = activity.getChildActivity(1d / objects.length);
			Alignment align = (Alignment)objects[k];
			
			// Only the first sequence decides between the nucleotide and the protein distance
			// setting.
			boolean nucleotide = align.getSequence(0) instanceof NucleotideSequence;

			PhyloTree tree;
			Matrix distance;
			
			boolean jukesDistance = nucleotide ? distanceMeasure == DistanceEnum.JUKES_CANTOR : distanceProteinMeasure == DistanceProteinEnum.JUKES_CANTOR;

			// Without bootstrapping the progress activity goes to the distance computation; with
			// bootstrapping, the replicate loop reports progress instead.
			if(!bootstrap){
				if(jukesDistance)
					distance = JukesCantorMethods.correctedDistanceMatrix(align, pm);
				else
					distance = KimuraMethods.kimuraMatrix(align, pm);
			} else {
				if(jukesDistance)
					distance = JukesCantorMethods.correctedDistanceMatrix(align);
				else
					distance = KimuraMethods.kimuraMatrix(align);
			}
			setMatrixMax(distance, MAX_DISTANCE);
			Sequence[] sequences = new Sequence[align.getSequenceCount()];
			for(int i=0; i<sequences.length; i++)
				sequences[i] = (Sequence)align.getSequence(i);
			
			{//UPGMA or Neighbor Joining
				if(algorithm == TreeConstructionAlgoEnum.UPGMA) //UPGMA
					tree = UPGMA.getTree(sequences, distance);
				else //Neighbour Joining
					tree = NeighbourJoin.getTree(sequences, distance);
			}
			tree.startNoUndoBlock();
			tree.setName(align.getName() + "_tree");
			
			if(bootstrap){
				PhyloTree[] treeList = new PhyloTree[numReplicates];
				// Collected once from the main tree and reused as the sequences for every
				// replicate tree.
				Sequence[] copiedSequences = PhyloTools.collectSequencesForBootstrapping(tree);
				for(int i=0; i<treeList.length; i++){
					checkStop();
					// Each replicate resamples the alignment and recomputes distances with the
					// same measure and the same cap as the main tree.
					Alignment tmpAlignment = AlignmentTools.getBootstrapped(getApplicationContext(), align);
					if(jukesDistance)
						distance = JukesCantorMethods.correctedDistanceMatrix(tmpAlignment);
					else
						distance = KimuraMethods.kimuraMatrix(tmpAlignment);
					tmpAlignment.increaseUsage();
					tmpAlignment.decreaseUsage();
					setMatrixMax(distance,MAX_DISTANCE);
					if(algorithm == TreeConstructionAlgoEnum.UPGMA) //UPGMA
						treeList[i] = UPGMA.getTree(copiedSequences, distance, true);
					else //Neighbour Joining
						treeList[i] = NeighbourJoin.getTree(copiedSequences, distance, true);
					// e.g. the 25th of 100 replicates reports progress 0.25.
					double j = ((double)(i+1)) / treeList.length;
                    pm.setProgress(j);
				}
				checkStop();
				
				// Scores are written onto the main tree only; the replicate trees are not part of
				// the output.
				PhyloTools.setBootstrapScore(tree, treeList);
				for(PhyloTree t : treeList){
					t.increaseUsage();
					t.decreaseUsage();
				}
			}
			tree.addHistory(getHistoryEntry(align));
			
			//Records on each sequence that it was used to create this tree
			tree.startNoChildHistoriesBlock();
			// Walks every node depth-first and skips nodes without a sequence; each sequence gets
			// an entry that refers back to the tree.
			for(PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))){
				if(node.getSeq() == null) continue;
				HistoryEntry seqHistoryEntry = new HistoryEntry("Used to create tree", getApplicationContext());
				seqHistoryEntry.addReferredObject(tree);
				node.getSeq().addHistory(seqHistoryEntry);
			}
			tree.endNoChildHistoriesBlock();
			tree.endNoUndoBlock();
			
			results.add(tree);
		}
		// Trees are posted only after every alignment has been processed, so an exception in the
		// loop posts nothing.
		handler.postOutputObjects((List)results, this);
        postToChannel(OUTPUT, results);
	}
	
	/**
	 * Clamps in place; e.g. with max 10, an entry of 12.4 becomes 10 and 3.1 stays, while NaN
	 * fails the comparison and is left unchanged.
	 */
	private void setMatrixMax(Matrix dist, double max) {
		for(int k=0; k<dist.numRows(); k++) {
			for(int j=0; j<dist.numColumns(); j++) {
				double d = dist.getEntry(k, j);
				if(d > max) dist.setEntry(k, j, max);
			}
		}
	}

	/**
	 * Must run after calculate has set the parameter fields; the distance measure it reports
	 * follows the first sequence's type, as in calculate.
	 */
	public HistoryEntry getHistoryEntry(Alignment align) {
		boolean nucleotide = align.getSequence(0) instanceof NucleotideSequence;
		HistoryEntry entry  = new HistoryEntry("Created phylogenetic tree", getApplicationContext());
		entry.addParameterEntry("Algorithm", algorithm.toString());
		entry.addParameterEntry("Distance measure", nucleotide ? distanceMeasure.toString() : distanceProteinMeasure.toString());
		entry.addParameterEntry("Selected alignment",align.getName());
		// e.g. 100 replicates is shown as "100 Replicates".
		entry.addParameterEntry("Bootstrap", bootstrap ? (numReplicates + " Replicates") : "No");
		entry.addReferredObject(align);
		return entry;
	}

	@Override
	public String getName() {
		return "Create Tree";
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}


}
