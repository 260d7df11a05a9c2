package com.zalvevio.api.clc.gui.components.list;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Abstract list item for use by StyledList. Listens for mouse events: entering
 * and leaving change the hover color, releasing the mouse causes a selection
 * change in the parent StyledList. When selected the item's background change
 * to the selected color defined in the parent StyledList. Rendering logic
 * should go in init(). The layout-manager MUST be set in init() but the
 * background-color, border etc. should not.
 */
public abstract class StyledListEntry extends JPanel implements MouseListener {

	private static final long serialVersionUID = -536942808142336693L;
	protected StyledList parentList;
	protected String title;
	protected String id;
	protected Icon icon;
	protected boolean selected = false;

	/**
	 * Initializes border and colors. Adds mouse listeners.
	 */
	public StyledListEntry(StyledList parentList, String id) {
		this.parentList = parentList;
		this.id = id;
		// The constructor reads the line color and base color from parentList, so parentList must
		// not be null. The layout and content are left to init(), which this constructor does not
		// call.
		Border border = createBorder(parentList.getLineColor());
		setBackground(parentList.getBaseColor());
		setBorder(border);
		addMouseListener(this);
	}

	protected abstract void init();

	/** Changes the entries background color to the Selected color. */
	public void select() {
		this.selected = true;
		setBackground(parentList.getSelectedColor());
	}

	/** Changes the entries background color to the Base color. */
	public void unselect() {
		this.selected = false;
		setBackground(parentList.getBaseColor());
	}

	public boolean isChecked() {
		return false;
	}

	public String getId() {
		return id;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Do nothing
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The hover color applies only to unselected entries, so hovering never hides the selected
		// color. mouseExited restores the base color under the same condition.
		if (!selected) {
			this.setBackground(parentList.getHoverColor());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (!selected) {
			this.setBackground(parentList.getBaseColor());
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// TODO: is mousePressed a better place to select?
		// Do nothing
	}

	/**
	 * The entry does not set its own selected flag here; parentList.select(id) decides which
	 * entries change state.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		// Delegate selection to parent
		parentList.select(id);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Draws a 1-pixel line in the given color along the bottom edge only, with 2 pixels of empty
	 * space above and below the content.
	 */
	public static Border createBorder(Color color) {
		return new CompoundBorder(new MatteBorder(0, 0, 1, 0, color),
				new EmptyBorder(2, 0, 2, 0));
	}

}
