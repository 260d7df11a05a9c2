/*
 * Lets the user pick a background color for the subtree below an internal node, records the change
 * as an undoable edit on the tree, and shows the current color as an icon. execute reads the
 * editor's color, opens a color chooser, applies the choice and posts
 * SetSubtreeBackGroundColorUndo holding the old and new colors. A custom icon is built only when a
 * color is already set, and it reads the editor's color each time it paints.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SetSubtreeBackgroundColorAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private final TreeEditorIF editor;
    private final PhyloNode node;

    public SetSubtreeBackgroundColorAction(TreeEditorIF editor, PhyloNode node) {
        this.editor = editor;
        this.node = node;
        // Leaves have no subtree, so the action is disabled for them.
        if (node.isLeaf()) {
            setEnabled(false);
        }
    }

    @Override
    public String getName() {
        return "Set Subtree Background Color";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "SetSubtreeColorAction";
    }

    protected void execute(ActionEvent e) {
        Color currentColor = editor.getSubtreeColor(node);
        // White is only the chooser's starting color; the real previous value is read again later
        // so it can be null.
        if (currentColor==null) currentColor = Color.WHITE;
        Color newColor = JColorChooser.showDialog(editor.getGraphicsEditor().getComponent(), "Choose background color for subtree", currentColor);
        // A null result means the chooser was cancelled, so nothing changes and no edit is posted.
        if (newColor!=null) {
            // oldColor may be null when no color was set, in which case undo sets the color back
            // to null.
            Color oldColor = editor.getSubtreeColor(node);
            editor.setSubtreeColor(node, newColor);
            // The color is applied first; the posted edit only replays old or new colors on undo
            // and redo.
            editor.getTree().postEdit(new SetSubtreeBackGroundColorUndo(editor, node, oldColor, newColor));
        }
    }

    private static class SetSubtreeBackGroundColorUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = 7931433665219303580L;
        private final TreeEditorIF editor;
        private final PhyloNode node;
        private final Color oldColor;
        private final Color newColor;

        public SetSubtreeBackGroundColorUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, Color newColor) {
            super(editor.getTree());
            this.editor = editor;
            this.node = node;
            this.oldColor = oldColor;
            this.newColor = newColor;
        }

        protected void performUndo() throws CannotUndoException {
            editor.setSubtreeColor(node, oldColor);
        }

        protected void performRedo() throws CannotRedoException {
            editor.setSubtreeColor(node, newColor);
        }
    }
    
    @Override
    public ClcIcon createIcon() {
        Color subtreeColor = editor.getSubtreeColor(node);
        // With no color set, the action's default icon is used.
        if (subtreeColor==null) return super.createIcon();
        return new SimpleClcIcon(new Icon() {
            

            @Override
            public void paintIcon(Component arg0, Graphics g, int x, int y) {
                // The color is read again on every paint, so a color cleared later paints nothing
                // in the 10 by 10 square.
                Color currentColor = editor.getSubtreeColor(node);
                if (currentColor!=null) {
                    Color oldColor = g.getColor();
                    g.setColor(currentColor);
                    g.fillRect(x, y, getIconWidth(), getIconHeight());
                    g.setColor(oldColor);
                }
            }
            
            @Override
            public int getIconWidth() {
                return 10;
            }
            
            @Override
            public int getIconHeight() {
                return 10;
            }
        });
    }
}
