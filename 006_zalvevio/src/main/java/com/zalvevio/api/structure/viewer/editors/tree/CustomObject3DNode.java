/*
 * Object3DNode that carries its own open, closed and leaf icons and a flag for whether its row
 * shows a check box; CheckBoxTreeCellRenderer reads these when it chooses a row's icon.
 */
package com.zalvevio.api.structure.viewer.editors.tree;

import com.zalvevio.api.structure.viewer.objects.Object3D;

import javax.swing.Icon;

public class CustomObject3DNode extends Object3DNode {

    private static final long serialVersionUID = 1L;

    private Icon openIcon;

    private Icon closeIcon;

    private Icon leafIcon;

    /**
     * Even when true, the renderer hides the check box on the root and its direct children.
     */
    private boolean isCheckable;

    public CustomObject3DNode(Object3D object3d, Icon openIcon, Icon closeIcon, Icon leafIcon, boolean isCheckable) {
        super(object3d);

        this.openIcon = openIcon;
        this.closeIcon = closeIcon;
        this.leafIcon = leafIcon;
        this.isCheckable = isCheckable;
    }

    public Icon getOpenIcon() {
        return openIcon;
    }

    public Icon getClosedIcon() {
        return closeIcon;
    }

    public Icon getLeafIcon() {
        return leafIcon;
    }

    public boolean isCheckable() {
        return this.isCheckable;
    }

}
