/*
 * Side panel view for one box plot data series, with one row for dot type and one for colour, each
 * handled by a property widget bound to the given model.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.editors.graph.series.SeriesColorPropertyWidget;
import com.zalvevio.api.clc.editors.graph.series.SeriesDotTypePropertyWidget;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import javax.swing.JComponent;

public class BoxPlotDataSeriesSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 73419543459276423L;

    protected ParameterPanel view = null;

    private final SeriesDotTypePropertyWidget dotTypeWidget;
    private final SeriesColorPropertyWidget colorWidget;

    public BoxPlotDataSeriesSidePanelView(DotSingleSeriesSidePanelModel model) {
        super(model);
        view = new ParameterPanel();

        // The widget gets a supplier rather than a property, so it looks the dot type property up
        // through the model each time it calls the supplier.
        dotTypeWidget = new SeriesDotTypePropertyWidget(() -> model.getDotTypeProperty());
        view.addPair(new ParameterPair("Dot type", dotTypeWidget.getComponent()));

        colorWidget = new SeriesColorPropertyWidget(() -> model.getColorProperty());
        view.addPair(new ParameterPair("Color", colorWidget.getComponent()));
    }

    @Override
    public JComponent getComponent() {
        return view;
    }

    /**
     * Ignores the argument and asks both widgets to refresh from the properties their suppliers
     * return.
     */
    public void updateUI(SidePanelModel model) {
        dotTypeWidget.updateWidget();
        colorWidget.updateWidget();
    }
}
