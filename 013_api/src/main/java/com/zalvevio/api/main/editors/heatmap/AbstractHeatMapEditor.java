/*
 * Sizes a heat map's root drawing node to the scroll pane's visible area and bounds how far it can
 * zoom on each axis. getPreferredHeatMapSize briefly pins the node's scale limits to measure the
 * fit-to-view width and height, then puts them back. setScales turns that size, the zoom-out
 * factors and the column and row counts into min and max scale limits, and doZoom uses the same
 * size for fit and a fixed size per cell for max. Optional toggle buttons switch zoom per axis,
 * and their flags plus the node's scales are written to and read from the editor State.
 */
package com.zalvevio.api.main.editors.heatmap;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graph.GraphicsEditorScrollBarUtils;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.zoom.ToggleFrameNodeHorizontalZoomButton;
import com.zalvevio.api.clc.graphics.zoom.ToggleFrameNodeVerticalZoomButton;
import com.zalvevio.api.clc.graphics.zoom.ToggleHorizontalZoomButton;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapRootNodeWithNonScalableParts;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public abstract class AbstractHeatMapEditor extends AbstractGraphicsEditor<GraphicsEditorModel> {

    public static final ClcIcon HEAT_MAP_ICON = new DefaultClcIcon("editors/heatmap");

    /**
     * Keys for the editor State: width and height hold the root node's X and Y scales, not pixel
     * sizes, and the zoom keys hold the toggle flags.
     */
    private static final String UKEY_WIDTH = "width";
    private static final String UKEY_HEIGHT = "height";
    private static final String UKEY_ZOOM_VERTICAL = "zoomVertical";
    private static final String UKEY_ZOOM_HORIZONTAL = "zoomHorizontal";
    /**
     * Scalable size per column and per row under ZOOM_MAX, so 12 columns give an X scale of 30 ×
     * 12 = 360.
     */
    private static final double DEFAULT_SIZE_PER_CELL = 30;
    /**
     * Used on both axes: a fit width of 600 gives a minimum X scale of 600 / 2 = 300.
     */
    private static final double DEFAULT_ZOOM_OUT_FACTOR = 2.0;

    /**
     * Both are null until setViewBounds builds its own limits; setViewBounds then uses them to
     * keep the scroll offset when the limits are rebuilt.
     */
    protected ViewBounds mainHorizontalBounds;
    protected ViewBounds mainVerticalBounds;

    /**
     * These stay null unless isSupportToggleZoomDimension is true when createToolsPanel runs. A
     * null button counts as zoom enabled on that axis.
     */
    private HeatMapToggleHorizontalZoomButton toggleHorizontalZoomButton;
    private HeatMapToggleVerticalZoomButton toggleVerticalZoomButton;

    protected abstract RootDrawingNode getHeatMapRootNode();

    protected abstract int getColumnCount();

    protected abstract int getRowCount();

    protected GraphicsEditorModel createEditorModel(ClcObject[] models) {
        return new DefaultGraphicsEditorModel(models);
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        // getPreferredHeatMapSize reads the viewport width and height from this scroll pane, so
        // these settings change the fit size.
        getScrollPane().setReserveSpaceForVerticalScrollBars(true);
        getScrollPane().setReserveSpaceForHorizontalScrollBars(true);
        getCanvas().setStretchMode(ClcCanvas.STRETCH_XY);
    }

    public ClcIcon getMenuIcon() {
        return HEAT_MAP_ICON;
    }

    /**
     * When true, setViewBounds passes the scroll pane to adjustScrollBarToAll instead of building
     * its own limits, and the main bounds fields are not refreshed.
     */
    protected boolean isAdjustScrollBarToAll() {
        return false;
    }

    /**
     * When true, setScales pins min and max X scale to the fit width, checkCanToggleZoom disables
     * the horizontal toggle and its clicks are ignored.
     */
    protected boolean isFixedWidthToFit() {
        return false;
    }

    /**
     * Same as isFixedWidthToFit, but for the Y scale and the vertical toggle.
     */
    protected boolean isFixedHeightToFit() {
        return false;
    }

    /**
     * Read only in createToolsPanel, so changing it later adds or removes no buttons.
     */
    protected boolean isSupportToggleZoomDimension() {
        return false;
    }

    /**
     * With no toggle button this is true, so setScales recomputes the X limits unless the width is
     * fixed.
     */
    protected boolean isHorizontalZoomEnabled() {
        return toggleHorizontalZoomButton == null || toggleHorizontalZoomButton.isZoomEnabled();
    }

    /**
     * Fallback for setStateInner when the state has no saved horizontal flag.
     */
    protected boolean isHorizontalZoomEnabledByDefault() {
        return true;
    }

    protected boolean isVerticalZoomEnabled() {
        return toggleVerticalZoomButton == null || toggleVerticalZoomButton.isZoomEnabled();
    }

    public String getSideTitle() {
        return getName();
    }

    protected boolean isVerticalZoomEnabledByDefault() {
        return true;
    }

    /**
     * Replaces the canvas's drawing node and gives the new one the fit size, or the old node's
     * scale on each axis whose preserve flag is set. setViewBounds and getPreferredHeatMapSize
     * both read getHeatMapRootNode, so it must already return newRootNode when this is called.
     */
    protected void replaceHeatMapRootNode(RootDrawingNode oldRootNode, RootDrawingNode newRootNode, boolean preserveWidth, boolean preserveHeight) {
        // Pick up scales
        final double oldScaleX = oldRootNode.getScaleX();
        // The scales are read before the old node is removed and cleaned up, and the old node is
        // not used afterwards.
        final double oldScaleY = oldRootNode.getScaleY();
        final ClcCanvas canvas = getCanvas();
        canvas.removeChild(oldRootNode);
        oldRootNode.cleanup();
        canvas.addChild(newRootNode);
        setViewBounds();
        // Example: a fit size of (800, 600) with preserveWidth and an old X scale of 1200 gives
        // the new node a scale of (1200, 600).
        final DoubleDouble dd = getPreferredHeatMapSize();
        if (preserveWidth) {
            dd.d1 = oldScaleX;
        }
        if (preserveHeight) {
            dd.d2 = oldScaleY;
        }
        newRootNode.setScale(dd.d1, dd.d2);
        revalidateScalesSet();

    }

    /**
     * Rebuilds the scroll limits from the current root node's scales and keeps the scroll offset
     * relative to the main bound's minimum. A position of 250 with a min limit of 50 stores 200;
     * if the new min limit is 80, the position becomes 280.
     */
    protected void setViewBounds() {
        final RootDrawingNode rootNode = getHeatMapRootNode();
        double xPos = Double.NaN;
        double yPos = Double.NaN;
        // NaN marks that there are no earlier main bounds, as on the first call, so no position is
        // restored. Both fields are assigned together below, so checking the horizontal one is
        // enough.
        if (mainHorizontalBounds != null) {
            xPos = mainHorizontalBounds.getPosition() - mainHorizontalBounds.getMinLimit();
            yPos = mainVerticalBounds.getPosition() - mainVerticalBounds.getMinLimit();
        }
        if (isAdjustScrollBarToAll()) {
            GraphicsEditorScrollBarUtils.adjustScrollBarToAll(getScrollPane());
        } else {
            // Each axis gets three bounds: one from createUpToZero, the main one from the max
            // scale and one from the min scale. Only the main bound is kept, for restoring the
            // position.
            final List<ViewBounds> hor = new ArrayList<ViewBounds>();
            hor.add(GraphicsEditorScrollBarUtils.createUpToZero());
            mainHorizontalBounds = GraphicsEditorScrollBarUtils.createMaxByScaleX(rootNode);
            hor.add(mainHorizontalBounds);
            hor.add(GraphicsEditorScrollBarUtils.createMinByScaleX(rootNode));
            final List<ViewBounds> ver = new ArrayList<ViewBounds>();
            ver.add(GraphicsEditorScrollBarUtils.createUpToZero());
            mainVerticalBounds = GraphicsEditorScrollBarUtils.createMaxByScaleY(rootNode);
            ver.add(mainVerticalBounds);
            ver.add(GraphicsEditorScrollBarUtils.createMinByScaleY(rootNode));
            getScrollPane().setLimits(hor, ver);
        }
        revalidate();
        if (!Double.isNaN(xPos)) {
            mainHorizontalBounds.setPosition(mainHorizontalBounds.getMinLimit() + xPos);
            mainVerticalBounds.setPosition(mainVerticalBounds.getMinLimit() + yPos);
        }
    }

    /**
     * The two flags are stored only when the buttons exist, so a state saved without toggles has
     * no zoom keys.
     */
    @Override
    protected State getStateInner() {
        final State map = super.getStateInner();
        final RootDrawingNode heatMapRootNode = getHeatMapRootNode();
        map.put(UKEY_WIDTH, heatMapRootNode.getScaleX());
        map.put(UKEY_HEIGHT, heatMapRootNode.getScaleY());
        if (toggleHorizontalZoomButton != null) {
            map.put(UKEY_ZOOM_HORIZONTAL, toggleHorizontalZoomButton.isZoomEnabled());
        }
        if (toggleVerticalZoomButton != null) {
            map.put(UKEY_ZOOM_VERTICAL, toggleVerticalZoomButton.isZoomEnabled());
        }
        return map;
    }

    /**
     * A missing X or Y scale, or a null root node, leaves the current scale unchanged. Missing
     * toggle flags fall back to the by-default hooks, but only for buttons already created by
     * createToolsPanel.
     */
    @Override
    protected void setStateInner(State state) {
        super.setStateInner(state);

        final RootDrawingNode heatMapRootNode = getHeatMapRootNode();
        if (heatMapRootNode != null) {
            final Double scaleX = state.get(UKEY_WIDTH, Double.class);
            final Double scaleY = state.get(UKEY_HEIGHT, Double.class);
            if (scaleX != null && scaleY != null) {
                heatMapRootNode.setScale(scaleX, scaleY);
            }
        }
        if (toggleHorizontalZoomButton != null) {
            toggleHorizontalZoomButton.setEnableZoom(state.get(UKEY_ZOOM_HORIZONTAL, Boolean.class, Boolean.valueOf(isHorizontalZoomEnabledByDefault())));
        }
        if (toggleVerticalZoomButton != null) {
            toggleVerticalZoomButton.setEnableZoom(state.get(UKEY_ZOOM_VERTICAL, Boolean.class, Boolean.valueOf(isVerticalZoomEnabledByDefault())));
        }

    }

    /**
     * In ZOOM_MAX this value is multiplied by the column count, so the X scale equals the total
     * scalable width.
     */
    protected double getWidthPerColumnOnZoomMax() {
        return DEFAULT_SIZE_PER_CELL;
    }

    protected double getHeightPerRowOnZoomMax() {
        return DEFAULT_SIZE_PER_CELL;
    }

    /**
     * Divides the fit width to give the minimum X scale and also scales the maximum; see
     * getMaxScaleXWhenNotFixedWidth.
     */
    protected double getMaxZoomOutFactorX() {
        return DEFAULT_ZOOM_OUT_FACTOR;
    }

    protected double getMaxZoomOutFactorY() {
        return DEFAULT_ZOOM_OUT_FACTOR;
    }

    /**
     * Until this runs, the toggle fields are null and zoom counts as enabled on both axes.
     */
    @Override
    protected JComponent createToolsPanel() {
        final JComponent toolsPanel = super.createToolsPanel();
        if (isSupportToggleZoomDimension()) {
            toggleHorizontalZoomButton = new HeatMapToggleHorizontalZoomButton();
            toggleVerticalZoomButton = new HeatMapToggleVerticalZoomButton();
            ToggleHorizontalZoomButton.assertHorizontalBeforeVerticalInToolsPanel();
            toolsPanel.add(toggleHorizontalZoomButton);
            toolsPanel.add(toggleVerticalZoomButton);
        }
        return toolsPanel;
    }

    /**
     * Only these four types are reported; doZoom passes any other type to the superclass.
     */
    public boolean canZoom(ZoomType type) {
        return ZoomType.ZOOM_FIT == type || ZoomType.ZOOM_IN == type || ZoomType.ZOOM_OUT == type || ZoomType.ZOOM_MAX == type;
    }

    @Override
    public void doZoom(ZoomType type) {
        // The fit size is measured first, and it restores the limits it changed. setScales then
        // sets new limits without a full revalidate, and only the scroll pane is revalidated after
        // the scale is set.
        if (ZoomType.ZOOM_FIT == type) {
            final DoubleDouble dd = getPreferredHeatMapSize();
            setScales(true);
            final RootDrawingNode heatMapRootNode = getHeatMapRootNode();
            heatMapRootNode.setScale(dd.d1, dd.d2);
            revalidateScalesSet();

        } else if (ZoomType.ZOOM_MAX == type) {
            // Example: 50 columns and 20 rows with the defaults give scales of 1500 and 600.
            setScales(true);
            final int colCount = getColumnCount();
            final int rowCount = getRowCount();
            final RootDrawingNode heatMapRootNode = getHeatMapRootNode();
            heatMapRootNode.setScale(getWidthPerColumnOnZoomMax() * colCount, getHeightPerRowOnZoomMax() * rowCount);
            revalidateScalesSet();
        } else {
            super.doZoom(type);
        }
    }

    /**
     * Only the scroll pane is revalidated here, unlike the unqualified revalidate call that
     * setScales makes when avoidRevalidate is false.
     */
    protected void revalidateScalesSet() {
        getScrollPane().revalidate();
    }

    /**
     * Minimum X scale is the fit width divided by the zoom-out factor: 600 / 2 = 300.
     */
    private double getMinScaleXWhenNotFixedWidth(DoubleDouble preferredHeatMapSize) {
        final double maxZoomOutFactorX = getMaxZoomOutFactorX();
        return preferredHeatMapSize.d1 / maxZoomOutFactorX;
    }

    /**
     * The no-argument overloads measure the fit size again on every call; the toggle buttons use
     * them.
     */
    private double getMinScaleXWhenNotFixedWidth() {
        final DoubleDouble preferredHeatMapSize = getPreferredHeatMapSize();
        return getMinScaleXWhenNotFixedWidth(preferredHeatMapSize);
    }

    /**
     * With fewer columns than the factor (1 column, factor 2) the fit width is the maximum.
     * Otherwise it is fit × columns / factor, so 600 × 40 / 2 = 12000.
     */
    private double getMaxScaleXWhenNotFixedWidth(DoubleDouble preferredHeatMapSize) {
        final double maxZoomOutFactorX = getMaxZoomOutFactorX();
        final int colCount = getColumnCount();
        if (colCount < maxZoomOutFactorX) {
            return preferredHeatMapSize.d1;
        }
        return preferredHeatMapSize.d1 * colCount / maxZoomOutFactorX;
    }

    private double getMaxScaleXWhenNotFixedWidth() {
        final DoubleDouble preferredHeatMapSize = getPreferredHeatMapSize();
        return getMaxScaleXWhenNotFixedWidth(preferredHeatMapSize);
    }

    /**
     * Mirrors the X helpers on the Y axis, using the fit height, row count and vertical factor.
     */
    private double getMinScaleYWhenNotFixedHeight(DoubleDouble preferredHeatMapSize) {
        final double maxZoomOutFactorY = getMaxZoomOutFactorY();
        return preferredHeatMapSize.d2 / maxZoomOutFactorY;
    }

    private double getMinScaleYWhenNotFixedHeight() {
        final DoubleDouble preferredHeatMapSize = getPreferredHeatMapSize();
        return getMinScaleYWhenNotFixedHeight(preferredHeatMapSize);
    }

    private double getMaxScaleYWhenNotFixedHeight(DoubleDouble preferredHeatMapSize) {
        final double maxZoomOutFactorY = getMaxZoomOutFactorY();
        final int rowCount = getRowCount();
        if (rowCount < maxZoomOutFactorY) {
            return preferredHeatMapSize.d2;
        }
        return preferredHeatMapSize.d2 * rowCount / maxZoomOutFactorY;
    }

    private double getMaxScaleYWhenNotFixedHeight() {
        final DoubleDouble preferredHeatMapSize = getPreferredHeatMapSize();
        return getMaxScaleYWhenNotFixedHeight(preferredHeatMapSize);
    }

    /**
     * An axis fixed to fit gets min = max = fit size. Otherwise the limits are recomputed only
     * while that axis's zoom is enabled, so a disabled axis keeps whatever limits it already had.
     */
    protected void setScales(boolean avoidRevalidate) {
        final DoubleDouble dd = getPreferredHeatMapSize();

        final RootDrawingNode heatMapRootNode = getHeatMapRootNode();

        if (isFixedWidthToFit()) {
            heatMapRootNode.setMinScaleX(dd.d1);
            heatMapRootNode.setMaxScaleX(dd.d1);
        } else if (isHorizontalZoomEnabled()) {
            final double minScaleX = getMinScaleXWhenNotFixedWidth(dd);
            heatMapRootNode.setMinScaleX(minScaleX);
            final double maxScaleX = getMaxScaleXWhenNotFixedWidth(dd);
            heatMapRootNode.setMaxScaleX(maxScaleX);
        }

        if (isFixedHeightToFit()) {
            heatMapRootNode.setMinScaleY(dd.d2);
            heatMapRootNode.setMaxScaleY(dd.d2);
        } else if (isVerticalZoomEnabled()) {
            final double minScaleY = getMinScaleYWhenNotFixedHeight(dd);
            heatMapRootNode.setMinScaleY(minScaleY);
            final double maxScaleY = getMaxScaleYWhenNotFixedHeight(dd);
            heatMapRootNode.setMaxScaleY(maxScaleY);
        }
        // The current scales are set again once the new limits are in place.
        heatMapRootNode.setScale(heatMapRootNode.getScaleX(), heatMapRootNode.getScaleY());
        if (!avoidRevalidate) {
            revalidate();
        }
    }

    /**
     * Measures the scalable width and height that fill the viewport. It saves the node's limits
     * and scales, pins them to the visible size minus the non-scalable parts, reads the
     * non-scalable sizes again in case the new scale changed them, then restores everything. The
     * node's scale is therefore changed twice during the call.
     */
    protected DoubleDouble getPreferredHeatMapSize() {

        final RootDrawingNode heatMapRootNode = getHeatMapRootNode();
        double newNonScaleableWidth, newNonScaleableHeight;

        // Store current limits.
        final double oldMinScaleX = heatMapRootNode.getMinScaleX();
        final double oldMaxScaleX = heatMapRootNode.getMaxScaleX();
        final double oldMinScaleY = heatMapRootNode.getMinScaleY();
        final double oldMaxScaleY = heatMapRootNode.getMaxScaleY();
        final double oldScaleX = heatMapRootNode.getScaleX();
        final double oldScaleY = heatMapRootNode.getScaleY();
        final double zoom = getCanvas().getZoomFactor();

        // Change limits, re-set scalable width and height to fit in.
        final double visibleWidth = (getScrollPane().getViewPortWidth() - 2) / zoom;
        final double visibleHeight = (getScrollPane().getViewPortHeight() - 2) / zoom;
        double nonScalableWidth, nonScalableHeight;
        if (heatMapRootNode instanceof HeatMapRootNodeWithNonScalableParts) {
            final HeatMapRootNodeWithNonScalableParts nonScalableRootNode = (HeatMapRootNodeWithNonScalableParts) heatMapRootNode;
            nonScalableWidth = nonScalableRootNode.getNonScalableWidth();
            nonScalableHeight = nonScalableRootNode.getNonScalableHeight();
        } else {
            nonScalableWidth = nonScalableHeight = 0;
        }
        double w = visibleWidth - nonScalableWidth;
        double h = visibleHeight - nonScalableHeight;
        // Each side is at least 100 / zoom. Example: 200 visible minus 180 non-scalable leaves 20,
        // which is raised to 100 at zoom 1.
        if (w < 100 / zoom) {
            w = 100 / zoom;
        }
        if (h < 100 / zoom) {
            h = 100 / zoom;
        }

        heatMapRootNode.setMinScaleX(w);
        heatMapRootNode.setMaxScaleX(w);
        heatMapRootNode.setMinScaleY(h);
        heatMapRootNode.setMaxScaleY(h);
        heatMapRootNode.setScale(w, h);

        // In case setting scales has changed non-scalable sizes, re-adjust scalable part.
        if (heatMapRootNode instanceof HeatMapRootNodeWithNonScalableParts) {
            final HeatMapRootNodeWithNonScalableParts nonScaleableRootNode = (HeatMapRootNodeWithNonScalableParts) heatMapRootNode;
            newNonScaleableWidth = nonScaleableRootNode.getNonScalableWidth();
            newNonScaleableHeight = nonScaleableRootNode.getNonScalableHeight();
        } else {
            newNonScaleableWidth = newNonScaleableHeight = 0;
        }
        // Only this second measurement is returned. If the new value changes the non-scalable size
        // again, that change is not followed.
        w = visibleWidth - newNonScaleableWidth;
        h = visibleHeight - newNonScaleableHeight;
        if (w < 100 / zoom) {
            w = 100 / zoom;
        }
        if (h < 100 / zoom) {
            h = 100 / zoom;
        }

        // Restore limits.
        heatMapRootNode.setMinScaleX(oldMinScaleX);
        heatMapRootNode.setMaxScaleX(oldMaxScaleX);
        heatMapRootNode.setMinScaleY(oldMinScaleY);
        heatMapRootNode.setMaxScaleY(oldMaxScaleY);
        heatMapRootNode.setScale(oldScaleX, oldScaleY);

        // d1 is the width and d2 the height; callers pass them to setScale as X and Y scale.
        return new DoubleDouble(w, h);
    }

    @Override
    protected void zoomChanged() {
        super.zoomChanged();
        // Each zoom change re-enables or disables the toggles based on the fixed-to-fit hooks.
        checkCanToggleZoom();
    }

    /**
     * A button is disabled while its axis is fixed to fit; the buttonClicked overrides also ignore
     * clicks then.
     */
    protected void checkCanToggleZoom() {
        if (toggleHorizontalZoomButton != null) {
            toggleHorizontalZoomButton.setEnabled(!isFixedWidthToFit());
        }
        if (toggleVerticalZoomButton != null) {
            toggleVerticalZoomButton.setEnabled(!isFixedHeightToFit());
        }
    }

    /**
     * Lets the inner horizontal button run zoomChanged from zoomToggled, which also refreshes the
     * toggle states.
     */
    private void triggerCheckZoomEnabled() {
        zoomChanged();
    }

    /**
     * Binds the horizontal toggle to this editor's root node and gives it the limits for a width
     * that is not fixed, measuring the fit size again on each call.
     */
    private class HeatMapToggleHorizontalZoomButton extends ToggleFrameNodeHorizontalZoomButton {

        private static final long serialVersionUID = 1L;

        protected RootDrawingNode getFrameNode() {
            return getHeatMapRootNode();
        }

        protected double getEditorMinScaleX() {
            return getMinScaleXWhenNotFixedWidth();
        }

        protected double getEditorMaxScaleX() {
            return getMaxScaleXWhenNotFixedWidth();
        }

        @Override
        protected void setMinScaleX(double minScaleX) {
            super.setMinScaleX(minScaleX);
        }

        protected void zoomToggled() {
            triggerCheckZoomEnabled();
        }

        /**
         * Returning early keeps a click from changing the zoom while the width is fixed to fit.
         */
        @Override
        protected void buttonClicked() {
            if (isFixedWidthToFit()) {
                return;
            }
            super.buttonClicked();
        }

    }

    /**
     * Vertical counterpart, using the Y limit helpers and the fixed-height hook.
     */
    private class HeatMapToggleVerticalZoomButton extends ToggleFrameNodeVerticalZoomButton {

        private static final long serialVersionUID = 1L;

        protected RootDrawingNode getFrameNode() {
            return getHeatMapRootNode();
        }

        protected double getEditorMinScaleY() {
            return getMinScaleYWhenNotFixedHeight();
        }

        protected double getEditorMaxScaleY() {
            return getMaxScaleYWhenNotFixedHeight();
        }

        @Override
        protected void buttonClicked() {
            if (isFixedHeightToFit()) {
                return;
            }
            super.buttonClicked();
        }
    }

}
