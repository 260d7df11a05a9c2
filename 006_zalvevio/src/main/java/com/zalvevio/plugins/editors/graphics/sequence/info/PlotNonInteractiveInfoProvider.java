/*
 * Generic provider without user controls for any plot model, exposed as a plot, color and graph
 * provider. Every component getter and the graph label return null. Cloning delegates to the
 * model's createClone, casts the result to the plot model base type, and returns null when the
 * model gives no clone.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractPlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.PlotInfoProvider;

import java.awt.Component;

public class PlotNonInteractiveInfoProvider<T extends AbstractPlotInfoProviderModel> extends AbstractColorNonInteractiveInfoProvider<T> implements PlotInfoProvider, ColorInfoProvider, GraphInfoProvider {

    public PlotNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // createClone is typed by the model's base class, so its result is cast back to the plot
        // model type; a result of another type would throw ClassCastException.
        AbstractPlotInfoProviderModel modelClone = (AbstractPlotInfoProviderModel) this.infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        if (modelClone == null) {
            return null;
        }
        return new PlotNonInteractiveInfoProvider<>(modelClone);
    }

    @Override
    public Component getGraphComponent() {
        return null;
    }

    @Override
    public String getGraphLabel() {
        return null;
    }

    @Override
    public Component getFgColorComponent() {
        return null;
    }

    @Override
    public Component getBgColorComponent() {
        return null;
    }
}
