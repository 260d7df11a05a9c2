/*
 * Presents a DefaultPlotSidePanelModel as PlotSettings by forwarding each query to the model, so
 * values are read on every call rather than copied at construction. Tick type and tick lines are
 * stored in the model as int codes and translated to the PlotSettings enum types through
 * PlotCommons. Every other value passes through unchanged.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.editors.graph.DefaultPlotSidePanelModel;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.graph.PlotCommons;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;

import java.awt.Color;

public class PlotSidePanelModelAsPlotSettings implements PlotSettings {

    private final DefaultPlotSidePanelModel plotSidePanelModel;

    public PlotSidePanelModelAsPlotSettings(DefaultPlotSidePanelModel plotSidePanelModel) {
        this.plotSidePanelModel = plotSidePanelModel;
    }

    public boolean hasFrame() {
    	return plotSidePanelModel.hasFrame();
	}

    public int getLegendPosition() {
    	return plotSidePanelModel.getLegendPosition();
    }

    public boolean isShowLegend() {
    	return plotSidePanelModel.isShowLegend();
    }

    public TickType getTickType() {
        int tickType = plotSidePanelModel.getTickType();

        return PlotCommons.toTickType(tickType);
    }

    public TickLines getTickLines() {
        int tickLines = plotSidePanelModel.getTickLines();

        return PlotCommons.toTickLines(tickLines);
    }

    public boolean isHorAxisAtZero() {
    	return plotSidePanelModel.isHorAxisAtZero();
	}

    public boolean isVerAxisAtZero() {
    	return plotSidePanelModel.isVerAxisAtZero();
	}

    public LineType getLineType() {
    	return plotSidePanelModel.getLineType();
    }

    public Color getLineColor() {
    	return plotSidePanelModel.getLineColor();
	}

    public boolean isDrawXEqualsYLine() {
    	return plotSidePanelModel.isDrawXEqualsYLine();
	}

    public boolean isDrawXEqualsZeroLine() {
    	return plotSidePanelModel.isDrawXEqualsZeroLine();

    }
    public boolean isDrawYEqualsZeroLine() {
    	return plotSidePanelModel.isDrawYEqualsZeroLine();
	}

    public LineWidth getLineWidth() {
    	return plotSidePanelModel.getLineWidth();

    }

    /**
     * Cleans up the underlying model itself, not just this adapter, so the call reaches every
     * other user of that model.
     */
    public void cleanup() {
    	plotSidePanelModel.cleanup();
	}

    public AxisRange getHorRange() {
    	return plotSidePanelModel.getHorRange();
	}

    public AxisRange getVerRange() {
    	return plotSidePanelModel.getVerRange();
	}
}
