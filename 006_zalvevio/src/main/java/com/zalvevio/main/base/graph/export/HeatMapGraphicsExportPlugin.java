/*
 * Exports a heat map object as a graphic by building a non-interactive canvas that holds a single
 * heat map root node. The export framework gets parameters through getParameters, which stores
 * them. createCanvas reads them back later, so getParameters must run first or an
 * IllegalStateException is thrown. createCanvas wraps the object's heat map accessor in an export
 * accessor that reports to a shared warning receiver, which getWarnings reads. It also derives a
 * screen size from the parameters. That size goes into the root node environment and then into
 * setupScale, which lays out the node and fits its scalable part into the space that is left.
 */
package com.zalvevio.main.base.graph.export;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.NonInteractiveCanvas;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.gene.base.graphics.heatmap.AbstractHeatMapRootNodeEnvironment;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessibleObject;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapDisplaySettings;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapRootNode;
import com.zalvevio.base.algo.export.ExportAlgoState;
import com.zalvevio.baseimplementation.exportplugins.graphics.GraphicsExportPlugin;

import java.util.List;

public class HeatMapGraphicsExportPlugin extends GraphicsExportPlugin {

    public static final String ID = "heatmap_graphics";
    public static final String NAME = "Heat Map graphics";

    public static final double VERSION = 1.0;
    private static final ChannelDescription<?> EXPORT_CHANNEL =
            ChannelDescription.create("Heat Map", HeatMapAccessibleObject.class, "heatmap-graphics");
    /**
     * Null until the first getParameters call, and replaced by each later call.
     */
    private HeatMapGraphicsExportAlgoParameters graphicsExportAlgoParameters;
    /**
     * One receiver for the plugin instance, so every export accessor that createCanvas builds
     * reports to the same place that getWarnings reads.
     */
    private final HeatMapExportWarningReceiver warningReceiver = new HeatMapExportWarningReceiver();

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<String> getWarnings() {
        return warningReceiver.getWarnings();
    }

    @Override
    protected boolean canExport(final Class<?> klass) {
        // Accepts the interface and any subtype; createCanvas depends on this check when it casts
        // its input.
        return HeatMapAccessibleObject.class.isAssignableFrom(klass);
    }

    @Override
    public ChannelDescription<?> canExport() {
        return EXPORT_CHANNEL;
    }

    @Override
    public HeatMapGraphicsExportAlgoParameters getParameters(final AlgoParameters algoParameters) {
        graphicsExportAlgoParameters = new HeatMapGraphicsExportAlgoParameters(algoParameters);
        return graphicsExportAlgoParameters;
    }

    @Override
    protected HeatMapGraphicsExportAlgoParameters getGraphicsExportAlgoParameters() {
        if (graphicsExportAlgoParameters == null) {
            throw new IllegalStateException("Too early to request graphics export algo parameters");
        }
        return graphicsExportAlgoParameters;
    }

    @Override
    protected NonInteractiveCanvas createCanvas(final ClcObject clcObject,
                                                final State viewSettings,
                                                final double scaleX,
                                                final double scaleY,
                                                final ExportAlgoState exportAlgoState) {
        // Depends on canExport(Class) having admitted only heat map objects; any other type throws
        // ClassCastException here.
        HeatMapAccessibleObject hmAccessibleObject = (HeatMapAccessibleObject) clcObject;

        // The same context acts as the drawing context of the root node environment and as the
        // canvas's renderer context.
        HeatMapNonInteractiveCanvasRendererContext rendererContext = new HeatMapNonInteractiveCanvasRendererContext();
        rendererContext.init(hmAccessibleObject);

        HeatMapAccessor coreHeatMapAccessor = hmAccessibleObject.getHeatMapAccessor();
        HeatMapGraphicsExportAlgoParameters params = getGraphicsExportAlgoParameters();
        // Decorates the object's own accessor with the export parameters and the plugin's warning
        // receiver.
        HeatMapAccessor heatMapAccessor = new HeatMapAccessorForExport(coreHeatMapAccessor, params, warningReceiver);
        HeatMapScreenSize screenSize = new HeatMapScreenSize(params);
        HeatMapExportRootNodeEnvironment rootNodeEnvironment =
                new HeatMapExportRootNodeEnvironment(heatMapAccessor, rendererContext, params, screenSize);

        HeatMapRootNode heatMapRootNode = new HeatMapRootNode(rootNodeEnvironment);

        setupScale(screenSize, heatMapRootNode);

        NonInteractiveCanvas canvas = new NonInteractiveCanvas(rendererContext);

        canvas.addChild(heatMapRootNode);
        return canvas;
    }

    private void setupScale(final HeatMapScreenSize screenSize, final HeatMapRootNode heatMapRootNode) {
        // Laying out first also makes the non-scalable height read below current, not just the
        // width.
        heatMapRootNode.layout();// because we need the width
        double width = screenSize.getWidth();
        double height = screenSize.getHeight();

        double nonScalableWidth = heatMapRootNode.getNonScalableWidth();
        double nonScalableHeight = heatMapRootNode.getNonScalableHeight();

        // Screen size minus the fixed parts. For example, a screen width of 1000 with 200
        // non-scalable leaves 800 to scale into; if the fixed parts exceed the screen, the result
        // is zero or negative.
        double scaleableWidth = width - nonScalableWidth;
        double scaleableHeight = height - nonScalableHeight;

        // Both limits are set to infinity before setScale, so no finite maximum scale applies to
        // this export.
        heatMapRootNode.setMaxScaleY(Double.POSITIVE_INFINITY);
        heatMapRootNode.setMaxScaleX(Double.POSITIVE_INFINITY);

        heatMapRootNode.setScale(scaleableWidth, scaleableHeight);
    }

    /**
     * Gives the root node its export collaborators: the wrapped accessor, the renderer context,
     * display settings taken from the export parameters, and a metadata legend environment sized
     * to the screen size.
     */
    private class HeatMapExportRootNodeEnvironment extends AbstractHeatMapRootNodeEnvironment {

        private final HeatMapAccessor heatMapAccessor;
        private final HeatMapNonInteractiveCanvasRendererContext rendererContext;
        private final HeatMapDisplaySettings displaySettings;
        private final HeatMapExportMetadataLegendNodeEnvironment metadataLegendNodeEnvironment;

        public HeatMapExportRootNodeEnvironment(final HeatMapAccessor heatMapAccessor,
                                                final HeatMapNonInteractiveCanvasRendererContext rendererContext,
                                                final HeatMapGraphicsExportAlgoParameters params,
                                                final HeatMapScreenSize screenSize) {
            this.heatMapAccessor = heatMapAccessor;
            this.rendererContext = rendererContext;
            // Display settings are adapted from the export parameters together with the wrapped
            // accessor.
            this.displaySettings = new HeatMapExportParametersAsDisplaySettings(heatMapAccessor, params);

            this.metadataLegendNodeEnvironment = new HeatMapExportMetadataLegendNodeEnvironment(heatMapAccessor, screenSize);
        }

        public DrawingContext getDrawingContext() {
            return rendererContext;
        }

        public HeatMapAccessor getHeatMapAccessor() {
            return heatMapAccessor;
        }

        public HeatMapDisplaySettings getDisplaySettings() {
            return displaySettings;
        }

        @Override
        public HeatMapExportMetadataLegendNodeEnvironment getMetadataLegendEnvironment() {
            return metadataLegendNodeEnvironment;
        }
    }
}
