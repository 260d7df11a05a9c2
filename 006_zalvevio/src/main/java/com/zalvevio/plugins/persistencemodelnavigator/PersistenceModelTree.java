/*
 * Provides the navigator's tree, which passes presses on buttons drawn inside a cell on to those
 * buttons, blocks renaming of recycle bins, recycled objects and persistence models, and decides
 * which clipboard actions the navigator's current selection allows. For a press on a row, the
 * mouse listener asks the renderer for that row's component, sizes and lays it out, and finds the
 * deepest child under the pointer. Clipboard checks read the selection from the navigator, and
 * deletion is handed to it as well.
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

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/** The tree shown in the model navigator.
 
  */
class PersistenceModelTree extends ClipTree {
	private static final long serialVersionUID = 2675888089947427341L;
	private PersistenceModelNavigator navigator;

    public PersistenceModelTree(WorkbenchManager manager, PersistenceModelNavigator navigator ) {
        super(manager);
        this.navigator = navigator;
        // Drops are accepted both onto a node and between nodes.
        setDropMode(DropMode.ON_OR_INSERT);
        // Tooltips from the renderer only appear once the tree is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Both focus changes repaint the whole tree, so every cell is redrawn in the new focus
        // state.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent arg0) {
                PersistenceModelTree.this.repaint();
            }
            public void focusLost(FocusEvent arg0) {
                PersistenceModelTree.this.repaint();                
            }
        });
        
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
        		// getRowForLocation gives -1 for a press outside every row, and such presses are
        		// ignored.
        		int selRow = PersistenceModelTree.this.getRowForLocation(e.getX(), e.getY());
        		if(selRow >= 0){
        		    // check if within buttons bounds
            		TreePath selPath = PersistenceModelTree.this.getPathForLocation( e.getX(),e. getY() );
            		Rectangle pathBounds = PersistenceModelTree.this.getUI().getPathBounds( PersistenceModelTree.this, selPath );
            		boolean rowSelected = PersistenceModelTree.this.isRowSelected( selRow );
            		boolean expanded = PersistenceModelTree.this.isExpanded( selRow );
            		boolean leaf = PersistenceModelTree.this.getModel().isLeaf( selPath.getLastPathComponent() );
            		// The renderer component only stamps the cell and is not part of the tree's
            		// hierarchy, so it has no size or layout until the next lines give it one.
            		Component c = PersistenceModelTree.this.getCellRenderer().getTreeCellRendererComponent(PersistenceModelTree.this, selPath.getLastPathComponent(), rowSelected, expanded, leaf, selRow, false );
            		// A component that is itself the renderer gets no button hit test.
            		if(c instanceof TreeCellRenderer ){
            		    return;
            		}
            		c.setBounds( 0, 0, pathBounds.width, pathBounds.height );
            		validateTree( (Container) c );
            		// Converts to cell-local coordinates: a press at x=130 on a path whose bounds
            		// start at x=100 is tested at x=30 inside the component.
            		int x= e.getX() - pathBounds.x;
            		int y= e.getY() - pathBounds.y;
            		Component deepestComponentAt = SwingUtilities.getDeepestComponentAt( c, x, y );
        		    // was a button clicked?
            		if(deepestComponentAt instanceof JButton){
            		    ((JButton) deepestComponentAt).doClick();
            		}        		    
        		}
            }
        });
        
    }

    /**
     * Lays out the parent, then each child recursively, then the parent again so it sees the
     * children's sizes; every child is cast to Container, as Swing components are.
     */
    public void validateTree( Container c ) {
        c.doLayout();
        for(int i=0; i < c.getComponentCount(); i++){
            validateTree((Container) c.getComponent( i ));
        }
        c.doLayout();
    }

    
    @Override
    public boolean isPathEditable( TreePath treePath ) {
        // Assumes every node in this tree is a PersistenceStructureNode.
        PersistenceStructureNode node = (PersistenceStructureNode) treePath.getLastPathComponent();
        // don't allow renaming of recycle bins, recycled objects or persistence models
        if( node.get() instanceof RecycleBin ||  PersistenceUtil.isRecycled( node.get() ) || node.get() instanceof PersistenceModel ){
            return false;
        }
        return super.isPathEditable( treePath );
    }

    /**
     * Returns false for an empty or null selection, and true only if no selected node rejects the
     * action. Because the delete check sits inside the loop, delete is settled at the first node
     * by the navigator. For a selection of a model plus a folder, paste passes but copy fails at
     * the model.
     */
    public boolean canDoClipOperation(String action) {
    	PersistenceStructureNode[] nodes = navigator.getSelectedNodes( true );
    	if(nodes == null || nodes.length == 0){
            return false;
        }
        for (int i = 0; i < nodes.length; i++) {
            PersistenceStructureNode node =  nodes[i];
            if(ClipBoardSupport.isDelete(action)){
                return navigator.canDeleteSelection();
            }
			// reject recycle bins
			if(node.get() instanceof RecycleBin){
			    return false;
			}
			// recycled objects only allow cut
            if(PersistenceUtil.isRecycled(node.get())){
                if(ClipBoardSupport.isCut(action)){
                    return true;
                }
                return false;
            }
			// reject cut and copy of persistence models
			if(node.get() instanceof PersistenceModel){
                if(ClipBoardSupport.isCut(action) || ClipBoardSupport.isCopy(action) ){
                    return false;
                }
            }
		}
		return true;
    }

	public void deleteSelection() {
		navigator.deleteSelection();
	}

    /**
     * Fires a cell renderer property change and invalidates the tree.
     */
    void fireCellRendererChanged(){
        // Passing null as the old value makes the change event fire even if the renderer object
        // itself is unchanged.
        firePropertyChange( "cellRenderer", null, cellRenderer );
        invalidate();
    }
}
