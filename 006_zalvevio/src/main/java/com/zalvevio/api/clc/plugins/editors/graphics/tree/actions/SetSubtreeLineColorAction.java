/*
 * Lets the user pick a line colour for the subtree under a non-leaf node through a colour chooser,
 * applies it through the editor and posts an undoable edit holding the previous and new colour.
 * When branches are coloured from metadata it warns that the new colour may not show. The action's
 * icon is a 10 by 10 swatch of the current line colour, or the default icon when none is set.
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
import javax.swing.JOptionPane;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class SetSubtreeLineColorAction extends DefaultClcAction
{
	private static final long serialVersionUID = -5939797838759675551L;
	private final TreeEditorIF editor;
	private final PhyloNode node;

	public SetSubtreeLineColorAction(TreeEditorIF editor, PhyloNode node)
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
		return "Set Subtree Line Color";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "SetSubtreeLineColorAction";
	}

	protected void execute(ActionEvent e)
	{
		Color color = editor.getSubtreeLineColor(node);
		if(color == null)
		{
			// With no line colour set the chooser starts at white.
			color = Color.WHITE;
		}
		Color newColor = JColorChooser.showDialog(
				editor.getGraphicsEditor().getComponent(),
				"Choose line color for subtree", color);
		
		// This check comes before the null test on newColor, so the warning appears whenever a
		// branch colour category is set, even after the chooser was cancelled.
		if(editor.getMetadataLayoutModel().getBranchColorCategory() != null)
		{
			JOptionPane.showMessageDialog(editor.getGraphicsEditor().getComponent(),
					"<html><div width=300>Branch lines are currently colored from metadata. " +
					"The new line color may not be visible until you stop coloring branch " +
					"lines from metadata.</p></html>", "Warning", JOptionPane.WARNING_MESSAGE);
		}
		// A null newColor means the chooser was cancelled; nothing is set and no edit is posted.
		if(newColor != null)
		{
			// The old colour is read again rather than reusing color, so undo restores null when
			// no line colour was set, not white.
			Color oldColor = editor.getSubtreeLineColor(node);
			editor.setSubtreeLineColor(node, newColor);
			editor.getTree().postEdit(new SetSubtreeLineColorUndo(editor, node, oldColor, newColor));
		}
	}

	public ClcIcon createIcon()
	{
		// The icon type is fixed when it is created; paintIcon reads the colour on each paint and
		// draws nothing once it is null.
		if(editor.getSubtreeLineColor(node) == null)
		{
			return super.createIcon();
		}
		else
		{
			return new SimpleClcIcon(new Icon()
			{

				public void paintIcon(Component c, Graphics g, int x, int y)
				{
					Color color = editor.getSubtreeLineColor(node);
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
	 * Holds both colours for the lifetime of the edit; undo may hand a null oldColor back to the
	 * editor.
	 */
	private static class SetSubtreeLineColorUndo extends ClcUndoableEdit
	{

		private static final long serialVersionUID = -1673835291991520793L;
		private final TreeEditorIF editor;
		private final PhyloNode node;
		private final Color oldColor;
		private final Color newColor;

		public SetSubtreeLineColorUndo(TreeEditorIF editor, PhyloNode node, Color oldColor, Color newColor)
		{
			super(editor.getTree());
			this.editor = editor;
			this.node = node;
			this.oldColor = oldColor;
			this.newColor = newColor;
		}

		protected void performUndo() throws CannotUndoException
		{
			editor.setSubtreeLineColor(node, oldColor);
		}

		protected void performRedo() throws CannotRedoException
		{
			editor.setSubtreeLineColor(node, newColor);
		}
	}
}
