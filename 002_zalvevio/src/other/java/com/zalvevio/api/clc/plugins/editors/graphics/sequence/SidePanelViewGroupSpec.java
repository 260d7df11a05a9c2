/*
 * Describes one group of side-panel views together with the view shown as selected; the
 * constructor is private, so instances come only from the two static factories.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class to specify different groups of {@link SidePanelView}
 */
public final class SidePanelViewGroupSpec {
	public static SidePanelViewGroupSpec singleton(SidePanelView view) {
		return new SidePanelViewGroupSpec(Collections.singletonList(view), view);
	}

	public static SidePanelViewGroupSpec withFirstSelected(SidePanelView... views) {
		// The first view becomes selected; calling with no views throws
		// ArrayIndexOutOfBoundsException from views[0].
		return new SidePanelViewGroupSpec(Arrays.asList(views), views[0]);
	}

	private List<SidePanelView> views;
	private SidePanelView selectedView;

	private SidePanelViewGroupSpec(List<SidePanelView> views, SidePanelView selectedView) {
		// Copies the list so later writes to the caller's array, which Arrays.asList stays backed
		// by, do not reach this spec.
		this.views = new ArrayList<SidePanelView>(views);
		this.selectedView = selectedView;
	}

	public List<SidePanelView> getViews() {
		// Callers get a read-only view, and nothing in this class changes the list after
		// construction.
		return Collections.unmodifiableList(views);
	}

	public SidePanelView getSelectedView() {
		return selectedView;
	}
}
