/*
 * Shows the Object3D hierarchy of a World as a checkbox tree whose hidden root wraps the World,
 * and lets a press on a checkbox change the visibility of the objects below it. Nodes are found
 * and created by walking an object's parent chain down from the root, matching each level by
 * identity, and every insert or removal is reported to the DefaultTreeModel straight away.
 * Structure refreshes and row expansion are deferred to the Swing event thread, and top-level
 * nodes cannot be collapsed. An action handler must be attached before nodes are focused, because
 * focusing refreshes its panel's quick-style buttons.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.tree.CheckBoxTreeCellRenderer;
import com.zalvevio.api.structure.viewer.editors.tree.CustomObject3DNode;
import com.zalvevio.api.structure.viewer.editors.tree.Object3DNode;
import com.zalvevio.api.structure.viewer.editors.tree.TripleStateCheckBox;
import com.zalvevio.api.structure.viewer.objects.Container;
import com.zalvevio.api.structure.viewer.objects.CustomIconProvider;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.World;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ProjectTree extends JTree implements ClipComponent, MouseListener {

    public static final DataFlavor MOLECULE_LIST_FLAVOR = new DataFlavor(Project.class, "MoleculeProject");
    private static final long serialVersionUID = 1;
    private DefaultTreeModel treeModel;
    private Object3DNode top;
    private Project project;
    private ProjectTreeActionHandler actionHandler;
    /**
     * Nodes waiting for a batched nodeStructureChanged; while this set is non-empty, a refresh
     * task is already queued on the event thread.
     */
    private final Set<TreeNode> nodesNeedingUpdate = new HashSet<TreeNode>();
    /**
     * Width of a default checkbox; only presses within this many pixels of a row's left edge
     * toggle visibility.
     */
    private int hotspot = new JCheckBox().getPreferredSize().width;
    ProjectTree(DefaultTreeModel model, Object3DNode top) {
        super(model);
        setName("Project Tree");
        treeModel = model;
        this.top = top;
        setDragEnabled(false);
        setCellRenderer(new CheckBoxTreeCellRenderer());
        
        addMouseListener(this);
        setLargeModel(true);
        addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillExpand(TreeExpansionEvent e) {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
                // A path count of 2 means a child of the hidden root, so top-level nodes can never
                // be collapsed.
                if (e.getPath().getPathCount() == 2) {
                    throw new ExpandVetoException(e);
                }
            }
        });
        
        setRootVisible(false);

     
    }

    
    /**
     * Drops the model, root node, project and handler; afterwards, methods that use them, such as
     * focus or addNewObject, cannot be called.
     */
    public void cleanup() {
        removeAll();
        if (actionHandler != null) {
            actionHandler.cleanup();
        }
        treeModel = null;
        top = null;
        project = null;
        actionHandler = null;
    }

    public ProjectTreeActionHandler getActionHandler() {
        return actionHandler;
    }

    void setActionHandler(ProjectTreeActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    @Override
    public boolean canDoClipOperation(String actionID) {
        if (actionHandler == null) {
            return false;
        }
        return actionHandler.canDoClipOperation(actionID);
    }

    @Override
    public void deleteSelection() {
        if (actionHandler == null) {
            return;
        }
        actionHandler.deleteSelection();
    }

    /**
     * Collects object's ancestors up to the World, then goes back down from the root, reusing at
     * each level the node whose Object3D is the same instance and creating any that are missing,
     * and finally always creates a new node for object itself. Nothing checks for an existing node
     * of object, so a second call adds a second node. For C under B under the World, the stack
     * holds B then World; World is popped, B is found or created under top, and C is added under
     * B.
     */
    DefaultMutableTreeNode addNewObject(Object3D object, boolean setFocus) {
        // Find or create parents in tree
        Stack<Object3D> stack = new Stack<Object3D>();
        Object3D o = object;
        while (o.getParent() != null) {
            o = o.getParent();
            stack.push(o);
        }
        // Discards the outermost ancestor, which the root node already represents; object needs at
        // least one parent, or this pop fails on an empty stack.
        stack.pop();	// World

        Object3DNode node = top;

        while (!stack.isEmpty()) {
            Object3D obj = stack.pop();
            boolean found = false;
            for (int i = 0; i < node.getChildCount(); i++) {
                Object3DNode dmt = (Object3DNode) node.getChildAt(i);
                Object3D ob = dmt.getObject3D();
                if (ob == obj) {
                    node = dmt;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Creating node that did not already exist
                DefaultMutableTreeNode parent = node;
                node = createObjectNode(parent, obj);
                // When a new top-level node is the root's first child, the root's whole structure
                // is refreshed; when it joins existing top-level nodes, only the top-level rows
                // are expanded again.
                if (parent == top) {
                    if (parent.getChildCount() == 1) {
                        scheduleNodeStructureChanged(top);
                    } else {
                        scheduleExpandRows();
                    }
                }
            }
            assert node.getObject3D() == obj;
        }
        // Creating the leaf node explicitly specified by 'object'
        DefaultMutableTreeNode n = createObjectNode(node, object);
        if (setFocus) {
            focus(n);
        }
        return n;
    }
    
    /**
     * The first call queues one task, and later calls made before it runs only add their node, so
     * several changes share one pass that refreshes each node and then expands row 0; a null node
     * is ignored.
     */
    private void scheduleNodeStructureChanged(final TreeNode node) {
        if (node == null) {
            return;
        }
        // Pending nodes are collected and processed in one pass on the event thread
        if (nodesNeedingUpdate.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (TreeNode node : nodesNeedingUpdate) {
                        ((DefaultTreeModel) getModel()).nodeStructureChanged(node);
                    }
                    nodesNeedingUpdate.clear();
                    expandRow(0); //Force expanding of the tree
                }
            });
        }

        nodesNeedingUpdate.add(node);
    }

    /**
     * Returns false when no node represents object. Otherwise it removes that node and then prunes
     * each ancestor left without children, stopping at a node that still has children or at the
     * root, which has no parent and so is kept.
     */
    boolean removeObject(Object3D object) {

        DefaultMutableTreeNode node = findObject3D(object);
        if (node == null) {
            return false;
        }
        TreeNode parent = node.getParent();
        if (parent == null) {
            Logger.clcWarn("Project Tree contains no parent node");
            return false;
        }
        // The index must be read before removeFromParent, because nodesWereRemoved needs the
        // position the node had.
        int index = parent.getIndex(node);
        node.removeFromParent();
        ((DefaultTreeModel) getModel()).nodesWereRemoved(parent, new int[]{index}, new Object[]{node});
        
        //Remove parent nodes that no longer has any children
        while (parent.getChildCount() == 0 && parent instanceof DefaultMutableTreeNode) {
            TreeNode newParent = parent.getParent();
            if (newParent == null) break;
            
            int parentIndex = newParent.getIndex(parent);
            ((DefaultMutableTreeNode) parent).removeFromParent();
            ((DefaultTreeModel) getModel()).nodesWereRemoved(newParent, new int[]{parentIndex}, new Object[]{parent});
            parent = newParent;
        }        
        return true;
    }

    /**
     * Selects only this node and refreshes the quick-style buttons, which requires the action
     * handler to be set.
     */
    void focus(DefaultMutableTreeNode node) {
        TreePath tp = new TreePath(treeModel.getPathToRoot(node));
        setSelectionPath(tp);
        actionHandler.getPanel().updateQuickStyleButtons();

    }

    /**
     * Clear the selection and select all children of the given node.
     */
    void focusChildren(DefaultMutableTreeNode node) {
        TreePath tp = new TreePath(treeModel.getPathToRoot(node));
        setSelectionPath(null);
        Object n = tp.getLastPathComponent();
        int childCount = treeModel.getChildCount(n);
        for (int i = 0; i < childCount; i++) {
            Object child = treeModel.getChild(n, i);
            addSelectionPath(tp.pathByAddingChild(child));
        }
        actionHandler.getPanel().updateQuickStyleButtons();
    }

    /**
     * The same descent as addNewObject, but it creates nothing: the stack also holds object
     * itself, so the last match is object's own node. Any level with no identical Object3D gives
     * null, and an object with no parent yields the root node.
     */
    DefaultMutableTreeNode findObject3D(Object3D object) {
        Stack<Object3D> stack = new Stack<Object3D>();
        Object3D o = object;
        stack.push(o);
        while (o.getParent() != null) {
            o = o.getParent();
            stack.push(o);
        }
        stack.pop();	// World
        Object3DNode node = top;
        while (!stack.isEmpty()) {
            Object3D obj = stack.pop();
            boolean found = false;
            for (int i = 0; i < node.getChildCount(); i++) {
                Object3DNode dmt = (Object3DNode) node.getChildAt(i);
                if (dmt.getObject3D() == obj) {
                    node = dmt;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
            assert node.getObject3D() == obj;
        }
        return node;
    }

    /**
     * A CustomObject3DNode is built only when the object is a CustomIconProvider that reports
     * custom icons; otherwise a plain Object3DNode is built.
     */
    private Object3DNode createObjectNode(DefaultMutableTreeNode parent, Object3D obj) {
        Object3DNode tn = null;
        if (obj instanceof CustomIconProvider) {
            CustomIconProvider cip = (CustomIconProvider) obj;
            if (cip.providesCustomIcons()) {
                tn = new CustomObject3DNode(obj, cip.getOpenIcon(), cip.getCloseIcon(), cip.getLeafIcon(), cip.isCheckable());
            } else {
                tn = new Object3DNode(obj);
            }
        } else {
            tn = new Object3DNode(obj);
        }
        // Objects with order Integer.MAX_VALUE are appended; any other object goes after every
        // child whose order is at most its own. With children ordered 1, 3 and MAX_VALUE, a new
        // order 2 stops at index 1 because 3 > 2, and an equal order lands after the existing
        // equal ones.
        if (obj.getOrder() != Integer.MAX_VALUE) {	// Insert sorted by order
            int index = 0;
            int children = parent.getChildCount();
            for (int i = 0; i < children; i++) {
                Object3DNode c = (Object3DNode) parent.getChildAt(i);
                Object3D o = c.getObject3D();
                if (o.getOrder() > obj.getOrder()) {
                    break;
                }
                index = i + 1;
            }
            parent.insert(tn, index);
        } else {
            parent.add(tn);
        }
        // The index is read back because the append branch computes none; nodesWereInserted lets
        // the view show the new node.
        int index = parent.getIndex(tn);
        ((DefaultTreeModel) getModel()).nodesWereInserted(parent, new int[]{index});
        return tn;
    }

    /**
     * Replaces the root with a node for world and rebuilds the whole subtree from its children;
     * the final nodeStructureChanged resyncs the view after all the single-node insert events.
     */
    void setWorld(World world) {
        clearSelection();
        top = new Object3DNode(world);
        treeModel.setRoot(top);
        for (Object3D o : world.getChildren()) {
            addRecursive(top, o);
        }
        scheduleExpandRows();
        ((DefaultTreeModel) getModel()).nodeStructureChanged(top);
    }

    /**
     * Runs later on the event thread and expands each row whose path has two elements, meaning the
     * top-level nodes under the hidden root.
     */
    private void scheduleExpandRows() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int rows = getRowCount();
                for (int i = 0; i < rows; i++) {
                    if (getPathForRow(i).getPathCount() == 2) {
                        expandRow(i);
                    }
                }
            }
        });
    }

    private void addRecursive(DefaultMutableTreeNode node, Object3D obj) {
        DefaultMutableTreeNode tn = createObjectNode(node, obj);

        // Add children of containers recursively
        if (obj instanceof Container) {
            Container c = (Container) obj;
            for (Object3D o : c.getChildren()) {
                addRecursive(tn, o);
            }
        }
    }

    /**
     * Always reports no transfer handler, and being final, no subclass can change that; this goes
     * together with setDragEnabled(false) in the constructor.
     */
    @Override
    public final TransferHandler getTransferHandler() {
        return null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        TreePath path = getPathForLocation(me.getX(), me.getY());
        if (path == null) return;
        // A press to the right of the checkbox area is left to the tree's normal handling, and a
        // path count below 3 is the hidden root or a top-level node, neither of which has a
        // toggle.
        if (me.getX() > getPathBounds(path).x + hotspot) return;
        if (path.getPathCount() < 3) return;

        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (tn instanceof Object3DNode) {
            Object3DNode o3n = (Object3DNode) tn;
            // A node with children is handled as a group: if its state is NOT_SELECTED, every leaf
            // below it is shown, and in any other state every leaf below it is hidden; a leaf
            // simply flips its own object's visibility.
            if (o3n.getChildCount() > 0) {
                TripleStateCheckBox.State state = o3n.getState();
                if (state==TripleStateCheckBox.State.NOT_SELECTED) {
                    setVisibility(o3n, true);
                } else {
                    setVisibility(o3n, false);
                }
            }
            else {
                boolean b = o3n.getObject3D().isVisible();
                o3n.getObject3D().setVisible(!b);
            }        
            // Each ancestor up to the root is marked changed, so its checkbox is repainted to
            // reflect the new visibilities below it.
            TreeNode n = o3n;
            while (n != null) {
                ((DefaultTreeModel) getModel()).nodeChanged(n);  // Update current node
                n = n.getParent();	// Set triple state color for all parents
            }
        }
    }

    
    /**
     * Recurses down to the leaves and sets visibility only on their objects; inner nodes are only
     * marked changed, and children that are not Object3DNode are skipped.
     */
    private void setVisibility(Object3DNode n, boolean b) {
        if (n.getChildCount() > 0) {
            for (int i=0; i<n.getChildCount(); i++) {
                TreeNode c = n.getChildAt(i);
                if (c instanceof Object3DNode) setVisibility((Object3DNode)c,b);
            }
        } else {
            n.getObject3D().setVisible(b);
        }
        ((DefaultTreeModel) getModel()).nodeChanged(n);  // Update current node
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
