package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.gui.KeyboardFocusMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * This class represents data & gui of a palette.
 * Palettes should only ever be created using PaletteHandler.createPalette()
 */
public final class Palette {
	
	public interface ExpansionListener {
		void expansionChanged(Palette palette);
	}

	private final PaletteHandler handler;
	private final String id;
	private final String title;
	private final JComponent component;
	private final KeyboardFocusMode kbFocusMode;
	private boolean isExpanded;
	private final String tooltip;
	/**
	 * Copy-on-write lets listeners add or remove themselves while an event is being fired; a
	 * listener added during firing is not called in that pass.
	 */
	private final List<ExpansionListener> expansionListeners = new CopyOnWriteArrayList<ExpansionListener>();

	private PaletteGroup parent;

	/**
	 * Package-private so that palettes are created only inside this package. The component must be
	 * non-null because its tooltip is read here.
	 */
	Palette(PaletteHandler handler, String id, String title, JComponent component, KeyboardFocusMode kbFocusMode) {
		this.kbFocusMode = kbFocusMode;
		this.handler = handler;
		this.id = id;
		this.title = title;
		this.component = component;
		// The tooltip is fixed at construction: an empty component tooltip falls back to the
		// title, and later tooltip changes are not picked up.
		this.tooltip = Null.isEmpty(component.getToolTipText()) ? title : component.getToolTipText();
		parent = null;
	}

	public PaletteType getType() {
		return handler.getType();
	}

	/**
	 * Get the handler this palette belongs to.
	 *
	 * @return handler
	 */
	public PaletteHandler getHandler() {
		return handler;
	}

	/**
	 * This id is used for persisting
	 *
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * This title will be used as header title when displayed.
	 *
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the component displayed by the palette.
	 *
	 * @return Component
	 */
	public JComponent getComponent() {
		return component;
	}
	
	public boolean containsFocusableComponents() {
		return kbFocusMode.containsFocusableComponents(component);
	}

	/**
	 * Get the group this palette is in, can return null.
	 *
	 * @return group or null if not in group
	 */
	public PaletteGroup getParent() {
		return parent;
	}

	/**
	 * Expands first, then asks the group to show this palette. A palette without a group is only
	 * expanded.
	 */
	public void makeVisible() {
		setExpanded(true);
		if (parent != null) {
			parent.makeVisible(this);
		}
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		// No event when the state is unchanged; this is what ends the two-way expansion sync with
		// side panel views.
		if(this.isExpanded == isExpanded )
			return;
		this.isExpanded = isExpanded;
		fireExpansionChanged();
	}
	
	public void addExpansionListener(ExpansionListener paletteGroupExpansionListener) {
		expansionListeners.add(paletteGroupExpansionListener);
	}

	public void removeExpansionListener(ExpansionListener paletteGroupExpansionListener) {
		expansionListeners.remove(paletteGroupExpansionListener);
	}


	private void fireExpansionChanged() {
		for(ExpansionListener listener : expansionListeners) {
			listener.expansionChanged(this);
		}
	}
	
	void setParent(PaletteGroup newParent) {
		// The new parent is checked against the palette and group types before it is stored.
		// Passing null detaches the palette from its group.
		PaletteTools.checkSetParent(parent, newParent, getType(), newParent == null ? null : newParent.getType());
		parent = newParent;
	}

	public String getTooltip() {
		return tooltip;
	}

}
