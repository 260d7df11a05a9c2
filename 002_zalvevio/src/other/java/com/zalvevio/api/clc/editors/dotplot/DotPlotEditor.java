/*
 * Shows a DotPlot as one scalable drawing node on a graphics canvas, with a side panel for colour
 * and axis settings and one for text layout. Initialisation casts the first edited object to
 * DotPlot, builds both side panel models, derives an initial colour gradient from a sample of the
 * plot's score histogram, then adds a DotPlotRootNode and sets the scroll limits. Later side panel
 * changes either rebuild the scroll bounds (locking axes) or change the canvas zoom (font size).
 * getState and setState save and restore both models and the node's scale. getInactiveGraphics
 * builds a separate, non-interactive node for output.
 */
package com.zalvevio.api.clc.editors.dotplot;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.editors.report.ClcOutputGraphicsIF;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class DotPlotEditor extends AbstractGraphicsEditor implements ClcOutputGraphicsIF, SVGProducer {

    /**
     * Null until initGraphicsEditorInstance or getInactiveGraphics runs, so cleanup and the
     * deferred side panel callback check for null.
     */
    private DotPlotRootNode dotPlotNode = null;
    private ClcCanvas panel;
    private TextLayoutModel textLayoutModel;
    private static final String UKEY_DOTPLOT_SIDEPANELMODEL = "dotPlotSidePanelModel";
    private static final String UKEY_TEXT_LAYOUT = "TextLayout";
    private static final String UKEY_HEIGHT = "height", UKEY_WIDTH = "width";
    private DotPlotSidePanelModel sidePanelModel;
    private DotPlot dp;
    private int start, end;
    /**
     * The lock setting used for the current scroll bounds, compared against the side panel so that
     * bounds are rebuilt only when the setting changes.
     */
    private boolean isLocked = false;
    /**
     * Set by setState so the gradient computed in the deferred runnable from setInitialColors does
     * not overwrite a restored gradient.
     */
    private boolean stateSet = false;
    private boolean isInteractive = true;
    /**
     * The middle entries of the last bounds lists, kept so the scroll offset can be carried over
     * when the bounds are rebuilt.
     */
    private ViewBounds mainHorizontalBounds;
    private ViewBounds mainVerticalBounds;

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        if (dotPlotNode != null) {
            dotPlotNode.cleanup();
        }
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace ws) {
        super.initGraphicsEditorInstance(manager, objects, ws);
        // Only the first object is used; canEdit accepts exactly one DotPlot class.
        dp = (DotPlot) objects[0];
        // The side panel model must exist before the root node, which is constructed with it on
        // the next lines.
        addDotPlotProperties();
        panel = this.getCanvas();
        panel.setStretchMode(ClcCanvas.STRETCH_XY);

        dotPlotNode = new DotPlotRootNode(sidePanelModel, dp, this);

        panel.addChild(dotPlotNode);
        setViewBounds(dotPlotNode);
    }

    private void setViewBoundsIfChanged(final RootDrawingNode rootNode) {
        if (isLocked != sidePanelModel.lockAxes()) {
            setViewBounds(rootNode);
        }
    }

    /**
     * Set the node that defines the content
     * @param rootNode the root node for the content
     */
    private void setViewBounds(final RootDrawingNode rootNode) {
        //get referenceOffset
        double referenceOffsetHorizontal = Double.NaN;
        // NaN marks that there is no previous offset to restore, as on the first call.
        double referenceOffsetVertical = Double.NaN;
        if (mainHorizontalBounds != null) {
            // The offset is position minus the lower limit, so it stays valid after the bounds are
            // replaced with new limits.
            referenceOffsetHorizontal = mainHorizontalBounds.getPosition() - mainHorizontalBounds.getMinLimit();
            referenceOffsetVertical = mainVerticalBounds.getPosition() - mainVerticalBounds.getMinLimit();
        }
        List<ViewBounds> horizontalBounds = new ArrayList<ViewBounds>();
        List<ViewBounds> verticalBounds = new ArrayList<ViewBounds>();

        isLocked = sidePanelModel.lockAxes();
        // Locked: three segments per axis, a leading one ending at 0, a middle one spanning 0 up
        // to the node's current scale, and a trailing one starting at that scale. The limits are
        // read from rootNode on each call, so they follow later rescaling.
        if (isLocked) {

            //fixed
            horizontalBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1.0));
            horizontalBounds.add(new ViewBounds(0, 0, 2.0) {

                @Override
                public double getMaxLimit() {
                    return rootNode.getScaleX();
                }
            });
            // move after beyond fixed
            horizontalBounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1.0) {

                @Override
                public double getMinLimit() {
                    if (rootNode == null) {
                        return 0.0;
                    } else {
                        return rootNode.getScaleX();
                    }
                }
            });


            //fixed
            verticalBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1.0));
            verticalBounds.add(new ViewBounds(0, 0, 2.0) {

                @Override
                public double getMaxLimit() {
                    return rootNode.getScaleY();
                }
            });
            // move after beyond fixed
            verticalBounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 1.0) {

                @Override
                public double getMinLimit() {
                    if (rootNode == null) {
                        return 0.0;
                    } else {
                        return rootNode.getScaleY();
                    }
                }
            });


        } else {
            //standard movement
            horizontalBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
            verticalBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
        }

        this.getScrollPane().setLimits(horizontalBounds, verticalBounds);
        revalidate();

        // With three segments size/2 picks index 1, the middle one; with the single unlocked
        // segment it picks index 0.
        mainHorizontalBounds = horizontalBounds.get(horizontalBounds.size() / 2);
        mainVerticalBounds = verticalBounds.get(verticalBounds.size() / 2);
        //set the previous referenceOffset
        if (!Double.isNaN(referenceOffsetHorizontal)) {
            // Example: a previous position of 50 over a lower limit of 0 gives offset 50, so the
            // new main bound is placed at its own lower limit plus 50.
            mainHorizontalBounds.setPosition(mainHorizontalBounds.getMinLimit() + referenceOffsetHorizontal);
            mainVerticalBounds.setPosition(mainVerticalBounds.getMinLimit() + referenceOffsetVertical);
        }
    }

    private void addDotPlotProperties() {
        sidePanelModel = new DotPlotSidePanelModel(ColorGradientManager.getGradients());
        // An empty State loads the model's defaults.
        sidePanelModel.loadModel(new State());
        sidePanelModel.setExpanded(true);
        addSidePanelView(new DotPlotSidePanelView(sidePanelModel));
        // Wraps each side panel change in the canvas's simpleDrawStart/simpleDrawEnd pair.
        sidePanelModel.addChangeListener(new DotPlotChangeListener() {

            @Override
            public void changeStarting() {
                getCanvas().simpleDrawStart();
            }

            @Override
            public void changeEnding() {
                getCanvas().simpleDrawEnd();
            }
        });

        sidePanelModel.addSidePanelListener(new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                // The bounds rebuild is deferred to a later event while a repaint is requested
                // right away; the runnable skips the rebuild if no root node exists yet.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        if (dotPlotNode != null) {
                            setViewBoundsIfChanged(dotPlotNode);
                            repaint();
                        }
                    }
                });
                repaint();
            }
        }, true);

        textLayoutModel = new TextLayoutModel();
        TextLayoutView textLayout = new TextLayoutView(textLayoutModel);
        textLayout.setIncludeBold(true);
        textLayout.setIncludeFont(true);
        addSidePanelView(textLayout);
        SidePanelListener thisZoomListener = new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                // Font size is applied through the canvas zoom factor, so all drawn text scales
                // together.
                getScrollPane().setZoomFactor(textLayoutModel.getZoomFactorToGetFontSize());
                repaint();
            }
        };
        textLayoutModel.addSidePanelListener(thisZoomListener, true);

        setInitialColors();
    }

    private void setInitialColors() {
        //count pixels per scoretype
        int w = dp.getWidth(), h = dp.getHeight();
        if (w > 200) {
            w = 200;
        }
        if (h > 200) {
            h = 200;
        }
        byte[][] image = dp.getScores(w, h, 0, w, 0, h);
        // One counter per score value from 0 to the maximum limit, indexed by the sampled byte.
        int[] counts = new int[dp.getMaximumLimit() + 1];
        for (int i = 0; i < image.length; i++) {
            for (int j = 0; j < image[i].length; j++) {
                counts[image[i][j]]++;
            }
        }
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        int cumulative = 0;
        // Example: 1000 samples where the cumulative count first exceeds 950 at score 4 and first
        // exceeds 995 at score 6 gives start 3 and end 6; start is never below the minimum limit.
        start = -1;
        end = -1;
        for (int i = 0; i < counts.length; i++) {
            cumulative += counts[i];
            if (cumulative > total * 0.95 && start == -1) {
                start = i - 1;
                if (start < dp.getMinimumLimit()) {
                    start = dp.getMinimumLimit();
                }
            }
            if (cumulative > total * 0.995) {
                end = i;
                break;
            }
        }
        // A zero-width range is widened by one step, upward if possible, otherwise downward.
        if (start == end) {
            if (end < dp.getMaximumLimit()) {
                end++;
            } else if (start > dp.getMinimumLimit()) {
                start--;
            }
        }
        // Deferred so that a setState call made before this runnable runs can suppress it through
        // stateSet.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (!stateSet) {
                    initColorGradient();
                }
            }
        });

    }

    private void initColorGradient() {
        // Converts start and end into fractions of the range between the plot's minimum and
        // maximum limits.
        float fStart = (start - (float) dp.getMinimumLimit()) / (float) (dp.getMaximumLimit() - dp.getMinimumLimit());
        float fEnd = (end - (float) dp.getMinimumLimit()) / (float) (dp.getMaximumLimit() - dp.getMinimumLimit());
        float scaling = 5.0f;
        // Extends the upper fraction by a fifth of the span, capped at 1. Example: limits 0 to
        // 100, start 20 and end 40 give 0.2 and 0.4 + 0.04 = 0.44.
        fEnd = (float) (fEnd + (fEnd - fStart) / (double) scaling);
        if (fEnd > 1) {
            fEnd = 1f;
        }
        // The higher fraction goes to the gradient start and the lower one to its end, reversing
        // their order.
        sidePanelModel.setColorGradientStart(fEnd);
        sidePanelModel.setColorGradientEnd(fStart);
        // Gradient 8 of the list from ColorGradientManager; getInactiveGraphics uses the same
        // index.
        sidePanelModel.setColorGradientIndex(8);
    }

    @Override
    public boolean canDoMode(MouseMode mode) {
        return true;
    }

    @Override
    public boolean canEdit(Class<?>[] classes) {
        // Accepts only a single class that is DotPlot or a subtype.
        if (classes == null) {
            return false;
        }
        if (classes.length != 1) {
            return false;
        }
        if (!DotPlot.class.isAssignableFrom(classes[0])) {
            return false;
        }
        return true;
    }

    @Override
    public String getSideTitle() {
        return getName();
    }

    @Override
    public String getName() {
        return "Dot Plot";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/dotplot");
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public State getState() {
        State state = super.getState();
        // These four keys are the ones setState reads back.
        state.put(UKEY_DOTPLOT_SIDEPANELMODEL, sidePanelModel.saveModel());
        state.put(UKEY_TEXT_LAYOUT, textLayoutModel.save());
        state.put(UKEY_HEIGHT, dotPlotNode.getScaleY());
        state.put(UKEY_WIDTH, dotPlotNode.getScaleX());
        return state;
    }

    @Override
    public void setState(State state) {
        super.setState(state);
        // Set before loading so the pending initial gradient runnable leaves the restored values
        // alone.
        stateSet = true;
        sidePanelModel.loadModel(state.getChild(UKEY_DOTPLOT_SIDEPANELMODEL));
        textLayoutModel.load(state.getChild(UKEY_TEXT_LAYOUT));
        Double w = (Double) state.get(UKEY_WIDTH, Double.class);
        Double h = (Double) state.get(UKEY_HEIGHT, Double.class);
        // The saved scale is applied only when both width and height are present.
        if (w != null && h != null) {
            dotPlotNode.setScale(w, h);
            scaleSet = true;
        }
    }

    @Override
    public RootDrawingNode[] getInactiveGraphics(ClcObject[] clcObject, WorkbenchManager manager) {
        // Builds a standalone node for output from default settings, without the side panels,
        // listeners or scroll bounds of the interactive editor.
        isInteractive = false;
        dp = (DotPlot) clcObject[0];

        ColorGradient[] gradients = ColorGradientManager.getGradients();
        sidePanelModel = new DotPlotSidePanelModel(gradients);
        // Swaps the default start and end so the higher value is the start, as initColorGradient
        // also does.
        float tmp = sidePanelModel.getColorGradientEnd();
        sidePanelModel.setColorGradientEnd(sidePanelModel.getColorGradientStart());
        sidePanelModel.setColorGradientStart(tmp);
        sidePanelModel.setColorGradientIndex(8);
        textLayoutModel = new TextLayoutModel();
        dotPlotNode = new DotPlotRootNode(this.sidePanelModel, dp, this);
        dotPlotNode.setAcceptsStretching(false);
        return new RootDrawingNode[]{dotPlotNode};
    }

    @Override
    public boolean canZoom(ZoomType zoomType) {
        return zoomType == ZoomType.ZOOM_FIT || zoomType == ZoomType.ZOOM_IN || zoomType == ZoomType.ZOOM_OUT;
    }

    @Override
    public void doZoom(ZoomType zoomType) {
        if (zoomType == ZoomType.ZOOM_FIT) {
            // Refreshes the minimum scales before fitting.
            setScales(); //update to get current
            double zoom = getCanvas().getZoomFactor();
            // Available size in drawing units: view size less 3 pixels, divided by the zoom, less
            // margins of 120 horizontally and 100 vertically.
            double w = (getScrollPane().getViewWidth() - 3) / zoom - 120;
            double h = (getScrollPane().getViewHeight() - 3) / zoom - 100;

            //check minimumSize - otherwise you can get negative scale
            if (w < 100 / zoom) {
                w = 100 / zoom;
            }
            if (h < 100 / zoom) {
                h = 100 / zoom;
            }

            // If height is the limiting side, width is reduced to keep the plot's aspect ratio.
            // Example: a 1000 by 500 plot with w 800 and h 300 gives 300000 < 400000, so w becomes
            // 600 and the height scale 300.
            if (h * dp.getWidth() < w * dp.getHeight()) {
                w = h / dp.getHeight() * dp.getWidth();
            }

            dotPlotNode.setScale(w, w / dp.getWidth() * dp.getHeight());
            revalidate();
        } else {
            super.doZoom(zoomType);
        }
    }

    @Override
    protected void setScales(boolean firstCall) {
        double zoom = getCanvas().getZoomFactor();
        // Minimum scale is based on half the view, less the same margins, floored at 100 / zoom
        // and fitted to the aspect ratio like ZOOM_FIT.
        double w = (getScrollPane().getViewWidth()) / zoom / 2 - 120;
        double h = (getScrollPane().getViewHeight()) / zoom / 2 - 100;

        //check minimumSize - otherwise you can get negative scale
        if (w < 100 / zoom) {
            w = 100 / zoom;
        }
        if (h < 100 / zoom) {
            h = 100 / zoom;
        }
        if (h * dp.getWidth() < w * dp.getHeight()) {
            w = h / dp.getHeight() * dp.getWidth();
        }
        // The minimum is capped at the node's maximum width scale.
        if (w > dotPlotNode.getMaxScaleX()) {
            w = dotPlotNode.getMaxScaleX();
        }

        dotPlotNode.setMinScaleX(w);
        dotPlotNode.setMinScaleY(w / dp.getWidth() * dp.getHeight());

        double currentWidth = dotPlotNode.getScaleX();
        boolean setToMinimum = false;
        // Only when the current scale is below the new minimum is it raised, keeping the aspect
        // ratio.
        if (currentWidth < w) {
            currentWidth = w;
            setToMinimum = true;
        }
        if (setToMinimum) {
            dotPlotNode.setScale(currentWidth, currentWidth / dp.getWidth() * dp.getHeight());
            revalidate();
        }
    }

    public TextLayoutModel getTextLayoutModel() {
        return textLayoutModel;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.editors.dotplot.DotPlotEditor";
    }

    @Override
    public String getClcHelpId() {
        return "dotplot_editor";
    }

    @Override
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();
        // Reuses the start and end found by setInitialColors rather than resampling the plot.
        initColorGradient();
        sidePanelModel.setLockAxes(false);
        textLayoutModel.setToFactory();
    }

    @Override
    public int getPreferredLocation() {
        return 15;
    }
}
