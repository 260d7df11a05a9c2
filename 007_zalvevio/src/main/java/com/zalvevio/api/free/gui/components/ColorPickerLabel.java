/*
 * Provides a swatch label whose background shows a color; clicking it opens a JColorChooser
 * dialog. A confirmed choice is stored, action listeners are told, and then the colorChosen hook
 * runs. When disabled, the background and border are drawn in dimmed colors from ColorTools, while
 * the stored color stays the real one.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;

/**
 * A widget for picking a color
 *
 */
public class ColorPickerLabel extends JLabel {

	/**
	 * Empty label text marks the compact form, which the constructor sizes to a fixed 12x12
	 * square.
	 */
	public static final String BLANK_LABEL = "";
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 7502041568000502137L;
	private final WorkbenchManager manager;
	private final String chooseString;
	private Color color;
	private Color borderColor = new Color(0.2f, 0.2f, 0.2f);
	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	
	/**
	 * Wide labels get seven spaces of text, which gives them their width; narrow ones get the
	 * blank 12x12 swatch.
	 */
	public static ColorPickerLabel create(Color initialColor, String chooseString, WorkbenchManager manager, boolean wide) {
		if( wide  ){
			return new ColorPickerLabel(initialColor, chooseString, manager);
		}
		return new ColorPickerLabel(initialColor, chooseString,  manager, BLANK_LABEL);
	}

	

	/**
	 * Creates an instance
	 */
	public ColorPickerLabel() {
		this(Color.white);
	}

	/**
	 * Creates an instance
	 */
	public ColorPickerLabel(Color initialColor) {
		this(initialColor, "Pick a Color");
	}

	/**
	 * Creates an instance
	 */
	public ColorPickerLabel(Color initialColor, String chooseString) {
		this(initialColor, chooseString, null);
	}
	
	/**
	 * Creates an instance
	 */
	public ColorPickerLabel(Color initialColor, String chooseString, WorkbenchManager manager) {
		this(initialColor, chooseString, manager, "       ");
	}
	
	protected ColorPickerLabel(Color initialColor, String chooseString, WorkbenchManager manager, String text) {
		super(text);
		setBorder(BorderFactory.createLineBorder(borderColor));
		setOpaque(true);
		// setColor is final, so no subclass override runs during construction.
		setColor(initialColor);
		this.manager = manager;
		this.chooseString = chooseString;
		if( BLANK_LABEL.equals(text) ){
			setMinimumSize(new Dimension(12, 12));
			setPreferredSize(new Dimension(12, 12));
		}
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks on a disabled label do not open the dialog.
				if( !isEnabled() ) return;
				openChooseColorDialog();
			}
		});
	}
	
	public void openChooseColorDialog() {
		// The dialog is parented to the manager's main frame when there is one, otherwise to this
		// label. A cancelled dialog returns null, so nothing changes and no one is notified.
		final Color newColor = JColorChooser.showDialog(manager==null ? this : manager.getCurrentMainFrame(), chooseString, color);
		if( newColor!=null ){
			setColor(newColor);
			// Listeners run before the colorChosen hook.
			notifyActionListeners();
			colorChosen(newColor);
		}
	}
	
	/**
	 * Subclass hook called after each confirmed choice; the default does nothing.
	 */
	protected void colorChosen(Color newColor) {
	}

	/**
	 * Sets the new color and shows it in the color label
	 */
	public final void setColor(Color color) {
		this.color = color;
		if( isEnabled() ){
			setBackground(color);
		} else {
			// The dimmed shade is only shown; the field keeps the real color, so enabling the
			// label again restores it.
			setBackground(ColorTools.getDisabled(getParent(), color));
		}
	}
	
	/**
	 * Returns the currently selected color
	 */
	public final Color getColor() {
		return color;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// Reapplies the stored color so the background matches the new enabled state.
		setColor(color);
		if( isEnabled ){
			setBorder(BorderFactory.createLineBorder(borderColor));
		} else {
			setBorder(BorderFactory.createLineBorder(ColorTools.getDisabled(getParent(), borderColor)));
		}
	}

	/**
	 * Adds a listener to be fired when a color is chosen in the dialog
	 */
	public final void addActionListener(ActionListener actionListener) {
		actionListeners.add(actionListener);
	}

	/**
	 * Removes the given listener
	 */
	public final void removeActionListener(ActionListener actionListener) {
		actionListeners.remove(actionListener);
	}

	private void notifyActionListeners() {
		// Every listener gets the same event, with id 0 and command "color_changed", in the order
		// they were added.
		ActionEvent aev = new ActionEvent(this, 0, "color_changed");
		for (ActionListener listener : actionListeners) {
			listener.actionPerformed(aev);
		}
	}
}
