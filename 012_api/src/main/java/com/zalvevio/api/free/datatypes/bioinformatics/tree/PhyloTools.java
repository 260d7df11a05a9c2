/*
 * Static helpers over PhyloTree and PhyloNode: Newick export, bootstrap scoring, per-node
 * bootstrap values, leaf collection and lookup, a pre-order iterator, and re-rooting. Bootstrap
 * values are strings stored under the "Bootstrap" key of the tree's "branch" ArrayAnnotationData,
 * indexed by node id. Newick export, scoring and the getter and setter all read or write that one
 * store. Scoring compares clades: fillSetRecursion gathers, for each node id, the set of leaf
 * names below that node. Re-rooting wraps its node changes in the tree's
 * attendEventStart/attendEventEnd pair.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

public final class PhyloTools {

	private PhyloTools()
	{
	}




	/**
	 * The "branch" annotation may be null, in which case nodes are labelled only by sequence name.
	 */
	public static String getNewickString(PhyloTree t)
	{
		StringBuffer s = getNewickString(t.getRoot(), (ArrayAnnotationData) t.getAnnotation("branch"));
		s.append(";\n");
		return s.toString();
	}


	/**
	 * Builds "(child,child)label:length" recursively, where a non-empty bootstrap string wins over
	 * the sequence name. For example, leaves A (0.1) and B (0.2) under an unlabelled node of
	 * length 0.3 give "(A:0.1,B:0.2):0.3".
	 */
	private static StringBuffer getNewickString(PhyloNode n, ArrayAnnotationData branchAnnotation)
	{
		StringBuffer s = new StringBuffer();
		if (!n.isLeaf()) {
			s.append("(");
			boolean first = true;
			Iterator<PhyloNode> i = n.getChildIterator();
			while (i.hasNext()) {
				PhyloNode child = i.next();
				if (!first) {
					s.append(",");
				}
				s.append(getNewickString(child, branchAnnotation));
				first = false;
			}
			s.append(")");
		}
		boolean bootstrap = false;
		if (branchAnnotation != null) {
			Object annotation = branchAnnotation.getAnnotation("Bootstrap", n.getId());
			// The stored annotation is cast to String, so a non-String value here throws
			// ClassCastException.
			if ((annotation != null) && (((String) annotation).length() > 0)) {
				s.append(annotation);
				bootstrap = true;
			}
		}
		String seqName = n.getSeqName();
		if (!bootstrap && (seqName != null) && (seqName.length() > 0)) {
			// Names starting with a letter and followed by word characters or dots, or names
			// already single-quoted, are written as they are. Any other name is quoted with inner
			// quotes doubled, so "it's" becomes "'it''s'".
			if (!seqName.matches("[a-zA-Z][\\w.]*|\\'.*\\'")) {
				seqName = seqName.replaceAll("'", "''");
				seqName = "'" + seqName + "'";
			}
			s.append(seqName);
		}

		double blen = n.getBranchLength();

		// The length is written for every node, the root included.
		s.append(":").append(blen);

		return s;
	}


	/**
	 * Orders by the Integer "original_index" annotation, and treats a pair as equal when either
	 * sequence lacks it.
	 */
	private static class ToOriginalOrdering implements Comparator<Sequence> {
		@Override
		public int compare(Sequence arg0, Sequence arg1) {
			Object i0 = arg0.getAnnotation("original_index");
			Object i1 = arg1.getAnnotation("original_index");
			if (i0 == null || i1 == null) {
				return 0;
			}
			Integer j0 = (Integer) i0;
			Integer j1 = (Integer) i1;
			return j0 - j1;
			
		}
		
	}


	/**
	 * Takes leaf sequences in node-index order and sorts them by original_index. It then strips
	 * that annotation, so the sequences returned no longer carry it.
	 */
	public static Sequence[] collectSequencesForBootstrapping(PhyloTree t)
	{
		ArrayList<Sequence> seq = new ArrayList<Sequence>();

		for (int i = 0; i < t.getNodeCount(); i++) {
			if ((t.getNode(i).getSeq() != null) && (t.getNode(i).isLeaf())) {
				seq.add(t.getNode(i).getSeq());
			}
		}
		
		Collections.sort(seq, new ToOriginalOrdering());

		for (int i = 0; i < seq.size(); i++) {
			seq.get(i).removeAnnotation("original_index");
		}
		
		return seq.toArray(new Sequence[0]);
	}



	/**
	 * A node scores once per replicate that has a node whose leaf set equals either its clade or
	 * the clade's complement. The score is stored as an integer percentage, for example 2 of 3
	 * replicates gives "66". Nodes whose clade or complement has at most one leaf, such as leaves
	 * and the root, get "". The main tree names leaves by getUniqueSequenceId while replicates use
	 * seqName, so the two must match. Replicate node ids must stay below this tree's node count.
	 * treeList must be non-empty whenever some node qualifies, since the percentage divides by its
	 * length.
	 */
	public static void setBootstrapScore(PhyloTree tree, PhyloTree[] treeList)
	{
		int numNodes = tree.getNodeCount();
		int[] score = new int[numNodes];
		SortedSet<String>[] seqSets = (SortedSet<String>[]) new SortedSet[numNodes];
		SortedSet<String>[] compSets = (SortedSet<String>[]) new SortedSet[numNodes];
		for (int i = 0; i < numNodes; i++) {
			seqSets[i] = new TreeSet<String>();
			compSets[i] = new TreeSet<String>();
		}

		fillSetRecursion(tree.getRoot(), seqSets, false);
		// The root's set holds every leaf name, so each complement is taken relative to it.
		SortedSet<String> allSeqs = seqSets[tree.getRoot().getId()];
		for (int i = 0; i < seqSets.length; i++) {
			Iterator<String> j = allSeqs.iterator();
			while (j.hasNext()) {
				String name = j.next();
				if (!seqSets[i].contains(name)) {
					compSets[i].add(name);
				}
			}
		}

		for (int k = 0; k < treeList.length; k++) {
			SortedSet<String>[] tmpSets = (SortedSet<String>[]) new SortedSet[numNodes];
			for (int i = 0; i < numNodes; i++) {
				tmpSets[i] = new TreeSet<String>();
			}

			fillSetRecursion(treeList[k].getRoot(), tmpSets, true);

			for (int i = 0; i < seqSets.length; i++) {
				for (int j = 0; j < tmpSets.length; j++) {
					// The break makes each replicate count at most once per node.
					if (seqSets[i].equals(tmpSets[j]) || compSets[i].equals(tmpSets[j])) {
						score[i]++;
						break;
					}
				}
			}
		}

		// There is no null check, so the tree must already have a "branch" annotation.
		ArrayAnnotationData branchData = (ArrayAnnotationData) tree.getAnnotation("branch");
		for (int i = 0; i < seqSets.length; i++) {
			if ((seqSets[i].size() > 1) && (compSets[i].size() > 1)) {
				branchData.setAnnotation("Bootstrap", i, "" + (100 * score[i]) / treeList.length);
			} else {
				branchData.setAnnotation("Bootstrap", i, "");
			}
		}
	}


	/**
	 * Returns null when there is no branch annotation or no value, and when the value is not
	 * numeric, which includes the "" stored for unscored nodes.
	 */
	public static Integer getBootstrapValue(PhyloNode node)
	{
		PhyloTree tree = node.getTree();
		ArrayAnnotationData annotationData = (ArrayAnnotationData) tree.getAnnotation("branch");
		if (annotationData == null) {
			return null;
		}
		Object bootstrapObj = annotationData.getAnnotation("Bootstrap", node.getId());
		if (bootstrapObj == null) {
			return null;
		}
		try {
			return Integer.valueOf(bootstrapObj.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * A null value is stored as "", which getBootstrapValue reads back as null and Newick export
	 * leaves out.
	 */
	public static void setBootstrapValue(PhyloNode node, Integer bootstrapValue)
	{
		PhyloTree tree = node.getTree();
		ArrayAnnotationData branchData = (ArrayAnnotationData) tree.getAnnotation("branch");
		if (branchData == null) {
			throw new IllegalStateException("The node's tree is corrupt and cannot have bootstrap values");
		}
		branchData.setAnnotation(
				"Bootstrap",
				node.getId(),
				bootstrapValue == null ? "" : String.valueOf(bootstrapValue));
	}


	/**
	 * True as soon as the "Bootstrap" key exists, even if every value under it is "".
	 */
	public static boolean hasBootstrapValues(PhyloTree tree)
	{
		ArrayAnnotationData annotationData = (ArrayAnnotationData) tree.getAnnotation("branch");
		if (annotationData == null) {
			return false;
		}
		for (Object key : IteratorTools.foreach(annotationData.getKeyIterator())) {
			if (key.equals("Bootstrap")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Post-order: set[id] gets the node's own name, then the union of its children's sets.
	 * Replicates are named by seqName, while the main tree uses getUniqueSequenceId of non-empty
	 * sequences. The array must be sized beyond the largest node id.
	 */
	private static void fillSetRecursion(PhyloNode node, SortedSet<String>[] set, boolean isBootstrapCopy)
	{
		int id = node.getId();
		String seqId;

		if (isBootstrapCopy) {
			seqId = node.getSeqName();
		} else
		{
			if ((node.getSeq() != null) && (node.getSeq().getLength() != 0)) {
				seqId = getUniqueSequenceId(node.getSeq());
			} else {
				seqId = null;
			}
		}

		if ((seqId != null) && !seqId.equals("")) {
			set[id].add(seqId);
		}

		Iterator<PhyloNode> i = node.getChildIterator();
		while (i.hasNext()) {
			PhyloNode child = i.next();
			fillSetRecursion(child, set, isBootstrapCopy);
			set[id].addAll(set[child.getId()]);
		}
	}



	/**
	 * Follows the first child down until it reaches a leaf.
	 */
	public static PhyloNode getLeftmostLeaf(PhyloNode node)
	{
		if (node.isLeaf()) {
			return node;
		}
		return getLeftmostLeaf(node.getChildAt(0));
	}


	/**
	 * Follows the last child down until it reaches a leaf.
	 */
	public static PhyloNode getRightmostLeaf(PhyloNode node)
	{
		if (node.isLeaf()) {
			return node;
		}
		return getRightmostLeaf(node.getChildAt(node.getChildCount() - 1));
	}


	/**
	 * Pre-order traversal that starts at parent. hasNext computes the next node lazily and next()
	 * hands it out and clears it, so calling next() without hasNext returns null. For root R with
	 * children A (child A1) and B, the order is R, A, A1, B.
	 */
	public static Iterator<PhyloNode> depthFirstIterator(final PhyloNode parent)
	{
		return new Iterator<PhyloNode>() {

			// Each entry pairs a node on the current path with the index of its next unvisited
			// child.
			final Stack<NodeAndCurChildId> stack = new Stack<NodeAndCurChildId>();
			private PhyloNode next = null;
			private boolean first = true;


			@Override
			public boolean hasNext()
			{
				findNext();
				return next != null;
			}


			@Override
			public PhyloNode next()
			{
				PhyloNode out = next;
				next = null;
				return out;
			}


			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}


			// The first call yields parent itself. Later calls pop finished nodes until the top
			// has an unvisited child, then push that child.
			private void findNext()
			{
				if (first) {
					first = false;
					next = parent;
					stack.push(new NodeAndCurChildId(parent, 0));
					return;
				}
				if (next != null) {
					return;
				}

				while (stack.size() > 0) {
					NodeAndCurChildId top = stack.peek();
					if (top.childId < top.node.getChildCount()) {
						next = top.node.getChildAt(top.childId);
						stack.push(new NodeAndCurChildId(next, 0));
						top.childId++;
						return;
					} else {
						stack.pop();
					}
				}
				next = null;
			}

			class NodeAndCurChildId {

				public PhyloNode node;
				public int childId;


				public NodeAndCurChildId(PhyloNode node, int childId)
				{
					this.node = node;
					this.childId = childId;
				}
			}
		};
	}


	/**
	 * Streamlines the old root by default.
	 */
	public static void setRootHere(PhyloNode node)
	{
		setRootHere(node, true);
	}


	/**
	 * The old root is captured before re-rooting so it can be streamlined afterwards.
	 */
	public static void setRootHere(PhyloNode node, boolean streamlineOldRoot)
	{
		PhyloTree tree = node.getTree();
		PhyloNode oldRoot = tree.getRoot();
		tree.attendEventStart("Setting root here");
		node.setRootHere();
		if (streamlineOldRoot) {
			oldRoot.streamline();
		}
		tree.attendEventEnd();
	}


	public static void setRootAbove(PhyloNode node)
	{
		setRootAbove(node, true);
	}


	/**
	 * Makes the parent the root, then copies node's bootstrap value onto the parent. It next
	 * inserts a new node above node with half of node's branch length and roots there. node must
	 * have a parent, since the parent is dereferenced.
	 */
	public static void setRootAbove(PhyloNode node, boolean streamlineOldRoot)
	{
		PhyloTree tree = node.getTree();
		PhyloNode oldRoot = tree.getRoot();
		PhyloNode parent = node.getParent();
		tree.attendEventStart("Setting root above");
		parent.setRootHere();

		PhyloNode newNode = new PhyloNode(tree);
		newNode.setBranchLength(node.getBranchLength() / 2.0);

		setBootstrapValue(parent, getBootstrapValue(node));

		node.insertNodeAbove(newNode);
		newNode.setRootHere();
		if (streamlineOldRoot) {
			oldRoot.streamline();
		}
		tree.attendEventEnd();
	}

	/**
	 * Removes single and double quotes, then trims, so " 'seq1' " becomes "seq1".
	 */
	public static String getUniqueSequenceId(Sequence s)
	{
		return s.getLocalId().replace("'", "").replace("\"", "").trim();
	}
}
