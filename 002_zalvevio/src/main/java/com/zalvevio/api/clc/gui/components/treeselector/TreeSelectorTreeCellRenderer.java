/*
 * Draws the selector's tree cells with no icons: leaf nodes of the selector's leaf type are shown
 * bold, in black while their item is not yet picked and in a lighter gray once the model reports
 * it selected; all other nodes use a plain font.
 */
package com.zalvevio.api.clc.gui.components.treeselector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Tree selector version of the tree cell renderer.
 * This shows leaf items in bold, black when enabled and light gray when already picked.
 */
public class TreeSelectorTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Returning null here and from the open and closed icon getters leaves every row without an
     * icon.
     */
    @Override
    public Icon getLeafIcon() {
        return null;
    }

    @Override
    public Icon getOpenIcon() {
        return null;
    }

    @Override
    public Icon getClosedIcon() {
        return null;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                hasFocus);
        if (value instanceof TreeSelectorLeafTreeNode<?>) {
            // Set after the superclass call so it overrides the selection colors that call
            // applied.
            c.setForeground(((TreeSelectorLeafTreeNode<?>) value).isEnabled() ? Color.BLACK
                    : Color.GRAY.brighter());
            c.setFont(this.getFont().deriveFont(Font.BOLD));
        } else {
            // The plain reset is needed because the renderer reuses one component for all rows, so
            // a previous leaf's bold font would otherwise carry over.
            c.setFont(this.getFont().deriveFont(Font.PLAIN));
        }
        return c;
    }
}
