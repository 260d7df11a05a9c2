/*
 * Wraps a JTree with its root hidden and reports activation to registered TreeNodeListeners.
 * Double-clicking a row sends that row's path, and Enter sends the tree's current model and
 * selection model. The tree model and selection model are also held in properties whose changes
 * are pushed into the tree; changes flow only from the properties into the tree.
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

public class TreeWidget extends AbstractWidget {
    
    public static final TreeWidget create(WidgetId wid, TreeModel treeModel, TreeSelectionModel treeSelectionModel) {
        return new TreeWidget(wid, treeModel, treeSelectionModel, null);
    }
    
    public static final TreeWidget create(WidgetId wid, TreeModel treeModel, TreeSelectionModel treeSelectionModel, TreeCellRenderer treeCellRenderer) {
        return new TreeWidget(wid, treeModel, treeSelectionModel, treeCellRenderer);
    }
    
    private JTree tree;
    /**
     * Copy-on-write, so a listener can be added while another event's notification loop is
     * running.
     */
    private final List<TreeNodeListener> nodeListeners = new CopyOnWriteArrayList<TreeNodeListener>();
    
    
    private final Property<TreeSelectionModel> treeSelectionModelProperty;
    private final Property<TreeModel> treeModelProperty;
    

    private TreeWidget(WidgetId wid, TreeModel treeModel, TreeSelectionModel treeSelectionModel, TreeCellRenderer treeCellRenderer) {
        super(wid);
        tree = new JTree(treeModel);
        // With the root hidden, root handles keep top-level nodes expandable.
        tree.setRootVisible(false);
        tree.setModel(treeModel);
        tree.setSelectionModel(treeSelectionModel);
        tree.setShowsRootHandles(true);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        // When no renderer is given, the default renderer has no leaf, open or closed icons, so
        // rows show text only.
        if (treeCellRenderer == null) {
            final DefaultTreeCellRenderer defaultTreeCellRenderer = new DefaultTreeCellRenderer();
            defaultTreeCellRenderer.setLeafIcon(null);
            defaultTreeCellRenderer.setOpenIcon(null);
            defaultTreeCellRenderer.setClosedIcon(null);
            treeCellRenderer = defaultTreeCellRenderer;
        }
        tree.setCellRenderer(treeCellRenderer);
        tree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks are ignored; only the second click of a double-click triggers
                // activation.
                if (e.getClickCount() != 2) {
                    return;
                }
                // A click off any row gives a null path, and no listener is called.
                final TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                if (selPath != null) {
                    for (TreeNodeListener listener : nodeListeners) {
                        listener.nodeActivated(selPath);
                    }
                }
            }

        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Fires on each typed Enter whether or not anything is selected; listeners get the
                // models and read the selection themselves.
                if (e.getKeyChar() == '\n') {
                    for (TreeNodeListener listener : nodeListeners) {
                        listener.selectionActivated(tree.getModel(), tree.getSelectionModel());
                    }
                }
            }
        });
        tree.setName(wid.id);
        registerComponent(this.tree);
        tree.setSelectionModel(treeSelectionModel);
        
        // Each property starts with the model passed in, so reading it before any change gives the
        // tree's current model.
        this.treeModelProperty = new DefaultProperty<TreeModel>("tree model", TreeModel.class, treeModel);
        this.treeSelectionModelProperty = new DefaultProperty<TreeSelectionModel>("tree selection", TreeSelectionModel.class, treeSelectionModel);
        
        
        // Setting either property swaps the matching model in the tree at once.
        this.treeModelProperty.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                tree.setModel(treeModelProperty.getValue());
            }
            
        });

        this.treeSelectionModelProperty.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                tree.setSelectionModel(treeSelectionModelProperty.getValue());
            }
        });
        
        
        
    }
    
    @Override
    public JComponent getComponent() {
        return this.tree;
    }

    public Property<TreeSelectionModel> getTreeSelectionModelProperty() {
        return treeSelectionModelProperty;
    }
    
    public Property<TreeModel> getTreeModelProperty() {
        return treeModelProperty;
    }

    public void addNodeListener(final TreeNodeListener listener) {
        nodeListeners.add(listener);
    }

}
