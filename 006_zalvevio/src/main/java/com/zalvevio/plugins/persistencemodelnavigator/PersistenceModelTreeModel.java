package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Holds and provides the model, a tree of PersistenceStructureNodes
   
  */
class PersistenceModelTreeModel implements TreeModel, Cleanupable {

	private PersistenceStructureNode rootNode = null;
	private final List<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	private final PersistenceModelNavigator navigator;
	private final WorkbenchManager manager;
	private final Map<String, List<CopyInfo>> copyInfoHolder = new HashMap<String, List<CopyInfo>>();
	private final Set<String> beingEmptiedRecycleBins = new HashSet<String>();
	
	
	
	public PersistenceModelTreeModel(WorkbenchManager manager, PersistenceModelNavigator navigator) {
		this.navigator = navigator;
		this.manager = manager;
	}

	public Object getRoot() {
		// The root node is created on the first call. rootNode stays null until then.
		if(rootNode == null){
			PersistenceContainer root = PersistenceModelManager.getInstance();
			rootNode = new PersistenceStructureNode( manager, null, root, this, navigator );
		}
		return rootNode;
	}
	
	/** Holder of information needed to display in-copy/move nodes
	 */
	public static final class CopyInfo {
	    /** The ID of the object we are _before_ (insertion position) */
		final public String beforeRef;
        /** The transaction generating the event */
		final public PersistenceTransaction trans;
		/** The Activity during which the copy or move happened.  */
		final public Activity activity;
		/** Whether the operation is a move (as opposed to being a copy) */
		final public boolean moveOperation;
		private CopyInfo(String beforeRef, PersistenceTransaction trans, Activity activity, boolean moveOperation) {
            this.beforeRef = beforeRef;
            this.trans = trans;
            this.activity = activity;
            this.moveOperation = moveOperation;
        }
	}
	
	/** Called at the start of handling of a copy event
	 * 
	 * @param containerId ID of the container that children are being copied into
	 * @param beforeReference the persistence structure which the insertion will be before. May be null.
	 * @param trans the actual transaction 
	 * @param activity the corresponding activity
	 * @param moveOperation whether this is a move operation
	 */
	public void registerCopyProcess(String containerId,PersistenceStructure beforeReference, PersistenceTransaction trans, Activity activity, boolean moveOperation){
	    // A null beforeReference is stored as a null beforeRef.
	    CopyInfo cI = new CopyInfo( beforeReference == null ? null :beforeReference.getId() , trans, activity, moveOperation);
		// One container can receive several copies at once. Each copy appends its own entry, in
		// registration order.
		List<CopyInfo> infoList = copyInfoHolder.get( containerId );
		if(infoList == null){
			infoList = new ArrayList<CopyInfo>();
		}
		infoList.add( cI );
		copyInfoHolder.put( containerId, infoList );
	}
	
	/** Called at the end of handling of a copy event
     * 
     * @param containerId ID of the container that children are being copied into
     * @param trans the actual transaction 
     */
	public void clearCopyInfo(String containerId, PersistenceTransaction trans){
		// registerCopyProcess must have run for containerId first, or infoList is null here.
		List<CopyInfo> infoList = copyInfoHolder.get( containerId );
		Iterator<CopyInfo> iterator = infoList.iterator();
		while( iterator.hasNext() ){
			com.zalvevio.plugins.persistencemodelnavigator.PersistenceModelTreeModel.CopyInfo copyInfo = iterator.next();
			// Entries are matched by transaction identity. An emptied list stays in the map, so
			// getCopyInfo then returns an empty list.
			if(copyInfo.trans == trans){
				iterator.remove();
			}
		}
	}
	
	/** Returns the current copy info list for a container, or an empty list if the container is not being copied into
	 * @param containerId ID of the target container
	 * @return a list of CopyInfo objects corresponding to all currently ongoing copy operations into this container
	 */
	public List<CopyInfo> getCopyInfo(String containerId){
		List<CopyInfo> list = copyInfoHolder.get( containerId );
		if(list != null){
			// A read-only view: callers cannot change it, but it reflects later registrations and
			// removals.
			return Collections.unmodifiableList( list );
		}
		return Collections.emptyList();
	}
	
	@Override
	public void cleanup() {
	  // Requires getRoot to have created rootNode already.
	  rootNode.cleanup(); 
	  listeners.clear();
	  copyInfoHolder.clear();
	}
	
	@Override
	public Object getChild(Object parent, int index) {
	    if(((PersistenceStructureNode) parent).get() instanceof PersistenceContainer){
	        return ((PersistenceStructureNode) parent).getChildren().get( index );
	    }
	    // Non-container nodes have no children.
	    return null;
	}

	@Override
	public int getChildCount(Object parent) {
	    PersistenceStructureNode pNode = (PersistenceStructureNode) parent;
		if(pNode.get() instanceof PersistenceContainer){
		    // check read permissions
		    if(pNode.getCachedReadPermission() == false){
		        return 0;
		    }
		    if(pNode.getChildren() == null){
                return 0;
            }
            return pNode.getChildren().size();
		}
		return 0;
	}

	@Override
	public boolean isLeaf(Object node) {
		return ((PersistenceStructureNode) node).isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// non-functional event
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if(((PersistenceStructureNode) parent).get() instanceof PersistenceContainer){
			return ((PersistenceStructureNode) parent).getChildren().indexOf( child );
		}
		// -1 is the TreeModel value for a child that is not found.
		return -1;
	}
	
	/** Notifies all listeners of a change in nodes, using the given strategy.
	 */
	void notifyNodesChanged(TreeModelEvent event, TreeModelEventStrategy strategy){
		// The strategy chooses which listener method receives the event.
		Iterator<TreeModelListener> iterator = listeners.iterator();
		while( iterator.hasNext() ){
			TreeModelListener treeModelListener = (TreeModelListener) iterator.next();
			strategy.notify( treeModelListener, event );
		}
	}
	
	/**
	 * Returns the path from the root down to node. For example, node C under B under root A gives
	 * [A, B, C]. A null node gives an empty array.
	 */
	Object [] getNodePath(PersistenceStructureNode node){
		if(node == null){
			return new Object[0];
		}
		List<PersistenceStructureNode> ps = new ArrayList<PersistenceStructureNode>();
		for(PersistenceStructureNode pNode = node; pNode != null; pNode = pNode.getParent()){
			ps.add( pNode );
		}
		Collections.reverse( ps );
		Object[] path = new Object[ps.size()];
		int p=0;
		Iterator<PersistenceStructureNode> i = ps.iterator();
		while( i.hasNext() ){
			PersistenceStructureNode node2 = (PersistenceStructureNode) i.next();
			path[p++] = node2;
		}
		return path;
	}
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		 listeners.add( l );
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove( l );
	}
	
	/** The list of currently expanded nodes, only the nodes that do not have any expanded children.
	 *  We only maintain the list of last but not the list of other expanded nodes, since if the last 
	 *  node is expanded, then surely all its parents are expanded.
	 */
	private List<PersistenceStructureNode> getLastExpandedNodes(PersistenceStructureNode root){
	    // check for children of this element
	    List<PersistenceStructureNode> children = root.getChildren();
	    // The recursion follows only expanded children.
	    List<PersistenceStructureNode> expandedChildren = new ArrayList<PersistenceStructureNode>();
	    if(children != null){
	        Iterator<PersistenceStructureNode> iterator = children.iterator();
	        while( iterator.hasNext() ){
	            PersistenceStructureNode psnode = iterator.next();
	            if(psnode.isExpanded()){
	                expandedChildren.add( psnode );
	            }
	        }
	    }
	    List<PersistenceStructureNode> result = new ArrayList<PersistenceStructureNode>();
	    // A node with no expanded children is returned itself, even when that node is the root and
	    // is collapsed. Example: root with expanded X, and X with expanded Y and Z, gives [Y, Z].
	    if(expandedChildren.size() == 0){
	        // no expanded children, return this node as last expanded
	        result.add(root);
	    }else {
	        Iterator<PersistenceStructureNode> iterator = expandedChildren.iterator();
	        while( iterator.hasNext() ){ 
	            PersistenceStructureNode expandedNode = iterator.next();
	            List<PersistenceStructureNode> subExpansions = getLastExpandedNodes( expandedNode );
	            result.addAll( subExpansions );
	        }
	    }
	    return result;
	}
	
	/** Returns a list of lists of IDs, where each sublist is an absolute path 
	 */
	List<List<String>> getExpansionIdLists(){
	    // Uses rootNode directly, so getRoot must have run first.
	    List<PersistenceStructureNode> expandedNodes = getLastExpandedNodes( rootNode );
	    List<List<String>> result = new ArrayList<List<String>>();
	    Iterator<PersistenceStructureNode> iterator = expandedNodes.iterator();
	    while( iterator.hasNext() ){
	        List<String> idList = new ArrayList<String>();
	        PersistenceStructureNode expandedNode = iterator.next();
	        // IDs are collected from the leaf upward, then reversed, so each list starts with the
	        // root's ID.
	        for(PersistenceStructureNode node = expandedNode; node != null; node = node.getParent() ){
	            idList.add(node.get().getId());
	        }
	        Collections.reverse( idList );
	        result.add(idList);	        
	    }
	    return result;
	}
	
	/** Registers that an empty operation has started on a recycle bin.
	 * 
	 * @param id the ID of the recycle bin
	 */
	public void registerBeingEmptiedRecycleBin(String id) {
	    // A set: registering the same ID twice records it once, and a single unregister clears it.
	    beingEmptiedRecycleBins.add(id);
	}
	
	/** Unregisters a recycle bin as being emptied.
     * 
     * @param id the ID of the recycle bin
     */	
	public void unregisterBeingEmptiedRecycleBin(String id) {
	     beingEmptiedRecycleBins.remove(id);
	}
	
	/** Whether the recycle bin with the specified ID is currently being emptied.
     * 
     * @param id the ID of the recycle bin
     */ 
	public boolean isBeingEmptied(String id) {
	    return beingEmptiedRecycleBins.contains( id );
	}
	
    public List<PersistenceStructureNode> getPersistenceModelNodes() {
        // Uses rootNode directly, so this returns nothing useful until getRoot has created it.
        return this.rootNode.getChildren();
    }
    
    /** 
     * Flush caches in all nodes
     */
    public void flushAllNodes(){
        ((PersistenceStructureNode) getRoot()).flushRecursively();
    }

    /**
     * Update all nodes
     */
    public void updateAllNodes() {
        ((PersistenceStructureNode) getRoot()).updateRecursively();
    }

}
