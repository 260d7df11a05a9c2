/*
 * Each constant turns one kind of tree model event into a call to the matching TreeModelListener
 * method. Code that loops over listeners can then take the event kind as a value instead of
 * repeating the loop for every kind.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

abstract interface TreeModelEventDispatcher {
	public abstract void dispatch(TreeModelListener listener, TreeModelEvent e);

	/**
	 * Each constant is a stateless singleton and calls exactly one listener callback.
	 */
	public static final TreeModelEventDispatcher nodesChanged = new TreeModelEventDispatcher() {
		public void dispatch(TreeModelListener listener, TreeModelEvent e) {
			listener.treeNodesChanged(e);
		}
	};
	public static final TreeModelEventDispatcher nodesInserted = new TreeModelEventDispatcher() {
		public void dispatch(TreeModelListener listener, TreeModelEvent e) {
			listener.treeNodesInserted(e);
		}
	};
	public static final TreeModelEventDispatcher nodesRemoved = new TreeModelEventDispatcher() {
		public void dispatch(TreeModelListener listener, TreeModelEvent e) {
			listener.treeNodesRemoved(e);
		}
	};
	public static final TreeModelEventDispatcher structureChanged = new TreeModelEventDispatcher() {
		public void dispatch(TreeModelListener listener, TreeModelEvent e) {
			listener.treeStructureChanged(e);
		}
	};
}
