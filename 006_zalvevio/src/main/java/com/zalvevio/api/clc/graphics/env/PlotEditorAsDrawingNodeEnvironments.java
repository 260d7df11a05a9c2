/*
 * Specialises the editor environment for plot editors. Interactivity comes from the editor, fonts
 * and layout listeners from its text layout model, overall plot settings from the plot side panel
 * model, and per-series settings from each data-series side panel model. Adapters are created
 * fresh on each call and forward to the models, so they reflect the values current when queried.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelModel;
import com.zalvevio.api.clc.editors.graph.DotSingleSeriesSidePanelModel;
import com.zalvevio.api.clc.editors.graph.FunctionPlotEditor;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.LayoutSettingListener;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotHorizontalAxisNode;

import java.awt.Font;

public class PlotEditorAsDrawingNodeEnvironments extends GraphicsEditorAsAllDrawingNodeEnvironments implements AxisNode.AxisNodeEnvironment, BoxPlotHorizontalAxisNode.BoxPlotHorizontalAxisNodeEnvironment {

    private final AbstractPlotEditor plotEditor;
    private final TextNode.TextNodeEnvironment textNodeEnvironmentDelegate;

    public PlotEditorAsDrawingNodeEnvironments(AbstractPlotEditor plotEditor) {
        super(plotEditor);

        this.plotEditor = plotEditor;
        // The lambda looks the text layout model up on each use rather than once here, so every
        // call uses whatever model the editor returns at that moment.
        this.textNodeEnvironmentDelegate = new TextLayoutModelAsTextNodeEnvironment(() -> plotEditor.getTextLayoutModel());
    }

    @Override
    public boolean isInteractive() {
        return plotEditor.isInteractive();
    }

    @Override
    public Font getFont() {
        return textNodeEnvironmentDelegate.getFont();
    }

    @Override
    public void setFontName(String fontName) {
    	// Writes straight to the editor's model, while getFont reads through the delegate; both
    	// reach the same model.
    	plotEditor.getTextLayoutModel().setFontName(fontName);
    }

    @Override
    public void addLayoutSettingListener(LayoutSettingListener listener) {
        textNodeEnvironmentDelegate.addLayoutSettingListener(listener);
    }

    @Override
    public PlotSettings getPlotSettings() {
        AbstractPlotEditor.SidePanelModels sidePanelModels = plotEditor.getSidePanelModels();
        DefaultPlotSidePanelModel plotSidePanelModel = sidePanelModels.plotSidePanelModel;
        return new PlotSidePanelModelAsPlotSettings(plotSidePanelModel);
    }

    @Override
    public SinglePlotSetting getSinglePlotSetting(int plotIndex) {
        return getSinglePlotSettingWithDot(plotIndex);
    }

    protected SinglePlotSettingWithDot getSinglePlotSettingWithDot(int plotIndex) {
        AbstractPlotEditor.SidePanelModels sidePanelModels = plotEditor.getSidePanelModels();

        // Requires the series model at plotIndex to be a DotSingleSeriesSidePanelModel; otherwise
        // the cast throws ClassCastException.
        DotSingleSeriesSidePanelModel model = (DotSingleSeriesSidePanelModel) sidePanelModels.dataSeriesSidePanelModels.getModel(plotIndex);
        return new SingleSeriesSidePanelModelAsSinglePlotSetting(model);
    }

    /**
     * True only when the plot editor is a FunctionPlotEditor or a subclass of it.
     */
    public boolean isFunctionPlot() {
        return plotEditor instanceof FunctionPlotEditor;
    }

}
