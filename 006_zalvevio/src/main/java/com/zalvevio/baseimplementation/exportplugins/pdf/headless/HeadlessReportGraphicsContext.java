/*
 * Supplies what a report needs when rendered without a screen: graphics for each report element, a
 * page setup and an off-screen canvas. Plot providers are registered once in a shared registry
 * when the class is initialised, including those of an optional module loaded by name. For each
 * element, a provider is chosen by editor class key first and by the element's origin object
 * second. When none fits, a placeholder saying the display is unsupported is drawn instead. The
 * canvas collects root drawing nodes, tracks the area they cover and paints them in order.
 */
package com.zalvevio.baseimplementation.exportplugins.pdf.headless;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.report.ReportGraphicsContext;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderByEditorClassKey;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistrant;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProviderRegistry;
import com.zalvevio.api.clc.graphics.framework.CanvasIF;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.print.PageSetupModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.base.graphics.graph.headless.HeadlessCompositePlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessDotPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessFunctionPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessMAScatterPlotExportProvider;
import com.zalvevio.base.graphics.graph.headless.HeadlessXYScatterPlotExportProvider;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class HeadlessReportGraphicsContext implements ReportGraphicsContext {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, HeadlessReportGraphicsContext.class);

    private final ApplicationContext applicationContext;
    private final float graphicsFontAdjustmentRatio;

    static {
        // Runs once when the class is initialised, so every instance sees these built-in providers
        // in the global registry, registered before the optional module's.
        HeadlessPlotExportProviderRegistry.register(new HeadlessDotPlotExportProvider());
        HeadlessPlotExportProviderRegistry.register(new HeadlessFunctionPlotExportProvider());
        HeadlessPlotExportProviderRegistry.register(new HeadlessMAScatterPlotExportProvider());
        HeadlessPlotExportProviderRegistry.register(new HeadlessXYScatterPlotExportProvider());
        HeadlessPlotExportProviderRegistry.register(new HeadlessCompositePlotExportProvider());

        // The named class may be absent; in that case nothing more is registered and nothing is
        // logged.
        registerFromRegistrant("com.zalvevio.main.base.graph.MainHeadlessPlotExportProviders");
    }

    /**
     * Loads the class by name, creates it through its no-argument constructor and registers each
     * provider it returns. A missing class is silently ignored. Other reflective failures, and a
     * class that is not a registrant, are logged and skipped, so these causes never make class
     * initialisation fail.
     */
    private static void registerFromRegistrant(String className) {
        try {
            final Class<?> clazz = Class.forName(className);
            final Constructor<?> constructor = clazz.getDeclaredConstructor();
            HeadlessPlotExportProviderRegistrant registrant = (HeadlessPlotExportProviderRegistrant) constructor.newInstance();
            final Collection<HeadlessPlotExportProvider> plotExportProviders = registrant.getExportProviders();
            for (HeadlessPlotExportProvider each : plotExportProviders) {
                HeadlessPlotExportProviderRegistry.register(each);
            }
        } catch (ClassNotFoundException e) {
            //ignore, module not present
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating", e);
        } catch (ClassCastException e) {
            LOGGER.error("Invalid instance", e);
        }
    }

    /**
     * Uses a font adjustment ratio of 1.0; the PDF printer passes its own ratio through the other
     * constructor.
     */
    public HeadlessReportGraphicsContext(ApplicationContext applicationContext) {
        this(applicationContext, 1.0f);
    }

    public HeadlessReportGraphicsContext(ApplicationContext applicationContext, float graphicsFontAdjustmentRatio) {
        this.applicationContext = applicationContext;
        this.graphicsFontAdjustmentRatio = graphicsFontAdjustmentRatio;
    }

    /**
     * Returns the shared placeholder graphics when no provider fits. Otherwise it returns a new
     * wrapper around the chosen provider, carrying this context's font ratio.
     */
    @Override
    public ClcOutputGraphicsIF getOutputGraphics(ReportGraphicsElement reportGraphicsElement) {
        final HeadlessPlotExportProvider exportProvider = getExportProvider(reportGraphicsElement);
        if (exportProvider == null) {
            return UnsupportedHeadlessGraphics.INSTANCE;
        }
        return new HeadlessPlotExportProviderAsOutputGraphics(applicationContext, exportProvider, graphicsFontAdjustmentRatio);
    }

    /**
     * A null editor class key, or one that no provider claims, falls back to matching by the
     * element's origin object.
     */
    private HeadlessPlotExportProvider getExportProvider(ReportGraphicsElement reportGraphicsElement) {
        final String editorClassKey = reportGraphicsElement.getEditorClassKey();
        if (editorClassKey != null) {
            final HeadlessPlotExportProvider byEditorClass = getExportProviderByEditorClassKey(editorClassKey);
            if (byEditorClass != null) {
                return byEditorClass;
            }
        }
        final ClcObject originLink = reportGraphicsElement.getOriginLink();
        return getExportProviderByObject(originLink);
    }

    /**
     * Only providers that can match by editor class key are considered. One match is returned and
     * none gives null. Several matches log a warning and return the first in the registry's
     * iteration order.
     */
    private HeadlessPlotExportProvider getExportProviderByEditorClassKey(String editorClassKey) {
        final Collection<HeadlessPlotExportProvider> exportProviders = HeadlessPlotExportProviderRegistry.getPlotExportProviders();
        Collection<HeadlessPlotExportProvider> candidates = new ArrayList<>();
        for (HeadlessPlotExportProvider exportProvider : exportProviders) {
            if (exportProvider instanceof HeadlessPlotExportProviderByEditorClassKey) {
                if (((HeadlessPlotExportProviderByEditorClassKey) exportProvider).supports(editorClassKey)) {
                    candidates.add(exportProvider);
                }
            }
        }
        if (candidates.size() == 1) {
            return candidates.iterator().next();
        }
        if (candidates.isEmpty()) {
            return null;
        }
        LOGGER.warn("Multiple handlers of " + editorClassKey + ": " + candidates + "; picking the first");
        return candidates.iterator().next();
    }

    /**
     * Asks every registered provider whether it supports the origin object. Zero, one or several
     * matches are handled by the same rule as the editor-key lookup.
     */
    private HeadlessPlotExportProvider getExportProviderByObject(ClcObject originLink) {
        final Collection<HeadlessPlotExportProvider> exportProviders = HeadlessPlotExportProviderRegistry.getPlotExportProviders();
        Collection<HeadlessPlotExportProvider> candidates = new ArrayList<>();
        for (HeadlessPlotExportProvider exportProvider : exportProviders) {
            if (exportProvider.supports(originLink)) {
                candidates.add(exportProvider);
            }
        }
        if (candidates.size() == 1) {
            return candidates.iterator().next();
        }
        if (candidates.isEmpty()) {
            return null;
        }
        LOGGER.warn("Multiple ways of handling " + originLink.getClass().getSimpleName() + ": " + candidates + "; picking the first");
        return candidates.iterator().next();
    }

    @Override
    public PageSetupModel getPageSetupModel() {
        // Returns a new default page setup on each call; no setup is kept here.
        return new PageSetupModel();
    }

    @Override
    public CanvasIF createCanvas() {
        // Each call returns a new, empty canvas.
        return new HeadlessCanvas();
    }

    /**
     * An off-screen canvas with no component and a fixed zoom of 1. It holds root nodes in
     * insertion order and widens its covered area as nodes are added.
     */
    private static class HeadlessCanvas implements CanvasIF {

        private final List<RootDrawingNode> children = new ArrayList<>();
        /**
         * The bounds start at zero, so the covered area always contains the origin: a single child
         * spanning x 10 to 200 gives minX 0, maxX 200 and width 200.
         */
        private double minX;
        private double maxX;
        private double minY;
        private double maxY;

        /**
         * Nothing is shown on screen, so there is nothing to repaint.
         */
        @Override
        public void repaint(DrawingLayer drawingLayer) {
        }

        /**
         * Widens the bounds to include the child before storing it. Bounds only grow: removeChild
         * leaves them unchanged.
         */
        @Override
        public void addChild(RootDrawingNode child) {
            final double childMinX = child.getMinX();
            minX = Math.min(minX, childMinX);
            final double childMaxX = child.getMaxX();
            maxX = Math.max(maxX, childMaxX);
            final double childMinY = child.getMinY();
            minY = Math.min(minY, childMinY);
            final double childMaxY = child.getMaxY();
            maxY = Math.max(maxY, childMaxY);
            children.add(child);
        }

        @Override
        public void removeChild(RootDrawingNode child) {
            children.remove(child);
        }

        @Override
        public Component getRootComponent() {
            return null;
        }

        @Override
        public double getZoomFactor() {
            return 1;
        }

        @Override
        public int getWidth() {
            // The cast truncates toward zero, so a span of 199.7 reports 199.
            return (int) (maxX - minX);
        }

        @Override
        public int getHeight() {
            return (int) (maxY - minY);
        }

        /**
         * Paints children in the order they were added, with no outline, no layer, unit scale and
         * no offset. The first child whose result is not NORMAL stops painting, and that result is
         * returned. The finally block restores the caller's transform and clip in every case.
         */
        @Override
        public DrawingResult paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            final Shape clip = g2d.getClip();
            final AffineTransform initialTransform = (AffineTransform) g2d.getTransform().clone();
            try {
                DrawingLayer drawingLayer = null;
                final boolean drawOutline = false;
                g2d.setRenderingHints(GraphicNodeCommons.GENERAL_HINTS);
                double xscale = 1;
                double yscale = 1;
                g2d.scale(xscale, yscale);
                int xatp = 0;
                int yatp = 0;
                g2d.translate(xatp, yatp);
                // Every child receives this same transform snapshot, taken after the scale and
                // translate.
                AffineTransform transform = (AffineTransform) g2d.getTransform().clone();
                for (int i = 0, n = children.size(); i < n; i++) {
                    RootDrawingNode child = children.get(i);
                    DrawingResult result = child.draw(g2d, drawOutline, drawingLayer, transform);
                    if (result != DrawingResult.NORMAL) {
                        return result;
                    }
                }
            } finally {
                g2d.setTransform(initialTransform);
                g2d.setClip(clip);
            }
            return DrawingResult.NORMAL;
        }

        @Override
        public Rectangle getBounds() {
            return new Rectangle((int) minX, (int) minY, (int) maxX, (int) maxY);
        }
    }

    /**
     * Placeholder graphics for elements that no provider handles; one shared instance is used.
     */
    private static class UnsupportedHeadlessGraphics implements ClcOutputGraphicsIF {

        public static final UnsupportedHeadlessGraphics INSTANCE = new UnsupportedHeadlessGraphics();

        public UnsupportedHeadlessGraphics() {
        }

        /**
         * Null or empty input gives no nodes. Otherwise only the first model gets a placeholder,
         * and any further models are ignored.
         */
        @Override
        public RootDrawingNode[] getInactiveGraphics(ClcObject[] models) {
            if (models == null || models.length == 0) {
                return new RootDrawingNode[0];
            }
            ClcObject object = models[0];
            final RootDrawingNode[] rootDrawingNodes = new RootDrawingNode[]{new UnsupportedRootNode(object)};
            return rootDrawingNodes;
        }

        /**
         * Draws one line of text naming the object and its type, such as "Display of 'reads'
         * (SomeType) is not supported".
         */
        private static class UnsupportedRootNode extends RootDrawingNode {

            private static final int MIN_X_TO_PREVENT_TOO_MUCH_LEFT_ALIGNMENT = -50;
            private static final int MIN_Y_TO_PREVENT_WEIRD_CUTOFF = -10;

            private final TextNode textNode;

            public UnsupportedRootNode(ClcObject object) {
                final String objectDescription = "'" + object.getName() + "' (" + object.getClass().getSimpleName() + ")";
                textNode = new TextNode("Display of " + objectDescription + " is not supported", Float.POSITIVE_INFINITY, 0);
                addChild(textNode);
            }

            /**
             * Cleans up the text node before the node's own cleanup.
             */
            @Override
            public void cleanup() {
                textNode.cleanup();
                super.cleanup();
            }

            /**
             * Lays out the text first so its width and height are current. It then passes -50 and
             * -50 plus the text width as the horizontal extent, and -10 and the text height as the
             * vertical one; a text 300 wide spans x -50 to 250.
             */
            @Override
            protected void setSize() {
                textNode.refreshLayoutInfo();
                setSize(MIN_X_TO_PREVENT_TOO_MUCH_LEFT_ALIGNMENT, MIN_X_TO_PREVENT_TOO_MUCH_LEFT_ALIGNMENT + textNode.getWidth(), MIN_Y_TO_PREVENT_WEIRD_CUTOFF, textNode.getHeight());
            }
        }
    }

    /**
     * Adapts a plot provider to the output graphics interface, passing the application context and
     * font ratio with each request.
     */
    private static class HeadlessPlotExportProviderAsOutputGraphics implements ClcOutputGraphicsIF {

        private final ApplicationContext applicationContext;
        private final HeadlessPlotExportProvider exportProvider;
        private final float fontAdjustmentRatio;

        public HeadlessPlotExportProviderAsOutputGraphics(ApplicationContext applicationContext, HeadlessPlotExportProvider exportProvider, float fontAdjustmentRatio) {
            this.applicationContext = applicationContext;
            this.exportProvider = exportProvider;
            this.fontAdjustmentRatio = fontAdjustmentRatio;
        }

        /**
         * Only the first model is used, and the array must hold at least one because models[0] is
         * read without a check. The provider's output nodes are returned directly.
         */
        @Override
        public RootDrawingNode[] getInactiveGraphics(ClcObject[] models) {
            ClcObject object = models[0];
            final HeadlessPlotExportInput exportInput = new HeadlessPlotExportInput(applicationContext, object, fontAdjustmentRatio);
            final HeadlessPlotExportOutput exportOutput = exportProvider.createGraphics(exportInput);
            final RootDrawingNode[] rootDrawingNodes = exportOutput.getRootDrawingNodes();
            return rootDrawingNodes;
        }

        /**
         * Returns the simple class name of the wrapped provider.
         */
        @Override
        public String toString() {
            return exportProvider.getClass().getSimpleName();
        }
    }
}
