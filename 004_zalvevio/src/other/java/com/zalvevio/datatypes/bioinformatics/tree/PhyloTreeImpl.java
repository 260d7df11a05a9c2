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

/**
 * Implementation class for a Phylogenetic tree object.  The tree keeps its nodes
 * in an array indexed by node id, which is rebuilt when the ids have been invalidated.
 */
public final class PhyloTreeImpl extends AbstractClcObject implements PhyloTree {
    /**
     * The version of this class
     */
    static final long serialVersionUID = 7160296782135285091L;

    /**
     * The tree root.
     */
    private transient PhyloNode root = null;

    /**
     * The number of nodes in this tree.  -1 means hasn't been initialized or changed
     */
    private transient int numberOfNodes = -1;

    /**
     * The listeners notified of events on this tree.
     */
    private transient java.util.List<PhyloListener> listeners = new java.util.ArrayList<PhyloListener>();

    /**
     * The internal list of nodes that needs to be in strict order, leave the index==PhyloNode#getId().
     */
    private transient PhyloNode[] nodes = new PhyloNode[0];

    /**
     * Level of nested draggings.  Starts at 0.
     */
    private transient int draggingLevel = 0;

    /**
     * Level of nested attend events.  Starts at 0.
     */
    private transient int attendEventLevel = 0;

    /**
     * Level of nesting of when undo is disabled.  Starts at 0.
     */
    private transient int undoDisabledLevel = 0;

    /**
     * The sum edit, meaning the compound when dragging or attending.
     */
    private transient PhyloTreeCompoundEdit compoundEdit = null;

    /**
     * The event while attending:
     */
    private transient PhyloCompoundEvent compoundEvent = null;

    /**
     * The edit name is set when drag or attend is started, from the drag or attend event.  For the compound
     * edit, we want to name it after the first name.
     */
    private transient String editName;

    /**
     * The overall selection of a tree.
     */
    private transient PhyloSelection selection;

    /**
     * @return the root of this tree.
     */
    @Override
    public PhyloNode getRoot() {
        return root;
    }

    /**
     * Use carefully.  It sets the root node of this tree.
     *
     * @param newRoot the new root node of this tree.  Parent is set to null for the root node, and tree of the new
     *                root will point to this.
     */
    @Override
    public void setRoot(final PhyloNode newRoot) {
        setRootLocal(newRoot);
        //Make dirty here, way before the undoable edit:
        setDirty(true);
        newRoot.setParent(null);
        newRoot.setTree(this);
        // Invalidating first forces validateIds to renumber instead of returning early.
        invalidateIds();
        validateIds();
    }

    /**
     * Sets the root, but only locally.  It also puts an edit on the undo stack.
     *
     * @param newRoot the new root node of this tree.
     */
    private void setRootLocal(final PhyloNode newRoot) {
        // The edit saves the current root, so it must be posted before the field is overwritten.
        postEdit(new SetRootEdit(this.root));
        this.root = newRoot;
    }

    @Override
    public void invalidateIds() {
        // Renumbering is deferred to the next validateIds, getNode or getNodeCount.
        numberOfNodes = -1;
    }

    /**
     * Renumbers the nodes if the ids have been invalidated, permutes the array annotations and the selection
     * accordingly and fires a change event.  Calling this too often is bad, because it involves trawling the whole tree.
     */
    @Override
    public void validateIds() {
        // The node and branch annotations are added without undo and the dirty flag is then
        // cleared, so creating them is not an undoable change and leaves the tree clean.
        if(!hasAnnotation("node")){
            startNoUndoBlock();
            addAnnotation("node", new ArrayAnnotationData(this, 0));
            addAnnotation("branch", new ArrayAnnotationData(this, 0));
            endNoUndoBlock();
            setDirty(false);
        }
        // Ids are still valid; nothing to renumber.
        if (numberOfNodes != -1) {
            return;
        }
        final PhyloNode[] oldNodes = this.nodes;
        // Reset before the walk so the count never stays -1 while the array is rebuilt.
        numberOfNodes = 0;
        // Ids are assigned pre-order, so the root is always 0 and every parent has a smaller id
        // than its children. Example: a root with two leaf children gives ids 0, 1, 2 and a count
        // of 3. A null root gives 0 nodes.
        numberOfNodes = setAllIds(root, 0);
        this.nodes = new PhyloNode[numberOfNodes];
        validateDown(root);
        // Maps each old array index to the node's new id, or -1 when the node is no longer in the
        // tree. Example: old array [A, B, C] and a new tree holding A then C gives [0, -1, 1]. The
        // identity check rejects a stale id left on a removed node.
        final int[] permutation = new int[oldNodes.length];
        for (int i = 0; i < oldNodes.length; i++) {
            final int newId = oldNodes[i].getId();
            if (newId != -1 && this.nodes[newId] == oldNodes[i]) {
                permutation[i] = newId;
            } else {
                permutation[i] = -1;
            }
        }
        final Permutation wrappedPermutation = PermutationTools.getPermutation(permutation, numberOfNodes);
        for(Iterator it = getAnnotationValueIterator(); it.hasNext();){
            Object next = it.next();
            if(next instanceof ArrayAnnotationData){
                ((ArrayAnnotationData) next).permute(wrappedPermutation);
            }
        }
        if(selection != null)
            selection.rearrangeNodes(wrappedPermutation);
        firePhyloEvent(new PhyloChangedEvent(wrappedPermutation));
    }

    /**
     * A subroutine of validateIds().  It sets the node ids going down the tree recursively, depth first.
     *
     * @param node  root node of the subtree we currently work on.  Should not be passed as null, but tolerated.
     * @param nextId the first id available to use for setting into the node
     * @return an integer: Next id, or 0 in case node==null.
     */
    private int setAllIds(final PhyloNode node, int nextId) {
        if (node == null) {
            return 0;
        }
        node.setId(nextId);
        nextId++;
        for(Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();){
            nextId = setAllIds(it.next(), nextId);
        }
        return nextId;
    }

    /**
     * Another sub routine for validateIds().  Builds the nodes array.
     *
     * @param node the root of the subtree to validate.  Leaving them sorted according to their id.
     */
    private void validateDown(final PhyloNode node) {
        if (node == null) {
            return;
        }
        nodes[node.getId()] = node;
        for(Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();)
            validateDown(it.next());
    }

    /**
     * Accesses the table of nodes.  Forces calculating of this table if not already done.
     *
     * @param id index of the node (PhyloNode#getId()).
     * @return the node with the given id.
     */
    @Override
    public PhyloNode getNode(final int id) {
        // Ids are validated first, so a stale array is never read. An id outside 0 to count - 1
        // throws ArrayIndexOutOfBoundsException.
        validateIds();
        return nodes[id];
    }

    /**
     * @return the number of nodes in this tree.
     */
    @Override
    public int getNodeCount() {
        validateIds();
        return numberOfNodes;
    }

    public void addListener(final PhyloListener l) {
        listeners.add(l);
        // The listener is also registered on the selection, which is created here if needed.
        getSelection().addListener(l);
    }

    public void removeListener(final PhyloListener l) {
        listeners.remove(l);
        getSelection().removeListener(l);
    }

    /**
     * @return true if undo is currently disabled.
     */
    private boolean isUndoDisabled() {
        return undoDisabledLevel > 0;
    }

    /**
     * Disables undo (counting)
     */
    @Override
    public void undoDisabledStart() {
        undoDisabledLevel++;
    }

    /**
     * Enables undo (counting)
     */
    @Override
    public void undoDisabledEnd() {
        undoDisabledLevel--;
    }

    /**
     * @return true if we are currently acting together with a dragging of a tree node with the mouse
     */
    public boolean isDragging() {
        return draggingLevel > 0;
    }

    /**
     * Sets the dragging level
     * @param editName name to set to edit.  Might be set, might not, depending on the current setting.
     */
    public void draggingStart(final String editName) {
        startUndoAndEventBlock(editName);
        setEditNameIfApplicable(editName);
        // Only the outermost drag fires DragStarted; the level is raised after the check so nested
        // starts stay silent.
        if(!isDragging()){
            firePhyloEvent(new PhyloDragStartedEvent());
        }
        draggingLevel++;
    }

    /**
     * Ends the dragging level.  May decrement it if nesting.
     */
    public void draggingEnd() {
        // Decrement first so the compound edit is posted and DragFinished fired only when the
        // outermost drag ends.
        draggingLevel--;
        postCompoundEditIfApplicable();
        if(!isDragging()){
            firePhyloEvent(new PhyloDragFinishedEvent());
        }
        endUndoAndEventBlock();
    }

    /**
     * Posts a compound edit (if we've been working on such) if not performing a sequence of changes.
     */
    private void postCompoundEditIfApplicable() {
        if (!isDragging() && !isAttending()) {
            if (compoundEdit != null) {
                compoundEdit.end();
                // The superclass method is called directly so this compound edit is not collected
                // back into itself by postEdit.
                super.postEdit(compoundEdit);
                compoundEdit = null;
            }
            // Cleared so the next run of edits takes its name from its own first start call.
            this.editName = null;
        }
    }

    /**
     * @return true if we are currently collecting changed from the attendEventStart/-End methods.
     */
    private boolean isAttending() {
        return attendEventLevel > 0;
    }

    /**
     * Sets an attend event level
     * @param editName name of the edit.  Might be set, might not, depending on the current setting.
     */
    public void attendEventStart(final String editName) {
        setEditNameIfApplicable(editName);
        attendEventLevel++;
    }

    /**
     * Ends an level of attending to changes.  Use attendEventStart to start.  When level goes to zero,
     * assemble edits and events.
     */
    public void attendEventEnd() {
        // Renumbering happens while still attending, so its PhyloChangedEvent is collected into
        // the compound event instead of being sent on its own.
        if(attendEventLevel==1) {
            validateIds();
        }
        // Decrement before posting, so the compound edit is posted and the compound event sent
        // only when the outermost level ends.
        attendEventLevel--;
        postCompoundEditIfApplicable();
        if (!isAttending() && compoundEvent != null) {
            // -- it has been set on the way, can now be sent out.
            firePhyloEvent(compoundEvent, true);
            compoundEvent = null;
        }
    }

    /**
     * Sets edit name if not already set
     */
    private void setEditNameIfApplicable(String editName) {
        if (this.editName == null) {
            this.editName = editName;
        }
    }

    /**
     * Possibly collects edit into compound edit.
     *
     * @param edit the edit to possibly collect
     */
    @Override
    public void postEdit(final UndoableEdit edit) {
        // Edits posted while undo is disabled are dropped, not kept for later.
        if (isUndoDisabled()) {
            return;
        }
        // While dragging or attending, edits are gathered into one compound edit named after the
        // first edit name given in this run.
        if (isAttending() || isDragging()) {
            if (compoundEdit == null) {
                compoundEdit = new PhyloTreeCompoundEdit(editName);
            }
            compoundEdit.addEdit(edit);
            return;
        }
        super.postEdit(edit);
    }

    /**
     * Fires a ChangeEvent among all listeners.
     *
     * @param evt the event to fire.
     */
    public void firePhyloEvent(final PhyloEvent evt) {
        firePhyloEvent(evt, false);
    }

    /**
     * Fires a ChangeEvent among all listeners.  Or delays this event until the current attending ends.
     *
     * @param evt      the event to fire.
     * @param sendNow passed on to the listeners; true when the event was delayed.
     */
    private void firePhyloEvent(final PhyloEvent evt, final boolean sendNow) {
        if (isAttending()) {
            if (compoundEvent == null) {
                compoundEvent = new PhyloCompoundEvent();
            }
            compoundEvent.addEvent(evt);
        } else {
            //Go through compound events and send individual ones:
            if (evt instanceof PhyloCompoundEvent) {
                boolean changed = false;
                final java.util.List<PhyloEvent> eventList = (java.util.List<PhyloEvent>) (java.util.List) ( (PhyloCompoundEvent)evt ).getEventList();
                for(Iterator<PhyloEvent> it = eventList.iterator(); it.hasNext();){
                    final PhyloEvent phyloEvent = it.next();
                    firePhyloEvent(phyloEvent, true);
                    if (phyloEvent instanceof PhyloChangedEvent) {
                        changed = true;
                    }
                }
                if (changed) {
                    // -- there have been permutation events, send out one that means 'tree has changed'
                    firePhyloEvent(new PhyloChangeFinishedEvent());
                }
            } else {
                for(Iterator<PhyloListener> it = listeners.iterator(); it.hasNext();){
                    final PhyloListener listener = it.next();
                    listener.eventOccurred(evt, sendNow);
                }
            }
        }
    }

    @Override
    protected boolean sameContentsAsInner(final AbstractClcObject obj) {
        final PhyloTree otherTree = (PhyloTree)obj;
        // Two trees without a root count as the same.
        if (root == null) {
            return otherTree.getRoot() == null;
        }
        return root.sameAs(otherTree.getRoot());
    }

    @Override
    public String getTypeName() {
        return "Phylo Tree";
    }

    public PhyloSelection getSelection() {
        if(selection == null)
            selection = new PhyloSelection(this);
        return selection;
    }

    @Override
    public PhyloTreeTableModel getTableModel() {
        return new PhyloTreeBaseTableModel(this);
    }

    /**
     * @return A string of this tree in Newick format
     */
    @Override
    public String toString() {
        return PhyloTools.getNewickString(this);
    }

    /**
     * The root moving edit.  Undo and redo swap the tree's root with the saved one.
     */
    private class SetRootEdit extends ClcUndoableEdit {

        /**
         * The version of this class
         */
        private static final long serialVersionUID = -8146893286740626261L;

        /**
         * The old root as it currently is, move pointers to and fro.
         */
        private PhyloNode savedRoot;

        /**
         * Creates a SetRootEdit object, working with the given tree
         *
         * @param savedRootNode the root to put back on undo.
         */
        public SetRootEdit(final PhyloNode savedRootNode) {
            super(PhyloTreeImpl.this);
            this.savedRoot = savedRootNode;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo set root";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo set root";
        }

        protected void performUndo() {
            // Undo swaps the current root with the saved one, so running it again swaps them back;
            // undo is disabled so the swap posts no new SetRootEdit.
            final PhyloNode oldRoot = PhyloTreeImpl.this.getRoot();
            PhyloTreeImpl.this.undoDisabledStart();
            PhyloTreeImpl.this.setRootLocal(savedRoot);
            PhyloTreeImpl.this.undoDisabledEnd();
            savedRoot = oldRoot;
        }

        protected void performRedo() {
            // Redo is the same swap as undo.
            undo();
        }

        @Override
        protected Permissions getPermissionsForRedo() {
            return Permissions.TREE_CHANGE_TOPOLOGY;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.TREE_CHANGE_TOPOLOGY;
        }
    }

    /**
     * Compound edit collecting the edits made while dragging or attending.  It also restores the
     * dirty flag on undo and redo.
     */
    public class PhyloTreeCompoundEdit extends CompoundEdit implements OldDirtySettableEdit {

        /**
         * The version of this class
         */
        private static final long serialVersionUID = -4409016519578559109L;

        private final String editName;

        private boolean oldDirty;

        /**
         * Creates an empty compound edit.  Remember to call end() on it to finish it.
         *
         * @param editName name for use in undo/redo names.
         */
        public PhyloTreeCompoundEdit(final String editName) {
            this.editName = editName;
            // Records the dirty state at the start of the run, before any collected edit has
            // changed it.
            oldDirty = PhyloTreeImpl.this.isDirty();
        }

        public void setOldDirty(final boolean oldDirty) {
            this.oldDirty = oldDirty;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo " + editName;
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo " + editName;
        }

        /**
         * Adds the edit to the total edit, letting a contained edit absorb it if one will.
         * @param anEdit the edit to add.
         * @return true if the edit was taken.
         */
        @SuppressWarnings("rawtypes")
		@Override
		public boolean addEdit(final UndoableEdit anEdit) {
            // Each contained edit gets the chance to absorb the new edit before it is appended as
            // a separate one.
            for(Iterator it = edits.iterator(); it.hasNext();){
                final UndoableEdit edit = (UndoableEdit)it.next();
                if(edit.addEdit(anEdit))
                    return true;
            }
            return super.addEdit(anEdit);
        }

        @Override
        public void undo() {
            // The undo is wrapped so edits it produces are not recorded again, and its events go
            // out as one compound event after the ids are revalidated.
            final boolean dirty = PhyloTreeImpl.this.isDirty();
            startNoUndoBlock();
            attendEventStart(null);
            super.undo();
            attendEventEnd();
            endNoUndoBlock();
            //Setting dirty flag:
            //If not dirty, and would be, now is:
            if (!dirty) {
                PhyloTreeImpl.this.setDirty(true);
            } else {
                PhyloTreeImpl.this.setDirty(oldDirty);
            }
            oldDirty = dirty;
        }

        @Override
        public void redo() {
            final boolean dirty = PhyloTreeImpl.this.isDirty();
            startNoUndoBlock();
            attendEventStart(null);
            super.redo();
            attendEventEnd();
            endNoUndoBlock();
            //Setting dirty flag:
            //If not dirty, and would be, now is:
            if (!dirty) {
                PhyloTreeImpl.this.setDirty(true);
            } else {
                PhyloTreeImpl.this.setDirty(oldDirty);
            }
            oldDirty = dirty;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        in.defaultReadObject();
        recalculateStateFromOldPersistedForm();
    }

    private void recalculateStateFromOldPersistedForm() {
        root.setTree(this);
        setParents(root, null);
        // Transient field initialisers do not run on deserialisation, so the listener list has to
        // be created here.
        listeners = new ArrayList<PhyloListener>();
        numberOfNodes = setAllIds(this.root, 0);
        nodes = new PhyloNode[numberOfNodes];
        validateDown(root);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree";
    }

    protected ClcObject createObjectInner() {
        final PhyloTreeImpl newTree = new PhyloTreeImpl();
        super.copyFields(newTree);
        // The copy gets its own root node linked to the new tree and no parent.
        newTree.root = new PhyloNode(this.root, newTree, null);
        newTree.numberOfNodes = this.numberOfNodes;
        newTree.nodes = new PhyloNode[numberOfNodes];
        newTree.validateDown(newTree.root);
        newTree.validateIds();
        return newTree;
    }

    /**
     * Via this method each nodes sequence will be added.
     * @return A list of all sequences contained in this tree (the ones attached to 
     * the nodes where it is not null).
     */
    @Override
    public java.util.List<ClcObject> getContainedObjects(){
        final java.util.List<ClcObject> sequences = new ArrayList<ClcObject>();
        // Reads the array as last built; ids are not revalidated here.
        for(PhyloNode node : nodes){
            if(node.getSeq() != null){
                sequences.add(node.getSeq());
            }
        }
        return Collections.unmodifiableList(sequences);            
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        PhyloTreeWithNodesValueAndSequences tree = new PhyloTreeWithNodesValueAndSequences();
        super.writeReplaceClcObject(tree);
        // All arrays are indexed by node id, so the layout matches the order restoreState rebuilds
        // in.
        tree.seqs = new Object[nodes.length];
        tree.seqNames = new String[nodes.length];
        tree.branchLengths = new double[nodes.length];
        tree.parentNodeIndex = new int[nodes.length];
        for(int i=0;i<nodes.length;i++){
            try {
                // A node stores either its sequence or, without one, its sequence name.
                if(nodes[i].getSeq() != null){
                    tree.seqs[i] = nodes[i].getSeq();
                } else {
                        tree.seqNames[i] = nodes[i].getSeqName();
                }
                tree.branchLengths[i] = nodes[i].getBranchLength();
                // The root, id 0, has no parent; its parent index stays 0.
                if(i>0){
                    tree.parentNodeIndex[i] = nodes[i].getParent().getId();
                }
            } catch(ObjectStreamException e){
                throw e;
            }
        }
        return tree;
    }
    
    @Override
    public void restoreState(Object value) {
        if(value instanceof PhyloTreeValue){
            PhyloTreeValue treeValue = (PhyloTreeValue)value;        
            super.restoreStateClcObject(treeValue);
            // Oldest form: the node structure is converted, linked to this tree, then renumbered.
            root = new PhyloNode((OldPhyloNode)treeValue.root);
            root.setTree(this);
            setParents(root, null);
            numberOfNodes = setAllIds(root, 0);
           nodes = new PhyloNode[numberOfNodes];
           validateDown(root);
           validateIds();
        } else if(value instanceof PhyloTreeWithNodesValue){
            PhyloTreeWithNodesValue withNodes = (PhyloTreeWithNodesValue)value;
            super.restoreStateClcObject(withNodes);
            numberOfNodes = withNodes.seqNames.length;
            nodes = new PhyloNode[numberOfNodes];
            for(int i=0;i<nodes.length;i++){
                // Ids are pre-order, so a parent's index is always smaller than its child's and
                // nodes[parentNodeIndex[i]] is built before node i. For i = 0 the stored index is
                // 0 and nodes[0] is still null, so the root gets a null parent.
                nodes[i] = new PhyloNode(this, i, withNodes.seqNames[i], withNodes.branchLengths[i], nodes[withNodes.parentNodeIndex[i]]);
            }
            // Pre-order ids put the root at index 0.
            root = nodes[0];
            validateDown(root);
            validateIds();
        } else if(value instanceof PhyloTreeWithNodesValueAndSequences){
            PhyloTreeWithNodesValueAndSequences withNodes = (PhyloTreeWithNodesValueAndSequences)value;
            super.restoreStateClcObject(withNodes);
            numberOfNodes = withNodes.seqs.length;
            nodes = new PhyloNode[numberOfNodes];
            for(int i=0;i<nodes.length;i++){
                nodes[i] = new PhyloNode(this, i, withNodes.seqNames[i], withNodes.branchLengths[i], (Sequence)withNodes.seqs[i], nodes[withNodes.parentNodeIndex[i]]);
            }
            root = nodes[0];
            validateDown(root);
            validateIds();
        }
        // Listeners are not part of the saved state; any registered before the restore are
        // dropped.
        listeners = new ArrayList();                
    }

    /**
     * Subroutine of readObject() and restoreState().  Recursively links the tree up from scratch.  Like a double link list.
     * @param node the node about to have its parent set to newParent
     * @param newParent It still has to be attached, and its tree has to be linked first.
     */
    private static void setParents(final PhyloNode node, final PhyloNode newParent) {
        // Undo is disabled while these connections are set up.
        node.getTree().undoDisabledStart();
        node.setParent(newParent);
        for(Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();){
            setParents(it.next(), node);
        }
        node.getTree().undoDisabledEnd();
    }
}
