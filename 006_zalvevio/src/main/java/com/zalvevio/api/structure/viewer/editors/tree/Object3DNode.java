/*
 * Tree node around an Object3D that must not be null, shown by the object's display name. getState
 * derives a tri-state value from visibility: a leaf maps straight from isVisible(), and an inner
 * node takes the common state of its Object3DNode children.
 */
package com.zalvevio.api.structure.viewer.editors.tree;

import com.zalvevio.api.structure.viewer.objects.Object3D;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class Object3DNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private final Object3D object3D;

    public Object3DNode(Object3D object3D) {
        if (object3D == null) {
            throw new IllegalArgumentException("object3D must be non-zero");
        }

        this.object3D = object3D;
    }

    public Object3D getObject3D() {
        return object3D;
    }

    public TripleStateCheckBox.State getState() {
        if (object3D == null) {
            return TripleStateCheckBox.State.NOT_SELECTED;
        }
        if (getChildCount() == 0) {
            return object3D.isVisible() ? TripleStateCheckBox.State.SELECTED : TripleStateCheckBox.State.NOT_SELECTED;
        }

        // Children are compared in order, and the loop stops at the first mismatch. For children
        // SELECTED then NOT_SELECTED the result is PARTIAL_SELECTED. If no child is an
        // Object3DNode, s stays null and is returned; the check box model treats null as partial.
        // Each child's state is computed recursively, so one call walks the whole subtree.
        TripleStateCheckBox.State s = null;
        for (int i = 0; i < getChildCount(); i++) {
            TreeNode c = getChildAt(i);
            if (c instanceof Object3DNode) {
                Object3DNode childNode = (Object3DNode) c;
                if (s == null) {
                    s = childNode.getState();
                } else if (s != childNode.getState()) {
                    return TripleStateCheckBox.State.PARTIAL_SELECTED;
                }
            }
        }

        return s;
    }

    @Override
    public String toString() {
        return object3D == null ? "null" : object3D.getDisplayName();
    }
}
