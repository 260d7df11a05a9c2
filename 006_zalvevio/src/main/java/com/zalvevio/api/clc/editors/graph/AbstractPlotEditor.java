/*
 * Provides the shared machinery for plot editors that draw three stacked drawing nodes on a
 * canvas: a frame, the plot content and an overlay. initGraphicsEditorInstance builds the text
 * layout model, the plot and data series side panel models and their views, then the frame node
 * and finally the content and overlay nodes. Every later change to a side panel model flows
 * through redoLayout, which redraws the nodes. Scale limits come from the viewport size, and fit,
 * setScales and setScalesAndRedraw always give all three nodes the frame's scale.
 * getInactiveGraphics builds the same three nodes without views, listeners or canvas wiring, and
 * marks the editor non-interactive.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesNameListener;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.FontSizeMode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.CanvasListener;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.env.PlotSidePanelModelAsPlotSettings;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ScrollPanePositions;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.DefaultPlotOverlayNode;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ObjectViewState;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Abstract, base plot editor.<br> Handles much of the machinery of an editor,
 * but leaves a small set of methods to be implemented as the editor's special
 * behavior, among them are {@link #canEdit(Class[])},
 * {@link #createContentNode(AbstractPlotFrameNode)},
 * {@link #determinePlotAccessor(ClcObject)}, {@link #getPlotType()} and others.
 */
public abstract class AbstractPlotEditor extends AbstractGraphicsEditor<GraphicsEditorModel> implements ClcOutputGraphicsIF, SVGProducer {

    /**
     * Default icon.
     */
    public static final ClcIcon DEFAULT_PLOT_ICON = new DefaultClcIcon("editors/graph");
    /**
     * Keys under which getStateInner stores the plot settings, the data series settings, the
     * vertical and horizontal scales and the text layout, and under which setStateInner reads them
     * back; renaming one means saved states no longer find that entry.
     */
    private static final String UKEY_OVERALL = "overall";
    private static final String UKEY_SINGLE = "single";
    private static final String UKEY_HEIGHT = "height";
    private static final String UKEY_WIDTH = "width";
    private static final String UKEY_TEXT_LAYOUT = "TextLayout";
    /**
     * Constants for where to place the editor in the views stack.<br>
     * Take precedence over the default.<br>
     * See {@link AbstractEditor#getPreferredLocation()}
     */
    public static final int PREFERRED_LOCATION = 16;
    /**
     * Return this from {@link #createPlotSidePanelView(DefaultPlotSidePanelModel)}
     * to hide the plot side panel view.<br>
     */
    protected static final AbstractPlotSidePanelView PLOT_SIDE_PANEL_VIEW_HIDDEN = null;
    /**
     * Return this from {@link #createMultiDataSeriesSidePanelView(MultiSeriesSidePanelModel)}
     * to hide the data series side panel view.<br>
     */
    protected static final MultiSeriesSidePanelView DATA_SERIES_SIDE_PANEL_VIEW_HIDDEN = null;
    /**
     * Return this from {@link #createTextLayoutView(TextLayoutModel)} to hide
     * the text layout side panel view.<br>
     */
    protected static final TextLayoutView TEXT_LAYOUT_VIEW_HIDDEN = null;
    /**
     * Holds the same canvas that getCanvas returns, assigned in initGraphicsEditorInstance and
     * getInactiveGraphics; nodes are added to it and removed from it here.
     */
    protected ClcCanvas panel;
    /**
     * Created in addPlotProperties or getInactiveGraphics; until then it is null, and state
     * saving, layout and node creation all dereference it.
     */
    protected SidePanelModels sidePanelModels;
    private TextLayoutModel textLayoutModel;
    /**
     * Replaced by baseReCreateGraph and reCreateContentNode; between cleanup and recreation the
     * content and overlay references are null.
     */
    private AbstractPlotContentNode contentNode;
    private AbstractPlotFrameNode frameNode;
    private RootDrawingNode overlayNode;
    /**
     * Cleared by getInactiveGraphics, which builds nodes without interactive wiring.
     */
    private boolean isInteractive = true;
    /**
     * The lockAxes value last applied by setViewBounds; setViewBoundsIfChanged compares against it
     * so scroll bounds are recomputed only when the lock setting flips.
     */
    private boolean isLocked = false;
    /**
     * Cached accessor, filled lazily by getPlotAccessor and overwritten by
     * reCreatePlotAccessorByObject and getInactiveGraphics.
     */
    private PlotAccessor plotAccessorByObject;

    @Override
    public boolean canEdit(Class<?>[] types) {
        // Only a single selected type is accepted; a null array or more than one type gives false.
        if (types != null && types.length == 1) {
            Class<?> type = types[0];
            return canEdit(type);
        }
        return false;
    }

    /**
     * Whether the editor can handle an object of a given class.<br>
     * Default implementation examines if {@code type} is a subclass of
     * {@code getPlotType} (e.g. Plot.class), or asks the supported plot types
     * of the Plotable indicated by {@code type} (e.g. Alignment)
     */
    protected boolean canEdit(Class<?> type) {
        Class<? extends Plot> plotType = getPlotType();

        // A class that is the editor's plot type or a subclass of it can be edited directly.
        if (plotType.isAssignableFrom(type)) {
            return true;
        }

        // For a Plotable type, PlotManager is asked which plot types that class supports, and the
        // editor accepts it only if its own plot type is in that set.
        if (Plotable.class.isAssignableFrom(type)) {
            Class<? extends Plotable> asPlotable = type.asSubclass(Plotable.class);
            Set<Class<? extends Plot>> supportedPlotTypes = PlotManager.getSupportedPlotTypes(asPlotable);
            return supportedPlotTypes.contains(plotType);
        }

        return false;
    }

    /**
     * The subclass should return the type of plot that it can edit.<br> This
     * value is used by {@link #canEdit(Class)}.
     */
    protected abstract Class<? extends Plot> getPlotType();

    @Override
    protected void cleanupInner() {
        // The superclass cleans up first, then each node that exists is cleaned up; null checks
        // cover an editor that was never fully initialised.
        super.cleanupInner();
        if (contentNode != null) {
            contentNode.cleanup();
        }
        if (frameNode != null) {
            frameNode.cleanup();
        }
        if (overlayNode != null) {
            overlayNode.cleanup();
        }
    }

    /**
     * Container for several side panel models.<br>
     * Made to collect all the models of a graphics editor in one place, to
     * avoid cluttering the method space. The public fields are used like a
     * struct.
     */
    public static class SidePanelModels {

        /**
         * Settings of the whole plot; node creation, view bounds, range resets and state saving
         * all read it.
         */
        public DefaultPlotSidePanelModel plotSidePanelModel;
        /**
         * Combined model of all per-series settings, built by addDataSeriesProperties or
         * getInactiveGraphics.
         */
        public MultiSeriesSidePanelModel dataSeriesSidePanelModels;
    }
    /**
     * Created once when the editor is constructed, with this editor passed in.
     */
    protected final PlotEditorAsDrawingNodeEnvironments plotEnvironment = new PlotEditorAsDrawingNodeEnvironments(this);

    /**
     * Computed once from the edited object and then reused; a change of plot needs
     * reCreatePlotAccessorByObject to replace it.
     */
    protected PlotAccessor getPlotAccessor() {
        if (plotAccessorByObject == null) {
            ClcObject object = getObject();
            plotAccessorByObject = determinePlotAccessor(object);
        }
        return plotAccessorByObject;
    }

    /**
     * A Plotable is turned into a plot through the subclass's getPlot, and a Plot is used as it
     * is; either way the plot's own accessor is returned, and any other object, or a Plotable that
     * yields no plot, throws UnsupportedOperationException.
     */
    protected PlotAccessor determinePlotAccessor(ClcObject object) {
        if (object instanceof Plotable plotable) {
            Plot plot = getPlot(plotable);
            if (plot == null) {
                throw new UnsupportedOperationException("Got no plot from plotable " + plotable + " - subclasses must prevent"
                        + " this by overriding validateInner and guarding against it");
            }
            return plot.getPlotAccessor();
        } else if (object instanceof Plot plot) {
            return plot.getPlotAccessor();
        }
        throw new UnsupportedOperationException("Don't know how to get plots from "
                + getObject() + " - subclass must override getPlotAccessor()");
    }



    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models,editorWorkspace);
        // Space for both scroll bars is reserved up front.
        getScrollPane().setReserveSpaceForHorizontalScrollBars(true);
        getScrollPane().setReserveSpaceForVerticalScrollBars(true);
        // The popup is checked on both press and release because which of the two events reports
        // isPopupTrigger depends on the platform.
        getCanvas().addCanvasMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                if (!isValid()) {
                    return;
                }

                if (event.isPopupTrigger()) {
                    popup(event);
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                if (!isValid()) {
                    return;
                }

                if (event.isPopupTrigger()) {
                    popup(event);
                }
            }

            private void popup(MouseEvent event) {
                if (!isValid()) {
                    return;
                }
                CanvasListener canvasListener = getCanvasListener();
               // With no canvas listener set, a popup gesture is ignored.
               if( canvasListener!=null) {
                canvasListener.popup(event);
               }
            }
        });
        panel = getCanvas();
        // The canvas stretches its children in both directions; content and overlay later opt out
        // through setAcceptsStretching(false).
        panel.setStretchMode(ClcCanvas.STRETCH_XY);
        textLayoutModel = new TextLayoutModel();
        // The font size mode must be set before the listener below reads it.
        textLayoutModel.setFontSizeMode(getFontSizeMode());
        SidePanelListener textListener = new SidePanelListener() {

            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (!isValid()) {
                    return;
                }
                FontSizeMode fontSizeMode = getFontSizeMode();
                // In ZOOM mode a text layout change is applied by setting the scroll pane zoom
                // factor that the text model computes for the requested font size; other modes
                // only revalidate and repaint.
                switch (fontSizeMode) {
                    case ZOOM:
                        getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
                        break;
                    default:
                        break;
                }
                revalidate();
                repaint();
            }
        };
        textLayoutModel.addSidePanelListener(textListener, true);
        // addPlotProperties must run first: it creates sidePanelModels, which
        // addDataSeriesProperties fills in and reCreateContentNode reads.
        addPlotProperties();
        addDataSeriesProperties();
        TextLayoutView textLayoutView = createTextLayoutView(textLayoutModel);
        // A subclass hides a side panel view by returning the null constant, so the view is added
        // only when something else was returned.
        if (TEXT_LAYOUT_VIEW_HIDDEN != textLayoutView) {
            addSidePanelView(textLayoutView);
        }
        // The frame must exist before drawContent, because contentNode is still null here and
        // reCreateContentNode builds the content and overlay against this frame.
        frameNode = createFrameNode();
        frameNode.redraw();
        panel.addChild(frameNode);
        drawContent();
        // Besides adjusting the scroll bars, this records the current lock setting in isLocked.
        setViewBounds(contentNode);
        applyFactorySidePanelSettings();
    }

   /**
    * Which mode needed for the font sizing. 
    * Default is zoom.
    */
    public FontSizeMode getFontSizeMode() {
        return FontSizeMode.ZOOM;
    }

    /**
     * Called for every side panel change; inside a model update block it does nothing, and
     * modelUpdateBlockEnded calls it once when the block ends.
     */
    private void redoLayout() {
        if (isInModelUpdateBlock()) {
            return;
        }
        frameNode.redraw();
        drawContent();
        // Scroll bounds are recomputed only if the lock-axes setting changed since the last
        // setViewBounds.
        setViewBoundsIfChanged(contentNode);
        revalidate();
        repaint();
    }

    protected abstract Plot getPlot(Plotable plotable);

    /**
     * The whole graph - content and frame - must be recreated. F. x. because
     * the rendered content must have a different speciality (e g a histogram).
     * <br>
     * Ranges are not reset to factory defaults. <br>
     * Side panels are not recreated (Subclasses that change the type of plot
     * must register their side panels according to this).<br>
     * Will call baseReCreateGraph to re-create the graphics, and then set view
     * bounds and calling the expensive fit()
     * 
     * @param plot
     */
    protected void reCreateGraph(Plot plot) {
        // The accessor must be replaced first so the frame and content nodes created by
        // reCreateGraph read the new plot.
        reCreatePlotAccessorByObject(plot);
        reCreateGraph();
    }

    /**
     * Recompute the {@code plotAccessorByObject} according to the passed
     * plot.<br> Called by {@link #reCreateGraph(Plot)} before
     * {@link #reCreateGraph()}.
     * 
     * @param plot
     */
    protected void reCreatePlotAccessorByObject(Plot plot) {
        plotAccessorByObject = determinePlotAccessor(plot);
    }

    /**
     * Resets the ranges (set to factory) to make the graph as good as we can
     * get<br> Called by {@link #reCreateGraphAndRanges()}
     */
    protected void resetRanges() {
        sidePanelModels.plotSidePanelModel.setToFactory();
    }

    protected void reCreateGraph() {
        if(!isValid()) {
            return;
        }
        // Nodes are rebuilt, then scroll bounds and scale limits are updated and the plot is
        // fitted to the viewport, discarding the previous scale.
        baseReCreateGraph();
        adjustBoundsToContentAndFit();
    }

    /**
     * Resets the ranges to factory and recreates the graph.
     */
    protected void reCreateGraphAndRanges() {
        // Ranges go back to factory values before the nodes are rebuilt, so the new nodes see
        // those ranges.
        resetRanges();
        reCreateGraph();
    }

    /**
     * Expands/contracts the surrounding canvas appropriately to the size of the
     * content and then fits the whole plot in the canvas.
     */
    private void adjustBoundsToContentAndFit() {
        adjustBoundsToContent();
        fit();
    }

    /**
     * Set bounds to ensure that we can scroll to the extents of the content,
     * then update the scales.
     */
    private void adjustBoundsToContent() {
        // Scroll bounds are updated before setScales, because setScales recomputes scale limits
        // from the viewport.
        setViewBounds(contentNode);
        setScales(false);
    }

    /**
     * Reconstruct the graphics, keeping the current scales and scroll position
     * if the scale limits are unchanged; otherwise fits the plot.
     */
    protected void reCreateGraphTryPreserveView() {
        if(!isValid()) {
            return;
        }
        // Boxed Doubles so that null marks that no frame existed and there is no view to preserve.
        Double oldMinScaleX = null;
        Double oldMinScaleY = null;
        Double oldMaxScaleX = null;
        Double oldMaxScaleY = null;
        Double oldScaleX = null;
        Double oldScaleY = null;
        if (frameNode != null) {
            oldMinScaleX = frameNode.getMinScaleX();
            oldMinScaleY = frameNode.getMinScaleY();
            oldMaxScaleX = frameNode.getMaxScaleX();
            oldMaxScaleY = frameNode.getMaxScaleY();
            oldScaleX = frameNode.getScaleX();
            oldScaleY = frameNode.getScaleY();
        }
        baseReCreateGraph();
        if (oldMinScaleX != null) {
            // Different scales might cause differing toplefts; store now,
            // restore afterwards
            ClcScrollPane sp = getScrollPane();
            // Scroll positions are read after the rebuild but before adjustBoundsToContent changes
            // bounds and scales.
            ScrollPanePositions scrollPanePositions = sp.getCurrentPositions();

            adjustBoundsToContent();
            double newMinScaleX = frameNode.getMinScaleX();
            double newMinScaleY = frameNode.getMinScaleY();
            double newMaxScaleX = frameNode.getMaxScaleX();
            double newMaxScaleY = frameNode.getMaxScaleY();

            // Exact comparison of the limits: if, for example, the old minimum X scale was 700.0
            // and the rebuilt frame gives 700.0 again, the old scales and scroll position are
            // restored; any difference at all leads to fit.
            if (oldMinScaleX == newMinScaleX && oldMinScaleY == newMinScaleY && oldMaxScaleX == newMaxScaleX
                    && oldMaxScaleY == newMaxScaleY) {
                setScalesAndRedraw(oldScaleX, oldScaleY);
                sp.setCurrentPositions(scrollPanePositions);
            } else {
                fit();
            }
        } else {
            // With no previous frame there is no view to keep, so the new plot is fitted.
            adjustBoundsToContentAndFit();
        }
    }

    /**
     * Recreate the frame, content and overlay nodes.
     */
    protected void baseReCreateGraph() {
        // The old content and overlay are cleaned up and dropped before all canvas children are
        // removed; the new frame is then added ahead of the content and overlay that
        // reCreateContentNode adds.
        if (contentNode != null) {
            contentNode.cleanup();
        }
        contentNode = null;
        if (overlayNode != null) {
            overlayNode.cleanup();
        }
        overlayNode = null;
        panel.removeAllChildren();
        frameNode = createFrameNode();
        frameNode.redraw();
        panel.addChild(frameNode);
        reCreateContentNode();
    }

    protected abstract AbstractPlotFrameNode createFrameNode();

    protected abstract AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frame);

    /**
     * The overlay node holds stuff that must be drawn over the content:
     * Tracebox, tooltip box, etc These things don't have to be fast
     */
    protected RootDrawingNode createOverlayNode(AbstractPlotFrameNode frameNode, DefaultPlotSidePanelModel model) {
        // The overlay reads its settings from the plot side panel model through an adapter.
        return new DefaultPlotOverlayNode(frameNode, new PlotSidePanelModelAsPlotSettings(model));
    }

    protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plotable, PlotAccessor plotAccessor) {
        return new DefaultPlotSidePanelModel(plotable, plotAccessor, true, true);
    }

    protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel model) {
        return new DefaultPlotSidePanelView(model);
    }

    protected SingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries ds, final int i, Plotable plotable, PlotAccessor plotAccessor) {
        // The default model uses only the series index; the series, plotable and accessor
        // arguments are ignored.
        return new DotSingleSeriesSidePanelModel(i);
    }

    protected MultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] names, SingleSeriesSidePanelModel[] subModels) {
        PlotAccessor plotAccessor = getPlotAccessor();
        // Groups the per-series models under one side panel titled "Dot properties", with series
        // names given in index order.
        return new MultiSeriesSidePanelModel("Dot properties", names, subModels, null, plotAccessor);
    }

    protected MultiSeriesSidePanelView createMultiDataSeriesSidePanelView(MultiSeriesSidePanelModel model) {
        return new DotMultiSeriesSidePanelView(model);
    }

    protected TextLayoutView createTextLayoutView(TextLayoutModel textLayoutModel) {
        TextLayoutView textLayoutView = new TextLayoutView(textLayoutModel);
        textLayoutView.setIncludeBold(true);
        textLayoutView.setIncludeFont(true);
        return textLayoutView;
    }

    public void setViewBoundsIfChanged(RootDrawingNode contentNode) {
        // Compares against the lock state recorded by the last setViewBounds.
        if (isLocked != sidePanelModels.plotSidePanelModel.lockAxes()) {
            setViewBounds(contentNode);
        }
    }

    private void setViewBounds(RootDrawingNode contentNode) {
        // With axes locked, the scroll bars follow the content node's extent; otherwise they are
        // adjusted to the whole canvas.
        isLocked = sidePanelModels.plotSidePanelModel.lockAxes();
        if (isLocked) {
            GraphicsEditorScrollBarUtils.adjustScrollBarToContentNode(getScrollPane(), contentNode);
        } else {
            GraphicsEditorScrollBarUtils.adjustScrollBarToAll(getScrollPane());
        }
        revalidate();
    }

    protected void addDataSeriesProperties() {
        // One per-series model is built for each series of the accessor, each created with a null
        // plotable.
        PlotAccessor plotAccessor = getPlotAccessor();
        int seriesCount = plotAccessor.getSeriesCount();
        String[] names = getSeriesNames();
        SingleSeriesSidePanelModel[] models = new SingleSeriesSidePanelModel[seriesCount];
        for (int i = 0; i < models.length; i++) {
            final int finalI = i;
            DataSeries ds = plotAccessor.getSeries(i);
            models[i] = createDataSeriesSidePanelModel(ds, i, null, plotAccessor);
            // Keeps the side panel's names in step with the series: a renamed series updates the
            // entry at its own index in the combined model.
            ds.addNameListener(new DataSeriesNameListener() {

                @Override
                public void nameChanged(DataSeries ds) {
                    if(!isValid()) {
                        return;
                    }
                    // The combined model is assigned after the loop, before any rename can be
                    // reported, so this field is set by the time the listener runs.
                    sidePanelModels.dataSeriesSidePanelModels.changeName(finalI, ds.getName());
                }
            });
        }
        MultiSeriesSidePanelModel multiModel = createMultipleDataSeriesSidePanelModel(names, models);
        sidePanelModels.dataSeriesSidePanelModels = multiModel;
        // Any change to a series setting rebuilds the layout through redoLayout.
        sidePanelModels.dataSeriesSidePanelModels.addSidePanelListener(new SidePanelListener() {

            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                redoLayout();
            }
        });
        MultiSeriesSidePanelView view = createMultiDataSeriesSidePanelView(multiModel);
        if (DATA_SERIES_SIDE_PANEL_VIEW_HIDDEN != view) {
            addSidePanelView(view);
        }
    }

    /**
     * Names are collected in series index order, matching the model array built in
     * addDataSeriesProperties.
     */
    private String[] getSeriesNames() {
        List<String> names = new ArrayList<String>();
        PlotAccessor plotAccessor = getPlotAccessor();
        for (int i = 0; i < plotAccessor.getSeriesCount(); i++) {
            names.add(plotAccessor.getSeries(i).getName());
        }
        return names.toArray(new String[0]);
    }

    private void addPlotProperties() {
        sidePanelModels = new SidePanelModels();
        // The model is created with a null plotable; the plot data comes only from the accessor.
        sidePanelModels.plotSidePanelModel = createPlotSidePanelModel(null, getPlotAccessor());
        // Loads an empty State, so the model starts from whatever defaults loadModel applies.
        sidePanelModels.plotSidePanelModel.loadModel(new State());
        sidePanelModels.plotSidePanelModel.setExpanded(true);
        AbstractPlotSidePanelView plotSidePanelView = createPlotSidePanelView(sidePanelModels.plotSidePanelModel);
        if (PLOT_SIDE_PANEL_VIEW_HIDDEN != plotSidePanelView) {
            addSidePanelView(plotSidePanelView);
        }

        // Any change to the plot settings triggers a full redoLayout.
        sidePanelModels.plotSidePanelModel.addSidePanelListener(new SidePanelListener() {

            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {

                redoLayout();
            }
        });

    }

    public void drawFrame() {
        if (frameNode != null) {
            frameNode.redraw();
        }
    }

    /**
     * Redraws the existing content node, or builds the content and overlay nodes when none exists
     * yet, as on the first call from initGraphicsEditorInstance.
     */
    public void drawContent() {
        if (contentNode != null) {
            contentNode.redraw();
        } else {
            reCreateContentNode();
        }
    }

    protected void reCreateContentNode() {
        // Needs frameNode and sidePanelModels to be set already; the overlay is created from the
        // same frame and the plot side panel model.
        contentNode = createContentNode(frameNode);
        contentNode.redraw();
        contentNode.setAcceptsStretching(false);
        panel.addChild(contentNode);
        overlayNode = createOverlayNode(frameNode, sidePanelModels.plotSidePanelModel);
        overlayNode.setAcceptsStretching(false);
        panel.addChild(overlayNode);
        // The frame shares its X and Y scaling with the content, itself and the overlay, and both
        // new nodes start at the frame's current scale.
        LinkedList<RootDrawingNode> friends = new LinkedList<RootDrawingNode>();
        friends.add(contentNode);
        friends.add(frameNode);
        friends.add(overlayNode);
        frameNode.setFriendsX(friends);
        frameNode.setFriendsY(friends);
        contentNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        overlayNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
    }

    @Override
    public String getSideTitle() {
        return getName();
    }

    @Override
    public String getName() {
        return "Graph";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return DEFAULT_PLOT_ICON;
    }

    @Override
    protected State getStateInner() {
        // Requires the side panel models, the text layout model and the frame to exist; width and
        // height hold the frame's horizontal and vertical scales.
        State map = super.getStateInner();
        map.put(UKEY_OVERALL, sidePanelModels.plotSidePanelModel.save());
        map.put(UKEY_SINGLE, sidePanelModels.dataSeriesSidePanelModels.save());
        map.put(UKEY_HEIGHT, frameNode.getScaleY());
        map.put(UKEY_WIDTH, frameNode.getScaleX());
        map.put(UKEY_TEXT_LAYOUT, textLayoutModel.save());
        return map;
    }

    @Override
    protected void setStateInner(State state) {
        if(!isValid()) {
            return;
        }
        super.setStateInner(state);
        // The superclass state is applied first, then each model loads its own child state.
        sidePanelModels.plotSidePanelModel.load(state.getChild(UKEY_OVERALL));
        sidePanelModels.dataSeriesSidePanelModels.load(state.getChild(UKEY_SINGLE));
        textLayoutModel.load(state.getChild(UKEY_TEXT_LAYOUT));
        // Scales are restored only when both width and height were stored; otherwise the current
        // scales stay.
        final Double width = (Double) state.get(UKEY_WIDTH, Double.class);
        final Double height = (Double) state.get(UKEY_HEIGHT, Double.class);
        if (width != null && height != null) {
            // scaleSet is set before the scales are actually applied later on the event thread.
            scaleSet = true;
            // The update is posted twice in a row, so it runs after events that were queued while
            // the first runnable was still waiting, including layout work triggered by the loads
            // above.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            if(!isValid()) {
                                return;
                            }
                            // Scale limits are recomputed first, then the saved width and height
                            // are set on all three nodes.
                            setScales(false);
                            frameNode.setScale(width, height);
                            contentNode.setScale(width, height);
                            overlayNode.setScale(width, height);
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean canDoMode(MouseMode mode) {
        return true;
    }

    @Override
    public RootDrawingNode[] getInactiveGraphics(ClcObject[] models) {
        // Builds the nodes for the first model only, with no side panel views, canvas listeners or
        // children added to the canvas.
        isInteractive = false;
        ClcObject object = models[0];
        PlotAccessor plotAccessor = determinePlotAccessor(object);
        plotAccessorByObject = plotAccessor;
        panel = getCanvas();
        sidePanelModels = new SidePanelModels();
        sidePanelModels.plotSidePanelModel = createPlotSidePanelModel(null, plotAccessor);
        sidePanelModels.plotSidePanelModel.setToFactory();
        // Factory settings are applied, and the tick line setting is then set to 1 before the
        // empty state is loaded.
        sidePanelModels.plotSidePanelModel.setTickLines(1);
        sidePanelModels.plotSidePanelModel.loadModel(new State());

        // Do loading of models
        int seriesCount = plotAccessor.getSeriesCount();
        String[] names = getSeriesNames();
        SingleSeriesSidePanelModel[] subModels = new SingleSeriesSidePanelModel[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            DataSeries ds = plotAccessor.getSeries(i);
            subModels[i] = createDataSeriesSidePanelModel(ds, i, null, plotAccessor);
        }
        sidePanelModels.dataSeriesSidePanelModels = createMultipleDataSeriesSidePanelModel(names, subModels);
        sidePanelModels.dataSeriesSidePanelModels.setToFactory();
        textLayoutModel = new TextLayoutModel();
        // If a default view state is stored for this object and class key, each model loads the
        // child stored under its own id; otherwise the models keep their factory values.
        State objectViewState = ObjectViewState.loadDefaultViewState(object, getClassKey());

        if (objectViewState != null) {
            for (SidePanelModel model : Arrays.asList(new SidePanelModel[]{sidePanelModels.plotSidePanelModel,
                    sidePanelModels.dataSeriesSidePanelModels, textLayoutModel})) {
                model.load(objectViewState.getChild(model.getId()));
            }
        }

        frameNode = createFrameNode();
        frameNode.redraw();
        // All three nodes opt out of stretching here, whereas in initGraphicsEditorInstance the
        // frame keeps the default.
        frameNode.setAcceptsStretching(false);
        contentNode = createContentNode(frameNode);
        contentNode.setAcceptsStretching(false);
        contentNode.redraw();
        overlayNode = createOverlayNode(frameNode, sidePanelModels.plotSidePanelModel);
        overlayNode.setAcceptsStretching(false);
        RootDrawingNode[] rdns = {frameNode, contentNode, overlayNode};
        return rdns;
    }

    @Override
    public boolean canZoom(ZoomType type) {
        // Only fit, zoom in and zoom out are offered; doZoom handles fit here and passes the
        // others to the superclass.
        return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT;
    }

    @Override
    public void doZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_FIT) {
            // Fit runs later on the event thread, after limits are recomputed from the current
            // viewport.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    setScales(false);
                    fit();
                }
            });
        } else {
            super.doZoom(type);
        }
    }

    public void fit() {
        // Sets all three nodes to the viewport-derived preferred scale, which is also the minimum
        // scale set by setMinMaxScales.
        DoubleDouble dd = getPreferredScales();
        setScalesAndRedraw(dd.d1, dd.d2);
        revalidate();
    }

    @Override
    protected void setScales(boolean fromRevalidate) {
        // Limits are refreshed first; the frame's current scale is then set again so all three
        // nodes share it and are redrawn. When called from revalidate, revalidate is not called
        // again.
        setMinMaxScales();
        setScalesAndRedraw(frameNode.getScaleX(), frameNode.getScaleY());
        if (!fromRevalidate) {
            revalidate();
        }
    }

    /**
     * Minimum scales equal the preferred scales from the viewport, and maximum scales come from
     * getMaxScaleX/Y, which also receive the preferred axis range size. By default a preferred
     * width of 700 gives a maximum of 1400.
     */
    private void setMinMaxScales() {

        DoubleDouble dd = getPreferredScales();
        double w1 = dd.d1;
        double h1 = dd.d2;

        PlotAccessor plotAccessor = getPlotAccessor();
        AxisRange horzRange = plotAccessor.getPreferredAxisRangeX();
        AxisRange vertRange = plotAccessor.getPreferredAxisRangeY();
        double horzRangeSize = horzRange.getMax() - horzRange.getMin();
        double vertRangeSize = vertRange.getMax() - vertRange.getMin();
        double w2 = getMaxScaleX(w1, horzRangeSize);
        double h2 = getMaxScaleY(h1, vertRangeSize);
        frameNode.setMinScaleX(w1);
        frameNode.setMinScaleY(h1);
        frameNode.setMaxScaleX(w2);
        frameNode.setMaxScaleY(h2);
        contentNode.setMinScaleX(w1);
        contentNode.setMinScaleY(h1);
        contentNode.setMaxScaleX(w2);
        contentNode.setMaxScaleY(h2);
        overlayNode.setMinScaleX(w1);
        overlayNode.setMinScaleY(h1);
        overlayNode.setMaxScaleX(w2);
        overlayNode.setMaxScaleY(h2);
    }

    private void setScalesAndRedraw(double scaleX, double scaleY) {
        frameNode.setScale(scaleX, scaleY);
        // Content and overlay copy the frame's scale values rather than the arguments, so all
        // three nodes hold the same scale.
        contentNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        overlayNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        // Only frame and content are redrawn here.
        frameNode.redraw();
        contentNode.redraw();
    }

    protected double getMaxScaleX(double scalableWidth, double plotRange) {
        // The default ignores the plot range and allows zooming to twice the fitting scale;
        // subclasses can use the range to allow more.
        return scalableWidth * 2;
    }

    protected double getMaxScaleY(double scalableHeight, double plotRange) {
        return scalableHeight * 2;
    }

    private DoubleDouble getPreferredScales() {
        // Available space is the viewport minus 3 pixels, divided by the zoom factor, minus the
        // frame's non-scalable part. Example: viewport 503 wide, zoom 2, non-scalable 50 gives 500
        // / 2 - 50 = 200.
        double zoom = getCanvas().getZoomFactor();
        double w = (getScrollPane().getViewPortWidth() - 3) / zoom - frameNode.getNonScalableWidth();
        double h = (getScrollPane().getViewPortHeight() - 3) / zoom - frameNode.getNonScalableHeight();
        // Each dimension is kept at least 100 / zoom, e.g. 100 at zoom 1 even if the viewport is
        // narrower than the frame's non-scalable width.
        if (w < 100 / zoom) {
            w = 100 / zoom;
        }
        if (h < 100 / zoom) {
            h = 100 / zoom;
        }
        return new DoubleDouble(w, h);
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public TextLayoutModel getTextLayoutModel() {
        return textLayoutModel;
    }

    public SidePanelModels getSidePanelModels() {
        return sidePanelModels;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        // Also passed to ObjectViewState when getInactiveGraphics loads the default view state.
        return "com.zalvevio.editors.graph.GraphEditor_1";

    }

    @Override
    public String getClcHelpId() {
        return "graph_editor";
    }


    @Override
    protected void modelUpdateBlockEnded() {
        // Applies, in one redoLayout, the layout work that was skipped during the update block.
        redoLayout();
    }

    @Override
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();
        // Each side panel model goes back to factory values, and the plot and data series panels
        // are expanded.
        sidePanelModels.plotSidePanelModel.setToFactory();
        sidePanelModels.plotSidePanelModel.setExpanded(true);
        sidePanelModels.dataSeriesSidePanelModels.setToFactory();
        sidePanelModels.dataSeriesSidePanelModels.setExpanded(true);
        textLayoutModel.setToFactory();
    }

    @Override
    public int getPreferredLocation() {
        return PREFERRED_LOCATION;
    }

    @Override
    protected GraphicsEditorModel createEditorModel(ClcObject[] models) {
        // Wraps the edited objects in the default graphics editor model.
        return new DefaultGraphicsEditorModel(models );
    }

}
