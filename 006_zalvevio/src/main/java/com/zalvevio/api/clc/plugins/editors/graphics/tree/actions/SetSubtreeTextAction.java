/*
 * Sets the label text and text colour of the subtree under a non-leaf node through a modal dialog,
 * writing both to the editor's node layout model. The dialog's constructor builds the form,
 * records the current label and colour in the outer action's fields oldLabel and prevColor, then
 * shows itself and blocks until closed. On Set, confirmPressed writes the new text and colour and
 * posts one undoable edit holding old and new values for both. The action's icon is a 10 by 10
 * swatch of the current text colour, or the default icon when none is set.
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
import java.awt.Component;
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

public class SetSubtreeTextAction extends DefaultClcAction
{
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;
	/**
	 * Both fields are written by the dialog constructor and read by confirmPressed; they keep the
	 * raw values, so null means nothing was set and undo restores null.
	 */
	public String oldLabel;
	public Color prevColor;

	public SetSubtreeTextAction(TreeEditorIF editor, PhyloNode node)
	{
		super();
		this.editor = editor;
		this.node = node;
		if(node.isLeaf())
		{
			setEnabled(false);
		}
	}

	public String getName()
	{
		return "Set Subtree Label";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "SetSubtreeTextAction";
	}

	protected void execute(ActionEvent e)
	{
		// the dialog is modal, so it has been closed when the constructor returns
		BootLabelDialog bootLabelDialog = new BootLabelDialog();
		// Disposing releases the dialog's window once it has closed.
		bootLabelDialog.dispose();
	}
	private class BootLabelDialog extends ClcDialog {

		private static final long serialVersionUID = -1155018941604311833L;
		protected JTextField nodeLabelField;
		protected ColorPickerLabel colorPick;
		
		public BootLabelDialog() {
			super(editor.getGraphicsEditor().getManager().getCurrentMainFrame(), "Set", "Cancel", null);

			// Create dialog
			setTitle("Set subtree label");
			JPanel nodeLabelPanel = new JPanel();
			nodeLabelPanel.setLayout(new GridBagLayout());

			String label = "Label";
			
			JLabel lbl = new JLabel(label);
			this.nodeLabelField = new JTextField();
			nodeLabelField.setPreferredSize(new Dimension(400, 20));
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			nodeLabelPanel.add(lbl, c);
			c.gridwidth = GridBagConstraints.REMAINDER; //end row
			nodeLabelPanel.add(this.nodeLabelField, c);

			// prevColor stays null when no colour is set; only the picker shows black in that
			// case.
			prevColor = editor.getNodeLayoutModel().getSubtreeTextColor(node);
			colorPick = new ColorPickerLabel(prevColor == null ? Color.BLACK
					: prevColor,
							"Choose the subtree line color", SetSubtreeTextAction.this.manager);
			
			JPanel colorPanel = createColorComponent(colorPick, new JLabel("Line color"));
			JLabel dummy = new JLabel(" ");
			// c still has gridwidth REMAINDER, so the blank label and the colour panel each take
			// their own full row below the text field, the blank one serving as a spacer.
			nodeLabelPanel.add(dummy, c);
			nodeLabelPanel.add(colorPanel, c);
			

			this.setComponent(nodeLabelPanel);
			String curLabel = editor.getNodeLayoutModel().getSubtreeText(node);
			// A null label appears as an empty field, while oldLabel keeps the null.
			this.nodeLabelField.setText(curLabel == null ? "" : curLabel);
			SetSubtreeTextAction.this.oldLabel = curLabel;
			
			
			
			// Pressing Enter in the dialog acts as Set.
			getRootPane().setDefaultButton(getConfirmButton());
			
			this.pack();
			// Modality is set before setVisible so that setVisible blocks and the constructor
			// returns only after the dialog has closed.
			this.setModal(true);
			this.setLocationRelativeTo(editor.getGraphicsEditor()
					.getScrollPane());
			this.setVisible(true);
			
		}
		
		/**
		 * Places the swatch at a fixed 25 by 15 in column 0 without stretching and gives column 1,
		 * the title, all extra width; the 5-pixel right inset separates the two and is reset to
		 * zero for the title.
		 */
		private JPanel createColorComponent(ColorPickerLabel colorLabel, JLabel title)
		{
			JPanel p = new JPanel();
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 5), 0, 0);
			colorLabel.setText(""); // the title is shown by a separate label
			colorLabel.setPreferredSize(new Dimension(25,15));

			p.setLayout(new GridBagLayout());
			gbc.gridx = 0;
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			p.add(colorLabel, gbc);

			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			p.add(title, gbc);

			return p;
		}
		
		protected void confirmPressed() {
			super.confirmPressed();

			// The text is stored as typed, so an empty field stores an empty string, not null.
			String newLabel = this.nodeLabelField.getText();
			editor.getNodeLayoutModel().setSubtreeText(node, newLabel);

			Color newColor = colorPick.getColor();

			editor.getNodeLayoutModel().setSubtreeTextColor(node, newColor);

			// One edit covers both text and colour, so a single undo reverts both.
			editor.getTree().postEdit(
					new SetSubtreeTextUndo(editor, node, prevColor,
							newColor, oldLabel, newLabel));
		}

		protected void cancelPressed() {
			super.cancelPressed();
			this.dispose();
		}
	
				

	}

	public ClcIcon createIcon()
	{
		if(editor.getNodeLayoutModel().getSubtreeTextColor(node) == null)
		{
			return super.createIcon();
		}
		else
		{
			return new SimpleClcIcon(new Icon()
			{

				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					Color color = editor.getNodeLayoutModel().getSubtreeTextColor(node);
					if(color != null)
					{
						Color oldColor = g.getColor();
						g.setColor(color);
						g.fillRect(x, y, getIconWidth(), getIconHeight());
						g.setColor(oldColor);
					}
				}

				public int getIconWidth()
				{
					return 10;
				}

				public int getIconHeight()
				{
					return 10;
				}
			});
		}
	}
	private static class SetSubtreeTextUndo extends ClcUndoableEdit
	{

		private static final long serialVersionUID = -1673835291991520793L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		private final Color oldColor;
		private final Color newColor;
		private String oldText;
		private String newText;

		public SetSubtreeTextUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, Color newColor, String oldText, String newText)
		{
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
			this.newColor = newColor;
			this.oldText = oldText;
			this.newText = newText;
		}

		/**
		 * Colour is restored before text, in the same order confirmPressed applied them.
		 */
		protected void performUndo() throws CannotUndoException
		{
			editor.getNodeLayoutModel().setSubtreeTextColor(node, oldColor);
			editor.getNodeLayoutModel().setSubtreeText(node, oldText);
		}

		protected void performRedo() throws CannotRedoException
		{
			editor.getNodeLayoutModel().setSubtreeTextColor(node, newColor);
			editor.getNodeLayoutModel().setSubtreeText(node, newText);
		}
	}
}
