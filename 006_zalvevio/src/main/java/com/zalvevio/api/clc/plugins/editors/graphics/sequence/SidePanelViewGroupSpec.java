/*
 * Fixed group of side-panel views with one marked as selected, built either from a single view or
 * from several views with the first one selected.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SidePanelViewGroupSpec {
	public static SidePanelViewGroupSpec singleton(SidePanelView view) {
		return new SidePanelViewGroupSpec(Collections.singletonList(view), view);
	}
	public static SidePanelViewGroupSpec withFirstSelected(SidePanelView... group) {
		// An empty argument list throws ArrayIndexOutOfBoundsException at group[0].
		return new SidePanelViewGroupSpec(Arrays.asList(group), group[0]);
	}
	private final List<SidePanelView> views;
	private final SidePanelView selectedView;
	private SidePanelViewGroupSpec(List<SidePanelView> views, SidePanelView selectedView) {
		// The list is copied here and getViews returns a read-only view of it, so callers cannot
		// change the group after construction.
		this.views = new ArrayList<>(views);
		this.selectedView = selectedView;
	}
	public List<SidePanelView> getViews() {
		return Collections.unmodifiableList(views);
	}
	public SidePanelView getSelectedView() {
		return selectedView;
	}

	@Override
	public String toString() {
		return views.toString();
	}
}
