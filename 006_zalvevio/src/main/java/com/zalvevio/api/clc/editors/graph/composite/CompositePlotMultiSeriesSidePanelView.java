/*
 * Side panel view for composite plots that adds color, dot type, line width and line type rows
 * after the rows the base view builds. Each widget reads its property through a source bound to
 * the currently selected series model, so one set of widgets serves every series. On each refresh
 * a widget is enabled and updated only when the selected series supports that style; otherwise it
 * is just disabled.
 */
package com.zalvevio.api.clc.editors.graph.composite;

import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.MultiSeriesSidePanelView;
import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesDotTypePropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineTypePropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesLineWidthPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesProperty;
import com.zalvevio.api.clc.editors.graph.series.SeriesPropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;

import java.util.function.Function;

public class CompositePlotMultiSeriesSidePanelView extends MultiSeriesSidePanelView
{
	//------------------
	// Fields
	//------------------
	private static final long serialVersionUID = 1L;

    // sub views
	private SeriesColorPropertyWidget colorWidget;
	/**
	 * Like the color widget, these are created in populateView and must exist before
	 * updateViewFromModelInner runs.
	 */
	private SeriesDotTypePropertyWidget dotTypeWidget;
	private SeriesLineWidthPropertyWidget lineWidthWidget;
	private SeriesLineTypePropertyWidget lineTypeWidget;

	//------------------
	// Constructors
	//------------------
	public CompositePlotMultiSeriesSidePanelView(MultiSeriesSidePanelModel model)
	{
		super(model);
	}

	//------------------
	// Private methods
	//------------------
	private <P extends SeriesProperty<?>> SeriesPropertyWidget.CurrentPropertySource<P> getFromCurrentSeriesModel(Function<CompositePlotSingleSeriesSidePanelModel, P> propertyAccessor) {
		// Narrows the base helper to composite series models; the accessor may yield null for a
		// style the selected series lacks.
		return getFromCurrentSeriesModel(propertyAccessor, CompositePlotSingleSeriesSidePanelModel.class);
	}

	//------------------
	// Overrides
	//------------------
	@Override
	protected void populateView()
	{
		// The base rows are added first, so these four rows appear after them.
		super.populateView();

        // series color
        colorWidget = new SeriesColorPropertyWidget(getFromCurrentSeriesModel(m -> m.getColorProperty()));
        view.addPair(new ParameterPair("Color", colorWidget.getComponent()));

        // series dot type
        dotTypeWidget = new SeriesDotTypePropertyWidget(getFromCurrentSeriesModel(m -> m.getDotTypeProperty()));
        view.addPair(new ParameterPair("Dot type", dotTypeWidget.getComponent()));

        // series line width
        lineWidthWidget = new SeriesLineWidthPropertyWidget(getFromCurrentSeriesModel(m -> m.getLineWidthProperty()));
        view.addPair(new ParameterPair("Line width", lineWidthWidget.getComponent()));

        // series line type
        lineTypeWidget = new SeriesLineTypePropertyWidget(getFromCurrentSeriesModel(m -> m.getLineTypeProperty()));
        view.addPair(new ParameterPair("Line type", lineTypeWidget.getComponent()));
	}

	@Override
	protected void updateViewFromModelInner()
	{
		super.updateViewFromModelInner();

		// get the model
		CompositePlotSingleSeriesSidePanelModel currentModel = (CompositePlotSingleSeriesSidePanelModel) getViewModel().getCurrentModel();

        // color
        if(currentModel.hasColor())
        {
        	// updateWidget is only reached when the property exists, because the property getters
        	// return null for unsupported styles.
        	this.colorWidget.setEnabled(true);
        	this.colorWidget.updateWidget();
        }
        else
        	this.colorWidget.setEnabled(false);

        // dot type
		if(currentModel.hasDotType())
		{
			this.dotTypeWidget.setEnabled(true);
			this.dotTypeWidget.updateWidget();
		}
		else
			this.dotTypeWidget.setEnabled(false);

		// line width
		if(currentModel.hasLineWidth())
		{
			this.lineWidthWidget.setEnabled(true);
			this.lineWidthWidget.updateWidget();
		}
		else
			this.lineWidthWidget.setEnabled(false);
		
		// line type
		if(currentModel.hasLineType())
		{
			this.lineTypeWidget.setEnabled(true);
			this.lineTypeWidget.updateWidget();
		}
		else
			this.lineTypeWidget.setEnabled(false);
	}
}
