/*
 * Turns the four TreeModelListener callbacks into values: each constant forwards an event to one
 * listener method, so a caller can choose the event kind once and send it to every listener with
 * the same code.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

interface TreeModelEventStrategy {
	public static final TreeModelEventStrategy NODES_CHANGED = new TreeModelEventStrategy() {
		public void notify(TreeModelListener listener, TreeModelEvent event) {
			listener.treeNodesChanged(event);
		}		
	};
	public static final TreeModelEventStrategy NODES_INSERTED = new TreeModelEventStrategy() {
		public void notify(TreeModelListener listener, TreeModelEvent event) {
			listener.treeNodesInserted(event);
		}		
	};
	public static final TreeModelEventStrategy NODES_REMOVED = new TreeModelEventStrategy() {
		public void notify(TreeModelListener listener, TreeModelEvent event) {
			listener.treeNodesRemoved(event);
		}		
	};
	public static final TreeModelEventStrategy NODE_STRUCTURE= new TreeModelEventStrategy() {
		public void notify(TreeModelListener listener, TreeModelEvent event) {
			listener.treeStructureChanged(event);
		}		
	};
	/**
	 * Each implementation calls exactly one listener method with the event unchanged.
	 */
	void notify(TreeModelListener listener, TreeModelEvent event);
}
