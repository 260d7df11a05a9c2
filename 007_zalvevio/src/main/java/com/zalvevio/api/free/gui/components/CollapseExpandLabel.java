/*
 * Implements a clickable label that toggles between collapsed and expanded. A mouse press on an
 * enabled label flips the state, refreshes the arrow icon and the tooltip, and reports the new
 * state to the abstract stateChanged callback. The inverted flag swaps which arrow goes with which
 * state, while the tooltip always follows the real state.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class CollapseExpandLabel extends JLabel {
	public CollapseExpandLabel(boolean isCollapsed) {
		this(isCollapsed, false);
	}
	
	private static final String EXPAND_TOOLTIP = "Click to expand";
	private static final String COLLAPSE_TOOLTIP = "Click to collapse";
	private static final Icon DOWN_ICON = new DefaultClcIcon("actions/advanced_list_open").deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
	private static final Icon UP_ICON = new DefaultClcIcon("actions/advanced_list_close").deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3135755192938630482L;
	private boolean isCollapsed;
	private boolean inverted;
	
	public CollapseExpandLabel(boolean isCollapsed, boolean isInverted) {
		this.isCollapsed = isCollapsed;
		this.inverted = isInverted;
		this.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				// Presses on a disabled label leave the state unchanged.
				if( !isEnabled() ) return;
				reverseState();
			}
		});
		updateIcon();
		updateTooltip();
	}
	
	private void updateIcon() {
		// Collapsed and not inverted gives true^false = true, so DOWN_ICON; collapsed and inverted
		// gives UP_ICON.
		setIcon(isCollapsed ^ inverted ? DOWN_ICON : UP_ICON);
	}

	private void updateTooltip() {
		setToolTipText((isCollapsed ? EXPAND_TOOLTIP : COLLAPSE_TOOLTIP));
	}

	private void reverseState() {
		setState(!isCollapsed, true);
	}
	
	/**
	 * With doNotify false, the state and icon change without calling stateChanged, so code can
	 * sync the label without a callback loop.
	 */
	public final void setState(boolean isCollapsed, boolean doNotify) {
		this.isCollapsed = isCollapsed;
		updateIcon();
		updateTooltip();
		if( doNotify ){
			stateChanged(isCollapsed);
		}
		repaint();
	}

	protected abstract void stateChanged(boolean collapsed);
}
