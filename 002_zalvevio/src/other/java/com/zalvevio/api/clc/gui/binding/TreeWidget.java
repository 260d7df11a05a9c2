/*
 * Wraps a JTree as a widget whose tree model and selection model can be swapped through two
 * properties, and which reports user activation to registered node listeners. The constructor
 * configures the tree with a hidden root, root handles and angled lines. A double-click on a row
 * sends that row's path to each listener as a node activation. Pressing Enter sends the current
 * model and selection model as a selection activation. Setting either property replaces the
 * matching model on the tree.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.clc.gui.events.TreeNodeListener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Bound tree.
 */
public class TreeWidget extends AbstractWidget{

	/**
	 * Create a binding
	 * @param wid id
	 * @param treeModel tree model
	 * @param selectionModel selection model
	 * @return tree widget
	 */
	public static final TreeWidget create( WidgetId wid, TreeModel treeModel, TreeSelectionModel selectionModel ){
		// A null renderer makes the constructor install a default renderer with no leaf, open or
		// closed icons.
		return new TreeWidget(wid,treeModel,selectionModel,null);
	}

	/**
	 * Create a binding
	 * @param wid id
	 * @param treeModel tree model
	 * @param renderer node renderer
	 * @return widget
	 */
	public static final TreeWidget create( WidgetId wid, TreeModel treeModel, TreeSelectionModel selectionModel, TreeCellRenderer renderer ){
		return new TreeWidget(wid,treeModel,selectionModel,renderer);
	}
	
	/**
	 * the tree
	 */
	private JTree tree;

	/**
	 * The copy-on-write list lets a listener be added while an event is being dispatched; the
	 * running loop iterates over a snapshot and never sees the new entry.
	 */
	private final List<TreeNodeListener> nodeListeners = new CopyOnWriteArrayList<TreeNodeListener>();

	private final Property<TreeSelectionModel> treeSelectionModelProperty; 
	private final Property<TreeModel> treeModelProperty; 

	/**
	 * Create
	 * @param wid
	 * @param treeModel
	 * @param selectionModel
	 */
	private TreeWidget( WidgetId wid, TreeModel treeModel, TreeSelectionModel selectionModel, TreeCellRenderer nodeRenderer ) {
		super(wid);
		tree = new JTree(treeModel);
		tree.setRootVisible(false);
		tree.setModel(treeModel);
		tree.setSelectionModel(selectionModel);
		tree.setShowsRootHandles(true);
		tree.putClientProperty("JTree.lineStyle", "Angled");

		// Only the default renderer has its icons cleared; a renderer passed in by the caller is
		// used unchanged.
		if( nodeRenderer==null ){
			nodeRenderer = new DefaultTreeCellRenderer(); 
			((DefaultTreeCellRenderer)nodeRenderer).setLeafIcon( null );
			((DefaultTreeCellRenderer)nodeRenderer).setOpenIcon( null );
			((DefaultTreeCellRenderer)nodeRenderer).setClosedIcon( null );
		}
		tree.setCellRenderer(nodeRenderer);

		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

				// We are only interested in double-clicks
				if( e.getClickCount() != 2 ){
					return;
				}

				// The path is null when the click hits no row, such as empty space below the last
				// node, so that double-click is ignored.
				TreePath tp = tree.getPathForLocation(e.getX(),e.getY());
				if( tp==null ){
					return;
				}
				for( TreeNodeListener nodeListener : nodeListeners ){
					nodeListener.nodeActivated(tp);
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {   
				// The Enter key arrives as the typed character '\n'. Listeners get the whole
				// selection model rather than one path, so they can handle several selected rows.
				if (e.getKeyChar() == '\n') {
					for( TreeNodeListener nodeListener : nodeListeners ){
						nodeListener.selectionActivated( tree.getModel(), tree.getSelectionModel() );
					}
				}   
			}   
		});

		tree.setName(wid.id);
		registerComponent(tree);
		tree.setSelectionModel(selectionModel);

		// Both properties start with the constructor's models, so their values match the tree
		// until one of them is set.
		treeModelProperty = new DefaultProperty<TreeModel>("tree model",TreeModel.class,treeModel);
		treeSelectionModelProperty = new DefaultProperty<TreeSelectionModel>("tree selection",TreeSelectionModel.class,selectionModel);

		// Update tree model on changes
		treeModelProperty.addChangeListener(new ChangeListener() {
			public void stateChanged( ChangeEvent changeEvent) {
				tree.setModel(treeModelProperty.getValue());
			}
		});

		// Update tree selection model on changes
		treeSelectionModelProperty.addChangeListener(new ChangeListener() {
			public void stateChanged( ChangeEvent changeEvent) {
				tree.setSelectionModel(treeSelectionModelProperty.getValue());
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return tree;
	}

	public Property<TreeSelectionModel> getTreeSelectionModelProperty() {
		return treeSelectionModelProperty;
	}

	public Property<TreeModel> getTreeModelProperty() {
		return treeModelProperty;
	}

	/**
	 * A listener added twice is stored twice and is notified twice for each event. Listeners are
	 * notified in the order they were added.
	 */
	public void addNodeListener( TreeNodeListener listener ){
		nodeListeners.add(listener);
	}
}
