/*
 * Holds a phylogenetic tree as a root node plus an array that maps each node id to its node, with
 * ids given in preorder and rebuilt lazily after changes. Changes made inside attendEvent or
 * dragging blocks are gathered into one undoable compound edit and one compound event, released
 * only when every nested block has ended, while a separate counter switches undo recording off.
 * Renumbering builds a permutation from old to new ids and applies it to array annotations and the
 * selection. Serialization flattens the nodes into arrays indexed by id, and restoreState rebuilds
 * the links from those arrays or from an older nested form.
 */
package com.zalvevio.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.PhyloTreeBaseTableModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.OldDirtySettableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.OldPhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloChangeFinishedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloCompoundEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloDragFinishedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloDragStartedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeTableModel;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeValue;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeWithNodesValue;
import com.zalvevio.data.bioinformatics.tree.PhyloTreeWithNodesValueAndSequences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public final class PhyloTreeImpl extends AbstractClcObject implements PhyloTree
{
	
	
	private transient PhyloNode root=null;
	/**
	 * -1 marks the ids and the nodes array as stale; validateIds renumbers only in that state.
	 */
	private transient int numberOfNodes=-1;
	private transient List<PhyloListener> listeners=new ArrayList<PhyloListener>();
	/**
	 * Once ids are valid, nodes[i] is the node whose id is i, with exactly numberOfNodes entries.
	 */
	private transient PhyloNode[] nodes=new PhyloNode[0];
	/**
	 * These three are nesting depths rather than flags, so blocks may nest and must be closed as
	 * often as they are opened.
	 */
	private transient int draggingLevel=0;
	private transient int attendEventLevel=0;
	private transient int undoDisabledLevel=0;
	/**
	 * Collects edits while attending or dragging; created on the first such edit and posted as one
	 * unit when the outermost block closes.
	 */
	private transient SpecialCompoundEdit compoundEdit=null;
	/**
	 * Buffers events fired while attending; they reach listeners as one batch when attending ends.
	 */
	private transient PhyloCompoundEvent compoundEvent=null;
	
	/**
	 * Label for the pending compound edit; within nested blocks the first name given is kept and
	 * later ones are ignored.
	 */
	private transient String editName;
	private transient PhyloSelection selection;
	
	/**
	 * Compound edit that replays its parts with undo recording off and event batching on, and
	 * swaps the tree's dirty flag so that stepping back to the state before the edits restores
	 * that state's flag.
	 */
	public class SpecialCompoundEdit extends CompoundEdit implements OldDirtySettableEdit
	{
		private static final long serialVersionUID = -4409016519578559109L;
		private final String name;
		private boolean oldDirty;
		public SpecialCompoundEdit(String name)
		{
			this.name=name;
			// Captures the dirty flag from before the grouped edits, which is what the first undo
			// restores.
			oldDirty=isDirty();
		}
		public void setOldDirty(boolean oldDirty)
		{
			this.oldDirty=oldDirty;
		}
		@Override
		public String getUndoPresentationName() 
		{
			return "Undo "+name;
		}
		@Override
		public String getRedoPresentationName()
		{
			return "Redo "+name;
		}
		
		@Override
		public boolean addEdit(UndoableEdit anEdit) 
		{
			// Each held edit is offered the new one first, so an edit that can absorb it merges it
			// instead of the list growing.
			Iterator<UndoableEdit> i=edits.iterator();
			while (i.hasNext())
			{
				if (i.next().addEdit(anEdit)) return true;
			}
			
			return super.addEdit(anEdit);
		}
		
		@Override
		public void undo()
		{
			boolean isDirty=isDirty();
			startNoUndoBlock();
			
			attendEventStart(null);
			super.undo();
			attendEventEnd();
			
			endNoUndoBlock();
			
			// If the tree was clean when undo began, the undo changed it, so it becomes dirty;
			// otherwise the remembered flag comes back. Example: clean tree, compound edit made
			// (oldDirty false, tree now dirty); undo sets dirty false and oldDirty true; redo then
			// finds it clean, sets dirty true and oldDirty false.
			if (!isDirty) setDirty(true);
			else setDirty(oldDirty);
			oldDirty=isDirty;
		}
		
		@Override
		public void redo()
		{
			boolean isDirty=isDirty();
			startNoUndoBlock();
			
			attendEventStart(null);
			super.redo();
			attendEventEnd();
			
			endNoUndoBlock();
			
			// Same swap as in undo, so alternating undo and redo keeps flipping between the two
			// remembered flags.
			if (!isDirty) setDirty(true);
			else setDirty(oldDirty);
			oldDirty=isDirty;
		}
	}
	
	private class SetRootUndo extends ClcUndoableEdit
	{
		private static final long serialVersionUID = -8146893286740626261L;
		private PhyloNode oldRoot;
		public SetRootUndo(PhyloNode oldRoot)
		{
			super(PhyloTreeImpl.this);
			this.oldRoot=oldRoot;
		}
		@Override
		public String getUndoPresentationName()
		{
			return "Undo set root";
		}
		@Override
		public String getRedoPresentationName()
		{
			return "Redo set root";
		}
		protected void performUndo()
		{
			PhyloNode tmp=getRoot();
			
			// Undo is disabled so setRootLocal does not post a new SetRootUndo while this one
			// runs.
			undoDisabledStart();
			setRootLocal(oldRoot);
			undoDisabledEnd();
			// The replaced root is kept, so the next call swaps back.
			oldRoot=tmp;
		}
		// undo swaps the current and stored root, so it also serves as redo
		protected void performRedo()
		{
			undo();
		}
		@Override
		protected Permissions getPermissionsForRedo()
		{
			return Permissions.TREE_CHANGE_TOPOLOGY;
		}
		
		protected Permissions getPermissionsForUndo()
		{
			return Permissions.TREE_CHANGE_TOPOLOGY;
		}
	}
	
	@Override
	public PhyloNode getRoot()
	{
		return root;
	}
	
	@Override
	public void setRoot(PhyloNode root)
	{
		// The undo record is posted before the field changes, since it captures the current root
		// as the one to restore.
		setRootLocal(root);
		setDirty(true);
		
		root.setParent(null);
		root.setTree(this);
		// Forcing invalidation makes validateIds renumber the whole new tree even when ids were
		// valid.
		invalidateIds();
		validateIds();
	}
	
	private void setRootLocal(PhyloNode root)
	{	
		postEdit(new SetRootUndo(this.root));
		this.root=root;	
	}
	
	@Override
	public void invalidateIds()
	{
		numberOfNodes=-1;
	}
	
	@Override
	public void validateIds()
	{
		if (numberOfNodes!=-1) return;
		
		PhyloNode[] oldNodes=nodes;
		
		// numberOfNodes leaves -1 before renumbering starts, so any validateIds reached during it
		// returns at once instead of starting over.
		numberOfNodes=0;
		numberOfNodes=setAllIds(root, 0);
		nodes=new PhyloNode[numberOfNodes];
		validateDown(root);
		
		// newIDs[i] is the new id of the node that had id i, or -1 when that node has no id or is
		// not the node now stored under its id. Example: root A with children B and C (ids 0, 1,
		// 2); inserting D as A's first child renumbers A0 D1 B2 C3, giving newIDs {0, 2, 3} and a
		// permutation over 4 slots.
		int[] newIDs=new int[oldNodes.length];
		for (int i=0;i<oldNodes.length;i++)
		{
			int tmp=oldNodes[i].getId();
			if (tmp==-1 || nodes[tmp]!=oldNodes[i]) newIDs[i]=-1;
			else newIDs[i]=tmp;
		}
		Permutation perm=PermutationTools.getPermutation(newIDs, numberOfNodes);
		
		// Only ArrayAnnotationData values are permuted; other annotation values are left as they
		// are.
		Iterator<Object> i=getAnnotationValueIterator();
		while (i.hasNext())
		{
			Object o=i.next();
			if (o instanceof ArrayAnnotationData)
			{
				((ArrayAnnotationData)o).permute(perm);
			}
		}
		
		if (selection!=null) selection.rearrangeNodes(perm);
		// Listeners receive the same permutation that was applied to the annotations and the
		// selection.
		firePhyloEvent(new PhyloChangedEvent(perm));
	}
	
	/**
	 * Numbers the subtree in preorder from start and returns the next unused id, so from the root
	 * with start 0 it returns the node count; a null node returns 0, the count for an empty tree.
	 */
	private int setAllIds(PhyloNode node, int start)
	{
		if (node==null) return 0;
		node.setId(start);
		start++;
		Iterator<PhyloNode> i=node.getChildIterator();
		while (i.hasNext())
		{
			start=setAllIds(i.next(), start);
		}
		return start;
	}
	
	/**
	 * Needs ids from setAllIds first and a nodes array large enough to hold them.
	 */
	private void validateDown(PhyloNode node)
	{
		if (node==null) return;
		nodes[node.getId()]=node;
		Iterator<PhyloNode> i=node.getChildIterator();
		while (i.hasNext()) validateDown(i.next());
	}
	
	@Override
	public PhyloNode getNode(int id)
	{
		// Ids are refreshed lazily here, so callers see the numbering for the current tree shape.
		validateIds();
		return nodes[id];
	}
	
	@Override
	public int getNodeCount()
	{
		validateIds();
		return numberOfNodes;
	}
	
	@Override
	public void addListener(PhyloListener listener)
	{
		listeners.add(listener);
		// The listener is also registered with the selection, which is created here if needed.
		getSelection().addListener(listener);
	}
	
	@Override
	public void removeListener(PhyloListener listener)
	{
		listeners.remove(listener);
		getSelection().removeListener(listener);
	}
	
	private boolean isUndoDisabled()
	{
		return undoDisabledLevel>0;
	}
	
	@Override
	public void undoDisabledStart()
	{
		undoDisabledLevel++;
	}
	
	@Override
	public void undoDisabledEnd()
	{
		undoDisabledLevel--;
	}
	
	public boolean isDragging()
	{
		return draggingLevel>0;
	}
	
	@Override
	public void draggingStart(String eName)
	{
		startUndoAndEventBlock(eName);
		setEditNameIfApplicable(eName);
		// Only the outermost drag fires a start event.
		if (!isDragging()) firePhyloEvent(new PhyloDragStartedEvent());
		draggingLevel++;
	}
	
	@Override
	public void draggingEnd()
	{
		// The level drops before the checks below, so the compound edit and the finish event come
		// only when the outermost drag ends.
		draggingLevel--;
		postCompoundEditIfApplicable();
		if (!isDragging()) firePhyloEvent(new PhyloDragFinishedEvent());
		endUndoAndEventBlock();
	}
	
	private void postCompoundEditIfApplicable()
	{
		// Nothing is posted while any block is open; the outermost close posts the collected edit
		// through the superclass, bypassing the grouping in this class's postEdit.
		if (isDragging() || isAttending()) return;
		if (compoundEdit!=null)
		{
			compoundEdit.end();
			super.postEdit(compoundEdit);
			compoundEdit=null;
		}
		editName=null;
	}
	
	private boolean isAttending()
	{
		return attendEventLevel>0;
	}
	
	@Override
	public void attendEventStart(String eName)
	{
		setEditNameIfApplicable(eName);
		attendEventLevel++;
	}
	
	@Override
	public void attendEventEnd()
	{
		// Ids are renumbered while the level is still 1, so the PhyloChangedEvent from validateIds
		// is buffered into the compound event rather than sent alone.
		if (attendEventLevel==1) validateIds();
		attendEventLevel--;
		postCompoundEditIfApplicable();
		if (!isAttending() && compoundEvent!=null)
		{
			// Sent with isCompound true; since attending has ended, firePhyloEvent unpacks it into
			// its parts.
			firePhyloEvent(compoundEvent,true);
			compoundEvent=null;
		}
	}
	
	private void setEditNameIfApplicable(String eName)
	{
		if(editName==null) editName=eName;
	}
	
	@Override
	public void postEdit(UndoableEdit edit)
	{
		// With undo disabled the edit is dropped entirely, not queued.
		if (isUndoDisabled()) return;
		if (isAttending() || isDragging())
		{
			// The compound edit takes the current editName, which may be null if no block supplied
			// one.
			if (compoundEdit==null) compoundEdit=new SpecialCompoundEdit(editName);
			compoundEdit.addEdit(edit);
		}
		else
		{			
			super.postEdit(edit);
		}
	}
	
	@Override
	public void firePhyloEvent(PhyloEvent event)
	{
		firePhyloEvent(event, false);
	}
	
	private void firePhyloEvent(PhyloEvent event, boolean isCompound)
	{
		if (isAttending())
		{
			if (compoundEvent==null) compoundEvent=new PhyloCompoundEvent();
			compoundEvent.addEvent(event);
		}
		else if (event instanceof PhyloCompoundEvent)
		{
			boolean changed=false;
			List<PhyloEvent> eventList=((PhyloCompoundEvent)event).getEventList();
			Iterator<PhyloEvent> i=eventList.iterator();
			while (i.hasNext())
			{
				PhyloEvent e=i.next();
				// Each part goes to listeners flagged as compound; if any part was a
				// PhyloChangedEvent, one PhyloChangeFinishedEvent follows after all parts.
				firePhyloEvent(e, true);
				if (e instanceof PhyloChangedEvent) changed=true;
			}
			if (changed) firePhyloEvent(new PhyloChangeFinishedEvent());
		}
		else
		{
			Iterator<PhyloListener> i=listeners.iterator();
			while (i.hasNext()) i.next().eventOccurred(event,isCompound);
		}
	}
	
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o)
	{
		PhyloTree t=(PhyloTree)o;
		// Two trees with null roots count as equal; otherwise the root node comparison decides.
		if (root==null)
		{
			return t.getRoot()==null;
		}
		return root.sameAs(t.getRoot());
	}

    @Override
    public String getTypeName()
    {
        return "Phylo Tree";
    }

    @Override
    public PhyloSelection getSelection()
	{
		// Created on first request, since it is transient and absent after deserialization.
		if (selection==null) selection=new PhyloSelection(this);
		return selection;
	}

    @Override
    public PhyloTreeTableModel getTableModel()
    {
        return new PhyloTreeBaseTableModel(this);
    }

    @Override
    public String toString()
	{
		return PhyloTools.getNewickString(this);
	}
	
	static final long serialVersionUID = 7160296782135285091L;
	
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// read old persistent form:
		in.defaultReadObject();
		recalculateStateFromOldPersistedForm();
	}

	/**
	 * Default deserialization leaves transient fields at their defaults without running their
	 * initializers, so the listener list, tree and parent links, ids and nodes array are rebuilt
	 * here.
	 */
	private void recalculateStateFromOldPersistedForm()
	{
		root.setTree(this);
		setParents(root,null);
		listeners=new ArrayList<PhyloListener>();
		
		numberOfNodes=setAllIds(root, 0);
		nodes=new PhyloNode[numberOfNodes];
		validateDown(root);
	}

	@Override
	public String getClassKey() 
	{
		return "com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree";
	}

	protected ClcObject createObjectInner() 
	{
		PhyloTreeImpl clone=new PhyloTreeImpl();
	
		super.copyFields(clone);
		
		// The clone gets its own root built from this tree's root, and its nodes array is sized
		// from this tree's count and filled using the ids carried into the copy.
		clone.root = new PhyloNode(root,clone,null); 
		
		clone.numberOfNodes = numberOfNodes;
		clone.nodes = new PhyloNode[numberOfNodes];
		clone.validateDown(clone.root);
		clone.validateIds();		
		return clone;
	}

	@Override
	public List<ClcObject> getContainedObjects() 
	{
		List<ClcObject> allSeqs = new ArrayList<ClcObject>();
		// Reads the nodes array as it stands, without validating ids first.
		for(PhyloNode n : nodes){
			if(n.getSeq() != null)
				allSeqs.add(n.getSeq());
		}
		return Collections.unmodifiableList(allSeqs);
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		PhyloTreeWithNodesValueAndSequences value = new PhyloTreeWithNodesValueAndSequences();
		super.writeReplaceClcObject(value);
		value.seqs = new Object[nodes.length];
		value.seqNames = new String[nodes.length];
		value.branchLengths = new double[nodes.length];
		value.parentNodeIndex = new int[nodes.length];
		// Arrays are indexed by node id; a node stores either its sequence or, when it has none,
		// its sequence name, and the root keeps parent index 0. Preorder ids place every parent
		// before its children, which lets restoreState link node i to a parent it has already
		// built.
		for(int i = 0; i < nodes.length; i++){
			
			if(nodes[i].getSeq()==null) value.seqNames[i] = nodes[i].getSeqName();
			else value.seqs[i] = nodes[i].getSeq();
			value.branchLengths[i] = nodes[i].getBranchLength();
			if(0<i) value.parentNodeIndex[i] = nodes[i].getParent().getId();
			
		}	
		return value;
	}

	@Override
	public void restoreState(Object obj)
	{
		// Older nested form: the node structure is converted and then numbered as for a fresh
		// root.
		if(obj instanceof PhyloTreeValue){
			PhyloTreeValue value = (PhyloTreeValue)obj;
			super.restoreStateClcObject(value);
			
			root = new PhyloNode((OldPhyloNode)value.root);
			root.setTree(this);
			setParents(root, null);
			numberOfNodes = setAllIds(root, 0);
			nodes = new PhyloNode[numberOfNodes];
			validateDown(root);
			validateIds();
				
		}else if(obj instanceof PhyloTreeWithNodesValue){
			PhyloTreeWithNodesValue value = (PhyloTreeWithNodesValue)obj;
			super.restoreStateClcObject(value);
			numberOfNodes = value.seqNames.length;
			nodes = new PhyloNode[numberOfNodes];
			// Nodes are built in id order so each parent exists before its children; for the root,
			// nodes[0] is still null at that point, so it gets no parent.
			for(int i = 0;i < nodes.length; i++)
				nodes[i] = new PhyloNode(this,i,value.seqNames[i],value.branchLengths[i],nodes[value.parentNodeIndex[i]]);
			
			root = nodes[0];
			validateDown(root);
			validateIds();

		}else if(obj instanceof PhyloTreeWithNodesValueAndSequences){
			PhyloTreeWithNodesValueAndSequences value = (PhyloTreeWithNodesValueAndSequences)obj;
			super.restoreStateClcObject(value);
			numberOfNodes = value.seqs.length;
			nodes = new PhyloNode[numberOfNodes];
			for(int i = 0;i < nodes.length; i++)
				nodes[i] = new PhyloNode(this,i,value.seqNames[i],value.branchLengths[i],(Sequence) value.seqs[i],nodes[value.parentNodeIndex[i]]);
			root = nodes[0];
			validateDown(root);
			validateIds();

		}
		// Listeners are reset for every form, since they are not part of the saved state.
		listeners = new ArrayList<PhyloListener>();
	}
		
	/**
	 * Undo is turned off on the child's tree around each call, so repairing the parent links
	 * records no edits.
	 */
	private static void setParents(PhyloNode child, PhyloNode parent)
	{
		child.getTree().undoDisabledStart();
		child.setParent(parent);
		Iterator<PhyloNode> i=child.getChildIterator();
		while (i.hasNext()) setParents(i.next(), child);
		child.getTree().undoDisabledEnd();
	}

}
