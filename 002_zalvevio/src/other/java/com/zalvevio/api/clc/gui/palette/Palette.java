package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.free.gui.KeyboardFocusMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Palette represents a single child in a PaletteGroup.
 */
public final class Palette {
	private final PaletteHandler handler;
	private final String id;
	private final String title;
	private final JComponent component;
	private final KeyboardFocusMode kbFocusMode;
	/**
	 * False until setExpanded(true) is called.
	 */
	private boolean isExpanded;
	/**
	 * Copy-on-write, so listeners may add or remove listeners while an event is fired; the loop
	 * iterates a snapshot.
	 */
	private final List<ExpansionListener> expansionListeners = new CopyOnWriteArrayList<ExpansionListener>();
	private PaletteGroup parent;

	Palette(PaletteHandler handler, String id, String title, JComponent component, KeyboardFocusMode kbFocusMode) {
		this.kbFocusMode = kbFocusMode;
		this.handler = handler;
		this.id = id;
		this.title = title;
		this.component = component;
		this.parent = null;
	}

	public PaletteType getType() {
		return handler.getType();
	}

	public PaletteHandler getHandler() {
		return handler;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * Check if this palette contains any GUI components that may have keyboard focus.
	 * @return true if any components within this palette may themselves get keyboard focus.
	 */
	public boolean containsFocusableComponents() {
		// The answer depends entirely on the focus mode given at construction.
		return kbFocusMode.containsFocusableComponents(component);
	}

	public PaletteGroup getParent() {
		return parent;
	}

	/**
	 * Makes this palette visible by expanding it and asking its parent
	 * group, if any, to make it visible.
	 */
	public void makeVisible() {
		// The palette is expanded even when it has no parent group.
		setExpanded(true);
		if (parent != null) {
			parent.makeVisible(this);
		}
	}

	/**
	 * Checks if this palette is expanded or not.
	 * @return true if this palette is expanded.
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * Set the expansion state of this palette.
	 * @param isExpanded if and only if true this palette will be expanded.
	 */
	public void setExpanded(boolean isExpanded) {
		// No event fires for an unchanged value. This guard stops the feedback loop with listeners
		// that set the state back.
		if (this.isExpanded == isExpanded) return;
		this.isExpanded = isExpanded;
		fireExpansionChanged();
	}

	public interface ExpansionListener {
		void expansionChanged(Palette palette);
	}

	public void addExpansionListener(ExpansionListener l) {
		expansionListeners.add(l);
	}

	public void removeExpansionListener(ExpansionListener l) {
		expansionListeners.remove(l);
	}

	private void fireExpansionChanged() {
		for (ExpansionListener l : expansionListeners) {
			l.expansionChanged(this);
		}
	}

	/**
	 * Only used internally by PaletteGroups.
	 * @param parent the new parent group, or null.
	 */
	void setParent(PaletteGroup parent) {
		// The check runs before assigning, so if it throws, the old parent is kept. A null parent
		// detaches the palette.
		PaletteTools.checkSetParent(this.parent, parent, this.getType(), parent == null ? null : parent.getType());
		this.parent = parent;
	}

}
