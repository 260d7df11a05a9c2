/*
 * Editor for function plots, built on AbstractPlotEditor by overriding its factory hooks. It also
 * accepts FunctionPlotAccessibleObject types and objects, and it creates function-specific side
 * panel models and views for the whole plot and for each series. A
 * FunctionPlotDrawingNodesProvider builds the frame and content nodes. It reads its settings
 * through an inner environment that wraps the current side panel models as FunctionPlotSettings
 * and SingleFunctionPlotSetting. Several hooks cast the plot accessor and the side panel models to
 * their function types, so they depend on receiving the objects this editor's own hooks created.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotAccessibleObject;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.env.PlotSidePanelModelAsPlotSettings;
import com.zalvevio.api.clc.graphics.env.SingleSeriesSidePanelModelAsSinglePlotSetting;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;
import com.zalvevio.api.clc.graphics.function.FunctionPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.function.FunctionPlotSettings;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;

/**
 * 
 * Default editor for function plots.
 * Extends the AbstractPlotEditor.
 *
 */

public class FunctionPlotEditor extends AbstractPlotEditor {

    
    /**
     * Created while the editor is being constructed. The environment only holds a reference to
     * this editor and reads sidePanelModels when settings are requested, not at this point.
     */
    private final FunctionPlotDrawingNodesProvider drawingNodesProvider = new FunctionPlotDrawingNodesProvider( getFunctionPlotDrawingNodesProviderEnvironment() );

    @Override
    public boolean isDefaultEditor() {
        return true;
    }


    @Override
    protected boolean canEdit(Class<?> type) {
        
        // isAssignableFrom accepts the interface and any subtype. Every other type falls back to
        // the base check.
        if(FunctionPlotAccessibleObject.class.isAssignableFrom(type)) {
            return true;
        }
        
        return super.canEdit(type);
    }


    @Override
    protected PlotAccessor determinePlotAccessor(ClcObject object) {
        // Objects that expose a function plot accessor supply it directly. All other objects are
        // resolved by the base class.
        if(object instanceof FunctionPlotAccessibleObject) {
            FunctionPlotAccessibleObject accessible = (FunctionPlotAccessibleObject)object;
            return accessible.getFunctionPlotAccessor();
        }
        
        return super.determinePlotAccessor(object);
    }

    @Override
    protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plotable, PlotAccessor plot) {
        // The cast assumes the accessor came from a function plot; any other accessor type throws
        // ClassCastException.
        return new FunctionPlotSidePanelModel((FunctionPlotAccessor) plot);
    }

    @Override
    protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel model) {
        return new FunctionPlotSidePanelView((FunctionPlotSidePanelModel) model);
    }

    @Override
    protected SingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries ds, int index,
            Plotable plotable, PlotAccessor plotAccessor) {
        return new FunctionSingleSeriesSidePanelModel( ds, index);
    }
    
    @Override
    protected MultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] names,
            SingleSeriesSidePanelModel[] subModels) {
        // Uses the narrowing override below, so a non-function accessor fails here with
        // ClassCastException.
        FunctionPlotAccessor plotAccessor = getPlotAccessor();
        return new FunctionMultiSeriesSidePanelModel("Lines and dots", names, subModels, null, plotAccessor);
    }

    @Override
    protected MultiSeriesSidePanelView createMultiDataSeriesSidePanelView(MultiSeriesSidePanelModel model) {
        return new FunctionMultiSeriesSidePanelView( (FunctionMultiSeriesSidePanelModel) model);
    }

    @Override
    protected double getMaxScaleX(double scalableWidth, double plotRange) {
        // The X cap is 100 times the larger input; for example, width 400 and range 10 give 40000.
        return Math.max(scalableWidth, plotRange) * 100d;
    }
    
    @Override
    protected double getMaxScaleY(double scalableHeight, double plotRange) {
        // The Y cap uses a factor of only 2; for example, height 300 and range 5 give 600.
        return Math.max(scalableHeight, plotRange) * 2d;
    }


    @Override
    protected AbstractPlotFrameNode createFrameNode() {
        // The frame node and the content node are both built by the same provider from the same
        // accessor.
        FunctionPlotAccessor plotAccessor = getPlotAccessor();
        return drawingNodesProvider.createFrameNode(plotAccessor);
    }


    @Override
    protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
        FunctionPlotAccessor plotAccessor = getPlotAccessor();
        // The content node is created for the frame node passed in.
        return drawingNodesProvider.createContentNode(frameNode, plotAccessor);
    }
    
    
    @Override
    protected FunctionPlotAccessor getPlotAccessor() {
        // Narrowing override: callers get a FunctionPlotAccessor, and any other accessor type
        // throws ClassCastException here.
        return (FunctionPlotAccessor) super.getPlotAccessor();
    }


    @Override
    protected Class<? extends Plot> getPlotType() {
        return FunctionPlot.class;
    }


    @Override
    public String getSideTitle() {
        return getName();
    }


    @Override
    public double getVersion() {
        return 1.0;
    }


    @Override
    public String getClassKey() {
        return "com.zalvevio.editors.graph.GraphEditor_1";
    }


    @Override
    public String getClcHelpId() {
        return "graph_editor";
    }


    @Override
    public int getPreferredLocation() {
        return 16;
    }


    @Override
    protected Plot getPlot(Plotable plotable) {
        // Requests the FunctionPlot view of the plotable, the same type that getPlotType reports.
        return plotable.getPlot(FunctionPlot.class);
    }
    
    
    /**
     * Adapter handed to the drawing node provider. It passes this editor to the base environment
     * and answers settings requests from the editor's side panel models as they are at the time of
     * the call.
     */
    public class EditorAsFunctionPlotDrawingNodesProviderEnvironment extends PlotEditorAsDrawingNodeEnvironments implements FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment {

        public EditorAsFunctionPlotDrawingNodesProviderEnvironment() {
            super(FunctionPlotEditor.this);
        }

        @Override
        public FunctionPlotSettings getPlotSettings() {
            // A new wrapper is built on every call, so the provider sees whichever plot side panel
            // model is installed at that moment.
            DefaultPlotSidePanelModel plotSidePanelModel = sidePanelModels.plotSidePanelModel;
            FunctionPlotSidePanelModel functionSidePanelModel = (FunctionPlotSidePanelModel)plotSidePanelModel;
            return new FunctionSidePanelModelAsFunctionPlotSettings(functionSidePanelModel);
        }

        @Override
        public SingleFunctionPlotSetting getSinglePlotSetting(int plotIndex) {
            // plotIndex selects a series side panel model. The cast assumes
            // createDataSeriesSidePanelModel made it.
            SingleSeriesSidePanelModel spm = sidePanelModels.dataSeriesSidePanelModels.getModel(plotIndex);
            FunctionSingleSeriesSidePanelModel functionSpm = (FunctionSingleSeriesSidePanelModel)spm;
            return new FunctionSingleSerieSidePanelModelAsSingleSeriePlotSetting( functionSpm );
        }

    }


    /**
     * Called from a field initializer during construction, so an override runs before the
     * overriding subclass's own fields are initialized.
     */
    protected FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment getFunctionPlotDrawingNodesProviderEnvironment() {
        return new EditorAsFunctionPlotDrawingNodesProviderEnvironment();
    }
    
   
    /**
     * Adds the histogram flag on top of the general plot settings wrapper, reading it from the
     * model on each call.
     */
    private class FunctionSidePanelModelAsFunctionPlotSettings extends PlotSidePanelModelAsPlotSettings implements FunctionPlotSettings {

        private final FunctionPlotSidePanelModel functionPlotSidePanelModel;
        
        public FunctionSidePanelModelAsFunctionPlotSettings(FunctionPlotSidePanelModel functionPlotSidePanelModel) {
            super(functionPlotSidePanelModel);
            this.functionPlotSidePanelModel = functionPlotSidePanelModel;
        }

        @Override
        public boolean isShowAsHistogram() {
            return functionPlotSidePanelModel.isShowAsHistogram();
        }
        
    }
    
    /**
     * Exposes the series model's line color, width and type as a SingleFunctionPlotSetting. Each
     * getter reads the model live, so later edits show up without a new wrapper.
     */
    private static class FunctionSingleSerieSidePanelModelAsSingleSeriePlotSetting extends SingleSeriesSidePanelModelAsSinglePlotSetting implements SingleFunctionPlotSetting {

        private final FunctionSingleSeriesSidePanelModel functionSingleSeriesModel;
        
        public FunctionSingleSerieSidePanelModelAsSingleSeriePlotSetting(FunctionSingleSeriesSidePanelModel functionSingleSeriesModel) {
            super(functionSingleSeriesModel);
            this.functionSingleSeriesModel = functionSingleSeriesModel;
        }

        @Override
        public Color getLineColor() {
            return functionSingleSeriesModel.getLineColor();
        }

        @Override
        public LineWidth getLineWidth() {
            return functionSingleSeriesModel.getLineWidth();
        }

        @Override
        public LineType getLineType() {
            return functionSingleSeriesModel.getLineType();
        }
        
    }
    
}
