/*
 * Presents the available items of a wrapped list selector as a two-level tree: a root, one node
 * per group, and one leaf per item. Groups come from the group mapper and are ordered by the group
 * comparator, and the item comparator, when set, sorts the items within each group. The tree is
 * rebuilt when the available list reports changed contents or when setMapper is called, and each
 * rebuild replaces the root of the same DefaultTreeModel. Selection calls go to the list selector
 * by index, and its change events are passed on to this model's own listeners.
 */
package com.zalvevio.api.clc.gui.components.treeselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DefaultTreeSelectorModel<I> implements TreeSelectorModel<I>{

	/**
	 * One event instance, with this model as source, is reused for every notification.
	 */
	private final ChangeEvent changeEvent = new ChangeEvent(this);
	/**
	 * Copy-on-write lets a listener add or remove listeners while fireChangeEvent is iterating.
	 */
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private DefaultTreeModel availableTreeModel;
	private final ListSelectorModel<I> listSelectorModel;
	/**
	 * Number of leaves in the last built tree; createRootNode resets and recounts it.
	 */
	private int itemCount = 0;
	/**
	 * Maps each available item to its leaf so deselect can refresh it; equal items share one
	 * entry, and the later leaf overwrites the earlier one.
	 */
	private Map<I,TreeNode> leafNodes;
	private Mapper<I,?> groupMapper;
	private Comparator<I> itemComparator;
	private Comparator<?> groupComparator;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DefaultTreeSelectorModel(final ListSelectorModel<I> listSelectorModel){
		this.listSelectorModel = listSelectorModel;
		// The default grouping puts every item into a single group named "Common".
		this.groupMapper = new Mapper<I,String>() {
			@Override
			public String getMappingOf(I x) {
				return "Common";
			}
			
		};
		this.groupComparator = (Comparator)String.CASE_INSENSITIVE_ORDER;
		this.itemComparator  = null;
		// The mapper and comparators must be assigned before this call, because building the root
		// reads them.
		this.availableTreeModel = createAvailableTreeModel();
		
		// rebuild the tree when the contents of the base model change
		listSelectorModel.getAvailableItems().addListDataListener(new ListDataListener() {		
			@Override
			public void intervalRemoved(ListDataEvent e) {
			}
			
			@Override
			public void intervalAdded(ListDataEvent e) {
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				DefaultMutableTreeNode rootNode = createRootNode();
				// setRoot on the existing model makes it report a structure change to its
				// listeners, so attached views stay on the same model instance.
				DefaultTreeSelectorModel.this.availableTreeModel.setRoot(rootNode);
			}
		});
		
		listSelectorModel.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Passes the list selector's changes to this model's listeners, with this model as
				// the event source.
				fireChangeEvent();
			}
		});
	}
	
	@Override
	public TreeModel getAvailableTreeModel() {
		return availableTreeModel;
	}

	@Override
	public ListModel<I> getSelectedItems() {
		return listSelectorModel.getSelectedItems();
	}

	@Override
	public boolean isItemSelected(I item) {
		// Compares with equals, so an equal but distinct object counts as selected; select and
		// isSelectable compare by identity instead.
		final ListModel<I> selectedItems = listSelectorModel.getSelectedItems();
		for(int i=0 ; i<selectedItems.getSize() ; i++){
			if (selectedItems.getElementAt(i).equals(item)){
				return true;
			}
		}
		return false;
	}
	
	private DefaultTreeModel createAvailableTreeModel(){
		DefaultMutableTreeNode rootNode = createRootNode();
		return new DefaultTreeModel(rootNode);
	}

	@SuppressWarnings("unchecked")
	private Map<?,List<I>> getGroupedItems(){
		// The TreeMap orders groups with the group comparator and merges keys it finds equal: with
		// the default case-insensitive order, "abc" and "ABC" land in one group keyed by whichever
		// came first.
		final Map<?,List<I>> groupedItems = new TreeMap<Object,List<I>>((Comparator<Object>)groupComparator);
		final ListModel<I> availableItems = listSelectorModel.getAvailableItems();
		for(int i=0 ; i<availableItems.getSize() ; i++){
			// put item in the group given by the group mapper
			final I item = availableItems.getElementAt(i);
			final Object groupValue = ((Mapper<I,Object>)groupMapper).getMappingOf(item);

			List<I> group = groupedItems.get(groupValue);
			// The first item of a group creates its list, and later items of that group are
			// appended in available-list order.
			if (group==null){
				group = new ArrayList<I>();
				@SuppressWarnings("unchecked")
				Map<Object,List<I>> groupedItems2 = (Map<Object, List<I>>)groupedItems;
				groupedItems2.put(groupValue, group);
			}
			group.add(item);
		}
		return groupedItems;
	}
		
	@SuppressWarnings("unchecked")
	private DefaultMutableTreeNode createRootNode(){
		// group items using the current group mapper
		Map<?,List<I>> groupedItems = getGroupedItems();

		// build tree structure 
		itemCount = 0;
		// The count and the leaf map start over on each rebuild, so deselect looks up leaves of
		// the current tree.
		leafNodes = new HashMap<I, TreeNode>();
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		for(Object groupHeuristicsValue : groupedItems.keySet()){
			DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(groupHeuristicsValue);
			try{
				// With a null item comparator, items keep their available-list order; otherwise
				// the group list is sorted in place.
				if (itemComparator!=null){
					// casts through Object to get the type system to accept the sort
					Collections.sort((List<Object>)(Object)groupedItems.get(groupHeuristicsValue), (Comparator<Object>)(Object)itemComparator);
				}
			}catch (UnsupportedOperationException e){
				throw e;
			}
			for(I item : groupedItems.get(groupHeuristicsValue)){
				TreeSelectorLeafTreeNode<I> itemNode = new TreeSelectorLeafTreeNode<I>(item, this);
				itemNode.setAllowsChildren(false); // otherwise treemodel assumes a folder is allowed for leaf nodes because children is not null
				groupNode.add(itemNode);
				itemCount++;
				leafNodes.put(item, itemNode);
			}
			rootNode.add(groupNode);
		}
		
		return rootNode;
	}
	
	@Override
	public void select(final List<TreePath> paths) {
		for(TreePath path : paths){
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			// Only leaves are handled; a path ending at a group or at the root is skipped.
			if(node.isLeaf()){
				final ListModel<I> unselectedItems = listSelectorModel.getUnselectedItems();
				for(int i=0 ; i<unselectedItems.getSize() ; i++){
					// The leaf's user object must be the very same instance as an unselected item,
					// and the first match is selected as the one-item range i to i+1.
					if (node.getUserObject()==unselectedItems.getElementAt(i)){
						listSelectorModel.select(i, i+1);
						break;
					}
				}
				// Fires a node change so renderers redraw the leaf, whether or not a match was
				// found.
				availableTreeModel.nodeChanged(node);
			}
		}
	}
	

	
	
	@Override
	public boolean isSelectable(TreePath item) {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode)item.getLastPathComponent();
		// A path is selectable only if it ends at a leaf whose item is, by identity, still among
		// the unselected items.
		if(node.isLeaf()){
			ListModel<I> unselectedItems = listSelectorModel.getUnselectedItems();
			for(int i=0 ; i<unselectedItems.getSize() ; i++){
				if (node.getUserObject()==unselectedItems.getElementAt(i)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void deselect(int i0, int i1) {
		// Leaves are refreshed before delegating, because their items are read from the selected
		// list at these indices; the range is half-open, so deselect(2,4) refreshes the items at 2
		// and 3.
		for(int i=i0 ; i<i1 ; i++){
			@SuppressWarnings("unchecked")
			I element = (I)listSelectorModel.getSelectedItems().getElementAt(i);
			availableTreeModel.nodeChanged(leafNodes.get(element));
		}
		listSelectorModel.deselect(i0, i1);
	}

	@Override
	public void setAvailableItems(Map<?,List<I>> groupedItems) {
		throw new UnsupportedOperationException("Not Implemented yet");
	}

	@Override
	public void permuteSelected(final Permutation permute) {
		listSelectorModel.permuteSelected(permute);
	}

	@Override
	public int getAvailableItemCount() {
		// Returns the leaf count from the last rebuild, not the current size of the available
		// list.
		return itemCount;
	}

	@Override
	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	@Override
	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	private void fireChangeEvent(){
		for(ChangeListener listener : changeListeners){
			listener.stateChanged(changeEvent);
		}
	}

	@Override
	public <G> void setMapper(
			final Mapper<I, G> groupMapper,
			final Comparator<G> groupComparator,
			final Comparator<I> itemComparator) {
		// The comparators must suit the mapper's group type G; they are stored untyped and cast
		// back when grouping and sorting.
		this.groupMapper = groupMapper;
		this.groupComparator = groupComparator;
		this.itemComparator = itemComparator;
		
		// the structure changed, so make a whole new tree model
		final TreeModel newTreeModel = createAvailableTreeModel();
		// and move its root to the existing model
		availableTreeModel.setRoot(((TreeNode)newTreeModel.getRoot()));
		// Listeners are notified only after the new root is in place.
		fireChangeEvent();
	}
}
