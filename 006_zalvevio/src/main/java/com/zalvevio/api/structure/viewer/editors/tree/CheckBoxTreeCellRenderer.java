/*
 * Draws each JTree row as a panel: on the west an icon panel with an optional tri-state check box
 * and a folder or custom icon, and in the center the label from a stock DefaultTreeCellRenderer.
 * The check box state comes from Object3DNode.getState(). The root and its direct children get no
 * check box. Non-leaf rows deeper than that get a "[visible/total]" suffix, counted by two
 * recursive walks over the tree model. One panel, check box and icon panel are shared by all rows
 * and rebuilt on each call, so nothing from a previous row may be relied on.
 */
package com.zalvevio.api.structure.viewer.editors.tree;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CheckBoxTreeCellRenderer extends JPanel implements TreeCellRenderer {

    private static final Icon ICON_OPEN = new DefaultClcIcon("navigator/folder_open_flat");

    private static final Icon ICON_CLOSE = new DefaultClcIcon("navigator/folder_closed_flat");

    private static final long serialVersionUID = 1L;

    private final TripleStateCheckBox checkBox = new TripleStateCheckBox();

    private final JPanel iconPanel = new JPanel();

    private final DefaultTreeCellRenderer delegateRenderer = new DefaultTreeCellRenderer() {

        private static final long serialVersionUID = 1L;

        // Fixed margin added to the label's preferred width: 40 on Linux and 4 elsewhere. A label
        // that wants 100 wide reports 140 on Linux and 104 otherwise.
        private final int extraWidth = Platform.isLinux() ? 40 : 4;

        @Override
        public Dimension getPreferredSize() {
            Dimension preferredSize = super.getPreferredSize();

            return new Dimension(preferredSize.width+extraWidth, preferredSize.height);
        }
    };

    public CheckBoxTreeCellRenderer() {
        setLayout(new BorderLayout());
        setOpaque(false);
        checkBox.setOpaque(false);

        // The delegate's own icons are cleared so its label shows only text; the icon for the row
        // is drawn in iconPanel instead.
        delegateRenderer.setOpenIcon(null);
        delegateRenderer.setClosedIcon(null);
        delegateRenderer.setLeafIcon(null);

        iconPanel.setOpaque(false);
        iconPanel.setLayout(new BorderLayout());
    }

    /**
     * Counts the leaves under path whose Object3D is visible; inner nodes add only their leaves'
     * counts, and a leaf that is not an Object3DNode counts 0. For a folder holding leaves A
     * (visible) and B (hidden) and a subfolder with C (visible), the result is 2.
     */
    private int selectedChildren(JTree tree, TreePath path) {
        Object node = path.getLastPathComponent();

        int childCount = tree.getModel().getChildCount(node);

        int selected = 0;
        if (childCount != 0) {
            for (int i = 0; i < childCount; i++) {
                Object childNode = tree.getModel().getChild(node, i);

                selected += selectedChildren(tree, path.pathByAddingChild(childNode));
            }
        } else {
            if (node instanceof Object3DNode) {
                return ((Object3DNode) node).getObject3D().isVisible() ? 1 : 0;
            }
        }

        return selected;
    }

    /**
     * Counts every leaf under path through the model, whether expanded or not, and a leaf path
     * counts itself as 1. For the folder example above the result is 3, so the suffix reads
     * "[2/3]".
     */
    private int children(JTree tree, TreePath path) {
        Object node = path.getLastPathComponent();

        int childCount = tree.getModel().getChildCount(node);

        int selected = 0;
        if (childCount != 0) {
            for (int i = 0; i < childCount; i++) {
                Object childNode = tree.getModel().getChild(node, i);

                selected += children(tree, path.pathByAddingChild(childNode));
            }
        } else {
            return 1;
        }

        return selected;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // The delegate is called first so it sets the text, colours and focus look for value; the
        // component it returns is the delegate itself, a JLabel, which the suffix code below casts
        // to.
        Component renderer = delegateRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
                hasFocus);

        boolean showCheckbox = true;
        Icon icon = null;
        // Custom nodes supply their own icons, falling back to the folder icons only for non-leaf
        // rows; a custom leaf with no leaf icon and any plain leaf get no icon.
        if (value instanceof CustomObject3DNode) {
            CustomObject3DNode customNode = (CustomObject3DNode) value;
            if (leaf) {
                if (customNode.getLeafIcon() != null) {
                    icon = customNode.getLeafIcon();
                }
            } else {
                if (expanded) {
                    if (customNode.getOpenIcon() != null) {
                        icon = customNode.getOpenIcon();
                    } else {
                        icon = ICON_OPEN;
                    }
                } else {
                    if (customNode.getClosedIcon() != null) {
                        icon = customNode.getClosedIcon();
                    } else {
                        icon = ICON_CLOSE;
                    }
                }
            }
            showCheckbox = customNode.isCheckable();
        } else if (!leaf) {
            if (expanded) {
                icon = ICON_OPEN;
            } else {
                icon = ICON_CLOSE;
            }
        }

        // The path is looked up by row rather than taken from value. When it is null, the shared
        // check box keeps the state left by the previous row.
        TreePath path = tree.getPathForRow(row);
        if (path != null) {
            checkBox.setState(TripleStateCheckBox.State.SELECTED);
            Object o = path.getLastPathComponent();
            if (o instanceof Object3DNode) {
                checkBox.setState(((Object3DNode) o).getState());
            }
        }

        boolean rootNode = false;
        if (path != null) {
            // The root path has a count of 1 and its direct children have 2, so both count as root
            // rows here.
            rootNode = path.getPathCount() <= 2;
        }

        if (rootNode) {
            showCheckbox = false;
        }

        // The shared panels are cleared first; without this, components added for earlier rows
        // would pile up.
        removeAll();
        iconPanel.removeAll();
        if (showCheckbox) {
            iconPanel.add(checkBox, BorderLayout.WEST);
        }
        iconPanel.add(new JLabel(icon), BorderLayout.CENTER);

        add(iconPanel, BorderLayout.WEST);
        add(renderer, BorderLayout.CENTER);

        if (!rootNode && !leaf) {
            if (path != null) {
                int selectedCount = selectedChildren(tree, path);
                int childCount = children(tree, path);
                String suffix = "[" + selectedCount + "/" + childCount + "]";

                JLabel l = (JLabel) renderer;
                // The delegate sets the text again from value on each call, so appending here does
                // not stack suffixes from earlier calls.
                l.setText(l.getText() + " " + suffix);
            }
        }

        return this;
    }

}
