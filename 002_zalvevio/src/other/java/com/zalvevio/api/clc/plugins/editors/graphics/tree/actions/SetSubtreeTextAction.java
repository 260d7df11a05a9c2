/*
 * Shows a modal dialog for editing the label and colour of the subtree rooted at one tree node,
 * and paints the action icon in that colour. The dialog reads the current text and colour from the
 * editor's node layout model and stores them in the action's fields. On confirm it writes the new
 * values back and posts an undoable edit that holds both old and new values. Undo and redo write
 * the stored colour and text back to the same model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.SimpleClcIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SetSubtreeTextAction extends DefaultClcAction {

    private static final long serialVersionUID = -5939797838759675551L;
    private final TreeEditorIF editor;
    private final PhyloNode node;
    /**
     * Set by the dialog constructor before it is shown and read by confirmPressed to build the
     * undo edit, so each execute refreshes them.
     */
    public String oldLabel;
    public Color prevColor;

    public SetSubtreeTextAction(TreeEditorIF editor, PhyloNode node) {
	this.editor = editor;
	this.node = node;
	// Leaf nodes have no subtree, so the action stays disabled for them.
	if (node.isLeaf()) {
	    setEnabled(false);
	}
    }

    @Override
    public String getName() {
	return "Set Subtree Label";
    }

    @Override
    public double getVersion() {
	return 1.0;
    }

    @Override
    public String getClassKey() {
	return "SetSubtreeTextAction";
    }

    @Override
    protected void execute(ActionEvent e) {
	// The dialog is modal and makes itself visible in its constructor, which therefore returns
	// only after Set or Cancel; dispose then closes it in either case.
	new BootLabelDialog().dispose();
    }

    private class BootLabelDialog extends ClcDialog {

	private static final long serialVersionUID = -1155018941604311833L;
	protected JTextField nodeLabelField;
	protected ColorPickerLabel colorPick;

	public BootLabelDialog() {
	    super(editor.getGraphicsEditor().getManager().getCurrentMainFrame(), "Set", "Cancel", null);
	    setTitle("Set subtree label");
	    JPanel panel = new JPanel();
	    panel.setLayout(new GridBagLayout());
	    String label = "Label";
	    JLabel nodeLabel = new JLabel(label);
	    nodeLabelField = new JTextField();
	    nodeLabelField.setPreferredSize(new Dimension(400, 20));
	    GridBagConstraints constraints = new GridBagConstraints();
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0;
	    panel.add(nodeLabel, constraints);
	    constraints.gridwidth = GridBagConstraints.REMAINDER;
	    panel.add(nodeLabelField, constraints);

	    // colors
	    prevColor = editor.getNodeLayoutModel().getSubtreeTextColor(node);
	    // A null colour means none is set; the picker starts at black, but prevColor keeps the
	    // null so an undo restores "no colour".
	    colorPick = new ColorPickerLabel(prevColor == null ? Color.BLACK : prevColor, "Choose the subtree line color", manager);
	    JPanel compponent = createColorComponent(colorPick, new JLabel("Line color"));
	    panel.add(new JLabel(" "), constraints);
	    panel.add(compponent, constraints);

	    setComponent(panel);

	    String text = editor.getNodeLayoutModel().getSubtreeText(node);
	    nodeLabelField.setText(text == null ? "" : text);
	    // oldLabel keeps the raw model value, possibly null, while the field shows an empty
	    // string, so undo restores null rather than an empty label.
	    oldLabel = text;
	    getRootPane().setDefaultButton(getConfirmButton());
	    pack();
	    // Modality must be set before setVisible, otherwise setVisible would return at once and
	    // execute would dispose the dialog while it is open.
	    setModal(true);
	    setLocationRelativeTo(editor.getGraphicsEditor().getScrollPane());
	    setVisible(true);
	}

	private JPanel createColorComponent(ColorPickerLabel colorPick, JLabel text) {
	    JPanel compo = new JPanel();
	    // The colour swatch gets a fixed 25x15 cell with a 5-pixel right gap and no stretch, while
	    // the text label in column 1 takes all remaining width.
	    GridBagConstraints cons = new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
	    colorPick.setText("");
	    colorPick.setPreferredSize(new Dimension(25, 15));
	    compo.setLayout(new GridBagLayout());
	    cons.gridx = 0;
	    cons.weightx = 0.0;
	    cons.fill = GridBagConstraints.NONE;
	    compo.add(colorPick, cons);
	    cons.gridx = 1;
	    cons.fill = GridBagConstraints.HORIZONTAL;
	    cons.weightx = 1.0;
	    cons.insets = new Insets(0, 0, 0, 0);
	    compo.add(text, cons);

	    return compo;
	}

	@Override
	protected void confirmPressed() {
	    super.confirmPressed();

	    String text = nodeLabelField.getText();
	    // An empty field stores an empty string, not null; the colour from the picker is written
	    // even if the user never changed it.
	    editor.getNodeLayoutModel().setSubtreeText(node, text);
	    Color c = colorPick.getColor();
	    editor.getNodeLayoutModel().setSubtreeTextColor(node, c);

	    // The edit pairs the values captured when the dialog opened with the ones just written, so
	    // one undo reverts both label and colour together.
	    editor.getTree().postEdit(new SetSubtreeTextUndo(editor, node, prevColor, c, oldLabel, text));
	}

	@Override
	protected void cancelPressed() {
	    super.cancelPressed();

	    dispose();
	}
    }

    /**
     * Holds both before and after values of the subtree text and colour; undo and redo each write
     * the colour first, then the text, to the node layout model.
     */
    private static class SetSubtreeTextUndo extends ClcUndoableEdit {

	private static final long serialVersionUID = -1673835291991520793L;
	private final TreeEditorIF editor;
	private final PhyloNode node;
	private final Color oldColor, newColor;
	private String oldText;
	private String newText;

	public SetSubtreeTextUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, Color newColor, String oldText, String newText) {
	    super(editor.getTree());
	    this.editor = editor;
	    this.node = node;
	    this.oldColor = oldColor;
	    this.newColor = newColor;
	    this.oldText = oldText;
	    this.newText = newText;
	}

	@Override
	protected void performUndo() throws CannotUndoException {
	    editor.getNodeLayoutModel().setSubtreeTextColor(node, oldColor);
	    editor.getNodeLayoutModel().setSubtreeText(node, oldText);
	}

	@Override
	protected void performRedo() throws CannotRedoException {
	    editor.getNodeLayoutModel().setSubtreeTextColor(node, newColor);
	    editor.getNodeLayoutModel().setSubtreeText(node, newText);
	}
    }

    @Override
    public ClcIcon createIcon() {
	// Which icon to use is decided once, when the icon is created; the custom icon reads the
	// colour again on every paint and draws nothing if it has since been cleared.
	if (editor.getNodeLayoutModel().getSubtreeTextColor(node) == null) {
	    return super.createIcon();
	} else {
	    return new SimpleClcIcon(new Icon() {

		@Override
		public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
		    Color subtreeTextColor = editor.getNodeLayoutModel().getSubtreeTextColor(node);
		    if (subtreeTextColor != null) {
			Color oldColor = g.getColor();
			g.setColor(subtreeTextColor);
			// Fills the whole 10x10 icon area, then restores the Graphics colour so later painting
			// with the same context is unaffected.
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
}
