/*
 * Builds the series side panel: one color widget per bar chart series in a vertically scrolling
 * list, with a "Show legend" checkbox below, kept in step with a SeriesSidePanelModel. The
 * checkbox writes to the model. The model's color and legend events, as well as updateUI, push
 * state back into the panel. Widgets are rebuilt only when the model's series items or its
 * empty-list reason differ from what is shown. cleanup detaches the listener that the constructor
 * adds.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.clc.gui.color.ColorWidget;
import com.zalvevio.api.clc.gui.palette.MaxHeightWhenDockedPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SeriesSidePanelView extends SidePanelView {
	
	private static final long serialVersionUID = 1L;

	// The component that we return
	private final JPanel component = new MaxHeightWhenDockedPanel(200);
	private final GridBagConstraints componentConstraints = new GridBagConstraintsBuilder(0, 0).fillBoth().weightx(1).weighty(1).build();
	
	// The components that are added to component.
	private final JPanel contents = new JPanel(new GridBagLayout());
	private final JPanel seriesPart = new JPanel();
	/**
	 * Scrolls vertically only when the series overflow, and never shows a horizontal scroll bar.
	 */
	private final JScrollPane seriesScrollPane = new JScrollPane(seriesPart, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	// The widgets in the 'series' part.
	private final List<SeriesWidget> seriesWidgets = new ArrayList<SeriesWidget>();

	// The reason shown when there are no series, if any.
	private String previousNoItemsReason = null;

	// The 'show legend' option.
	private final JCheckBox showLegendCheckbox = new JCheckBox("Show legend");
	
	private final transient ViewSidePanelListener viewSidePanelListener = new ViewSidePanelListener();
	
	public SeriesSidePanelView(SeriesSidePanelModel model) {
		super(model);
		
		// Set up component.
		component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
		
		// Set up contents.
		GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		
		// Set up series part.
		seriesPart.setLayout(new BoxLayout(seriesPart, BoxLayout.Y_AXIS));
		
		// Add to contents.
		contents.add(seriesScrollPane, constraints);
		
		// Moves to the next grid row with horizontal fill and weighty 0, so the checkbox keeps its
		// height and the scroll pane takes all spare vertical space.
		constraints.gridy++;
		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0;
		contents.add(showLegendCheckbox, constraints);
		// When updateShowLegend calls setSelected, this listener sends the same value back to the
		// model. setShowLegend returns at once for an unchanged value, so no further
		// onShowLegendChanged event follows.
		showLegendCheckbox.addItemListener(e -> model.setShowLegend(showLegendCheckbox.isSelected()));

		// Add contents to component.
		component.add(contents, componentConstraints);
		
		// Add listener to model.
		model.addListener(viewSidePanelListener);
	}
	
	@Override
	public void cleanup() {
		// Remove listener from model.
		final SeriesSidePanelModel model = getSeriesSidePanelModel();
		// Stops the model from holding and calling back this view after cleanup.
		model.removeListener(viewSidePanelListener);
		
		super.cleanup();
	}
	
	@Override
	public JComponent getComponent() {
		return component;
	}
	
	public void updateUI(@SuppressWarnings("unused") SidePanelModel model) {
		// Rebuilding comes first so that updateSeriesWidgets refreshes the widgets for the current
		// series items.
		rebuildWidgetsIfNecessary();
		updateSeriesWidgets();
		updateShowLegend();
	}
	
	// If the series widgets have changed, they are rebuilt. Triggers resize if necessary.
	private void rebuildWidgetsIfNecessary() {
		SeriesSidePanelModel model = getSeriesSidePanelModel();
		final List<? extends SeriesSidePanelModel.SeriesItem> seriesItems = model.getSeriesItems();
		
		if (areWidgetsUpToDate(model, seriesItems))
			return;
		
		seriesPart.removeAll();
		seriesWidgets.clear();
		
		for (SeriesSidePanelModel.SeriesItem seriesItem: seriesItems) {
			SeriesWidget seriesWidget = new SeriesWidget(seriesItem);
			seriesWidgets.add(seriesWidget);
			seriesPart.add(seriesWidget.getComponent());
		}
		// With the model shown here, getNoSeriesReason returns "None". The label then reads None,
		// and the remembered reason keeps matching on later calls, so no needless rebuild follows.
		if (seriesItems.isEmpty()) {
			String noItemsReason = model.getNoSeriesReason();
			seriesPart.add(new JLabel(noItemsReason));
			previousNoItemsReason = noItemsReason;
		} else
			previousNoItemsReason = null;
		
		component.removeAll();
		component.add(contents, componentConstraints);
		
		triggerResize();
	}
	
	// Are the widgets up to date?
	private boolean areWidgetsUpToDate(SeriesSidePanelModel model, final List<? extends SeriesSidePanelModel.SeriesItem> seriesItems) {
		// For example, with two widgets and two items, widget 0 is checked against item 0 and
		// widget 1 against item 1, and any mismatch or differing count returns false. With none of
		// either, a rebuild happens only if the reason differs from the one last shown; it is null
		// after a non-empty build.
		if (seriesWidgets.size() != seriesItems.size())
			return false;
		for (int i = 0; i < seriesItems.size(); i++)
			if (!seriesWidgets.get(i).matches(seriesItems.get(i)))
				return false;
		if (seriesItems.isEmpty()) {
			String noSeriesReason = model.getNoSeriesReason();
			if (!noSeriesReason.equals(previousNoItemsReason))
				return false;
		}
		return true;
	}
	
	private void triggerResize() {
		SidePanelTools.triggerResize(this);
	}

	// Just updates all the series widgets. 
	private void updateSeriesWidgets() {
		for (SeriesWidget seriesWidget: seriesWidgets)
			seriesWidget.update();
	}
	
	private void updateShowLegend() {
		SeriesSidePanelModel model = getSeriesSidePanelModel();
		boolean showLegend = model.isShowLegend();
		showLegendCheckbox.setSelected(showLegend);
		// The selected value and the disabled reason are refreshed together, so every legend event
		// also re-applies whatever reason the model gives.
		final String showLegendDisabledReason = model.getShowLegendDisabledReason();
		SidePanelTools.setDisabledIfReason(showLegendCheckbox, showLegendDisabledReason);
	}

	// Convenience.
	private SeriesSidePanelModel getSeriesSidePanelModel() {
		return (SeriesSidePanelModel)getModel();
	}
	
	// A widget for a series.
	private class SeriesWidget extends ColorWidget<SeriesSidePanelModel.SeriesItem> {

		// The series item represented by this widget.
		private final SeriesSidePanelModel.SeriesItem seriesItem;
		
		public SeriesWidget(SeriesSidePanelModel.SeriesItem seriesItem) {
			// Binds the widget to the model's color provider, labelled with the series name from
			// getCaption.
			super(getSeriesSidePanelModel().getColorProvider(), seriesItem, seriesItem.getCaption());
			this.seriesItem = seriesItem;
		}

		// Does the series item represented by this widget equal the non-null specified series item?
		public boolean matches(SeriesSidePanelModel.SeriesItem seriesItem) {
			// isSameAs compares the wrapped BarChartSeries with equals. A fresh SeriesItem built
			// when the model's cache is refreshed therefore still matches for an equal series, and
			// no rebuild follows.
			return this.seriesItem.isSameAs(seriesItem);
		}
	}
	
	private class ViewSidePanelListener implements SeriesSidePanelModel.Listener {

		@Override
		public void onColorChanged(@SuppressWarnings("unused") SeriesSidePanelModel.SeriesItem seriesItem) {
			updateSeriesWidgets();
		}

		@Override
		public void onShowLegendChanged(@SuppressWarnings("unused") boolean showLegend) {
			updateShowLegend();
		}
	}
}
