/*
 * Adds a dot-type widget and a dot-color widget to the multi-series side panel, each bound to the
 * property of the current DotSingleSeriesSidePanelModel. On every refresh, when getGroupModel
 * returns a model, it checks whether the series chosen by the current name ("All" or a group name)
 * share one color and one dot type. Where they differ, the color widget turns gray with the unset
 * icon or the dot-type widget shows no selection, and that widget's normal update is skipped.
 * getGroupModel returns null here, so unless a subclass overrides it only the plain widget updates
 * run.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesDotTypePropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;

import java.awt.Color;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Adds view elements for adjusting the style of the dots on top of the {@link MultiSeriesSidePanelView}.
 */
public class DotMultiSeriesSidePanelView extends MultiSeriesSidePanelView {
	private static final long serialVersionUID = 4605889472041164842L;

	private SeriesDotTypePropertyWidget dotTypeWidget;
	protected SeriesColorPropertyWidget dotColorWidget;

	/**
	 * Icon shown on the color widget when the selected series have different dot colors.
	 */
	private final Icon icon = IconLoader.loadIcon("buttons/unset_color.png");

	public DotMultiSeriesSidePanelView(final MultiSeriesSidePanelModel model) {
		super(model);
	}

	/**
	 * Returns null in this class; a subclass that returns a group model turns on the shared-value
	 * checks in updateViewFromModelInner.
	 */
	protected GroupedMultiSeriesSidePanelModel getGroupModel() {
		return null;
	}

	@Override
	protected void populateView() {
		super.populateView();

		dotTypeWidget = new SeriesDotTypePropertyWidget(
				getFromCurrentSeriesModel(m -> m.getDotTypeProperty()));
		view.addPair(new ParameterPair("Dot type", dotTypeWidget.getComponent()));

		dotColorWidget = new SeriesColorPropertyWidget(
				getFromCurrentSeriesModel(m -> m.getColorProperty()));
		view.addPair(new ParameterPair("Dot color", dotColorWidget.getComponent()));
	}

	/**
	 * Fixes the model class for the two-argument superclass overload to
	 * DotSingleSeriesSidePanelModel, so the accessor can read dot properties.
	 */
	protected <P extends SeriesProperty<?>> SeriesPropertyWidget.CurrentPropertySource<P> getFromCurrentSeriesModel(
			final Function<DotSingleSeriesSidePanelModel, P> propertyAccessor) {
		return getFromCurrentSeriesModel(propertyAccessor, DotSingleSeriesSidePanelModel.class);
	}

	@Override
	protected void updateViewFromModelInner() {
		super.updateViewFromModelInner();

		final MultiSeriesSidePanelModel model = getViewModel();
		// Both flags start true so that, with no group model, both widgets get their normal
		// update.
		boolean uniqueColor = true;
		boolean uniqueDotType = true;

		if(this.getGroupModel() != null){
			uniqueColor = setColorLabel(model.getCurrentName());
			uniqueDotType = setDotType(model.getCurrentName());
		}

		if(uniqueColor){
			// Clearing the icon first removes the unset marker left by an earlier refresh in which
			// the colors differed.
			dotColorWidget.getComponent().setIcon(null);
			dotColorWidget.updateWidget();
		}
		if(uniqueDotType) {
			dotTypeWidget.updateWidget();
		}
	}

	/**
	 * Returns true when every selected series has the same dot color, and false after marking the
	 * widget unset. For "All" it walks every sub-model by index. For any other name it maps the
	 * group name back to its sample names through sampleGrouping and looks up each sample's model.
	 * Example: red, red, blue gives a mismatch at the third series, so the widget is marked unset
	 * and the method returns false.
	 */
	private boolean setColorLabel(final String name) {
		final MultiSeriesSidePanelModel model = getViewModel();
		final GroupedMultiSeriesSidePanelModel grpModel = getGroupModel();
		if (name.equals("All")) {
			Color uniquColor = null;
			for (int i = 0; i < model.getNames().length; i++) {
				final DotSingleSeriesSidePanelModel singlePlotModel = (DotSingleSeriesSidePanelModel) model.getModel(i);
				if (uniquColor == null) {
					uniquColor = singlePlotModel.getDotColor();
				} else if (!uniquColor.equals(singlePlotModel.getDotColor())) {
					unsetDotColor();
					return false;
				}
			}
			return true;
		} else {
			final PartialFunction<String, String> pf = grpModel.sampleGrouping;
			final Set<String> sampleNames = pf.inverseImageOf(name);
			// When no samples map to the name, the color counts as shared and the normal widget
			// update runs.
			if (sampleNames == null) {
				return true;
			}
			Color uniqueColor = null;
			final Map<String, SingleSeriesSidePanelModel> nameToModel = model.getSubModels();
			for (final String sn : sampleNames) {
				final DotSingleSeriesSidePanelModel mod = (DotSingleSeriesSidePanelModel) nameToModel.get(sn);
				if (uniqueColor == null) {
					uniqueColor = mod.getDotColor();
				} else if (!mod.getDotColor().equals(uniqueColor)) {
					unsetDotColor();
					return false;
				}
			}
		}
		return true;
	}

	private void unsetDotColor() {
		final JLabel dotColorLabel = dotColorWidget.getComponent();
		dotColorLabel.setBackground(Color.GRAY);
		dotColorLabel.setIcon(icon);
	}

	/**
	 * Same walk as setColorLabel, comparing dot types instead of colors. On the first mismatch it
	 * clears the widget's selection and returns false.
	 */
	private boolean setDotType(final String name) {
		final MultiSeriesSidePanelModel model = getViewModel();
		final GroupedMultiSeriesSidePanelModel grpModel = getGroupModel();
		if (name.equals("All")) {
			DotType dot = null;
			for (int i = 0; i < model.getNames().length; i++) {
				final DotSingleSeriesSidePanelModel singlePlotModel = (DotSingleSeriesSidePanelModel) model.getModel(i);
				if (dot == null) {
					dot = singlePlotModel.getDotType();
				} else if (!dot.equals(singlePlotModel.getDotType())) {
					dotTypeWidget.setNoSelection();
					return false;
				}
			}
			return true;
		} else {
			final PartialFunction<String, String> pf = grpModel.sampleGrouping;
			final Set<String> sampleNames = pf.inverseImageOf(name);
			if (sampleNames == null) {
				return true;
			}
			DotType dot = null;
			final Map<String, SingleSeriesSidePanelModel> nameToModel = model.getSubModels();
			for (final String sn : sampleNames) {
				final DotSingleSeriesSidePanelModel mod = (DotSingleSeriesSidePanelModel) nameToModel.get(sn);
				if (dot == null) {
					dot = mod.getDotType();
				} else if (!mod.getDotType().equals(dot)) {
					dotTypeWidget.setNoSelection();
					return false;
				}
			}
		}
		return true;
	}
}
