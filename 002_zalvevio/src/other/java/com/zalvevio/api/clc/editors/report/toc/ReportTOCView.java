/*
 * Side panel table of contents for a GraphicsEditor. addEntry adds an entry with a key, a title, a
 * vertical position and a nesting level, and shows it as a collapsible title. Clicking the title
 * scrolls the editor to the stored position. Nesting is tracked with a stack of panels: the root
 * panel sits at the bottom, and each entry pushes its own child panel, so an entry at level n is
 * added to the panel at stack depth n. Adding a key that already exists only updates that key's
 * position.
 */
package com.zalvevio.api.clc.editors.report.toc;

import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ReportTOCView extends SidePanelView
{
	private static final long serialVersionUID = 8515441082252894887L;
	private ParameterPanel panel = null;
	private GraphicsEditor editor;
	/**
	 * Maps each entry key to its scroll position; it is also used to detect repeated keys in
	 * addEntry.
	 */
	private Map<String, Double> tocEntries = new HashMap<String, Double>();
	/**
	 * Invariant: the element at index i is the panel that receives entries of level i, and the
	 * root panel is at index 0.
	 */
	private Stack<ParameterPanel> panelStack = new Stack<ParameterPanel>();

	public ReportTOCView(SidePanelModel model, GraphicsEditor editor)
	{
		super(model);
		this.editor = editor;
		createUI();
	}

	@Override
	public JComponent getComponent()
	{
		createUI();
		return panel;
	}

	public void updateUI(SidePanelModel model)
	{
		createUI();
	}

	private void createUI()
	{
		// The root panel is created once and pushed as the stack base; later calls return without
		// changing anything.
		if (panel == null)
		{
			panel = new ParameterPanel();
			panelStack.push(panel);
		}
	}

	public void addEntry(final String bullet, String title, double position, final int level)
	{
		if (tocEntries.containsKey(bullet))
		{
			tocEntries.put(bullet, new Double(position));
			return;
		}
		// Pops until the stack holds level + 1 panels. A level-0 entry returns to the root; a
		// level larger than the current depth pops nothing and goes into the most recent panel.
		while (level + 1 < panelStack.size())
		{
			panelStack.pop();
		}

		// Show the bullet
		ParameterPanel panel = new ParameterPanel();
		// The flipper shows the title and expands or collapses the child panel that will hold this
		// entry's sub-entries.
		final FlippingTitleComponent flipper = new FlippingTitleComponent(title, panel, 0, true, false);
		final JLabel titleLabel = flipper.getTitleLabel();
		titleLabel.setToolTipText(title);
		titleLabel.addMouseListener(new MouseAdapter()
		{
			private Cursor oldCursor;
			private Color oldColor;

			/*
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			@Override
			public void mousePressed(MouseEvent e)
			{
				linkClicked(bullet);
			}

			/*
			 * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseEntered(MouseEvent e)
			{
				// Saves the current cursor and color so mouseExited can restore them after the
				// hover highlight.
				oldCursor = titleLabel.getCursor();
				oldColor = titleLabel.getForeground();
				titleLabel.setForeground(Color.blue);
				titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				titleLabel.repaint();
			}

			/*
			 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(MouseEvent e)
			{
				// Guards against an exit event arriving without a preceding enter, when nothing
				// was saved.
				if (oldCursor != null)
				{
					titleLabel.setCursor(oldCursor);
				}
				if (oldColor != null)
				{
					titleLabel.setForeground(oldColor);
				}
				titleLabel.repaint();
			}

		});
		panel.addContainerListener(new ContainerAdapter()
		{
			/*
			 * @see java.awt.event.ContainerAdapter#componentAdded(java.awt.event.ContainerEvent)
			 */
			@Override
			public void componentAdded(ContainerEvent e)
			{
				// The expand icon appears once the first sub-entry is added to this entry's panel.
				flipper.getIconLabel().setVisible(true);
			}

		});
		// Hidden at first, so entries without sub-entries show no expand icon.
		flipper.getIconLabel().setVisible(false);
		// The parent panel is captured now, because the stack changes before the posted runnable
		// runs.
		final ParameterPanel currentPanel = panelStack.peek();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Adds the title to its parent later, on the event dispatch thread, passing the
				// nesting level.
				currentPanel.addPair(flipper, level);
			}

		});
		// Pushed so that the next deeper entries nest under this one.
		panelStack.push(panel);
		tocEntries.put(bullet, position);
	}

	protected void linkClicked(Object key)
	{
		// Scrolls only when the editor has exactly one vertical bounds; otherwise the click does
		// nothing.
		List boundsListY = editor.getScrollPane().getBoundsListY();
		if (boundsListY.size() == 1)
		{
			((ViewBounds) boundsListY.get(0)).setPosition(tocEntries.get(key).doubleValue());
			// Revalidates the editor so the new position is laid out.
			editor.revalidate();
		}
	}

}
