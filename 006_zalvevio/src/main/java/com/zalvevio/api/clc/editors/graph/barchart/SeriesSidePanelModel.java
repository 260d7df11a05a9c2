package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;
import com.zalvevio.api.clc.graphics.barchart.BarChartSeries;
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

/**
 * Side panel model for bar chart series. It holds per-series colours and the "show legend" option,
 * caches the series items per chart state, and notifies listeners of changes.
 */
public class SeriesSidePanelModel extends SidePanelModel {
	// The ID of this side panel model.
	public static final String ID = "com.zalvevio.api.clc.editors.graph.barchart.SeriesSidePanelModel"; 

	// The title of this side panel model.
	public static final String TITLE = "Series";
	
	// The key used when loading/saving the model state.
	private static final String EDITOR_STATE_UKEY = "seriesSidePanelModel";

	// The key used when loading/saving whether the legend is shown.
	private static final String SHOW_LEGEND_UKEY = "showLegend";
	
	// The default value for 'show legend'. 
	private static final boolean DEFAULT_SHOW_LEGEND = true;
	
	// The bar chart accessor source.
	protected final BarChartAccessorSource barChartAccessorSource;
	
	// Cache of which series items in the series there are.
	private List<? extends SeriesItem> seriesItems;
	/**
	 * Chart state the cached seriesItems were built for. It is null until the first call, which
	 * forces the first build.
	 */
	private BarChartUpToDateState seriesItemsForState;
	
	// The color provider.
	protected final DefaultColorProvider<SeriesItem> colorProvider = new DefaultColorProvider<SeriesItem>();
	
	// The color provider listener.
	protected final ColorProviderListener<SeriesItem> colorProviderListener = new SeriesItemColorProviderListener();

	// The series colorable state handler.
	protected final DefaultColorProviderStateHandler<SeriesItem> colorProviderStateHandler = new SeriesItemColorProviderStateHandler();

	// Should the legend be shown.
	private boolean showLegend = DEFAULT_SHOW_LEGEND;
	
	// The listeners.
	protected final Collection<Listener> listeners = new ArrayList<Listener>();

	public SeriesSidePanelModel(BarChartAccessorSource barChartAccessorSource) {
		super(TITLE);
		
		this.barChartAccessorSource = barChartAccessorSource;
		// Colour changes from the provider reach this model's listeners only through this
		// registration.
		colorProvider.addListener(colorProviderListener);
	}

	// Cached.
	public List<? extends SeriesItem> getSeriesItems() {
		final BarChartAccessor barChartAccessor = barChartAccessorSource.getBarChartAccessor();

		// The cache is reused only while the accessor reports the stored state as still up to
		// date. Otherwise the items are built again.
		if (seriesItemsForState != null && barChartAccessor.isUpToDate(seriesItemsForState))
			return seriesItems;
		
		// Determine series items for current state, and cache them.
		BarChartUpToDateState upToDateState = barChartAccessor.getUpToDateState();
		// The state is captured before the items are built. If the chart changes during the build,
		// the stored state is already stale and the next call rebuilds.
		List<? extends SeriesItem> newItems = determineSeriesItems(barChartAccessor);
		seriesItems = newItems;
		seriesItemsForState = upToDateState;
		
		return seriesItems;
	}

	// Determines series items.
	protected List<? extends SeriesItem> determineSeriesItems(BarChartAccessor barChartAccessor) {
		// With a count of 0 the result is an empty list, and the view shows getNoSeriesReason
		// instead.
		final int seriesCount = barChartAccessor.getSeriesCount();
		
		final List<SeriesItem> result = new ArrayList<SeriesItem>(seriesCount);
		
		for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
			BarChartSeries series = barChartAccessor.getSeries(seriesIndex);
			result.add(new SeriesItem(series));
		}
		
		return result;
	}
	
	// Returns the reason shown when there are no series items.
	public String getNoSeriesReason() {
		return "None";
	}
	
	public void triggerUpdate() {
		fireModelChanged();
	}
	
	protected void loadModel(State state) {
		// Colours are resolved against the current series items, keyed by each series' key for
		// colouring.
		colorProviderStateHandler.loadFromState(state, colorProvider);
		
		Boolean showLegendByState = state.get(SHOW_LEGEND_UKEY, Boolean.class);
		// A missing entry keeps the current value rather than resetting it to the default.
		if (showLegendByState != null)
			setShowLegend(showLegendByState);
	}

	protected State saveModel() {
		State state = new State();
		colorProviderStateHandler.saveToState(colorProvider, state);
		
		state.put(SHOW_LEGEND_UKEY, isShowLegend());
		
		return state;
	}

	public void setToFactory() {
		colorProvider.setToFactory();
		setShowLegend(DEFAULT_SHOW_LEGEND);
	}
	
	public void loadFrom(State editorState) {
		State state = editorState.getChild(EDITOR_STATE_UKEY);
		// The model's own state lives under a child entry of the editor state.
		load(state);
	}

	public void saveTo(State editorState) {
		State state = save();
		editorState.putChild(EDITOR_STATE_UKEY, state);
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Gets the color provider used for the series.
	 * 
	 * @return The color provider used for the series.
	 */
	public ColorProvider<SeriesItem> getColorProvider() {
		return colorProvider;
	}
	
	/**
	 * Gets the color for the series with the specified index.
	 * 
	 * @param seriesIndex The index of the series.
	 * @return The color for the series.
	 */
	public Color getColor(int seriesIndex) {
		// seriesIndex must lie within the current series items, or List.get throws
		// IndexOutOfBoundsException.
		SeriesItem seriesItem = getSeriesItems().get(seriesIndex);
		return getColorProvider().getColor(seriesItem);
	}

	/**
	 * Gets whether the legend is to be shown, if enabled.
	 * 
	 * @return Whether the legend is to be shown, if enabled.
	 */
	public boolean isShowLegend() {
		return showLegend;
	}

	/**
	 * Sets whether the legend is to be shown, if enabled.
	 * 
	 * @param showLegend Whether the legend is to be shown, if enabled.
	 */
	public void setShowLegend(boolean showLegend) {
		// Listeners are notified only when the value actually changes. Writing the same value back
		// from the view's checkbox therefore causes no further events.
		if (this.showLegend != showLegend) {
			this.showLegend = showLegend;
			for (Listener listener: listeners)
				listener.onShowLegendChanged(showLegend);
		}
	}

	/**
	 * Gets the reason why the legend option is disabled, or null if it is enabled.
	 * 
	 * @return The reason why the legend option is disabled, or null if it is enabled.
	 */
	public String getShowLegendDisabledReason() {
		// Here the option is always enabled. An override returning a reason disables the checkbox
		// in the view.
		return null;
	}
	
	/**
	 * Is the legend option both set and enabled?
	 * 
	 * @return Whether the legend option is both set and enabled.
	 */
	public boolean isShowLegendSetAndEnabled() {
		return isShowLegend() && getShowLegendDisabledReason() == null;
	}

	/**
	 * Adds the specified listener.
	 * 
	 * @param listener The listener to add.
	 */
	public void addListener(Listener listener) {
		// Duplicates are kept, so a listener added twice is notified twice. remove takes away one
		// occurrence.
		listeners.add(listener);
	}

	/**
	 * Removes the specified listener.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Represents a series.
	 * 
	 * @see com.zalvevio.api.clc.gui.color.ColorWidget
	 */
	public static class SeriesItem implements Colorable, DeterministicByNameColorable {
		
		// The represented series.
		private final BarChartSeries series;
		
		public SeriesItem(BarChartSeries series) {
			this.series = series;
		}
		
		public String getKey() {
			// The colouring key is what saved colours are stored under, while the name seeds the
			// generated default colour.
			return series.getKeyForColoring();
		}
		
		public String getCaption() {
			return series.getName();
		}
		
		public boolean isSameAs(SeriesItem thatItem) {
			// Same test as equals, but typed. thatItem must not be null.
			return series.equals(thatItem.series);
		}
		
		@Override
		public String getNameForGeneratingColor() {
			return series.getName();
		}

		public BarChartSeries getSeries() {
			return series;
		}
		
		@Override
		public int hashCode() {
			// Equality and hash both delegate to the series, so items for the same series are
			// interchangeable as map keys in the colour provider.
			return series.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SeriesItem) {
				SeriesItem that = (SeriesItem)obj;
				return this.series.equals(that.series);
			}
			return false;
		}
	}
	
	/**
	 * Listener for a series side panel model.
	 */
	public interface Listener {
		
		/**
		 * Invoked when the color of a series changes.
		 * 
		 * @param seriesItem The series item.
		 */
		public void onColorChanged(SeriesItem seriesItem);

		/**
		 * Invoked when the option to show the legend changes.
		 * 
		 * @param showLegend The new value of the option.
		 */
		public void onShowLegendChanged(boolean showLegend);

	}
	
	/**
	 * Convenience class that implements the Listener interface methods, by simply calling the 'onAnyChange' method. 
	 */
	public static abstract class AnyChangeListener implements Listener {
		
		// Called when anything changes.
		abstract protected void onAnyChange();

		@Override
		public void onColorChanged(@SuppressWarnings("unused") SeriesItem seriesItem) {
			onAnyChange();
		}

		@Override
		public void onShowLegendChanged(@SuppressWarnings("unused") boolean showLegend) {
			onAnyChange();
		}
		
	}

	// Listens to series item colors.
	private class SeriesItemColorProviderListener implements ColorProviderListener<SeriesItem> {

		@Override
		public void onColorChanged(SeriesItem colorable, @SuppressWarnings("unused") Color color) {
			// The new colour is not passed on, so listeners read it again from the colour
			// provider.
			for (Listener listener: listeners)
				listener.onColorChanged(colorable);
		}
		
	}

	// The series item color provider state handler.
	private class SeriesItemColorProviderStateHandler extends DefaultColorProviderStateHandler<SeriesItem> {

		@Override
		protected Collection<? extends SeriesItem> getColorables() {
			return getSeriesItems();
		}

		@Override
		protected String getAsString(SeriesItem colorable) {
			return colorable.getKey();
		}
		
	}
	
}
