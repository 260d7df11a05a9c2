package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A component that can have its contents closed and opened with a click
 */
public class FlippingTitleComponent extends JPanel {

	/**
	 * Read through fillHorizontal(), which subclasses may override.
	 */
	private boolean fillHorizontal = false;

	public static final Icon OPENED_ICON = IconLoader
			.loadIcon("buttons/black_arrow_down_8_n_p.png");
	public static final Icon CLOSED_ICON = IconLoader
			.loadIcon("buttons/black_arrow_right_8_n_p.png");

	private static final long serialVersionUID = 8020732598832928935L;

	/**
	 * The name of the open property that will be changed when the user opens/closes the component
	 */
	public static final String OPEN_PROPERTY = "open";

	// Value of the open property
	private boolean isOpen = true;
	// The small icon label that shows opened/closed
	final private JLabel iconLabel;
	/**
	 * Shown only while open. update() uses it without a null check, so it must not be null.
	 */
	final private JComponent component;
	// The clickable 'text' displayed in all its utter glory
	final private JLabel titleLabel;
	// master titlePanel
	private final JPanel titlePanel;
	/**
	 * Shared by the title row. After construction gridx points at the next free column (2), so
	 * addTitleComponent appends to the right of the icon and title.
	 */
	private final GridBagConstraints constraints;
	private String closedTitleName;
	private String openTitleName;

	public FlippingTitleComponent(String title, JComponent component,
			int horizontalGap, boolean addFiller, boolean flipOnTitle,
			boolean reverseIconTitle) {
		this(title, title, component, horizontalGap, addFiller, flipOnTitle,
				reverseIconTitle, false);
	}

	public FlippingTitleComponent(String openTitle, String closedTitle,
			JComponent component, int horizontalGap, boolean addFiller,
			boolean flipOnTitle, boolean reverseIconTitle, boolean fillHorizontal) {
		setLayout(new GridBagLayout());
		iconLabel = new ClcFocusLabel();
		iconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Popup triggers are ignored so a context-menu click does not flip the state.
				if (isEnabled() && !e.isPopupTrigger()) {
					toggle();
				}
			}
		});

		this.closedTitleName = closedTitle;
		this.openTitleName = openTitle;
		this.fillHorizontal = fillHorizontal;

		// Starts with the closed title, but update() at the end switches it to the open title
		// because isOpen starts as true.
		titleLabel = new ClcFocusLabel(closedTitleName);
		// Component names come from the closed title, so they keep their value when setTitles
		// changes the text.
		titleLabel.setName(closedTitle + ".label");
		titlePanel = new ClcFocusPanel();
		titlePanel.setName(closedTitle + ".panel");
		if (flipOnTitle) {
			MouseAdapter ma = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// A mouse press already has a click count of 1 or more.
					if (isEnabled() && e.getClickCount() > 0
							&& !e.isPopupTrigger()) {
						toggle();
					}
				}
			};
			titleLabel.addMouseListener(ma);
			titlePanel.addMouseListener(ma);
		}

		titlePanel.setLayout(new GridBagLayout());
		if (reverseIconTitle) {
			constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(2, 0, 0, 2), 0, 0);
			titlePanel.add(titleLabel, constraints);
			constraints.gridx++;
			titlePanel.add(iconLabel, constraints);
		} else {
			constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0);
			titlePanel.add(iconLabel, constraints);
			constraints.gridx++;
			// In the default order the title takes the spare width, which pushes later title
			// components to the right edge. The weight is reset so those components do not
			// stretch.
			constraints.weightx = 1.0;
			titlePanel.add(titleLabel, constraints);
			constraints.weightx = 0.0;
		}
		constraints.gridx++;
		add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.component = component;
		// Text components always fill the width. Other components fill it only when
		// fillHorizontal() is true.
		add(this.component, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST,
				component instanceof JTextComponent || fillHorizontal() ? GridBagConstraints.HORIZONTAL
						: GridBagConstraints.NONE,
				new Insets(0, horizontalGap, 0, 0), 0, 0));
		if (addFiller) {
			add(new JLabel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
					0));
		}
		// Syncs the icon, content visibility, title text and enabled state with the initial open
		// state.
		update();
	}

	public FlippingTitleComponent(String title, JComponent component,
			int horizontalGap, boolean addFiller, boolean flipOnTitle) {
		this(title, component, horizontalGap, addFiller, flipOnTitle, false);
	}

	/**
	 * @return whether the component should be added to the GUI with
	 *         {@link GridBagConstraints#HORIZONTAL}
	 */
	protected boolean fillHorizontal() {
		return fillHorizontal;
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		titlePanel.setFocusable(focusable);
		titleLabel.setFocusable(focusable);
		iconLabel.setFocusable(focusable);
		if (component != null) {
			component.setFocusable(focusable);
		}
	}

	public void addTitleComponent(JComponent comp) {
		titlePanel.add(comp, constraints);
		constraints.gridx++;
	}

	public JComponent getComponent() {
		return component;
	}

	public JLabel getIconLabel() {
		return iconLabel;
	}

	/**
	 * Sets the title label font to bold
	 */
	public void setBold() {
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
	}

	/**
	 * The closed and opened title names can be different
	 */
	public void setTitles(String openTitleName, String closedTitleName) {
		this.openTitleName = openTitleName;
		this.closedTitleName = closedTitleName;
		update();
	}

	public void setTitle(String titleName) {
		setTitles(titleName, titleName);
	}

	/**
	 * Constructs a ClcFlippingTitle where the user can open/hide the component
	 * by clicking on the title as well
	 * 
	 * @param title
	 *            The title text
	 * @param component
	 *            The component to be flipped in/out
	 * @param horizontalOffset
	 *            The number of pixels to use for indentation of the flipping
	 *            component.
	 */
	public FlippingTitleComponent(String title, JComponent component,
			int horizontalOffset) {
		this(title, component, horizontalOffset, false, true, false);
	}

	public FlippingTitleComponent(String title, JComponent component,
			int horizontalGap, boolean addFiller, boolean flipOnTitle,
			boolean reverseIconTitle, boolean fillHorizontal) {
		this(title, title, component, horizontalGap, addFiller, flipOnTitle,
				reverseIconTitle, fillHorizontal);
	}

	/**
	 * Toggles the currently displayed open state - also changes the icon label
	 */
	public void toggle() {
		// setOpen fires OPEN_PROPERTY here as well, so toggling notifies listeners.
		setOpen(!isOpen);
		update();
	}

	/**
	 * Sets the open state
	 * 
	 * @param newValue
	 *            true if the state should be open
	 */
	public void setOpen(boolean newValue) {
		// No update and no property event when the state does not change.
		if (newValue == isOpen) {
			return;
		}
		this.isOpen = newValue;
		update();
		// The old value is always the negation of the new one, because equal values return above.
		firePropertyChange(OPEN_PROPERTY, !newValue, newValue);
	}

	/**
	 * Set the font on the flipping component
	 * 
	 * @param font
	 *            The font to be used
	 */
	public void setLFont(Font font) {
		titleLabel.setFont(font);
	}

	/**
	 * retrieve the font
	 * 
	 */
	public Font getLFont() {
		return titleLabel.getFont();
	}

	/**
	 * Set the tool tip on the flipping component
	 * 
	 * @param newToolTip
	 *            The tool tip string to use
	 */
	public void setToolTip(String newToolTip) {
		titleLabel.setToolTipText(newToolTip);
	}

	/**
	 * Performs a repaint of all the shown components based on two possible open
	 * states
	 */
	private void update() {
		iconLabel.setIcon(isOpen ? OPENED_ICON : CLOSED_ICON);
		iconLabel.setEnabled(isEnabled());
		component.setVisible(isOpen);
		titleLabel.setText(isOpen() ? openTitleName : closedTitleName);
		titleLabel.setEnabled(isEnabled());
		revalidate();
		repaint();
	}

	/**
	 * @return the current state (open or closed). When closed only the click
	 *         able title is visible
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Method to get the jlabel of this component. To set the text of the
	 * field, use setTitle(...)
	 * 
	 * @return the private title label
	 */
	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Also updates the enabled state of the icon and title labels
	 */
	@Override
	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);
		update();
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// The superclass constructor can call this before the labels exist, so the labels are only
		// touched once they are created.
		if (iconLabel != null && titleLabel != null) {
			iconLabel.setBackground(bg);
			titleLabel.setBackground(bg);
			titlePanel.setBackground(bg);
		}
	}

}
