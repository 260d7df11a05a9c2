/*
 * Draws one entry of a vertical tab bar: an icon label, plus an optional description label, on a
 * panel whose background state is painted by a ClcComponentRenderer. Moving the mouse over the tab
 * sets the hot state and leaving restores the original state, in both cases only when the tab is
 * not in the selected state. Pressing the panel or any of its labels notifies every TabListener
 * with this tab, and setSelected is what switches the renderer to the selected state. The tab also
 * holds its content component for the owning tab bar.
 */
package com.zalvevio.api.free.gui.components.tabs;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.gui.ClcComponentRenderer;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

final public class VerticalTab extends JPanel {

	private static final long serialVersionUID = 258644524433677112L;

	/**
	 * Padding in pixels around each label on all sides.
	 */
	private static final int EXTRA_INSET = 2;

	/**
	 * Extra padding in pixels above the icon and below whichever label comes last.
	 */
	private static final int TOP_BOTTOM_INSET = 12;
	
	private boolean selected = false;

	private JComponent comp;

	private List<TabListener> listeners = new ArrayList<TabListener>();

	private ClcComponentRenderer renderer = new ClcComponentRenderer(this, ClcComponentRenderer.VERTICAL, 10);

	/**
	 * Create new tab
	 * 
	 * @param comp
	 *            Content
	 * @param icon
	 *            Icon
	 * @param description
	 *            Tooltip text for the tab
	 * @wbp.parser.entryPoint
	 */
	public VerticalTab(JComponent comp, Icon icon, String description) {
		this(comp, icon, description, false, 0);
	}

	public VerticalTab(JComponent comp, Icon icon, String description, boolean showDescription, int sideInset) {
		setLayout(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(EXTRA_INSET, EXTRA_INSET + sideInset, EXTRA_INSET, EXTRA_INSET + sideInset), 0, 0);
		
		// Worked example with sideInset 0: the icon gets top 14 and left/right 2, and its bottom
		// becomes 14 when it is the last row, or stays 2 when a description follows.
		Insets iconInsets = new Insets(constraints.insets.top + TOP_BOTTOM_INSET, constraints.insets.left, constraints.insets.bottom, constraints.insets.right);
		// Refers to the same Insets object as the constraints, not a copy, so the bottom change
		// made on the description row changes it in place.
		Insets descriptionInsets =  constraints.insets;
		
		final JLabel icLabel = new JLabel(icon);

		MouseAdapter mouseListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Fires the label's "postTip" action, if its action map has one, so the tooltip
				// shows as soon as the mouse enters.
				Action a = icLabel.getActionMap().get("postTip");
				if (a != null) {
					a.actionPerformed(new ActionEvent(icLabel, ActionEvent.ACTION_FIRST, "postTip"));
				}
				// A selected tab keeps its selected look while hovered.
				if (renderer.getCurrentState() != ClcComponentRenderer.SELECTEDSTATE) {
					renderer.setCurrentState(ClcComponentRenderer.HOT_STATE);
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				if (renderer.getCurrentState() != ClcComponentRenderer.SELECTEDSTATE) {
					renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {
				notifyListeners(VerticalTab.this);
			}
		};

		addMouseListener(mouseListener);
		icLabel.addMouseListener(mouseListener);

		if (!showDescription) {
			// set tooltip
			setToolTipText(description);
			icLabel.setToolTipText(description);
			// Only the icon-only layout gets a tooltip, since otherwise the description is shown
			// as text.
			registerComponent(icLabel);	
		}

		constraints.insets = iconInsets;
		if (!showDescription) {
			constraints.insets.bottom += TOP_BOTTOM_INSET;
		}
		add(icLabel, constraints);
		// GridBagLayout keeps its own copy of the constraints passed to add, so changing them for
		// the next row leaves the icon where it is.
		constraints.gridy++;

		if (showDescription) {
			final JLabel dLabel = new JLabel(description);
			constraints.insets = descriptionInsets;
			constraints.insets.bottom += TOP_BOTTOM_INSET;
			add(dLabel, constraints);
			dLabel.addMouseListener(mouseListener);
		}

		// store content
		this.comp = comp;

	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		renderer.render(g);
	}

	/**
	 * Mirrors the last value given to setSelected.
	 */
	boolean isSelected() {
		return selected;
	}

	void addTabListener(TabListener listener) {
		listeners.add(listener);
	}

	void removeTabListener(TabListener listener) {
		listeners.remove(listener);
	}

	void notifyListeners(VerticalTab tab) {
		// Iterates the live list, so a listener that adds or removes tab listeners inside
		// tabSelected causes a ConcurrentModificationException.
		Iterator<TabListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			TabListener tabListener = iterator.next();
			tabListener.tabSelected(tab);				
		}
	}

	void setSelected(boolean b) {
		if (b) {
			renderer.setCurrentState(ClcComponentRenderer.SELECTEDSTATE);
		} else {
			renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);
		}
		this.selected = b;
	}

	JComponent getComponent() {
		return comp;
	}
	

	static interface TabListener {
		void tabSelected(VerticalTab tab);
	}
	
	
	private void registerComponent(JComponent c) {
		InputMap imap = c.getInputMap();
		// add a temporary key binding if the input map has none
		boolean removeKeyStroke = false;
		KeyStroke[] ks = imap.keys();
		// When the label's input map has no key strokes, a backslash binding is put in just for
		// the ToolTipManager registration and taken out again afterwards, leaving the map empty as
		// before.
		if (Null.isEmpty(ks)) {
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0), "backSlash");
			removeKeyStroke = true;
		}
		ToolTipManager.sharedInstance().registerComponent(c);
		if (removeKeyStroke) {
			//remove the keystroke if we have added it in the beginning
			imap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0));		
		}
	}

}
