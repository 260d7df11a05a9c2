/*
 * Renders a group header row with an arrow icon and caption, and expands or collapses the group on
 * a left click on the icon or a double left click on the caption or row. Expansion is not stored
 * here: the parent list's current group decides it, so at most one group is expanded at a time. A
 * change updates the parent's current group, rebuilds the parent list and selects this header
 * again.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.gui.listing.StyledListGroupModel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GroupAsStyledListEntry<G extends StyledListGroupModel> extends GroupedStyledListEntry {

	private static final long								serialVersionUID			= 1L;
	private final Color										background					= new Color(222, 222, 222);
	private final Icon										openedIcon					= IconLoader.loadIcon("buttons/black_arrow_down_8_n_p.png");
	private final Icon										closedIcon					= IconLoader.loadIcon("buttons/black_arrow_right_8_n_p.png");
	private final GroupAsStyledListEntry<G>.SingleClickListener	singleClickListener			= new SingleClickListener();
	private final GroupAsStyledListEntry<G>.DoubleClickListener	doubleClickListener			= new DoubleClickListener();
	private final G											group;
	private final GroupedStyledList<G, ?>				parent;
	private JLabel												iconLabel;
	private JLabel												titleLabel;

	public GroupAsStyledListEntry(G group, GroupedStyledList<G, ?> parentList, int curGroupIndex) {
		// Ids take the form group-<index>.
		super(parentList, "group-" + curGroupIndex);
		this.parent = parentList;
		this.group = group;
		init();
	}

	@Override
	protected void init() {
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setBackground(background);
		iconLabel = new JLabel();
		iconLabel.setToolTipText("Click to expand/collapse");
		iconLabel.addMouseListener(singleClickListener);
		titleLabel = new JLabel(group.getCaption());
		String doubleClickToolTip = "Double-click to expand/collapse";
		titleLabel.setToolTipText(doubleClickToolTip);
		titleLabel.addMouseListener(doubleClickListener);
		add(iconLabel);
		add(titleLabel);
		setToolTipText(doubleClickToolTip);
		addMouseListener(doubleClickListener);
		iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
		titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
		updateOpenOrCloseIcon();
	}

	private void updateOpenOrCloseIcon() {
		Icon icon = isExpanded() ? openedIcon : closedIcon;
		iconLabel.setIcon(icon);
	}

	public boolean isExpanded() {
		return parent.isCurrentGroup(group);
	}

	private void doExpandOrCollapse(boolean expand) {

		// Returning early when the state already matches avoids a needless rebuild.
		if (expand == (isExpanded())) {
			return;
		}
		if (expand) {
			parent.setCurrentGroup(group);
		} else {
			// Collapsing clears the current group, leaving every group collapsed.
			parent.setCurrentGroup(null);
		}
		select();
		updateOpenOrCloseIcon();
		// Rebuilding replaces every row, so selection is redone by this header's id, which the new
		// row for the same group position carries.
		parent.rebuildList();
		parent.select(this);
	}

	public boolean isForGroup(StyledListGroupModel thatGroup) {
		return group.isSameAs(thatGroup);
	}

	@Override
	public void select() {
		super.select();
		// A selected header means no entry model is selected, so listeners are told so.
		parent.fireNoEntrySelected();
	}

	@Override
	public void unselect() {
		super.unselect();
		setBackground(background);
	}

	/**
	 * These empty overrides replace the base entry's handling of mouse entry and exit for header
	 * rows.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	private void toggle() {
		doExpandOrCollapse(!isExpanded());
	}

	public void expand() {
		doExpandOrCollapse(true);
	}

	public void collapse() {
		doExpandOrCollapse(false);
	}

	private class SingleClickListener extends MouseAdapter {

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				toggle();
			}
		}

	}

	private class DoubleClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// A double left click toggles; any other click, such as a single or right click, only
			// selects this header.
			if ((e.getClickCount() == 2)
					&& (e.getButton() == MouseEvent.BUTTON1)) {
				toggle();
			} else {
				parent.select(GroupAsStyledListEntry.this);
			}
		}

	}

}
