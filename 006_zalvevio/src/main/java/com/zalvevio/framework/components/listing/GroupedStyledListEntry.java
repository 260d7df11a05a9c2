/*
 * Base for grouped list rows whose select also requests window focus on the parent list's root
 * pane; the parent must be a GroupedStyledList, or the cast fails.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.clc.gui.components.list.StyledListEntry;

abstract class GroupedStyledListEntry extends StyledListEntry {

	private static final long	serialVersionUID	= 1L;

	public GroupedStyledListEntry(GroupedStyledList<?, ?> parentList, String id) {
		super(parentList, id);
	}

	@Override
	public void select() {
		super.select();
		GroupedStyledList<?, ?> cast = (GroupedStyledList<?, ?>) parentList;
		cast.requestFocusToReceiveKeyboardPresses();
	}

}
