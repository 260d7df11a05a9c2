package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesNameListener;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.editors.report.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.CanvasListener;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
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

import javax.swing.SwingUtilities;

/**
 Abstract class for plot-type views, using the scrolling canvas mechanism.
 */
public abstract class AbstractPlotEditor extends AbstractGraphicsEditor implements ClcOutputGraphicsIF, SVGProducer
{
    // State keys

    private static final String UKEY_OVERALL = "overall";
    private static final String UKEY_SINGLE = "single";
    private static final String UKEY_HEIGHT = "height";
    private static final String UKEY_WIDTH = "width";
    private static final String UKEY_TEXT_LAYOUT = "TextLayout";

    protected ClcCanvas panel;

    protected SidePanelModels sidePanelModels;
    private TextLayoutModel textLayoutModel;


    /**
     Content node.
     */
    private AbstractPlotContentNode contentNode;
    /**
     Frame node.
     */
    private AbstractPlotFrameNode frameNode;
    /**
     Overlay node.
     */
    private DefaultPlotOverlayNode overlayNode;

    private boolean isInteractive = true;

    private boolean isLocked = false;

    private Plot plot;

    /**
     Checks whether the provided array of classes can be opened by the present ClcObjectEditor.  Editing should return
     true only if there is exactly one element on the array, and it is of a class supported by this ClcObjectEditor.
     A null array gives false.
     <p/>
     If there are exactly one element on the array, a subclass of {@link Plot} and that matches the class of the plot
     to visualize, or a subclass of {@link com.zalvevio.api.clc.datatypes.graph.Plotable} that supports a plot of
     the type that this editor will visualize, this method is to return {@code true}.
     *
     @param classes array with possible data types.
     @return true if the ClcObjectEditor can edit the indicated plot, false otherwise.
     */
    public boolean canEdit(Class<?>[] classes)
    {
        Class<? extends Plot> plotType = getPlotType();
        // A null array or any length other than one gives false. The plot type is matched directly
        // first, and otherwise through the types the Plotable supports.
        if (classes == null || classes.length != 1)
            return false;
        else if (plotType.isAssignableFrom(classes[0]))
            return true;
        else if (Plotable.class.isAssignableFrom(classes[0]))
            return PlotManager.getSupportedPlotTypes(classes[0].asSubclass(Plotable.class)).contains(plotType);
        else
            return false;
    }

    /**
     * This method should provide this editor's plot type.  The type can never change, so this method
     * should always provide the same class.
     * @return this editor's plot type.
     */
    abstract protected Class<? extends Plot> getPlotType();


    @Override
    protected void cleanupInner()
    {
        super.cleanupInner();
        // Each node is null-checked because the nodes are created only during initialisation,
        // which may not have run if validation failed.
        if (contentNode != null)
            contentNode.cleanup();
        if (frameNode != null)
            frameNode.cleanup();
        if (overlayNode != null)
            overlayNode.cleanup();
    }

    protected final Plot getPlot()
    {
        return plot;
    }

    /**
     Called first. Obtains the plot from the first object, either directly or, if it is a Plotable, by
     {@link #getPlot(com.zalvevio.api.clc.datatypes.graph.Plotable)}, and holds it in a field.
     *
     @param workbenchManager the associated workbench manager
     @param clcObjects       a singleton array with a Plot or a Plotable.
     @return true if a plot was found, false otherwise (an error view is then set).
     */
    @Override
    protected boolean validateInit(WorkbenchManager workbenchManager, ClcObject[] clcObjects)
    {
        if (!super.validateInit(workbenchManager, clcObjects))
            return false;

        // Try to get plot from Plotables
        if (clcObjects[0] instanceof Plotable)
        {
            plot = getPlot((Plotable) clcObjects[0]);
            if (plot == null)
            {
                setErrorView("No " + getName() + " found in " + clcObjects[0].getName() + ".\n" +
                        "You need to close this view and run a statistical analysis on " +
                        clcObjects[0].getName() + " in order to create a " + getName() + ".");
                return false;
            }
        }
        else // Safe to assume it is an plot by canEdit
        {
            plot = (AbstractPlot) clcObjects[0];
            // A cast of null succeeds, so this check catches a null first object.
            if (plot == null)
            {
                setErrorView("No plot available. Please close this view.");
                return false;
            }
        }
        return true;
    }

    /**
     Implementation of this method should set up the view and possibly the content.
     *
     @param workbenchManager the associated workbench manager
     @param clcObjects       the objects to display (determined by canEdit(getEditingDataTypes()))
     @param workspace        the associated workspace
     */
    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager workbenchManager, ClcObject[] clcObjects, Workspace workspace)
    {
        super.initGraphicsEditorInstance(workbenchManager, clcObjects, workspace);

        // Space for both scroll bars is reserved up front, so the viewport size that
        // getPreferredScales reads does not change when a scroll bar appears or disappears.
        getScrollPane().setReserveSpaceForHorizontalScrollBars(true);
        getScrollPane().setReserveSpaceForVerticalScrollBars(true);

        // Set panel and layout
        // Add listener
        getCanvas().addCanvasMouseListener(new MouseAdapter()
        {
            // The popup trigger is checked on both press and release because AWT platforms differ
            // in which of the two events reports it.
            public void mousePressed(MouseEvent event)
            {
                if (!isValid())
                    return;
                if (event.isPopupTrigger())
                    popup(event);
            }

            public void mouseReleased(MouseEvent event)
            {
                if (!isValid())
                    return;
                if (event.isPopupTrigger())
                    popup(event);
            }

            private void popup(MouseEvent event)
            {
                if (!isValid())
                    return;
                CanvasListener l = getCanvasListener();
                if (l != null)
                    l.popup(event);
            }
        });
        panel = getCanvas();
        panel.setStretchMode(ClcCanvas.STRETCH_XY);

        textLayoutModel = new TextLayoutModel();
        TextLayoutView textLayoutModelView;

        textLayoutModelView = new TextLayoutView(textLayoutModel);
        textLayoutModelView.setIncludeBold(true);
        textLayoutModelView.setIncludeFont(true);

        // Add listener
        SidePanelListener sidePanelListener = new SidePanelListener()
        {
            public void modelChanged(SidePanelModel model, SidePanelEvent event)
            {
                if (!isValid())
                    return;
                // The canvas zoom is derived from the chosen font size, so changing the text
                // layout rescales the whole plot.
                getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
                revalidate();
                repaint();
            }
        };
        textLayoutModel.addSidePanelListener(sidePanelListener, true);

        // Plot properties must be created before drawContent and setViewBounds, which both read
        // sidePanelModels.plotSidePanelModel. The frame node must exist before drawContent, which
        // passes it to createContentNode.
        addPlotProperties();
        addDataSeriesProperties();
        addSidePanelView(textLayoutModelView);

        frameNode = createFrameNode();
        frameNode.redraw();
        panel.addChild(frameNode);
        drawContent();
        setViewBounds(contentNode);
        applyFactorySidePanelSettings();
    }

    private void redoLayout()
    {
        // Skipped while a model update block is open. modelUpdateBlockEnded calls this again once
        // the block ends, so changes made during the block are still laid out.
        if (isInModelUpdateBlock())
            return;
        frameNode.redraw();
        drawContent();
        setViewBoundsIfChanged(contentNode);
        revalidate();
        repaint();
    }

    /**
     Collate the {@link Plot} instances from the given plottables
     Return null if there are no plots.

     @param plotable the plotable instance to extract plots from.
     @return plot instances collated from the plotable.
     */
    protected abstract Plot getPlot(Plotable plotable);

    protected final void reCreateGraph(Plot plot)
    {
        if (!isValid())
            return;
        // Content and overlay are cleaned up and set to null, so that drawContent rebuilds both
        // against the new frame node instead of redrawing the old ones.
        if (contentNode != null)
            contentNode.cleanup();
        contentNode = null;
        if (overlayNode != null)
            overlayNode.cleanup();
        overlayNode = null;
        // The plot is assigned before any node is created, so the node factories see the new plot
        // through getPlot.
        this.plot = plot;
        // Old nodes are removed from the canvas before the new frame is added, so only the new set
        // is drawn.
        panel.removeAllChildren();
        frameNode = createFrameNode();
        frameNode.redraw();
        panel.addChild(frameNode);
        drawContent();
        setViewBounds(contentNode);
        setScales(false);
        fit();
    }

    /**
     * This method should create the appropriate {@link com.zalvevio.api.clc.editors.graph.AbstractPlotFrameNode} for the plot type.
     * @return the frame node.
     */
    protected abstract AbstractPlotFrameNode createFrameNode();

    /**
     * This method should create the appropriate {@link com.zalvevio.api.clc.editors.graph.AbstractPlotContentNode} for the plot type.
     * @param frameNode - the frame node.
     * @return the content node.
     */
    protected abstract AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode);

    /**
     * This method creates the {@link com.zalvevio.api.clc.editors.graph.DefaultPlotOverlayNode} where any plot overlays (such as a Box Plot box) are drawn.
     * @return the overlay node.
     */
    protected DefaultPlotOverlayNode createOverlayNode(AbstractPlotFrameNode frameNode, DefaultPlotSidePanelModel plotSidePanelModel)
    {
        return new DefaultPlotOverlayNode(frameNode, plotSidePanelModel);
    }

    protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plots, Plot plot)
    {
        return new DefaultPlotSidePanelModel(plots, plot, true, true);
    }

    protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel model)
    {
        return new DefaultPlotSidePanelView(model);
    }

    protected DefaultSingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries prefix, int index,
                                                          Plotable plots, Plot plot)
    {
        return new DefaultSingleSeriesSidePanelModel(index);
    }

    protected DefaultMultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] seriesNames,
                                  DefaultSingleSeriesSidePanelModel[] singleModels)
    {
        return new DefaultMultiSeriesSidePanelModel("Dot properties", seriesNames, singleModels, null, plot);
    }

    protected DefaultMultiSeriesSidePanelView createMultiDataSeriesSidePanelView(DefaultMultiSeriesSidePanelModel model)
    {
        return new DefaultMultiSeriesSidePanelView(model);
    }

    /**
     Convenience method. Calls setViewBounds if the lock axes settings have changed since last call.

     @param contentNode the root node of the graph contents
     @see
     #setViewBounds(com.zalvevio.api.clc.graphics.framework.RootDrawingNode)
     */
    public void setViewBoundsIfChanged(RootDrawingNode contentNode)
    {
        // Limits are rebuilt only when the lock setting differs from the one recorded in isLocked
        // by the last setViewBounds call.
        if (isLocked != sidePanelModels.plotSidePanelModel.lockAxes())
            setViewBounds(contentNode);
    }

    /**
     Determines limits for scrolling
     @param contentNode the root node of the graph contents
     */
    private void setViewBounds(RootDrawingNode contentNode) {

        List<ViewBounds> xbounds = new ArrayList<ViewBounds>();
        List<ViewBounds> ybounds = new ArrayList<ViewBounds>();

        // Recorded so that setViewBoundsIfChanged can tell whether the lock setting has changed
        // since this call.
        isLocked = sidePanelModels.plotSidePanelModel.lockAxes();

        // With locked axes, each axis gets three ranges split at 0 and at the content node's
        // scale. The split limit is read on every call rather than fixed here, so it follows later
        // scale changes without rebuilding the lists. A null node collapses the split to 0.
        if (isLocked)
        {
            xbounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            xbounds.add(new ViewBounds(0, 0, 2)
            {
                public double getMaxLimit()
                {
                    if (contentNode == null)
                        return 0;
                    return contentNode.getScaleX();
                }
            });
            xbounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1)
            {
                public double getMinLimit()
                {
                    if (contentNode == null)
                        return 0;
                    return contentNode.getScaleX();
                }
            });

            ybounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            ybounds.add(new ViewBounds(0, 0, 2)
            {
                public double getMaxLimit()
                {
                    if (contentNode == null)
                        return 0;
                    return contentNode.getScaleY();
                }
            });
            ybounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1)
            {
                public double getMinLimit()
                {
                    if (contentNode == null)
                        return 0;
                    return contentNode.getScaleY();
                }
            });
        }
        else
        {
            xbounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
            ybounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
        }
        getScrollPane().setLimits(xbounds, ybounds);
        revalidate();
    }

    protected void addDataSeriesProperties()
    {
        int series = plot.getSeriesCount();

        String[] seriesNames = getSeriesNames();
        DefaultSingleSeriesSidePanelModel[] submodels = new DefaultSingleSeriesSidePanelModel[series];
        for (int i = 0; i < submodels.length; i++)
        {
            // The index is copied into a final local so that each name listener updates its own
            // entry in the multi-series model.
            final int finalI = i;
            DataSeries s = plot.getSeries(i);
            submodels[i] = createDataSeriesSidePanelModel(s, i, null, plot);
            s.addNameListener(new DataSeriesNameListener()
                {
                    public void nameChanged(DataSeries s)
                    {
                        if (!isValid())
                            return;
                        // dataSeriesSidePanelModels is assigned after this loop. That is fine here
                        // because the listener only reads it when a name change fires.
                        sidePanelModels.dataSeriesSidePanelModels.changeName(finalI, s.getName());
                    }
                }
            );
        }
        DefaultMultiSeriesSidePanelModel model =
                    createMultipleDataSeriesSidePanelModel(seriesNames, submodels);

        // The model must be stored before views or listeners can fire, since redoLayout and the
        // name listeners reach it through sidePanelModels.
        sidePanelModels.dataSeriesSidePanelModels = model;
        model.addSidePanelListener(new SidePanelListener()
        {
            public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent event)
            {
                redoLayout();
            }
        });
        addSidePanelView(createMultiDataSeriesSidePanelView(model));
    }

    private String[] getSeriesNames()
    {
        List<String> allNames = new ArrayList<String>();
        for (int i = 0; i < plot.getSeriesCount(); i++)
        {
            String name = plot.getSeries(i).getName();
            allNames.add(name);
        }
        return allNames.toArray(new String[0]);
    }


    private void addPlotProperties()
    {
        sidePanelModels = new SidePanelModels();
        sidePanelModels.plotSidePanelModel = createPlotSidePanelModel(null, plot);
        sidePanelModels.plotSidePanelModel.loadModel(new State());
        sidePanelModels.plotSidePanelModel.setExpanded(true);
        addSidePanelView(createPlotSidePanelView(sidePanelModels.plotSidePanelModel));
        sidePanelModels.plotSidePanelModel.addSidePanelListener(new SidePanelListener()
        {
            public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent event)
            {
                redoLayout();
            }
        });

    }



    public void drawFrame()
    {
        if (frameNode != null)
            frameNode.redraw();
    }

    public void drawContent()
    {
        if (contentNode != null)
            contentNode.redraw();
        else
        {
            // Content and overlay are created only on the first call. Later calls just redraw the
            // existing content node.
            contentNode = createContentNode(frameNode);
            contentNode.redraw();
            contentNode.setAcceptsStretching(false);
            panel.addChild(contentNode);

            overlayNode = createOverlayNode(frameNode, sidePanelModels.plotSidePanelModel);
            overlayNode.setAcceptsStretching(false);
            panel.addChild(overlayNode);

            // All three nodes are registered as friends of the frame on both axes, and content and
            // overlay start at the frame's scale, so the three stay aligned.
            List<RootDrawingNode> friends = new LinkedList<RootDrawingNode>();
            friends.add(contentNode);
            friends.add(frameNode);
            friends.add(overlayNode);
            frameNode.setFriendsX(friends);
            frameNode.setFriendsY(friends);

            contentNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
            overlayNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        }
    }

    @Override
    public String getSideTitle()
    {
        return getName();
    }

    @Override
    public String getName()
    {
        return "Graph";
    }

    @Override
    public ClcIcon getMenuIcon()
    {
        return new DefaultClcIcon("editors/graph");
    }

    @Override
    public State getState()
    {
        State result = new State();
        result.put(UKEY_OVERALL, sidePanelModels.plotSidePanelModel.save());
        result.put(UKEY_SINGLE, sidePanelModels.dataSeriesSidePanelModels.save());
        // Height is stored from the Y scale and width from the X scale. setState passes them back
        // in (width, height) order.
        result.put(UKEY_HEIGHT, frameNode.getScaleY());
        result.put(UKEY_WIDTH, frameNode.getScaleX());
        result.put(UKEY_TEXT_LAYOUT, textLayoutModel.save());
        return result;
    }

    @Override
    public void setState(State state)
    {
        if (!isValid())
            return;
        super.setState(state);
        sidePanelModels.plotSidePanelModel.load(state.getChild(UKEY_OVERALL));
        sidePanelModels.dataSeriesSidePanelModels.load(state.getChild(UKEY_SINGLE));
        textLayoutModel.load(state.getChild(UKEY_TEXT_LAYOUT));

        final Double width = (Double) state.get(UKEY_WIDTH, Double.class);
        final Double height = (Double) state.get(UKEY_HEIGHT, Double.class);
        // The scale is restored only when both width and height were saved. Otherwise the nodes
        // keep their current scale.
        if (width != null && height != null)
        {
            scaleSet = true;
            // The scale is applied two event-queue passes later, after events queued now and any
            // they queue in turn have run. The isValid check covers the editor being cleaned up in
            // between. setScales runs first so the min and max limits are current before the
            // stored width and height are set.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (!isValid())
                                return;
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

    public boolean canDoMode(MouseMode mode)
    {
        return true;
    }

    /**
     Gets a render tree for inactive display of the graph. The method is intended to be used for inactive display of
     graphs in other components.

     @param objects a singleton array with the plot to display
     @param workbenchManager
     @return a set of {@link com.zalvevio.api.clc.graphics.framework.RootDrawingNode} that may be put into a {@link com.zalvevio.api.clc.graphics.framework.ClcCanvas}
     to display the graph
     */
    public RootDrawingNode[] getInactiveGraphics(ClcObject[] objects, WorkbenchManager workbenchManager)
    {
        // Builds a non-interactive render tree. The object is cast straight to AbstractPlot, so a
        // Plotable is not accepted here, unlike in validateInit.
        isInteractive = false;
        plot = (AbstractPlot) objects[0];
        panel = getCanvas();

        sidePanelModels = new SidePanelModels();
        sidePanelModels.plotSidePanelModel = createPlotSidePanelModel(null, plot);
        // Factory settings and a single tick line are applied first. A stored default view state,
        // when one exists, then overrides each model by its id.
        sidePanelModels.plotSidePanelModel.setToFactory();
        sidePanelModels.plotSidePanelModel.setTickLines(1);
        sidePanelModels.plotSidePanelModel.loadModel(new State());

        int series = plot.getSeriesCount();
        String[] seriesNames = getSeriesNames();
        DefaultSingleSeriesSidePanelModel[] submodels = new DefaultSingleSeriesSidePanelModel[series];
        for (int i = 0; i < series; i++)
        {
            DataSeries s = plot.getSeries(i);
            submodels[i] = createDataSeriesSidePanelModel(s, i, null, plot);
        }
        sidePanelModels.dataSeriesSidePanelModels = createMultipleDataSeriesSidePanelModel(seriesNames, submodels);
        sidePanelModels.dataSeriesSidePanelModels.setToFactory();

        textLayoutModel = new TextLayoutModel();

        State factory = ObjectViewState.loadDefaultViewState(plot, getClassKey());
        if (factory != null)
            for (SidePanelModel model : Arrays.asList(sidePanelModels.plotSidePanelModel, sidePanelModels.dataSeriesSidePanelModels, textLayoutModel))
                model.load(factory.getChild(model.getId()));

        // The nodes are not added to the canvas. They are returned in drawing order (frame,
        // content, overlay) for the caller to place.
        frameNode = createFrameNode();
        frameNode.redraw();
        frameNode.setAcceptsStretching(false);

        contentNode = createContentNode(frameNode);
        contentNode.setAcceptsStretching(false);
        contentNode.redraw();

        overlayNode = createOverlayNode(frameNode, sidePanelModels.plotSidePanelModel);
        overlayNode.setAcceptsStretching(false);
        return new RootDrawingNode[] { frameNode, contentNode, overlayNode };
    }

    public boolean canZoom(ZoomType zoomType)
    {
        return zoomType == ZoomType.ZOOM_FIT || zoomType == ZoomType.ZOOM_IN || zoomType == ZoomType.ZOOM_OUT;
    }

    public void doZoom(ZoomType zoomType)
    {
        if (zoomType == ZoomType.ZOOM_FIT)
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setScales(false);
                    fit(); // Set scales and fit
                }
            });
        else
            super.doZoom(zoomType);
    }

    public void fit()
    {
        // The frame takes the fitting scale first, and content and overlay then copy the frame's
        // scale, not the raw preferred values.
        DoubleDouble preferred = getPreferredScales();
        frameNode.setScale(preferred.d1, preferred.d2);
        contentNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        overlayNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        frameNode.redraw();
        contentNode.redraw();
        revalidate();
    }

    /**
     Sets the minimum and maximum scale in the frame node and content node, and redraws the graphics.

     @param disableRevalidate  set to true, if the layout of the scroll pane should not be revalidated
     */
    protected void setScales(boolean disableRevalidate)
    {
        // The fitting scale becomes the minimum, so zooming out never goes below the size that
        // fills the viewport.
        DoubleDouble preferred = getPreferredScales();
        double minSX = preferred.d1;
        double minSY = preferred.d2;
        AxisRange xBounds = plot.getPreferredAxisRangeX();
        AxisRange yBounds = plot.getPreferredAxisRangeY();
        double dx = xBounds.getMax() - xBounds.getMin();
        double dy = yBounds.getMax() - yBounds.getMin();
        double maxSX = getMaxScaleX(minSX, dx );
        double maxSY = getMaxScaleY(minSY, dy );
        frameNode.setMinScaleX(minSX);
        frameNode.setMinScaleY(minSY);
        frameNode.setMaxScaleX(maxSX);
        frameNode.setMaxScaleY(maxSY);
        contentNode.setMinScaleX(minSX);
        contentNode.setMinScaleY(minSY);
        contentNode.setMaxScaleX(maxSX);
        contentNode.setMaxScaleY(maxSY);
        overlayNode.setMinScaleX(minSX);
        overlayNode.setMinScaleY(minSY);
        overlayNode.setMaxScaleX(maxSX);
        overlayNode.setMaxScaleY(maxSY);
        // Re-applies the frame's current scale under the new limits, then copies it to content and
        // overlay, so all three nodes keep the same scale.
        frameNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        frameNode.redraw();
        contentNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        contentNode.redraw();
        overlayNode.setScale(frameNode.getScaleX(), frameNode.getScaleY());
        if (!disableRevalidate)
            revalidate();
    }

    protected double getMaxScaleX(double minSX, double xSize)
    {
        // By default, zoom can reach twice the fitting scale. A minimum of 400 gives a maximum of
        // 800. Subclasses can use the axis span to choose differently.
        return minSX * 2;
    }

    protected double getMaxScaleY(double minSY, double ySize)
    {
        return minSY * 2;
    }

    private DoubleDouble getPreferredScales()
    {
        double zoomFactor = getCanvas().getZoomFactor();
        // The scale that fills the viewport is the viewport size minus 3, in unzoomed units, less
        // the frame's non-scalable margin. For example, width 803, zoom 2 and margin 50 give 800 /
        // 2 - 50 = 350.
        double minSX = (getScrollPane().getViewPortWidth() - 3) / zoomFactor - frameNode.getNonScalableWidth();
        double minSY = (getScrollPane().getViewPortHeight() - 3) / zoomFactor - frameNode.getNonScalableHeight();
        // Floor of 100 / zoomFactor, so a tiny viewport still yields a usable scale. At zoom 2 the
        // floor is 50.
        if (minSX < 100 / zoomFactor)
            minSX = 100 / zoomFactor;
        if (minSY < 100 / zoomFactor)
            minSY = 100 / zoomFactor;
        return new DoubleDouble(minSX, minSY);
    }

    public boolean isInteractive()
    {
        return isInteractive;
    }

    protected TextLayoutModel getTextLayoutModel()
    {
        return textLayoutModel;
    }

    public SidePanelModels getSidePanelModels()
    {
        return sidePanelModels;
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        // This key is used to look up stored default view states, so changing it means states
        // saved under the old key are no longer found.
        return "com.zalvevio.editors.graph.GraphEditor_1";
    }

    public String getClcHelpId()
    {
        return "graph_editor";
    }

    @Override
    protected void modelUpdateBlockEnded()
    {
        redoLayout();
    }

    @Override
    protected void setEditorStateToDefault()
    {
        super.setEditorStateToDefault();
        sidePanelModels.plotSidePanelModel.setToFactory();
        sidePanelModels.plotSidePanelModel.setExpanded(true);
        sidePanelModels.dataSeriesSidePanelModels.setToFactory();
        sidePanelModels.dataSeriesSidePanelModels.setExpanded(true);
        textLayoutModel.setToFactory();
    }

    public int getPreferredLocation()
    {
        return 16;
    }

    public static class SidePanelModels
    {
        public DefaultPlotSidePanelModel plotSidePanelModel;
        public DefaultMultiSeriesSidePanelModel dataSeriesSidePanelModels;
    }
}
