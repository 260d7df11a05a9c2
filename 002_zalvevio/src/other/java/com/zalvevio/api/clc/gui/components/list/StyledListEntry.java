package com.zalvevio.api.clc.gui.components.list;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public abstract class StyledListEntry extends JPanel implements MouseListener {

	private static final long serialVersionUID = -536942808142336693L;

	/**
	 * The parent list this entry belongs to
	 */
	public StyledList parentList;

	/**
	 * The title text of the entry
	 */
	protected String title;

  /*
   * Id of the entry
	 */
	protected String id;

	/**
	 * The icon of the entry
	 */
	protected Icon icon;

	/**
	 * Whether the entry is selected
	 */
	protected boolean selected = false;

	/**
	 * Instantiates a new {@link StyledListEntry}
	 * 
	 * @param parentList
	 *            the parent list this entry belongs to
	 * @param id
	 *            the id of this entry
	 */
	public StyledListEntry(StyledList parentList, String id) {
		this.parentList = parentList;
		this.id = id;

		// parentList must not be null, because its colours are read here. A 1-pixel bottom line
		// separates entries, with 2 pixels of padding above and below.
		CompoundBorder border = new CompoundBorder(new MatteBorder(0, 0, 1, 0, parentList.getLineColor()), new EmptyBorder(2, 0, 2, 0));

		this.setBackground(parentList.getBaseColor());
		this.setBorder(border);

		addMouseListener(this);


	}

	/**
	 * Initializes the entry
	 */
	protected abstract void init();

	/**
	 * Selects the entry
	 */
	public void select() {
		selected = true;
		setBackground(parentList.getSelectedColor());
	}

	/**
	 * Unselects the entry
	 */
	public void unselect() {
		selected = false;
		setBackground(parentList.getBaseColor());
	}

	/**
	 * Returns whether this entry is checked or not (for entries who have a checkbox)
	 * 
	 * @return wheter this entry represents a check or not
	 */
	public boolean isChecked() {
		return false;
	}

   /**
   * Returns the id of this entry
   * 
   * @return id
   */
   public String getId() {
	   return id;
   }

	public void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {
		// Hover colouring skips a selected entry, so its selection colour stays visible.
		if (!this.selected) {
			setBackground(parentList.getHoverColor());
		}
	}

	public void mouseExited(MouseEvent e) {
		if (!this.selected) {
			setBackground(parentList.getBaseColor());
		}

	}

	public void mousePressed(MouseEvent e) {

	}

	/**
	 * Mouse released listener.
	 * 
	 * @param e
	 */
	public void mouseReleased(MouseEvent e) {
		// Selection happens on mouse release. The parent list unselects the previous entry on the
		// EDT.
		parentList.select(this.id);
	}

	/**
	 * Gets the title
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

}
