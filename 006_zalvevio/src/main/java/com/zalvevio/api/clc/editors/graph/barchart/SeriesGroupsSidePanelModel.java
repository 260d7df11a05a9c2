/*
 * Side panel model for the bar chart's series groups. It caches one GroupItem per group from the
 * current accessor until the accessor reports that its data changed. It also keeps group colours
 * in a colour provider keyed by each group's colouring key, and holds the show-markers and
 * show-legend flags together with the reasons they may be disabled. Listeners hear about colour
 * and flag changes, and the state is persisted under one child key of the editor state.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroup;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeriesGroups;
import com.zalvevio.api.clc.graphics.barchart.BarChartUpToDateState;
import com.zalvevio.api.clc.gui.color.ColorProvider;
import com.zalvevio.api.clc.gui.color.ColorProviderListener;
import com.zalvevio.api.clc.gui.color.Colorable;
import com.zalvevio.api.clc.gui.color.DefaultColorProvider;
import com.zalvevio.api.clc.gui.color.DefaultColorProviderStateHandler;
import com.zalvevio.api.clc.gui.color.DeterministicByNameColorable;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SeriesGroupsSidePanelModel extends SidePanelModel {

	// side panel identity and persistence

	public static final String ID = "com.zalvevio.api.clc.editors.graph.barchart.SeriesGroupsSidePanelModel";

	public static final String TITLE = "Groups";

	private static final String EDITOR_STATE_UKEY = "seriesGroupsSidePanelModel";
	private static final String SHOW_MARKERS_UKEY = "showMarkers";
	private static final boolean DEFAULT_SHOW_MARKERS = true;
	private static final String SHOW_LEGEND_UKEY = "showLegend";
	private static final boolean DEFAULT_SHOW_LEGEND = true;

	protected final BarChartAccessorSource barChartAccessorSource;

	private List<? extends GroupItem> groupItems;
	
	/**
	 * Snapshot of the accessor state that groupItems was built from; null means no items have been
	 * built yet.
	 */
	private BarChartUpToDateState groupItemsForState;

	protected final DefaultColorProvider<GroupItem> colorProvider =
			new DefaultColorProvider<>();

	protected final ColorProviderListener<GroupItem> colorProviderListener =
			new GroupItemColorProviderListener();

	protected final DefaultColorProviderStateHandler<GroupItem> colorProviderStateHandler =
			new GroupItemColorProviderStateHandler();

	private boolean showMarkers = DEFAULT_SHOW_MARKERS;

	private boolean showLegend = DEFAULT_SHOW_LEGEND;

	protected final Collection<Listener> listeners = new ArrayList<>();

	public SeriesGroupsSidePanelModel(BarChartAccessorSource barChartAccessorSource) {
		super(TITLE);
		this.barChartAccessorSource = barChartAccessorSource;

		colorProvider.addListener(colorProviderListener);
	}

	// interface stuff

	public List<? extends GroupItem> getGroupItems() {
		BarChartAccessor barChartAccessor = barChartAccessorSource.getBarChartAccessor();

		// The snapshot is taken before the items are built, so the stored state is never newer
		// than the data the items came from, and the next call rebuilds when isUpToDate fails.
		if (groupItemsForState == null || !barChartAccessor.isUpToDate(groupItemsForState)) {
			BarChartUpToDateState upToDateState = barChartAccessor.getUpToDateState();
			List<? extends GroupItem> newItems = determineGroupItems(barChartAccessor);
			groupItems = newItems;
			groupItemsForState = upToDateState;
		}

		return groupItems;
	}

	/**
	 * Wraps each group in the order that getSeriesGroups returns them; subclasses may override
	 * this to build other item types.
	 */
	protected List<? extends GroupItem> determineGroupItems(BarChartAccessor barChartAccessor) {
		List<? extends BarChartSeriesGroup> groups = BarChartSeriesGroups.getSeriesGroups(barChartAccessor);
		List<GroupItem> newItems = new ArrayList<>(groups.size());
		for (BarChartSeriesGroup group : groups) {
			newItems.add(new BarChartSeriesGroupAsGroupItem(group));
		}
		return newItems;
	}

	public String getNoGroupsReason() {
		BarChartAccessor barChartAccessor = barChartAccessorSource.getBarChartAccessor();
		// A positive series count means there are series but no groups, which gives the first
		// message; zero series gives the second.
		if (barChartAccessor.getSeriesCount() > 0) {
			return "Series are not grouped";
		} else {
			return "There are no series";
		}
	}

	public void triggerUpdate() {
		fireModelChanged();
	}


	// internal

	protected void loadModel(State state) {
		// Colours are loaded first. Each flag is changed only when its key is present, and the
		// setters notify listeners only if the value really changes.
		colorProviderStateHandler.loadFromState(state, colorProvider);

		{
			Boolean b = (Boolean) state.get(SHOW_MARKERS_UKEY, Boolean.class);
			if (b != null) {
				setShowMarkers(b);
			}
		} {
			Boolean b = (Boolean) state.get(SHOW_LEGEND_UKEY, Boolean.class);
			if (b != null) {
				setShowLegend(b);
			}
		}
	}

	protected State saveModel() {
		State state = new State();

		colorProviderStateHandler.saveToState(colorProvider, state);

		state.put(SHOW_MARKERS_UKEY, isShowMarkers());
		state.put(SHOW_LEGEND_UKEY, isShowLegend());

		return state;
	}

	// I/O

	public void loadFrom(State state) {
		// The panel's own entries sit under one child key; load and save come from SidePanelModel.
		state = state.getChild(EDITOR_STATE_UKEY);
		load(state);
	}

	public void saveTo(State state) {
		State sidePanelModelState = save();
		state.putChild(EDITOR_STATE_UKEY, sidePanelModelState);
	}

	/**
	 * Setters fire listeners only for flags that differ from their defaults.
	 */
	public void setToFactory() {
		colorProvider.setToFactory();
		setShowMarkers(DEFAULT_SHOW_MARKERS);
		setShowLegend(DEFAULT_SHOW_LEGEND);
	}

	@Override
	public String getId() {
		return ID;
	}

	// color provider

	public ColorProvider<GroupItem> getColorProvider() {
		return colorProvider;
	}

	public Color getColor(BarChartSeriesGroup group) {
		// use a temporary wrapper for the lookup
		GroupItem groupItem = new BarChartSeriesGroupAsGroupItem(group);

		Color color = getColorProvider().getColor(groupItem);

		return color;
	}
	
	// show markers

	public boolean isShowMarkers() {
		return showMarkers;
	}

	/**
	 * Listeners are called in the order they were added, and only when the value changes.
	 */
	public void setShowMarkers(boolean showGrouping) {
		if (this.showMarkers != showGrouping) {
			this.showMarkers = showGrouping;

			for (Listener listener : listeners) {
				listener.onShowMarkersChanged(showGrouping);
			}
		}
	}

	public String getShowMarkersDisabledReason() {
		String result;
		// A null result means the option is enabled. This calls getGroupItems, which may rebuild
		// the cached items.
		if (getGroupItems().isEmpty()) {
			result = "There are no groups";
		} else {
			result = null;
		}
		return result;
	}

	public boolean isShowMarkersSetAndEnabled() {
		return isShowMarkers() && getShowMarkersDisabledReason() == null;
	}

	// show legend

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		if (this.showLegend != showLegend) {
			this.showLegend = showLegend;

			for (Listener listener : listeners) {
				listener.onShowLegendChanged(showLegend);
			}
		}
	}

	public String getShowLegendDisabledReason() {
		String result;

		// The legend depends on the markers. Example: with groups present and showMarkers false,
		// the result is "Markers are not shown", so isShowLegendSetAndEnabled returns false even
		// when showLegend is true.
		if (getGroupItems().isEmpty()) {
			result = "There are no groups";
		} else if(!isShowMarkersSetAndEnabled()) {
			result = "Markers are not shown";
		} else {
			result = null;
		}

		return result;
	}

	public boolean isShowLegendSetAndEnabled() {
		return isShowLegend() && getShowLegendDisabledReason() == null;
	}

	// listeners

	public void addListener(Listener listener) {
		// Backed by an ArrayList, so the same listener can be added twice and is then notified
		// twice; remove drops only one occurrence.
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	// supporting classes

	public static interface GroupItem extends Colorable, DeterministicByNameColorable {
		String getCaption();
		String getKey();
		boolean isSameAs(GroupItem otherItem);
	}
	
	/**
	 * Two wrappers are equal exactly when their groups are equal, so colours stored for a group
	 * carry over to freshly built wrappers of it.
	 */
	public static class BarChartSeriesGroupAsGroupItem implements GroupItem {
		private final BarChartSeriesGroup group;

		public BarChartSeriesGroupAsGroupItem(BarChartSeriesGroup group) {
			super();
			this.group = group;
		}

		@Override
		public String getCaption() {
			return group.getName();
		}

		@Override
		public String getKey() {
			return group.getKeyForColoring();
		}

		@Override
		public String getNameForGeneratingColor() {
			return group.getName();
		}

		public BarChartSeriesGroup getGroup() {
			return group;
		}

		@Override
		public boolean isSameAs(GroupItem thatItem) {
			if (thatItem instanceof BarChartSeriesGroupAsGroupItem) {
				BarChartSeriesGroupAsGroupItem that = (BarChartSeriesGroupAsGroupItem) thatItem;
				return this.group.equals(that.group);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return group.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof BarChartSeriesGroupAsGroupItem) {
				BarChartSeriesGroupAsGroupItem that = (BarChartSeriesGroupAsGroupItem) obj;
				return this.group.equals(that.group);
			} else {
				return false;
			}
		}
	}

	public static interface Listener {
		void onColorChanged(GroupItem groupItem);

		void onShowMarkersChanged(boolean showGrouping);

		void onShowLegendChanged(boolean showLegend);
	}

	/**
	 * Funnels all three events into one callback for listeners that only need to refresh.
	 */
	public static abstract class AnyChangeListener implements Listener {

		protected abstract void onAnyChange();

		@Override
		public void onColorChanged(GroupItem groupItem) {
			onAnyChange();
		}

		@Override
		public void onShowMarkersChanged(boolean showGrouping) {
			onAnyChange();
		}

		@Override
		public void onShowLegendChanged(boolean showLegend) {
			onAnyChange();
		}
	}

	/**
	 * Saves and loads colours for the current group items, using each item's colouring key as its
	 * string form.
	 */
	private class GroupItemColorProviderStateHandler extends DefaultColorProviderStateHandler<GroupItem> {
		
		@Override
		protected Collection<? extends GroupItem> getColorables() {
			return SeriesGroupsSidePanelModel.this.getGroupItems();
		}
		
		@Override
		protected String getAsString(GroupItem colorable) {
			return colorable.getKey();
		}
	}

	private class GroupItemColorProviderListener implements ColorProviderListener<GroupItem> {
		
		@Override
		public void onColorChanged(GroupItem colorable, Color color) {
			// Only the item is passed on: the new colour is dropped, so listeners ask the colour
			// provider when they need it.
			for (Listener listener : SeriesGroupsSidePanelModel.this.listeners) {
				listener.onColorChanged(colorable);
			}
		}
	}
}
