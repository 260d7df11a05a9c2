/*
 * Lets the user pick a background colour for the subtree under a non-leaf node, applies it through
 * the editor and posts an undoable edit that swaps between the previous and new colour. Cancelling
 * the chooser changes nothing. The action's icon is a 10 by 10 swatch of the current colour, or
 * the default icon when none is set.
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

public class SetSubtreeBackgroundColorAction extends DefaultClcAction
{
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;

	public SetSubtreeBackgroundColorAction(TreeEditorIF editor, PhyloNode node)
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
		return "Set Subtree Background Color";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "SetSubtreeColorAction";
	}

	protected void execute(ActionEvent e)
	{
		Color color = editor.getSubtreeColor(node);
		if(color == null)
		{
			color = Color.WHITE;
		}
		Color newColor = JColorChooser.showDialog(
				editor.getGraphicsEditor().getComponent(),
				"Choose background color for subtree", color);
		// The chooser returns null on cancel; then nothing is set and no edit is posted.
		if(newColor != null)
		{
			// The old colour is read again instead of reusing color, so it stays null when none
			// was set and undo restores "no colour" rather than white.
			Color oldColor = editor.getSubtreeColor(node);
			editor.setSubtreeColor(node, newColor);
			editor.getTree().postEdit(
					new SetSubtreeBackGroundColorUndo(editor, node, oldColor,
							newColor));
		}
	}

	public ClcIcon createIcon()
	{
		// The icon type is chosen when it is created, but paintIcon reads the colour on each paint
		// and draws nothing if it has been cleared since.
		if(editor.getSubtreeColor(node) == null)
		{
			return super.createIcon();
		}
		else
		{
			return new SimpleClcIcon(new Icon()
			{
				
				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					Color color = editor.getSubtreeColor(node);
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
	/**
	 * Undo and redo each set one stored colour; oldColor may be null, which undo passes on to the
	 * editor as is.
	 */
	private static class SetSubtreeBackGroundColorUndo extends ClcUndoableEdit
	{

		
		private static final long serialVersionUID = 7931433665219303580L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		private final Color oldColor;
		private final Color newColor;

		public SetSubtreeBackGroundColorUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, Color newColor)
		{
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
			this.newColor = newColor;
		}
		
		protected void performUndo() throws CannotUndoException
		{
			editor.setSubtreeColor(node, oldColor);
		}

		protected void performRedo() throws CannotRedoException
		{
			editor.setSubtreeColor(node, newColor);
		}
	}
}
