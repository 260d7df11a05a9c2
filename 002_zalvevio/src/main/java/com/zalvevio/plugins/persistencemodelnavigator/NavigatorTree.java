/*
 * A Swing tree that shows navigator nodes and holds the rules for editing and clipboard use. Its
 * constructor registers tooltips, repaints when focus is gained or lost, and replays mouse presses
 * on the rendered cell so that a button drawn inside a cell can be clicked. Editing and clip
 * checks read the node objects and the navigator's selection, and deletion is handed back to the
 * navigator.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.gui.tree.ClipTree;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * The tree used to render navigator objects.
 * <p>
 * It repaints itself on focus changes and forwards mouse presses to buttons inside rendered cells.
 */
class NavigatorTree extends ClipTree {

	private static final long serialVersionUID = 2675888089947427341L;
	private PersistenceModelNavigator navigator;

	public NavigatorTree(WorkbenchManager manager, final PersistenceModelNavigator navigator) {
		super(manager);
		this.navigator=navigator;
		// A JTree shows renderer tooltips only once it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this);
		addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent event) {
				repaint();
			}

			public  void focusLost(FocusEvent event)
			{
				repaint();
			}
		});

		addMouseListener(new MouseAdapter()	{
			@Override
			public void mousePressed(MouseEvent me) {
				// click a button inside the rendered cell, if one was hit
				int row = getRowForLocation(me.getX(), me.getY());
				if (row >= 0){
					TreePath path = getPathForLocation(me.getX(), me.getY());
					javax.swing.plaf.TreeUI ui = getUI();
					Rectangle pathBounds = ui.getPathBounds(NavigatorTree.this, path );
					boolean selected = isRowSelected( row );
					boolean expanded = isExpanded( row );
					boolean isLeaf = getModel().isLeaf( path.getLastPathComponent() );
					// Rendered cells are painted stamps and not live children of the tree, so the
					// renderer component is fetched for this row, sized to the path bounds and
					// laid out. Only then can the hit child be found.
					Component render = getCellRenderer().getTreeCellRendererComponent(NavigatorTree.this,path.getLastPathComponent(), selected, expanded, isLeaf,row,false);
					if (render instanceof TreeCellRenderer){
						return;
					}
					render.setBounds( 0, 0, pathBounds.width, pathBounds.height );
					layoutRecursively( (Container) render);
					// The press is moved into cell space: a press at (130, 45) on a path whose
					// bounds start at (100, 40) is tested at (30, 5).
					Component deepest = SwingUtilities.getDeepestComponentAt(render,me.getX()-pathBounds.x,me.getY()-pathBounds.y);
					if (deepest instanceof JButton){
						((JButton)deepest).doClick();
					}
				}
			}
		});
	}
	
	/**
	 * Lays out a container and then each child in turn, depth first, and lays out the parent again
	 * once the children are done. Every child is cast to Container.
	 */
	public void layoutRecursively(Container c)
	{
		c.doLayout();
		for (int i=0;i<c.getComponentCount();i++){
			layoutRecursively((Container) c.getComponent(i));
		}
		c.doLayout();
	}

	@Override
	public boolean isPathEditable(TreePath path){
		// The cast expects every tree node to be a PersistenceNode.
		PersistenceNode node = (PersistenceNode)path.getLastPathComponent();
		// Recycle bins, recycled objects and persistence models are never editable in place. Other
		// nodes follow the superclass rule.
		if (node.getObject() instanceof RecycleBin || PersistenceUtil.isRecycled(node.getObject())) {
			return false;
		} else if (node.getObject() instanceof PersistenceModel) {
			return false;
		}
		return super.isPathEditable(path);
	}
	
	public boolean canDoClipOperation(String clipOperationID)
	{
		// An empty or null selection allows no clipboard operation.
		PersistenceNode[] nodes = navigator.getSelectedNodes(true);
		if (nodes == null || nodes.length == 0) {
			return false;
		}
		for (int i = 0; i < nodes.length; i++) {
			PersistenceNode node = nodes[i];
			// A delete is decided for the whole selection by the navigator and not node by node.
			if (ClipBoardSupport.isDelete(clipOperationID))
				return navigator.canDeleteSelection();
			if (node.getObject() instanceof RecycleBin) {
				/* Can never move, copy or do anything else with a recycle bin */
				return false;
			}
			if (PersistenceUtil.isRecycled(node.getObject())) {
				if (ClipBoardSupport.isCut(clipOperationID)) {
					/* Recycled objects may only be cut */
					return true;
				}
				return false;
			}
			if (node.getObject() instanceof PersistenceModel && (ClipBoardSupport.isCut(clipOperationID) || ClipBoardSupport.isCopy(clipOperationID))) {
				/* Models cannot be cut or copied */
				return false;
			}
		}
		return true;
	}

	public void deleteSelection()
	{
		navigator.deleteSelection();
	}
}
