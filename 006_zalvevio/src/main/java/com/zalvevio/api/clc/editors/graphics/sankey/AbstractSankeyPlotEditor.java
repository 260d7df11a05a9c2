/*
 * Shows a Sankey plot on a canvas through a frame node and its content node, with the plot data
 * coming from an accessor that belongs to the single opened object unless a subclass overrides
 * getSankeyPlotAccessor. Initialization wires the nodes, the tooltip and selection mouse
 * listeners, the scroll-bar limits, and the coloring and text layout models. Changes to coloring,
 * selection or text layout all end in drawContent. The vertical scale is handled apart from canvas
 * zoom: zoom-fit mode computes a Y scale that fits the content into the viewport height.
 * zoomToFitCount marks scale changes made by the editor itself, so that only other scale changes
 * switch zoom fit off.
 */
package com.zalvevio.api.clc.editors.graphics.sankey;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.GraphicsEditorScrollBarUtils;
import com.zalvevio.api.clc.editors.graphics.sankey.color.SankeyPlotColoringContextMenuHelper;
import com.zalvevio.api.clc.editors.graphics.sankey.color.SankeyPlotColoringSidePanelModel;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.RecordEntitiesAtPositionMouseListener;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.SankeyPlotEditorSelectionMouseListener;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.SankeyPlotSelectionListener;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.SankeyPlotSelectionModel;
import com.zalvevio.api.clc.editors.graphics.sankey.tooltip.SankeyPlotEditorTooltipMouseListener;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.menu.ContextMenuCommons;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.ZoomConstants;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ScrollPanePositions;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.FlowRendererTools;
import com.zalvevio.api.clc.graphics.sankey.FlowStartStackIndexSource;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessibleObject;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAdjacentFlowsCache;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotColorable;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContentNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContinuousFlowsCache;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotDrawingEnvironment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotEntitiesAtPosition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFrameNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotHolderEnvironment;
import com.zalvevio.api.clc.graphics.tools.ClickAndMenuLabelButton;
import com.zalvevio.api.clc.graphics.tools.DefaultToolsPanelHandler;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.clc.util.executor.BusyLongRunningExecutor;
import com.zalvevio.api.clc.util.executor.LongRunningExecutor;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Abstract class for a sankey plot editor. Remains agnostic of the exact data objects to draw, as this
 * responsibility is delegated to an accessor interface.
 */

public abstract class AbstractSankeyPlotEditor extends AbstractGraphicsEditor<GraphicsEditorModel> {




    /**
     * Key under which the zoom-fit flag is stored in the State written by getStateInner and read
     * back by setStateInner.
     */
    private static final String ZOOM_FIT_UKEY = "zoomFit";

    public static final int PREFERRED_LOCATION = 16;

    public static final ClcIcon SANKEY_ICON = new DefaultClcIcon("editors/sankey");


    /**
     * Models passed to initGraphicsEditorInstance; the default getSankeyPlotAccessor only uses
     * them when the array holds exactly one element.
     */
    private ClcObject[] objects;



    /**
     * Created by createSankeyPlotFrameNode; its content height drives the zoom-fit scale, and its
     * Y scale is what a saved canvas state records.
     */
    private SankeyPlotFrameNode frameNode;


    /**
     * Taken from the frame node but added to the canvas as a separate child; the tooltip,
     * selection and entity-recording mouse listeners are attached to it.
     */
    private SankeyPlotContentNode contentNode;

    /**
     * Handed by reference to the drawing environment, so the editor and the renderers share one
     * cache.
     */
    protected final SankeyPlotContinuousFlowsCache continuousFlowsCache = new SankeyPlotContinuousFlowsCache();

    protected final SankeyPlotAdjacentFlowsCache adjacentFlowsCache = new SankeyPlotAdjacentFlowsCache();

    /**
     * Adapter that resolves getSankeyPlotAccessor on each call; the selection model, tooltip
     * listener and coloring model all read the plot through it.
     */
    protected SankeyPlotAccessorSource plotAccessorSource;

    protected SankeyPlotColoringSidePanelModel coloringSidePanelModel;

    /**
     * Redraws on any coloring change; registered during init and removed again on cleanup.
     */
    protected final SankeyPlotColoringSidePanelModel.Listener coloringSidePanelModelListener = new EditorColoringSidePanelModelListener();

    protected TextLayoutModel textLayoutModel;

    /**
     * Last visible width passed to the frame node; setScales queues a redraw only when the width
     * differs from this.
     */
    private double oldVisibleWidth = 0;

    private final ToggleZoomFitButton zoomFitButton = new ToggleZoomFitButton();

    private final ZoomMaxButton zoomMaxButton = new ZoomMaxButton();

    /**
     * Nesting counter that is above zero while the editor itself changes the scale (zoomToFit, or
     * the resize in drawContent). While it is raised, onSetScaleOnFrameNode keeps zoom fit on and
     * drawContent does not start another fit.
     */
    private int zoomToFitCount = 0;

    protected SankeyPlotSelectionModel selectionModel;

    private final SankeyPlotSelectionListener selectionListener = new EditorSankeyPlotSelectionListener();

    private ActionGroup contextGroup;


    protected static final double BASE_SCALE = 1;

    /**
     * Lower and upper Y-scale limits are BASE_SCALE times the zoom factor raised to the allowed
     * step counts (3 out, 5 in by default). These field initializers call the overridable count
     * methods before any subclass constructor runs, so an override must not depend on subclass
     * fields.
     */
    protected final double minScale = BASE_SCALE * Math.pow(ZoomConstants.ZOOM_OUT_FACTOR, getMaxZoomOutCount());
    protected final double maxScale = BASE_SCALE * Math.pow(ZoomConstants.ZOOM_IN_FACTOR, getMaxZoomInCount());

    /**
     * Saved canvas states by key; saving again with an equal key replaces the earlier state.
     */
    private final Map<CanvasStateKey, CanvasState> canvasStateMap = new HashMap<>();

    private RecordEntitiesAtPositionMouseListener recordEntitiesAtPositionMouseListener;

    /**
     * Snapshot taken each time getContextGroup is called, so menu actions see the entities under
     * the mouse at the moment the menu opened rather than the current position.
     */
    private SankeyPlotEntitiesAtPosition entitiesAtPositionWhenActivatingContextMenu;

    /**
     * Above zero while a print or export is in progress; a counter rather than a flag so that each
     * prepare/cleanup pair balances.
     */
    protected int printOrExportCount = 0;

    @Override
    protected GraphicsEditorModel createEditorModel(ClcObject[] models) {
        return new DefaultGraphicsEditorModel(models);
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        // Must exist before the selection model and the coloring model are built, because both are
        // given this source.
        plotAccessorSource = new EditorAsSankeyPlotAccessorSource();
        selectionModel = new SankeyPlotSelectionModel(plotAccessorSource);
        this.objects = models;
        ClcScrollPane scrollPane = getScrollPane();
        // The scroll pane reserves room for a vertical scroll bar.
        scrollPane.setReserveSpaceForVerticalScrollBars(true);

        final ClcCanvas canvas = getCanvas();
        // The canvas stretches on both axes, but the content node opts out of stretching.
        canvas.setStretchMode(ClcCanvas.STRETCH_XY);
        frameNode = createSankeyPlotFrameNode();
        canvas.addChild(frameNode);
        contentNode = frameNode.getContentNode();
        contentNode.setAcceptsStretching(false);
        canvas.addChild(contentNode);
        final SankeyPlotEditorTooltipMouseListener tooltipMouseListener = new SankeyPlotEditorTooltipMouseListener(this, contentNode, plotAccessorSource);
        contentNode.addMouseInputListener(tooltipMouseListener);
        // The cleanup hook releases the tooltip listener when the editor is disposed.
        addCleanupHook(() -> tooltipMouseListener.cleanup());

        // When selection is disabled, no selection mouse listener or selection listener is
        // attached, but the selection model still exists and is queried when drawing.
        if (isSelectionSupported()) {
            final SankeyPlotEditorSelectionMouseListener selectionMouseListener = new SankeyPlotEditorSelectionMouseListener(contentNode, plotAccessorSource, selectionModel);
            contentNode.addMouseInputListener(selectionMouseListener);
            selectionModel.addListener(selectionListener);
            addCleanupHook(() -> selectionModel.removeListener(selectionListener));
        }



        List<RootDrawingNode> friends = Arrays.asList(frameNode, contentNode);
        frameNode.setFriendsX(friends);
        frameNode.setFriendsY(friends);

        // Needs frameNode and contentNode to exist, and reads the viewport height, so it comes
        // after both nodes are created.
        updateMinMaxScales();

        setupScrollBars();


        // Created after plotAccessorSource is set, because the default factory passes it in;
        // getFlowStartStackIndexSource reads from this model.
        coloringSidePanelModel = createColoringSidePanelModel();
        coloringSidePanelModel.addListener(coloringSidePanelModelListener);
        addCleanupHook(() -> coloringSidePanelModel.removeListener(coloringSidePanelModelListener));
        // The text layout model supplies the font that the drawing environment uses, and any
        // change to it triggers a redraw.
        textLayoutModel = new TextLayoutModel();
        final SankeyPlotEditorTextLayoutModelListener textLayoutModelListener = new SankeyPlotEditorTextLayoutModelListener();
        textLayoutModel.addSidePanelListener(textLayoutModelListener);
        addCleanupHook(() -> textLayoutModel.removeSidePanelListener(textLayoutModelListener));
    }

    /**
     * @return An instance of class which provide a simple boundary between the abstract sankey plot editor and its
     * drawing strategies. By default this defaults to {@link EditorAsSankeyPlotDrawingEnvironment}.
     * Override if you need a different implementation.
     */
    protected SankeyPlotDrawingEnvironment createSankeyPlotDrawingEnvironment() {
        return new EditorAsSankeyPlotDrawingEnvironment();
    }


    /**
     * Returns an EditorSankeyPlotFrameNode so that scale changes pass through
     * onSetScaleOnFrameNode; an override that returns a plain frame node would lose the automatic
     * switch-off of zoom fit.
     */
    protected SankeyPlotFrameNode createSankeyPlotFrameNode() {
        SankeyPlotDrawingEnvironment environment = createSankeyPlotDrawingEnvironment();
        return new EditorSankeyPlotFrameNode(environment);
    }

    protected SankeyPlotColoringSidePanelModel createColoringSidePanelModel() {
        return new SankeyPlotColoringSidePanelModel(plotAccessorSource);
    }

    /**
     * Delegates to the coloring model, so it is only usable after initialization.
     */
    protected FlowStartStackIndexSource getFlowStartStackIndexSource() {
        return coloringSidePanelModel.getFlowStartStackIndexSource();
    }

    @Override
    public ClcIcon getMenuIcon() {
        return SANKEY_ICON;
    }

    @Override
    public int getPreferredLocation() {
        return PREFERRED_LOCATION;
    }

    /**
     * Horizontally the view is unbounded; vertically it is bounded by an up-to-zero limit and by
     * SankeyContentNodeViewBounds, whose maximum follows the scaled content height.
     */
    private void setupScrollBars() {


        ClcScrollPane sp = getScrollPane();
        final List<ViewBounds> horizontalLimits = Collections.singletonList(GraphicsEditorScrollBarUtils.createInfinity());
        final List<ViewBounds> verticalLimits = Arrays.asList(GraphicsEditorScrollBarUtils.createUpToZero(), new SankeyContentNodeViewBounds());
        sp.setLimits(horizontalLimits, verticalLimits);
    }

    /**
     * The minimum Y scale is the lower of minScale and the fit scale, so zoom fit can go below the
     * normal zoom-out limit. For example, with minScale 0.5 and a fit scale of 0.2, the limit
     * becomes 0.2. Both nodes get the same limits.
     */
    private void updateMinMaxScales() {
        final double scaleYFittingEverything = getScaleYFittingEverything();
        final double actualMinScaleY = Math.min(minScale, scaleYFittingEverything);
        frameNode.setMinScaleY(actualMinScaleY);
        frameNode.setMaxScaleY(maxScale);
        contentNode.setMinScaleY(actualMinScaleY);
        contentNode.setMaxScaleY(maxScale);
    }

    @Override
    protected void cleanupInner() {
        /* Removing the listener added on the side panel model */
        coloringSidePanelModel.removeListener(coloringSidePanelModelListener);
        super.cleanupInner();
    }

    @Override
    public String getName() {
        return "Sankey Plot";
    }

    @Override
    public String getSideTitle() {
        return "Sankey";
    }




    @Override
    protected void setScales(boolean avoidRevalidate) {
        final double zoom = getCanvas().getZoomFactor();
        ClcScrollPane sp = getScrollPane();
        double visibleWidth = (sp.getViewPortWidth()-2)/zoom;

        if(!avoidRevalidate) {
            revalidate();
        }

        // A width of zero or less means the viewport has no size yet, so it is ignored.
        if (visibleWidth > 0){
            frameNode.setVisibleWidth(visibleWidth);
            if (oldVisibleWidth != visibleWidth){
                oldVisibleWidth = visibleWidth;

                // Deferred to the event queue and queued only on a width change, so repeated calls
                // with the same width do not pile up redraws.
                SwingUtilities.invokeLater(() -> drawContent());
            }
        }
    }

    /**
     * Called by the coloring, selection and text layout listeners and by setScales. In zoom-fit
     * mode it resizes the frame node with the counter raised, so the resulting scale change does
     * not clear zoom fit, and it re-fits only if the scaled content height changed. It always ends
     * with revalidate and repaint.
     */
    public void drawContent() {
        // The zoomToFitCount check stops this from nesting inside a fit that is already running.
        if (zoomFitButton.isZoomFitEnabled() && zoomToFitCount == 0) {
            final double scaledContentHeightBefore = frameNode.getScaledContentHeight();
            zoomToFitCount++;
            try {
                frameNode.setSize();
            } finally {
                zoomToFitCount--;
            }

            final double scaledContentHeightAfter = frameNode.getScaledContentHeight();
            // For example, if resizing grows the scaled height from 400 to 520, the fit scale is
            // recomputed so the content fits the viewport again.
            if (scaledContentHeightAfter != scaledContentHeightBefore) {
                zoomToFit();
            }
        }
        revalidate();
        repaint();
    }


    /*
     * Persistent state
     */

    @Override
    protected State getStateInner() {
        // The zoom-fit flag is saved only when zoom is supported; coloring and text layout
        // settings are saved every time.
        State state = super.getStateInner();

        if (isZoomSupported()) {
            state.put(ZOOM_FIT_UKEY, zoomFitButton.isZoomFitEnabled());
        }
        coloringSidePanelModel.saveTo(state);
        textLayoutModel.saveTo(state);
        return state;
    }

    @Override
    protected void setStateInner(State state) {
        super.setStateInner(state);

        if (isZoomSupported()) {
            // When the key is absent from the state, isZoomFitDefault() is used.
            zoomFitButton.setZoomFitEnabled(state.get(ZOOM_FIT_UKEY, Boolean.class, isZoomFitDefault()));
        }
        coloringSidePanelModel.loadFrom(state);
        textLayoutModel.loadFrom(state);
    }

    @Override
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();

        if (isZoomSupported()) {
            zoomFitButton.setZoomFitEnabled(isZoomFitDefault());
        }
        coloringSidePanelModel.setToFactory();
        textLayoutModel.setToFactory();
    }

    /*
     * Zooming
     */

    @Override
    public boolean canZoom(ZoomType type) {
        // Reports true only for ZOOM_IN and ZOOM_OUT.
        if (ZoomType.ZOOM_IN != type && ZoomType.ZOOM_OUT != type) {
            return false;
        }
        return true;
    }

    @Override
    public void doZoom(ZoomType type) {
        // ZOOM_FIT and ZOOM_MAX first adjust the Y scale here; every type is then passed on to the
        // superclass.
        if (ZoomType.ZOOM_FIT == type) {
            zoomToFit();
        } else if (ZoomType.ZOOM_MAX == type) {
            zoomToBase();
        }
        super.doZoom(type);
    }


    @Override
    public void editorLoaded() {
        super.editorLoaded();
        // From this point on, each resize of the scroll pane goes through
        // handleChangeInDimensions.
        getScrollPane().addComponentListener(new ZoomToFitOnResizeListener());
    }

    @Override
    protected JComponent createToolsPanel() {
        final JComponent toolsPanel = super.createToolsPanel();
        // Both zoom buttons are added only when zoom is supported.
        if (isZoomSupported()) {
            toolsPanel.add(zoomFitButton);
            toolsPanel.add(zoomMaxButton);
        }
        return toolsPanel;
    }



    /**
     * Raises the counter so the setScale calls made here do not switch zoom fit off; the finally
     * block restores the counter even if scaling throws.
     */
    protected void zoomToFit() {
        zoomToFitCount++;
        try {
            final double newScaleY = getScaleYFittingEverything();
            setScaleYOnNodes(newScaleY);
            revalidate();
        } finally {
            zoomToFitCount--;
        }
    }

    private void setScaleYOnNodes(final double newScaleY) {

        // X always stays at BASE_SCALE, so only the vertical scale changes. The frame node goes
        // first, and its setScale is the one that calls onSetScaleOnFrameNode.
        frameNode.setScale(BASE_SCALE, newScaleY);
        contentNode.setScale(BASE_SCALE, newScaleY);
    }

    /**
     * The fit scale is (viewport height - (non-scaleable height + 10)) / content height. For
     * example, a viewport of 610 with 100 non-scaleable gives 500 available; with a content height
     * of 1000, the scale is 0.5.
     */
    private double getScaleYFittingEverything() {
        ClcScrollPane sp = getScrollPane();
        final int weeBitToMakeScrollbarGoAway = 10;
        final double availableHeight = sp.getViewPortHeight() - (frameNode.getNonScaleableHeight() + weeBitToMakeScrollbarGoAway);
        final double currentHeight = frameNode.getContentHeight();
        // If the fixed parts alone fill the viewport, the scale falls back to 1.0.
        if (availableHeight <= 0) {
            return 1.0;
        } else {
            return availableHeight / currentHeight;
        }
    }

    /**
     * Resets the Y scale to 1. Because this runs outside a fit, it switches zoom fit off when the
     * previous scale was different.
     */
    protected void zoomToBase() {
        setScaleYOnNodes(BASE_SCALE);
        revalidate();
    }

    /**
     * Read by the minScale and maxScale field initializers during construction.
     */
    protected int getMaxZoomOutCount() {
        return 3;
    }

    protected int getMaxZoomInCount() {
        return 5;
    }

    /**
     * @return {@code true} unless overridden
     */
    protected boolean isZoomSupported() {
        return true;
    }

    /**
     * @return default value for zoom fit mode
     */
    public boolean isZoomFitDefault() {
        return true;
    }

    /**
     * @return boolean flag of whether zoom fit is currently enabled
     */
    public boolean isZoomFitEnabled() {
        return zoomFitButton.isZoomFitEnabled();
    }

    /**
     * @param value boolean flag of whether to enable zoom fit mode
     */
    public void setZoomFitEnabled(boolean value) {
        zoomFitButton.setZoomFitEnabled(value);
    }

    /**
     * @return {@code true} unless overridden, in which case no selection related listeners are attached
     */
    protected boolean isSelectionSupported() {
        return true;
    }

    /**
     * @return {@code true} if this call actually caused a new zoom-to-fit action
     */
    private boolean handleChangeInDimensions() {
        // Skipped while the editor is not valid. The scale limits are refreshed on every call
        // before the zoom-fit check, and a fit happens only when zoom fit is on.
        if (!isValid()) {
            return false;
        }
        updateMinMaxScales();
        if (!zoomFitButton.isZoomFitEnabled()) {
            return false;
        }
        zoomToFit();
        // Returns true because zoomToFit already revalidated, which lets
        // onDimensionsChangedShouldInvalidate skip a second revalidate.
        return true;
    }


    protected SankeyPlotAccessor getSankeyPlotAccessor() {
        // The default works only for exactly one object that implements
        // SankeyPlotAccessibleObject; any other case throws, so editors with other inputs must
        // override this.
        if (objects.length == 1) {
            ClcObject object = objects[0];
            if (object instanceof SankeyPlotAccessibleObject) {
                SankeyPlotAccessibleObject accessible = (SankeyPlotAccessibleObject) object;
                return accessible.getSankeyPlotAccessor();
            }
        }
        throw new UnsupportedOperationException(
                "The editor must override getSankeyPlotAccessor is there is not exactly one object and it implements " + SankeyPlotAccessibleObject.class
        );
    }

    protected SankeyPlotContinuousFlowsCache getContinuousFlowsCache() {
        return continuousFlowsCache;
    }

    protected SankeyPlotAdjacentFlowsCache getAdjacentFlowsCache() {
        return adjacentFlowsCache;
    }

    @Override
    public ActionGroup getContextGroup() {
        // The group is built once and reused, but the entity snapshot is refreshed on every call.
        if (contextGroup == null) {
            contextGroup = createContextGroup();
        }
        if (recordEntitiesAtPositionMouseListener != null) {
            entitiesAtPositionWhenActivatingContextMenu = recordEntitiesAtPositionMouseListener.getEntitiesAtLastPosition();
        }
        return contextGroup;
    }


    protected ActionGroup createContextGroup() {
        ActionGroup specificContextGroup = createSpecificContextGroup();
        ActionGroup generalContextGroup = getGeneralContextGroup();
        // Without a specific group, the general group is returned on its own.
        if (specificContextGroup == null) {
            return generalContextGroup;
        }

        /*
         * Place the specific group just before the general group:
         */
        specificContextGroup.setPreferredMenuLocation(generalContextGroup.getPreferredMenuLocation() - 1);
        List<ClcAction> specificActions = specificContextGroup.getContainedActionsDeep();
        for (int i = 0; i < specificActions.size(); i++) {
            ClcAction specificAction = specificActions.get(i);

            // Each action in the specific group, including nested ones, goes through the
            // cut-off-text workaround before the menu first appears.
            ContextMenuCommons.preventCutOffTextOnFirstPopup(specificAction, manager);


        }

        // The combined area group holds the specific group, placed one location before the general
        // group.
        ActionGroup combinedGroup = newAreaGroup();
        combinedGroup.addActionGroup(specificContextGroup);
        combinedGroup.addActionGroup(generalContextGroup);
        return combinedGroup;
    }

    private ActionGroup newAreaGroup() {
        WorkbenchManager mgr = getManager();
        return ContextMenuCommons.newAreaGroup(mgr);
    }

    protected ActionGroup getGeneralContextGroup() {
        // Calls the superclass directly; calling this class's getContextGroup here would re-enter
        // createContextGroup while contextGroup is still null.
        return super.getContextGroup();
    }

    protected ActionGroup createSpecificContextGroup() {
        // By default, the specific group contains only the coloring actions for the current
        // selection.
        final ActionGroup result = newAreaGroup();
        final SankeyPlotColoringContextMenuHelper sankeyPlotColoringContextMenuHelper = new SankeyPlotColoringContextMenuHelper(coloringSidePanelModel, selectionModel);
        sankeyPlotColoringContextMenuHelper.addContextMenuSelectionActions(result);

        return result;
    }

    /**
     * Makes it possible to get the entities of this content node, which are at the mouse position when
     * handling context menu events etc. Must be called before {@link #getEntitiesAtLastMousePosition()} is used.
     */
    protected void subscribeToEntitiesAtMousePosition() {
        // Calling this before initGraphicsEditorInstance has created the content node is rejected.
        if (contentNode == null) {
            throw new IllegalStateException("Content node has not been created - it is probably too early to call this");
        }
        // The listener records entities on the content node's flows node.
        recordEntitiesAtPositionMouseListener = new RecordEntitiesAtPositionMouseListener(contentNode.getFlowsNode());
        contentNode.addMouseInputListener(recordEntitiesAtPositionMouseListener);
    }

    protected SankeyPlotEntitiesAtPosition getEntitiesAtLastMousePosition() {
        if (recordEntitiesAtPositionMouseListener == null) {
            throw new IllegalStateException("To get entities at the mouse position,  subscribeToEntitiesAtMousePosition() must be called at initialization");
        }
        // Returns the snapshot taken in getContextGroup; it stays null until that method has run
        // at least once after subscribing.
        return entitiesAtPositionWhenActivatingContextMenu;
    }


    /*
     * Keeping custom modifications
     */

    /**
     * Save current state using key
     *
     * @param key
     */
    protected void saveCanvasState(CanvasStateKey key) {
        // Nothing is saved while the accessor reports that it is not available.
        SankeyPlotAccessor accessor = getSankeyPlotAccessor();
        if (accessor.isAvailable()) {
            final CanvasState canvasState = createCanvasState();
            canvasStateMap.put(key, canvasState);
        }
    }

    private CanvasState createCanvasState() {
        // Records the frame node's Y scale (the content node always receives the same value
        // through setScaleYOnNodes), the canvas zoom, the zoom-fit flag and the scroll positions.
        final double scaleY = frameNode.getScaleY();
        final double currentZoom = getCurrentZoom();
        final boolean zoomFitEnabled = zoomFitButton.isZoomFitEnabled();
        ScrollPanePositions currentPositions = getScrollPane().getCurrentPositions();
        CanvasState canvasState = new CanvasState(scaleY, currentZoom, zoomFitEnabled, currentPositions);
        return canvasState;
    }

    /**
     * Load previous state using key - if not saved, zoom fit is used
     *
     * @param key
     */
    protected void loadCanvasState(CanvasStateKey key) {
        SankeyPlotAccessor accessor = getSankeyPlotAccessor();
        if (accessor.isAvailable()) {
            // Deferred to the event queue; skipped entirely while the accessor is not available.
            SwingUtilities.invokeLater(() -> doLoadCanvasState(key));
        }
    }

    private void doLoadCanvasState(CanvasStateKey key) {
        final CanvasState canvasState = canvasStateMap.get(key);
        if (canvasState != null) {
            ClcScrollPane sp = getScrollPane();

            // Drawing is suspended so that the zoom and scale are applied together without
            // painting the steps in between.
            sp.startSuspendDrawing();
            zoomTo(canvasState.getZoom());
            // This scale change runs outside a fit, so it may clear zoom fit; restoring the saved
            // flag on the next line therefore has to come after it.
            setScaleYOnNodes(canvasState.getScaleY());
            zoomFitButton.setZoomFitEnabled(canvasState.isZoomFitEnabled());
            sp.endSuspendDrawing();
            revalidate();
            final ScrollPanePositions incomingPositions = canvasState.getScrollPanePositions();
            // Scroll positions are applied on a later event-queue turn, after the revalidate
            // requested above.
            SwingUtilities.invokeLater(() -> sp.setCurrentPositions(incomingPositions));
        } else {
            // Without a saved state, the flag returns to its default and the plot is fitted
            // regardless of that default.
            zoomFitButton.setZoomFitEnabled(isZoomFitDefault());
            zoomToFit();
        }

    }


    @Override
    protected void prepareForGraphicsPrintOrExport(final PrintSetting printSetting, final boolean isPdf) {
        super.prepareForGraphicsPrintOrExport(printSetting, isPdf);
        // While this count is positive, onDimensionsChangedShouldInvalidate ignores dimension
        // changes.
        printOrExportCount++;
    }

    @Override
    protected void cleanupAfterGraphicsPrintOrExport(final PrintSetting printSetting) {
        super.cleanupAfterGraphicsPrintOrExport(printSetting);
        printOrExportCount--;
    }

    /**
     * Very simple adapter
     */
    private class EditorAsSankeyPlotAccessorSource implements SankeyPlotAccessorSource {

        /**
         * The accessor is resolved on each call, so this always follows getSankeyPlotAccessor.
         */
        @Override
        public SankeyPlotAccessor getAccessor() {
            return getSankeyPlotAccessor();
        }
    }

    /**
     * Very simple adapter
     */
    public class EditorAsSankeyPlotDrawingEnvironment implements SankeyPlotDrawingEnvironment {

        /**
         * Selected elements and flows get a red frame drawn with a 2-pixel butt-capped, mitered
         * stroke.
         */
        private static final Color SELECTED_COLOR = Color.RED;
        private static final Stroke SELECTED_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

        @Override
        public SankeyPlotAccessor getSankeyPlotAccessor() {
            return AbstractSankeyPlotEditor.this.getSankeyPlotAccessor();
        }

        @Override
        public SankeyPlotContinuousFlowsCache getContinuousFlowsCache() {
            return continuousFlowsCache;
        }

        @Override
        public SankeyPlotAdjacentFlowsCache getAdjacentFlowsCache() {
            return adjacentFlowsCache;
        }

        @Override
        public FlowStartStackIndexSource getFlowStartStackIndexSource() {
            return AbstractSankeyPlotEditor.this.getFlowStartStackIndexSource();
        }

        @Override
        public Color getColor(SankeyPlotElement element) {
            // The element's colorable is looked up in the coloring model.
            final SankeyPlotColorable colorable = element.getForColoring();
            return coloringSidePanelModel.getColor(colorable);
        }

        @Override
        public boolean isFlowsFromElementLowPriority(SankeyPlotElement element) {
            // Flows from an element count as low priority when the coloring model marks its
            // colorable as not visible.
            final SankeyPlotColorable colorable = element.getForColoring();
            return !coloringSidePanelModel.isVisible(colorable);
        }

        @Override
        public double getSpaceFraction() {
            return coloringSidePanelModel.getSpaceFraction();
        }

        @Override
        public boolean onDimensionsChangedShouldInvalidate() {
            // During print or export, dimension changes are ignored and no invalidation is
            // requested.
            if (printOrExportCount > 0) {
                return false;
            }
            // handleChangeInDimensions revalidates only when it fits, so revalidate runs here in
            // every other case.
            boolean revalidated = handleChangeInDimensions();
            if (!revalidated) {
                revalidate();
            }
            return true;
        }

        @Override
        public boolean isRecordElementPositions() {
            // Element positions are recorded when the accessor offers element details or the
            // selection model can select elements.
            return getSankeyPlotAccessor().isDetailsForElementsSupported() || selectionModel.isSupportsSelectingElements();
        }

        @Override
        public boolean isRecordFlowPositions() {
            // Flow positions are recorded on the same terms as element positions, but for flows.
            return getSankeyPlotAccessor().isDetailsForFlowsSupported() || selectionModel.isSupportsSelectingFlows();
        }

        @Override
        public Stroke getElementFrameStroke(SankeyPlotElement element) {
            if (selectionModel.isElementSelected(element)) {
                return SELECTED_STROKE;
            }
            return SankeyPlotDrawingEnvironment.super.getElementFrameStroke(element);
        }

        @Override
        public Color getElementFrameColor(SankeyPlotElement element) {
            if (selectionModel.isElementSelected(element)) {
                return SELECTED_COLOR;
            }
            return SankeyPlotDrawingEnvironment.super.getElementFrameColor(element);
        }

        @Override
        public boolean isShowFlowFrame() {
            // Flow frames are always shown when flows can be selected, so a selected flow's
            // outline has something to draw on.
            if (selectionModel.isSupportsSelectingFlows()) {
                return true;
            }
            return SankeyPlotDrawingEnvironment.super.isShowFlowFrame();
        }

        @Override
        public Stroke getContinuousFlowFrameStroke(ContinuousFlowSegmentDefinition flowDefinition) {
            if (selectionModel.isContinuousFlowSelected(flowDefinition)) {
                return SELECTED_STROKE;
            }
            return SankeyPlotDrawingEnvironment.super.getContinuousFlowFrameStroke(flowDefinition);
        }

        @Override
        public Color getContinuousFlowFrameColor(ContinuousFlowSegmentDefinition flowDefinition) {
            if (selectionModel.isContinuousFlowSelected(flowDefinition)) {
                return SELECTED_COLOR;
            }
            return SankeyPlotDrawingEnvironment.super.getContinuousFlowFrameColor(flowDefinition);
        }

        @Override
        public Stroke getAdjacentFlowFrameStroke(AdjacentFlowDefinition flowDefinition) {
            if (selectionModel.isAdjacentFlowSelected(flowDefinition)) {
                return SELECTED_STROKE;
            }
            return SankeyPlotDrawingEnvironment.super.getAdjacentFlowFrameStroke(flowDefinition);
        }

        @Override
        public Color getAdjacentFlowFrameColor(AdjacentFlowDefinition flowDefinition) {
            if (selectionModel.isAdjacentFlowSelected(flowDefinition)) {
                return SELECTED_COLOR;
            }
            return SankeyPlotDrawingEnvironment.super.getAdjacentFlowFrameColor(flowDefinition);
        }

        @Override
        public Font getFont() {
            // Uses the font from the text layout model at the size that model sets.
            return textLayoutModel.getSizedFont();
        }
    }


    public class EditorAsSankeyPlotHolderEnvironment implements SankeyPlotHolderEnvironment {
        @Override
        public LongRunningExecutor getExecutor() {
            // Every holder uses the workbench-wide busy executor.
            return BusyLongRunningExecutor.WORKBENCH_INSTANCE;
        }
    }


    private class EditorColoringSidePanelModelListener extends SankeyPlotColoringSidePanelModel.AnyChangeListener {

        @Override
        public void onAnyChange() {
            // Any change in the coloring model redraws the plot.
            drawContent();
        }
    }

    /**
     * Callback used by {@link EditorSankeyPlotFrameNode}, just before it will actually perform the scale change.
     * The default behavior handles loosing the zoom fit mode.
     *
     * @param oldScaleX old scale X factor
     * @param scaleX    new scale X factor
     * @param oldScaleY old scale Y factor
     * @param scaleY    new scale Y factor
     */
    protected void onSetScaleOnFrameNode(final double oldScaleX, final double scaleX, final double oldScaleY, final double scaleY) {
        /* Allow zoom fit to "loose" */
        if (zoomFitButton.isZoomFitEnabled() && zoomToFitCount == 0) {
            // For example, a user zoom from 0.5 to 0.6 clears zoom fit, while a fit making the
            // same change leaves it on because the counter is raised.
            final boolean scaleChanging = scaleX != oldScaleX || scaleY != oldScaleY;
            if (scaleChanging) {
                zoomFitButton.setZoomFitEnabled(false);
            }
        }
    }

    /**
     * The only purpose for this subclass is to listen for setting scale, as the frame node does not know about the
     * editor.
     */
    protected class EditorSankeyPlotFrameNode extends SankeyPlotFrameNode {

        public EditorSankeyPlotFrameNode(final SankeyPlotDrawingEnvironment environment) {
            super(environment);
        }

        @Override
        public void setScale(final double scaleX, final double scaleY) {
            // The callback runs before super.setScale, so this.scaleX and this.scaleY still hold
            // the old values.
            onSetScaleOnFrameNode(this.scaleX, scaleX, this.scaleY, scaleY);
            super.setScale(scaleX, scaleY);
        }
    }

    /**
     * The zoom-fit flag is simply this button's highlight state; it starts at isZoomFitDefault().
     */
    private class ToggleZoomFitButton extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;

        public ToggleZoomFitButton() {
            super(DefaultToolsPanelHandler.BUTTON_ZOOM_FIT_ICON);
            setHighlighted(isZoomFitDefault());
        }

        public boolean isZoomFitEnabled() {
            return super.isHighlighted();
        }

        public void setZoomFitEnabled(boolean b) {
            super.setHighlighted(b);
        }

        @Override
        protected void buttonClicked() {
            // Clicking toggles the flag; switching it on fits at once, while switching it off
            // leaves the current scale alone.
            final boolean oldHighlighted = isHighlighted();
            final boolean newHighlighted = !oldHighlighted;
            setHighlighted(newHighlighted);
            if (newHighlighted) {
                zoomToFit();
            }
        }
    }

    private class ZoomMaxButton extends ClickAndMenuLabelButton {
        private static final long serialVersionUID = 1L;

        public ZoomMaxButton() {
            super(DefaultToolsPanelHandler.BUTTON_ZOOM_MAX_ICON);
        }

        @Override
        protected void buttonClicked() {
            // Resets the Y scale to base, which also clears zoom fit if the scale changes.
            zoomToBase();
        }
    }

    private class ZoomToFitOnResizeListener extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            // The return value is not needed here.
            handleChangeInDimensions();
        }
    }

    /**
     * The vertical scroll range runs from 0 to the scaled content height rounded by roundBottom.
     */
    private class SankeyContentNodeViewBounds extends ViewBounds {

        public SankeyContentNodeViewBounds() {
            super(0, 0, 2);
        }

        @Override
        public double getMinLimit() {
            return 0;
        }

        @Override
        public double getMaxLimit() {
            // Recomputed on every query, so the limit follows the current Y scale.
            return FlowRendererTools.roundBottom(frameNode.getScaledContentHeight());
        }
    }

    private class EditorSankeyPlotSelectionListener implements SankeyPlotSelectionListener {

        @Override
        public void onSelectionChanged() {
            // A selection change redraws so that the frames of selected items change color and
            // stroke.
            drawContent();
        }
    }

    private class SankeyPlotEditorTextLayoutModelListener implements SidePanelListener {

        @Override
        public void modelChanged(SidePanelModel model, SidePanelEvent event) {
            // A text layout change redraws so that the new font is used.
            drawContent();
        }

    }

    /**
     * Keys go into a HashMap, so implementations need consistent equals and hashCode for a saved
     * state to be found again.
     */
    public interface CanvasStateKey {
        @Override
        int hashCode();

        @Override
        boolean equals(Object obj);
    }

    /**
     * Immutable snapshot written by createCanvasState and applied by doLoadCanvasState.
     */
    private static class CanvasState {

        private final double scaleY;

        private final double zoom;

        private final boolean zoomFitEnabled;

        private final ScrollPanePositions scrollPanePositions;

        public CanvasState(final double scaleY, final double zoom, final boolean zoomFitEnabled, final ScrollPanePositions scrollPanePositions) {
            this.scaleY = scaleY;
            this.zoom = zoom;
            this.zoomFitEnabled = zoomFitEnabled;
            this.scrollPanePositions = scrollPanePositions;
        }

        public double getScaleY() {
            return scaleY;
        }

        public double getZoom() {
            return zoom;
        }

        public boolean isZoomFitEnabled() {
            return zoomFitEnabled;
        }

        public ScrollPanePositions getScrollPanePositions() {
            return scrollPanePositions;
        }

        @Override
        public String toString() {
            // Lists all four captured values.
            return new ToStringBuilder(this)
                    .append("scaleY", scaleY)
                    .append("zoom", zoom)
                    .append("zoomFitEnabled", zoomFitEnabled)
                    .append("scrollPanePositions", scrollPanePositions)
                    .toString();
        }
    }
}
