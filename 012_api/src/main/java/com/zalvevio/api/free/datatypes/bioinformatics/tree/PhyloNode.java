/*
 * Models one node of a phylogenetic tree: a name or attached sequence, the branch length to its
 * parent, and an ordered list of children, while the parent link, id, owning tree and cached
 * numeric id are transient. Most value and structure changes go through the owning tree: they post
 * an undoable edit holding the old state before changing it, then mark the tree dirty, and
 * setSeqName and setBranchLength also fire change events. Each inner edit class swaps its stored
 * value with the node's current value, so one object serves both undo and redo. Rerooting, moving,
 * inserting and streamlining place their steps between attendEventStart and attendEventEnd calls
 * on the tree.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public final class PhyloNode {

	static final long serialVersionUID = 5977482590383074079L;

	/**
	 * Used only while seq is null; getSeqName otherwise returns the sequence's own name.
	 */
	private String seqName = null;
	private Sequence seq = null;
	private double branchLength = 0;
	/**
	 * Order is significant: sameAs compares children pairwise in order, and addChild and moveChild
	 * work with positions in this list.
	 */
	private List<PhyloNode> children = new ArrayList<PhyloNode>(0);

	// no save fields
	private transient int id;
	private transient PhyloNode parent = null;
	private transient PhyloTree tree;
	/**
	 * Lazily parsed from the name by getRealNodeId; reset to null whenever the name or sequence
	 * changes so it is parsed again.
	 */
	private transient Integer realNodeId;

	/**
	 * Can also be used as root node of a tree.
	 * tree may be null!
	 */
	public PhyloNode(PhyloTree tree) {
		this.tree = tree;
	}

	public PhyloNode(PhyloTree tree, int id, String sName, double bLen, PhyloNode parent) {
		this(tree, id, sName, bLen, null, parent);
	}

	public PhyloNode(PhyloTree tree, int id, String sName, double bLen, Sequence s, PhyloNode parent) {
		this.tree = tree;
		this.id = id;
		seqName = sName;
		branchLength = bLen;
		this.parent = parent;
		setSeq(s, false); // set seq after setting seqName so the sequence overrules the seqName
		// The node appends itself straight onto the parent's list, so no undo edit is posted and
		// the tree's ids are not invalidated here.
		if (parent != null)
			parent.children.add(this);
	}

	/**
	 * Converts recursively; the new nodes have no tree, no sequence and no parent link set.
	 */
	public PhyloNode(OldPhyloNode opn) {
		seqName = opn.seqName;
		seq = null;
		branchLength = opn.branchLength;
		for (OldPhyloNode child: opn.children) {
			children.add(new PhyloNode(child));
		}
	}

	/**
	 * Deep copy into another tree: the sequence is copied as foreign, ids are kept, and each child
	 * copy is linked to this copy as its parent.
	 */
	public PhyloNode(PhyloNode original, PhyloTree clonedTree, PhyloNode clonedParent) {
		tree = clonedTree;
		seqName = original.seqName;
		setSeq(original.seq, true);
		branchLength = original.branchLength;
		id = original.id;
		this.parent = clonedParent;
		for (PhyloNode c: original.children) {
			children.add(new PhyloNode(c, clonedTree, this));
		}
	}

	public String getSeqName() {
		// A null stored name with no sequence yields "", so callers such as sameAs and
		// getRealNodeId never see null from here.
		return seq == null ? (seqName == null ? "" : seqName) : seq.getName();
	}

	public Sequence getSeq() {
		return seq;
	}

	public void setSeqName(String name) {
		// Needs a non-null tree. The undo edit is posted first so it captures the name before the
		// change.
		realNodeId = null;
		tree.postEdit(new SeqNameUndo());
		if (seq == null) {
			seqName = name;
		} else {
			seq.setName(name);
		}
		tree.setDirty(true);
		tree.firePhyloEvent(new PhyloChangedEvent());
	}

	public void setSeq(Sequence s) {
		setSeq(s, true);
	}

	/**
	 * With foreign set, a copy made by createObject is stored; otherwise the given instance is
	 * used. A null sequence just clears seq, leaving seqName as the fallback name.
	 */
	public void setSeq(Sequence s, boolean foreign) {
		realNodeId = null;
		if (s == null) {
			seq = null;
			return;
		}
		if (foreign)
			seq = (Sequence)s.createObject();
		else
			seq = s;
		seq.getObjectHolder().setContainerObject(null, seq, foreign); // remove any eventual container
		// set new container
		seq.getObjectHolder().setContainerObject(tree, seq, foreign);
	}

	public double getBranchLength() {
		return branchLength;
	}

	/**
	 * Compares sequence presence, sequence names, sequence contents, branch lengths and
	 * the subtrees below, ignoring node ids.
	 */
	public boolean sameAs(PhyloNode n) {
		if (n == null)
			return false;
		if ((seq == null && n.seq != null) || (seq != null && n.seq == null))
			return false;
		if (!getSeqName().equals(n.getSeqName()))
			return false;
		// Both sequences are non-null here, since a presence mismatch was rejected above.
		if (seq != null && !seq.sameContentsAs(n.seq))
			return false;
		if (branchLength != n.branchLength)
			return false;
		if (getChildCount() != n.getChildCount())
			return false;
		if (getChildCount() == 0)
			return true;
		// Walks both child lists in step, so the same children in a different order do not count
		// as the same.
		Iterator<PhyloNode> it = n.getChildIterator();
		for (PhyloNode child: children) {
			PhyloNode nChild = it.next();
			if (!child.sameAs(nChild))
				return false;
		}
		return true;
	}

	public void setBranchLength(double len) {
		tree.postEdit(new BranchLengthUndo());
		branchLength = len;
		tree.setDirty(true);
		tree.firePhyloEvent(new PhyloChangedEvent());
	}

	public PhyloNode getParent() {
		return parent;
	}

	public void setParent(PhyloNode p) {
		// Only the parent link changes; neither parent's child list is touched, and no change
		// event is fired, so callers must keep the lists in step.
		tree.postEdit(new SetParentUndo());
		parent = p;
		tree.setDirty(true);
	}

	public PhyloTree getTree() {
		return tree;
	}

	public void setTree(PhyloTree tree) {
		if (this.tree == tree)
			return;
		this.tree = tree;
		// Recursion stops at any node already on the target tree, so its subtree is not visited.
		for (Iterator<PhyloNode> i = getChildIterator(); i.hasNext();) {
			PhyloNode node = i.next();
			node.setTree(tree);
		}
	}

	public int getId() {
		// Ids are renumbered by the tree on demand, so a node's id may change after any edit that
		// invalidates them.
		tree.validateIds();
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Iterator<PhyloNode> getChildIterator() {
		return children.iterator();
	}

	public PhyloNode getChildAt(int index) {
		return children.get(index);
	}

	public int getIndexOfChild(PhyloNode node) {
		return children.indexOf(node);
	}

	public int getChildCount() {
		return children.size();
	}

	public void addChild(PhyloNode node) {
		// -2 appends the child at the end
		addChild(-2, node);
	}

	/**
	 * Order of steps: adopt the tree, set the parent (posting a SetParentUndo), then insert
	 * (posting an AddChildLocalUndo). The node is not removed from an earlier parent, so callers
	 * detach it first, as moveChild does.
	 */
	public void addChild(int index, PhyloNode node) {
		node.setTree(tree);
		node.setParent(this);
		addChildLocal(index, node);
		tree.invalidateIds();
		tree.setDirty(true);
	}

	private void addChildLocal(int index, PhyloNode node) {
		tree.postEdit(new AddChildLocalUndo(index, node));
		// -2 appends; any other index inserts there and shifts later children right.
		if (index == -2)
			children.add(node);
		else
			children.add(index, node);
		tree.invalidateIds();
		tree.setDirty(true);
	}

	public void removeChild(PhyloNode node) {
		// The node must be a child: otherwise indexOf gives -1 and remove throws. The removed node
		// keeps its parent link.
		int index = children.indexOf(node);
		tree.postEdit(new RemoveChildUndo(index, node));
		children.remove(index);
		tree.invalidateIds();
		tree.setDirty(true);
	}

	/**
	 * The index applies after removal. With children [a, b, c], moveChild(a, 2) leaves [b, c] and
	 * then inserts, giving [b, c, a].
	 */
	public void moveChild(PhyloNode child, int index) {
		tree.attendEventStart("move node");
		removeChild(child);
		addChild(index, child);
		tree.setDirty(true);
		tree.attendEventEnd();
	}

	public boolean isOrphan() {
		return parent == null;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public void setRootHere() {
		if (isOrphan())
			return;
		tree.attendEventStart("set root");
		// check if grandfather exists; if so, make the parent the root first
		if (parent.getParent() != null)
			parent.setRootHere();
		// swop this and parent branch lengths
		double tmp = parent.getBranchLength();
		// The edge between this node and its parent now hangs below the parent, so the parent
		// takes this node's length and this node takes the length the root had.
		parent.setBranchLength(getBranchLength());
		setBranchLength(tmp);
		// swop branch annotations
		ArrayAnnotationData aad = (ArrayAnnotationData)tree.getAnnotation("branch");
		if (aad != null) {
			for (Iterator<Object> i = aad.getKeyIterator(); i.hasNext();) {
				Object key = i.next();
				// Branch annotations are keyed by node id, so they are swapped along with the
				// lengths; the raw id fields are read so that ids are not renumbered partway
				// through.
				Object o = aad.getAnnotation(key, parent.id);
				aad.setAnnotationNoFire(key, parent.id, aad.getAnnotation(key, id));
				aad.setAnnotationNoFire(key, id, o);
			}
		}
		// swop this and parent
		parent.removeChild(this);
		// A parent left with no children is appended; one that still has other children is placed
		// first among this node's children.
		if (parent.getChildCount() == 0 || parent.getChildAt(0) == this)
			addChild(parent);
		else
			addChild(0, parent);
		tree.setRoot(this);
		tree.attendEventEnd();
	}

	/**
	 * newNode takes this node's slot under the parent, and this node is appended to newNode's
	 * children.
	 */
	public void insertNodeAbove(PhyloNode newNode) {
		tree.attendEventStart("insert");
		newNode.setTree(tree);
		if (isOrphan()) {
			newNode.addChild(this);
			tree.setRoot(newNode);
		} else {
			int index = getParent().getIndexOfChild(this);
			parent.removeChild(this);
			parent.addChild(index, newNode);
			newNode.addChild(this);
		}
		// Keeps the total path length. If this node's length was 5 and newNode's is 2, this node
		// becomes 3, and 2 + 3 = 5.
		setBranchLength(getBranchLength() - newNode.getBranchLength());
		tree.attendEventEnd();
	}

	/**
	 * Removes a node with branch length 0 or a node with one child
	 * @return 	<code>true</code> if the streamlining was done
	 * 			<code>false</code> if the node was not streamlined
	 */
	public boolean streamline() {
		// A single child replaces this node. Its length absorbs this node's length, so 1.5 above
		// 0.5 becomes 2.0.
		if (getChildCount() == 1) {
			tree.attendEventStart("streamline");
			PhyloNode child = getChildAt(0);
			if (isOrphan()) {
				child.setParent(null);
				tree.setRoot(child);
			} else {
				int index = getParent().getIndexOfChild(this);
				parent.removeChild(this);
				// The child is inserted at this node's old position; addChild resets the child's
				// parent link.
				parent.addChild(index, child);
			}
			child.setBranchLength(child.getBranchLength() + getBranchLength());
			tree.attendEventEnd();
			return true;
		} else if (getBranchLength() == 0 && !isOrphan() && !isLeaf()) {
			tree.attendEventStart("streamline");
			int index = getParent().getIndexOfChild(this);
			parent.removeChild(this);
			// Children are spliced into the parent in their order. A parent with [a, X, b], where
			// X has children [c, d], ends up with [a, c, d, b].
			for (Iterator<PhyloNode> iter = getChildIterator(); iter.hasNext();) {
				PhyloNode child = iter.next();
				parent.addChild(index, child);
				index++;
			}
			tree.attendEventEnd();
			return true;
		}
		return false;
	}

	/**
	 * Find and return the number of leaves in the tree below this node.
	 * This includes the current node.
	 * @return number of tree-leaves below this node
	 */
	public int getLeafCountBelow() {
		// A leaf counts itself, so a root with two leaf children returns 2.
		if (isLeaf())
			return 1;
		int n = 0;
		for (Iterator<PhyloNode> i = getChildIterator(); i.hasNext();) {
			n += i.next().getLeafCountBelow();
		}
		return n;

	}

	/**
	 * Find and return the number of nodes in the tree below this node.
	 * This includes the current node.
	 * @return number of tree-nodes below this node
	 */
	public int getNodeCountBelow() {
		if (isLeaf())
			return 1;
		// The node counts itself, so a root with two leaves gives 3.
		int n = 1;
		for (Iterator<PhyloNode> i = getChildIterator(); i.hasNext();) {
			n += i.next().getNodeCountBelow();
		}
		return n;
	}

	/**
	 * Copies the subtree below this node into a new tree with this node as root.
	 */
	public PhyloTree getTreeBelow() {
		// The copy keeps names and branch lengths only; sequences and ids are not carried over,
		// and the new tree's name comes from this node's tree.
		PhyloTree tree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
		tree.setRoot(copyDown(null, tree));
		tree.setName(getTree().getName());
		return tree;
	}

	/**
	 * Gives the node id parsed from the sequence name.
	 */
	public int getRealNodeId() {
		if (realNodeId == null) {
			// A name that is not an integer makes parseInt throw NumberFormatException. The value
			// stays cached until the name or sequence changes.
			realNodeId = Integer.parseInt(getSeqName());
		}
		return realNodeId;
	}

	/**
	 * Copies the stored seqName field rather than the sequence, so a node named through its
	 * sequence gets whatever that field held, possibly null.
	 */
	PhyloNode copyDown(PhyloNode newParent, PhyloTree tree) {
		PhyloNode n = new PhyloNode(tree);
		n.seqName = seqName;
		n.branchLength = branchLength;
		n.tree = tree;
		for (Iterator<PhyloNode> i = children.iterator(); i.hasNext();) {
			PhyloNode child = i.next();
			n.children.add(child.copyDown(n, tree));
		}
		n.parent = newParent;
		return n;
	}

	/**
	 * Holds the name captured at construction. With "A" changed to "B", undo sets "A" and keeps
	 * "B", and redo sets "B" and keeps "A" again.
	 */
	private class SeqNameUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 5479151497526862434L;

		private String name;

		public SeqNameUndo() {
			super(PhyloNode.this.tree);
			name = PhyloNode.this.getSeqName();
		}

		public String getUndoPresentationName() {
			return "Undo change sequence name";
		}

		public String getRedoPresentationName() {
			return "Redo change sequence name";
		}

		protected void performUndo() {
			switchNamesWithNoHistory();
		}

		protected void performRedo() {
			switchNamesWithNoHistory();
		}

		/**
		 * setSeqName posts its own SeqNameUndo, hence the undoDisabledStart and undoDisabledEnd
		 * calls around it.
		 */
		private void switchNamesWithNoHistory() {
			String tmp = PhyloNode.this.getSeqName();
			PhyloNode.this.tree.undoDisabledStart();
			PhyloNode.this.setSeqName(name);
			PhyloNode.this.tree.undoDisabledEnd();
			name = tmp;
		}

	}

	/**
	 * Branchlength change
	 */
	private class BranchLengthUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 6037628125300058964L;
		private double length;

		public BranchLengthUndo() {
			super(PhyloNode.this.tree);
			length = PhyloNode.this.getBranchLength();
		}

		public String getUndoPresentationName() {
			return "Undo set branchlength";
		}

		public String getRedoPresentationName() {
			return "Redo set branchlength";
		}

		@Override
		public boolean addEdit(UndoableEdit anEdit) {
			if (anEdit instanceof BranchLengthUndo)
				if (parentNode() == ((BranchLengthUndo)anEdit).parentNode())
					return true;
			return super.addEdit(anEdit);
		}

		private PhyloNode parentNode() {
			return PhyloNode.this;
		}

		protected void performUndo() {
			switchBranchLengthsNoHistory();
		}

		protected void performRedo() {
			switchBranchLengthsNoHistory();
		}

		private void switchBranchLengthsNoHistory() {
			double tmp = PhyloNode.this.getBranchLength();
			PhyloNode.this.tree.undoDisabledStart();
			PhyloNode.this.setBranchLength(length);
			PhyloNode.this.tree.undoDisabledEnd();
			length = tmp;
		}

		protected Permissions getPermissionsForRedo() {
			return Permissions.TREE_CHANGE_BRANCH_LENGTH;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.TREE_CHANGE_BRANCH_LENGTH;
		}

	}

	private class SetParentUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -5501194979713696630L;

		private PhyloNode node;

		public SetParentUndo() {
			super(PhyloNode.this.tree);
			// The parent is captured before setParent assigns the new one; each undo swaps it with
			// the current parent.
			node = PhyloNode.this.getParent();
		}

		public String getUndoPresentationName() {
			return "Undo change set parent";
		}

		public String getRedoPresentationName() {
			return "Redo change set parent";
		}

		protected void performUndo() {
			PhyloNode tmp = PhyloNode.this.getParent();
			PhyloNode.this.tree.undoDisabledStart();
			PhyloNode.this.setParent(node);
			PhyloNode.this.tree.undoDisabledEnd();
			node = tmp;
		}

		protected void performRedo() {
			undo();
		}

		protected Permissions getPermissionsForRedo() {
			return Permissions.TREE_CHANGE_TOPOLOGY;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.TREE_CHANGE_TOPOLOGY;
		}

	}

	private class AddChildLocalUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = -2568117145269806313L;

		private int index;
		private PhyloNode node;

		public AddChildLocalUndo(int index, PhyloNode n) {
			super(PhyloNode.this.tree);
			this.index = index;
			this.node = n;
		}

		public String getUndoPresentationName() {
			return "Undo add child";
		}

		public String getRedoPresentationName() {
			return "Redo add child";
		}

		/**
		 * Removal finds the node by identity, so the stored index only matters on redo.
		 */
		protected void performUndo() {
			PhyloNode.this.tree.undoDisabledStart();
			PhyloNode.this.removeChild(node);
			PhyloNode.this.tree.undoDisabledEnd();
		}

		protected void performRedo() {
			PhyloNode.this.tree.undoDisabledStart();
			// Goes through addChildLocal rather than addChild, so the node's tree and parent are
			// left alone; its parent is handled by its own SetParentUndo.
			PhyloNode.this.addChildLocal(index, node);
			PhyloNode.this.tree.undoDisabledEnd();
		}

		/**
		 * Redoing an add needs insert permission and undoing it needs delete permission;
		 * RemoveChildUndo uses the reverse pair.
		 */
		protected Permissions getPermissionsForRedo() {
			return Permissions.TREE_INSERT_PART;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.TREE_DELETE_PART;
		}

	}

	private class RemoveChildUndo extends ClcUndoableEdit {

		private static final long serialVersionUID = 3109523902692724091L;

		private int index;
		private PhyloNode node;

		public RemoveChildUndo(int index, PhyloNode n) {
			super(PhyloNode.this.tree);
			this.index = index;
			this.node = n;
		}

		public String getUndoPresentationName() {
			return "Undo remove child";
		}

		public String getRedoPresentationName() {
			return "Redo remove child";
		}

		protected void performUndo() {
			PhyloNode.this.tree.undoDisabledStart();
			// Reinserts at the recorded index, so the child returns to its old position among its
			// siblings.
			PhyloNode.this.addChildLocal(index, node);
			PhyloNode.this.tree.undoDisabledEnd();
		}

		protected void performRedo() {
			PhyloNode.this.tree.undoDisabledStart();
			PhyloNode.this.removeChild(node);
			PhyloNode.this.tree.undoDisabledEnd();
		}

		protected Permissions getPermissionsForRedo() {
			return Permissions.TREE_DELETE_PART;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.TREE_INSERT_PART;
		}

	}

}
