/*
 * Renders tree nodes with white text when selected and black otherwise, and uses the look-and-feel
 * selection background only while the tree has focus, falling back to a fixed inactive color
 * otherwise.
 */
package com.zalvevio.api.free.gui.tree;

import com.zalvevio.api.free.gui.CLCStyles;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 *
 * The default tree renderer
 */
public class DefaultClcTreeCellRenderer extends DefaultTreeCellRenderer
{
    private static final long serialVersionUID = -3534422528393655564L;

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // The superclass sets text, icon and default colors, so the color overrides below must
        // follow this call or be overwritten.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (sel)
            setForeground(Color.white);
        else
            setForeground(Color.black);

        if (tree.hasFocus())
        {
            // copy the look and feel selection color into a plain Color
            int rgb = UIManager.getColor("Tree.selectionBackground").getRGB();
            setBackgroundSelectionColor(new Color(rgb));
        }
        else
            setBackgroundSelectionColor(CLCStyles.COLOR_TABLE_SELECTED_INACTIVE);
        // The same renderer instance is returned for every row, so each call must reset both
        // colors.
        return this;
    }
}
