/*
 * Shows a phylogenetic tree on a zoomable canvas and ties a set of side panel settings models
 * (tree, node, branch, bootstrap and metadata layout) to it. The path starts in
 * initGraphicsEditorInstance, which calls initTree. initTree normalises the tree, builds a
 * collapsed copy, creates the models and side panel views, registers tree listeners, then draws
 * the tree and fits it to the view. Tree events and model changes all lead to handleTreeChanged.
 * That method drops selection of nodes below the bootstrap threshold, rebuilds the collapsed tree
 * from the collapse and hide state, and rescales the TreeNode that draws it. Settings are saved
 * and restored through State, and TreeEditorNodeListener builds the per-node context menu and the
 * hover text.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeInvariantIdTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeTopologyHandler;
import com.zalvevio.api.clc.editors.graphics.tree.TreeMetadataWorkbenchTools;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.CanvasListener;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureListener;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.AlignNodesAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ClearSubtreeBackgroundColorAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ClearSubtreeLineColorAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ClearSubtreeTextAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.CollapseHideLabelsAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.CollapseShowLabelsAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.EditLabelAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ExtractSequenceListAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.HideNodeAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.HideSubtreeAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.OrderDecreasingAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.OrderIncreasingAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.SetRootAboveAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.SetRootHereAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.SetSubtreeBackgroundColorAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.SetSubtreeLineColorAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.SetSubtreeTextAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.UnCollapseAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.UnhideSubtreeAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.MinimapPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeLayoutStrategy;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics.TreeNode;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BackgroundSettingsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BackgroundSettingsView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BootstrapSettingsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BootstrapSettingsView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BranchLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BranchLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.LabelSettingsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.LabelSettingsView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.LegendHelper;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MinimapView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeSettingsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeSettingsView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloDragFinishedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloDragStartedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Creates its editor model with createEditorModel. It passes itself as TreeEditorIF to the side
 * panel models and tree actions, so they can read and change collapse, hide and colour state here.
 */
public class TreeEditor extends AbstractGraphicsEditor<GraphicsEditorModel> implements TreeEditorIF {

    public static final String PLUGIN_GROUP = "progene";
    /**
     * Keys under which getStateInner stores the TreeNode graphics state and x scale, and from
     * which setStateInner reads them back. Renaming either one stops saved states from restoring
     * that value.
     */
    public static final String KEY_GRAPHICS_STATE = "graphicsState";
    public static final String KEY_SCALE_X = "scaleX";

    /**
     * Used by tooltipText to print LocalDateTime metadata values to minute precision, with no
     * seconds shown.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    protected void cleanupInner() {
        // Releases the drawing node first, then removes every listener that addTreeListener put on
        // the tree, so the tree no longer calls into this editor after cleanup.
        super.cleanupInner();
        if (treeNode != null) {
            treeNode.cleanup();
        }

        if (tree!=null) {
            for (PhyloListener listener : treeListeners) {
                tree.removeListener(listener);
            }
            // The list is emptied after removal, so a second cleanup call finds nothing left to
            // remove.
            treeListeners.clear();
        }
        
        if (collapsedTree != null) {
            // This is the same increase/decrease usage pair that generateCollapsedTree applies to
            // the previous collapsed tree before replacing it.
            collapsedTree.increaseUsage();
            collapsedTree.decreaseUsage();
        }
    }

    /**
     * The real tree, taken from models[0]. Node ids index the selection arrays and the "branch"
     * and "node" annotation columns used below.
     */
    protected PhyloTree tree;
    /**
     * Canvas node that draws collapsedTree. redraw replaces it, and most scaling, zoom and state
     * methods use it without a null check, so redraw must have run first (initTree does this).
     */
    protected TreeNode treeNode;

    /**
     * Created on first use by getCanvasListener.
     */
    private CanvasListener canvasListener = null;
    /**
     * Created on first use by getNodeListener through the overridable newNodeListener.
     */
    protected NodeListener nodeListener = null;

    private TreeLayoutModel treeLayoutModel;
    private NodeLayoutModel nodeLayoutModel;
    private BranchLayoutModel branchLayoutModel;
    private BootstrapSettingsModel bootstrapSettingsModel;
    private TreeMetadataLayoutModel metadataLayoutModel;
    private LegendHelper legendHelper;

    /**
     * Built on the real tree after dummy sequences, metadata, invariant ids and bootstrap values
     * have been normalised. Its saveInitialTree call therefore records the normalised tree.
     */
    private TreeTopologyHandler treeTopologyHandler;

    // These hold the editor specific tree properties
    /**
     * Contains the currently collapsed nodes. Only used while the 'visible' collapsedTree is being constructed.
     */
    private Map<PhyloNode, CollapseState> collapsedNodes;
    /**
     * Nodes whose bootstrap value is under the threshold last passed to setBootstrapThreshold.
     * isNodeHidden treats them as hidden, and handleTreeChanged deselects them and empties the set
     * when the tree has no bootstrap values.
     */
    private Set<PhyloNode> nodesBelowBootstrapThreshold;

    /** Collapsed tree for the current collapse state of nodes */
    private PhyloTree collapsedTree;
    /**
     * Editor-level tree listener created in initTree. It handles drag, pan, selection and
     * structural events itself, unlike the trimmed model listeners.
     */
    private PhyloListener pListener;
    /**
     * Rebuilt from scratch by each generateCollapsedTree, mapping every real node that got a copy
     * to that copy. Hidden nodes and nodes inside a folded subtree that were not copied have no
     * entry.
     */
    private Map<PhyloNode, PhyloNode> realNodesToCollapsedNode;
    
    /**
     * Kept so getMinimapPanel can reach the panel after the view is added to the side panel.
     */
    private MinimapView minimapView;
    @Override
    public LegendHelper getLegendHelper() {
        return legendHelper;
    }

    public TreeMetadataLayoutModel getMetadataLayoutModel() {
        return metadataLayoutModel;
    }

    // Override this to specify whether your editor is the default tree editor
    // (relevant when subclassing TreeEditor)
    public boolean isDefaultEditor() {
        return true;
    }

    // Used by subeditors to modify the menu, does nothing by default
    protected void setCustomMenu(JPopupMenu menu, PhyloNode node, MouseEvent event) {
    }

    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace editorWorkspace) {
        super.initGraphicsEditorInstance(manager, models, editorWorkspace);
        getCanvas().setStretchMode(ClcCanvas.STRETCH_FIXED_ASPECT_RATIO);
        getCanvas().addCanvasMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // The popup trigger is checked on both press and release because AWT platforms
                // differ in which of the two events reports isPopupTrigger.
                if (event.isPopupTrigger()) popup(event);
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) popup(event);
            }

            private void popup(MouseEvent event) {
                // Goes through getCanvasListener so the listener is created lazily on the first
                // popup.
                CanvasListener canvasListener = getCanvasListener();
                if (canvasListener != null) canvasListener.popup(event);
            }

        });
        initTree(models, manager);
    }

    protected void initTree(ClcObject[] models, WorkbenchManager manager) {
        // The cast relies on models[0] being a PhyloTree. canEdit accepts only a single type
        // assignable to PhyloTree.
        this.tree = (PhyloTree) models[0];
        // These normalisation steps change the tree in place before TreeTopologyHandler is
        // created, so the initial tree it saves already includes their changes.
        TreeMetadataTools.addDummySequences(this.tree);

        TreeMetadataTools.convertCustomAttributesToMetadata(this.tree);
        TreeInvariantIdTools.setInvariantIds(this.tree);
        // updateOldBootstrapValues reads this.tree through hasBootstrapValues, so the field has to
        // be assigned before this call.
        updateOldBootstrapValues(this.tree);
        treeTopologyHandler = new TreeTopologyHandler(this.tree);
        treeTopologyHandler.saveInitialTree();

        // Both collections must exist before generateCollapsedTree, which calls getCollapseState
        // and isNodeHidden for every visited node.
        collapsedNodes = new HashMap<PhyloNode, CollapseState>();
        nodesBelowBootstrapThreshold = new HashSet<PhyloNode>();

        // Runs before treeLayoutModel exists. isNodeHidden checks for a null layout model so that
        // this first build works.
        generateCollapsedTree();

        // Created before the layout models because initChildViews, the listeners and initLegend
        // all use it.
        metadataLayoutModel = newMetadataLayoutModel();

        setZoomFactor(1.0);
        treeLayoutModel = new TreeLayoutModel(this, tree);
        treeLayoutModel.setExpanded(true);
        nodeLayoutModel = newNodeLayoutModel(this, tree);
        branchLayoutModel = newBranchLayoutModel(this);

        bootstrapSettingsModel = new BootstrapSettingsModel(this);
        // Needs every model built above, since it attaches views and cross-model listeners to them
        // and finally builds the legend.
        initChildViews(manager);

        // Drag start and end bracket a simple-draw phase on the canvas, pan events centre the
        // view, and selection events only refresh which zoom types are available. Other events
        // rebuild the view, except compound events and PhyloChangedEvents that have no
        // permutation.
        pListener = new PhyloListener() {
            public void eventOccurred(PhyloEvent event, boolean compound) {
                if (event instanceof PhyloDragStartedEvent) {
                    getCanvas().simpleDrawStart();
                } else if (event instanceof PhyloDragFinishedEvent) {
                    getCanvas().simpleDrawEnd();
                } else if (event instanceof PhyloPanToSelectionEvent) {
                    panToSelection();
                } else if (event instanceof PhyloSelectionEvent) {
                    canZoomNowChanged();
                } else {
                    if (compound) return;
                    if (event instanceof PhyloChangedEvent) {
                        // A PhyloChangedEvent with a null permutation returns here without calling
                        // handleTreeChanged. Only changed events that carry a permutation rebuild
                        // the collapsed tree at this point.
                        if (((PhyloChangedEvent) event).getPermutation() == null) {
                            return;
                        }
                    }
                    handleTreeChanged();
                }
            }
        };
        // Each model gets a trimmed wrapper, so it never sees compound, drag, selection or pan
        // events. All listeners go through addTreeListener so cleanupInner can remove them. They
        // are registered in this order.
        addTreeListener(getTrimmedPhyloListener(metadataLayoutModel));
        addTreeListener(getTrimmedPhyloListener(nodeLayoutModel));
        addTreeListener(pListener);
        addTreeListener(getTrimmedPhyloListener(branchLayoutModel));
        addTreeListener(getTrimmedPhyloListener(treeLayoutModel));
        addTreeListener(getTrimmedPhyloListener(bootstrapSettingsModel));

        // redraw creates the TreeNode, which must exist before its fit corner is read for the
        // default scroll positions and before doZoom uses it.
        redraw();
        // Records the corner used by the fit zoom as the default position of both view bounds.
        getHorizontalViewBounds().setDefaultPosition(treeNode.getFitScaleCorner().x);
        getVerticalViewBounds().setDefaultPosition(treeNode.getFitScaleCorner().y);
        doZoom(ZoomType.ZOOM_FIT);
    }

    protected void initLegend() {
        // The legend collects displayers from the node, branch and metadata layout models, so all
        // three must already exist.
        legendHelper = new LegendHelper();
        legendHelper.addLegendDisplayer(nodeLayoutModel);
        legendHelper.addLegendDisplayer(branchLayoutModel);
        legendHelper.addLegendDisplayer(metadataLayoutModel);
    }

    protected void initChildViews(WorkbenchManager manager) {
        // Views are added in the order below through maybeAddSidePanelView, which subclasses can
        // override to skip or wrap a view.
        minimapView = new MinimapView(this);
        maybeAddSidePanelView(minimapView);
        maybeAddSidePanelView(new TreeLayoutView(treeLayoutModel, manager, this));
        treeLayoutModel.addSidePanelListener(new SidePanelListener() {
            // Layout mode captured when the listener is registered. It lets modelChanged tell a
            // change of layout mode, which needs a fresh fit zoom, from any other tree layout
            // change.
            private int coordinateMode = treeLayoutModel.getLayoutMode();

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                // Builds the TreeNode if it is missing, because the calls that follow dereference
                // it.
                if (treeNode == null) redraw();
                treeNode.recomputeBounds();
                setScales();
                treeNode.setSize();
                // For example, switching to another layout mode triggers a fit zoom and stores the
                // new mode. Changing any other tree layout setting keeps the current zoom and only
                // revalidates.
                if (treeLayoutModel.getLayoutMode() != coordinateMode) {
                    doZoom(ZoomType.ZOOM_FIT);
                    coordinateMode = treeLayoutModel.getLayoutMode();
                } else {
                    revalidate();
                }
                handleTreeChanged();
            }
        }, true);
        maybeAddSidePanelView(new NodeSettingsView(new NodeSettingsModel(nodeLayoutModel)));
        maybeAddSidePanelView(new LabelSettingsView(new LabelSettingsModel(nodeLayoutModel)));
        maybeAddSidePanelView(new BackgroundSettingsView(new BackgroundSettingsModel(nodeLayoutModel)));
        nodeLayoutModel.addSidePanelListener(new SidePanelListener() {

            // Guards a loop. This listener fires metadataLayoutModel, whose listener fires
            // nodeLayoutModel again, which re-enters here. The flag makes the second entry return,
            // so the chain ends after one round.
            boolean isUpdating = false;

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (isUpdating) {
                    return;
                }
                isUpdating = true;
                handleTreeChanged();
                metadataLayoutModel.fireModelChanged();
                isUpdating = false;

            }

        }, true);
        metadataLayoutModel.addSidePanelListener(new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                // Forwards metadata changes to listeners of the node layout model. The isUpdating
                // guard in that model's listener stops the ping-pong that follows.
                nodeLayoutModel.fireModelChanged();

            }

        });
        
        // The branch view also gets the tree layout model, so branch settings can follow the
        // current tree layout.
        BranchLayoutView branchView = new BranchLayoutView(getManager(), branchLayoutModel, treeLayoutModel, this);
        maybeAddSidePanelView(branchView);
        branchLayoutModel.addSidePanelListener(new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                handleTreeChanged();

            }

        }, true);
        bootstrapSettingsModel.addSidePanelListener(new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                handleTreeChanged();

            }

        }, true);
        maybeAddSidePanelView(new BootstrapSettingsView(bootstrapSettingsModel));
        maybeAddSidePanelView(new MetadataLayoutView(metadataLayoutModel));
        // A second metadata listener that rebuilds the tree directly, separate from the forwarding
        // listener registered above.
        metadataLayoutModel.addSidePanelListener(new SidePanelListener() {

            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                handleTreeChanged();

            }

        }, true);
        // Runs last because the legend needs the node, branch and metadata models to exist.
        initLegend();
    }

    protected void setZoomFactor(double d) {
        getCanvas().getScrollPane().setZoomFactor(d);
    }

    private void addTreeListener(PhyloListener listener) {
        // Every tree listener is also recorded in treeListeners, which is the only list
        // cleanupInner uses to detach them.
        tree.addListener(listener);
        treeListeners.add(listener);
    }

    /**
     * Factory hook that lets subclasses supply their own branch layout model.
     */
    protected BranchLayoutModel newBranchLayoutModel(TreeEditorIF treeEditor) {
        return new BranchLayoutModel(treeEditor);
    }

    /**
     * Factory hook that lets subclasses supply their own node layout model for the tree.
     */
    protected NodeLayoutModel newNodeLayoutModel(TreeEditorIF treeEditor, PhyloTree tree) {
        return new NodeLayoutModel(treeEditor, tree);
    }

    /**
     * Adds every view here. Subclasses override it to leave views out.
     */
    protected void maybeAddSidePanelView(SidePanelView sidePanelView) {
        addSidePanelView(sidePanelView);
    }

    protected TreeMetadataLayoutModel newMetadataLayoutModel() {

        // Returns an anonymous subclass with an empty body, so its behaviour is exactly that of
        // TreeMetadataLayoutModel.
        return new TreeMetadataLayoutModel(this) {

        };
    }

    protected boolean doAddSidePanelViewForModel(SidePanelModel sidePanelModel) {
        // Returns true for every model here. Subclasses may override it to say otherwise.
        return true;
    }

    /**
     * Older trees could store bootstrap values on an unknown scale. Here we find the maximum used value and, if it is
     * above 100, rescale all values to the interval 0-100 and show a warning naming the maximum value found.
     */
    private void updateOldBootstrapValues(PhyloTree tree) {
        // Trees without bootstrap values are left untouched and no dialog is shown.
        if (!hasBootstrapValues()) {
            return;
        }

        // Starts at 0, so null or non-positive values never raise the maximum.
        int maxB = 0;
        PhyloNode n;
        for (int i = 0; i < tree.getNodeCount(); i++) {
            n = tree.getNode(i);
            Integer bootstrapValue = PhyloTools.getBootstrapValue(n);
            if (bootstrapValue != null && bootstrapValue > maxB) {
                maxB = bootstrapValue;
            }
        }
        // Values are rescaled only when the maximum is above 100. A tree whose largest value is
        // 100 or less keeps its values unchanged.
        if (maxB > 100) {
            for (int i = 0; i < tree.getNodeCount(); i++) {
                n = tree.getNode(i);
                Integer bootstrapValue = PhyloTools.getBootstrapValue(n);
                if (bootstrapValue != null) {
                    // Uses floating division before rounding. For example, with a maximum of 1000
                    // a value of 734 becomes round(73.4) = 73, and 500 becomes 50.
                    int newBootstrapValue = (int) Math.round(100.0 * bootstrapValue / maxB);
                    // Writes back at index i, the same index used to read the node, into the
                    // "Bootstrap" entry of the branch annotation.
                    setBootstrapValue(i, newBootstrapValue);
                }
            }
            // Marks the tree dirty so the converted values count as an unsaved change.
            tree.setDirty(true);
            // Show message
            JOptionPane.showMessageDialog(manager.getCurrentMainFrame(),
                    String.format("<html><div width=400>This tree object stores bootstrap values in an old format.<br>"
                            + " The bootstrap values were converted from being in the interval [0;%d] to [0;100].<br>"
                            + " The bootstrap values are invalid if %d is not the number of bootstrap replicates this tree was generated with.</div></html>",
                            maxB, maxB), "Updated bootstrap values", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void setBootstrapValue(int nodeId, Integer bootstrapValue) {
        // Bootstrap values live in the tree's "branch" annotation as strings keyed by node id. A
        // null value is stored as null instead of text.
        ArrayAnnotationData branchData = (ArrayAnnotationData) tree.getAnnotation("branch");
        branchData.setAnnotation("Bootstrap", nodeId, bootstrapValue == null ? null : String.valueOf(bootstrapValue));
    }

    /**
     * Listeners that addTreeListener attached to the tree, kept so cleanupInner can remove exactly
     * these.
     */
    private final List<PhyloListener> treeListeners = new ArrayList<PhyloListener>();

    /**
     * Wraps a model listener so that it only receives non-compound events other than drag,
     * selection and pan events. The compound flag passed on is therefore always false.
     */
    static PhyloListener getTrimmedPhyloListener(final PhyloListener phyloListener) {

        return new PhyloListener() {

            public void eventOccurred(PhyloEvent event, boolean compound) {
                if (compound || event instanceof PhyloDragStartedEvent || event instanceof PhyloDragFinishedEvent
                        || event instanceof PhyloSelectionEvent || event instanceof PhyloPanToSelectionEvent) {
                    // Don't forward compound, drag or selection-related events
                    return;
                }
                phyloListener.eventOccurred(event, compound);

            }
        };

    }

    public PhyloTree getTree() {
        return tree;
    }

    protected void redraw() {
        // Removes every canvas child, not only the old TreeNode, before adding a new TreeNode
        // bound to both the real and the collapsed tree.
        getCanvas().removeAllChildren();
        treeNode = new TreeNode(this, tree, collapsedTree);
        getCanvas().addChild(treeNode);
        smallUpdate();
    }

    /** Returns the model used for the tree layout settings. */
    public TreeLayoutModel getTreeLayoutModel() {
        return treeLayoutModel;
    }

    public MinimapPanel getMinimapPanel() {
        return minimapView.getMinimapPanel();
    }
    
    /** Returns the model used for the branch layout settings. */
    public BranchLayoutModel getBranchLayoutModel() {
        return branchLayoutModel;
    }

    public CanvasListener getCanvasListener() {
        // Created on first request and then reused.
        if (canvasListener == null) canvasListener = new TreeCanvasListener();
        return canvasListener;
    }

    public EditorNameListener getSequenceListener() {
        // This editor provides no sequence name listener, so callers get null.
        return null;
    }

    /**
     * This editor provides no feature selection listener, so callers get null.
     */
    public FeatureListener getSelectionListener() {
        return null;
    }

    public boolean canDoMode(MouseMode mode) {
        return true;
    }

    public boolean canEdit(Class<?>[] types) {
        // True only for a single type assignable to PhyloTree. A null array, an empty array or two
        // tree types all give false.
        if (!(types != null && types.length == 1 && PhyloTree.class.isAssignableFrom(types[0]))) {
            return false;
        }
        return true;
    }

    public String getSideTitle() {
        return "Tree";
    }

    public String getName() {
        return "Tree";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/tree");
    }

    public void dispatchKeyEvent(KeyEvent event) {
        // Ctrl-A, or Cmd-A on macOS, selects every node with an all-true array sized to the node
        // count. The event is then still passed to the superclass.
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            if (Platform.isControlOrCommandDown(event) && event.getKeyCode() == KeyEvent.VK_A) {
                // Ctrl/Cmd-A selects all nodes
                boolean[] b = new boolean[tree.getNodeCount()];
                Arrays.fill(b, true);
                tree.getSelection().setSelection(b);
            }
        }
        super.dispatchKeyEvent(event);
    }

    /**
     * Each settings model is saved under its own id. TreeNode state and x scale use fixed keys,
     * and setStateInner must read the same keys back.
     */
    protected State getStateInner() {
        State map = super.getStateInner();
        // Side panel model settings
        map.put(treeLayoutModel.getId(), treeLayoutModel.save());
        map.put(branchLayoutModel.getId(), branchLayoutModel.save());
        map.put(nodeLayoutModel.getId(), nodeLayoutModel.save());
        map.put(bootstrapSettingsModel.getId(), bootstrapSettingsModel.save());
        map.put(metadataLayoutModel.getId(), metadataLayoutModel.save());
        // Settings specific to the current tree graphics
        map.put(KEY_GRAPHICS_STATE, treeNode.getState());
        map.put(KEY_SCALE_X, treeNode.getScaleX());
        return map;
    }

    protected void setStateInner(State state) {
        super.setStateInner(state);
        // Models are loaded in the same order they were saved, before the TreeNode state is
        // applied.
        treeLayoutModel.load(state.getChild(treeLayoutModel.getId()));
        branchLayoutModel.load(state.getChild(branchLayoutModel.getId()));
        nodeLayoutModel.load(state.getChild(nodeLayoutModel.getId()));
        bootstrapSettingsModel.load(state.getChild(bootstrapSettingsModel.getId()));
        metadataLayoutModel.load(state.getChild(metadataLayoutModel.getId()));

        // Set treeNode specific properties
        treeNode.setState(state.getChild(KEY_GRAPHICS_STATE));
        // A stored scale is applied through two nested invokeLater calls. The inner task is queued
        // only when the outer one runs, so it runs after events queued while the state was
        // loading. A missing key skips this step.
        final Double d = (Double) state.get(KEY_SCALE_X, Double.class);
        if (d != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            scaleSet = true;
                            setScale(d);
                            revalidate();
                        }
                    });
                }
            });
        }
    }

    protected void setScale(double scale) {
        // Changes only the x scale and passes the current y scale back unchanged.
        treeNode.setScale(scale, treeNode.getScaleY());
    }

    // ---------------------------------------------------------------------
    // Node collapse state methods
    // ---------------------------------------------------------------------

    public boolean isNodeHidden(PhyloNode node) {
        // A node counts as hidden when it is below the bootstrap threshold or marked hidden in the
        // tree layout model. The null check lets this work during the first collapsed tree build
        // in initTree.
        return nodesBelowBootstrapThreshold.contains(node)
                || (getTreeLayoutModel() != null && getTreeLayoutModel().getNodeHidden(node));
    }

    public CollapseState getCollapseState(PhyloNode node) {
        CollapseState collapseType = collapsedNodes.get(node);
        // Nodes absent from the map are NOT_COLLAPSED, so the map holds only folded nodes.
        return collapseType == null ? CollapseState.NOT_COLLAPSED : collapseType;
    }

    public void setCollapseState(PhyloNode node, CollapseState collapseState) {
        // Setting the same state again returns early and does not rebuild.
        if (getCollapseState(node) == collapseState) return; // no change
        // Removing the entry for NOT_COLLAPSED keeps the rule that the map stores only folded
        // nodes.
        if (collapseState == CollapseState.NOT_COLLAPSED) {
            collapsedNodes.remove(node);
        } else {
            collapsedNodes.put(node, collapseState);
        }
        handleTreeChanged();
    }

    @Override
    public void unCollapseAll() {
        // With nothing collapsed, no rebuild is triggered.
        if (collapsedNodes.isEmpty()) {
            return;
        }
        collapsedNodes.clear();
        handleTreeChanged();
    }

    public void setBootstrapThreshold(int bootstrapThreshold) {
        // Walks the tree depth-first from the root. With threshold 70, a node valued 65 becomes
        // hidden and one valued 70 or 80 is shown. Nodes without a value keep whatever membership
        // they already had.
        for (PhyloNode node : IteratorTools.foreach(PhyloTools.depthFirstIterator(tree.getRoot()))) {
            Integer bootstrapValue = getBootstrapValue(node);
            if (bootstrapValue != null) {
                if (bootstrapValue < bootstrapThreshold) {
                    nodesBelowBootstrapThreshold.add(node);
                } else {
                    nodesBelowBootstrapThreshold.remove(node);
                }
            }
        }
        handleTreeChanged();
    }

    // partial update
    private void smallUpdate() {

        // Setting the layout mode to its current value re-applies that mode. Bounds must then be
        // recomputed before setScales, which derives the scale range from the fit scale.
        treeLayoutModel.setLayoutMode(treeLayoutModel.getLayoutMode()); // re-apply the current layout mode
        treeNode.recomputeBounds();
        setScales();
        treeNode.setSize();
        revalidate();
    }

    private void handleTreeChanged() {
        // Without bootstrap values, no node can be under the threshold, so the set is emptied.
        if (!hasBootstrapValues()) {
            nodesBelowBootstrapThreshold.clear();
        }

        // Deselect nodes below the bootstrap threshold
        boolean[] sel = new boolean[tree.getNodeCount()];
        for (int i = 0; i < sel.length; i++) {
            sel[i] = tree.getSelection().isNodeSelected(i);
        }
        boolean changes = false;
        for (PhyloNode n : nodesBelowBootstrapThreshold) {
            if (sel[n.getId()]) {
                changes = true;
                sel[n.getId()] = false;
            }
        }
        // The selection is written back only when a node was actually deselected.
        if (changes) {
            tree.getSelection().setSelection(sel);
        }

        // Rebuilds the collapsed tree after the selection is settled, then rescales.
        generateCollapsedTree();

        smallUpdate();
    }

    /**
     * Returns a tree which only holds the current collapsed topology. The node IDs in this tree may be different from
     * the real nodes. Use {@link #getRealNodeId(PhyloNode)} and {@link #getCollapsedNode(PhyloNode)} to convert between
     * collapsed nodes and real nodes.
     */
    public PhyloTree getCollapsedTree() {
        return collapsedTree;
    }

    public int getRealNodeId(PhyloNode collapsedNode) {
        // Delegates to the collapsed node itself.
        return collapsedNode.getRealNodeId();
    }

    public PhyloNode getCollapsedNode(PhyloNode realNode) {
        // Returns null for real nodes without a copy, such as hidden nodes or nodes inside a
        // folded subtree that were not copied.
        return realNodesToCollapsedNode.get(realNode);
    }

    private void generateCollapsedTree() {
        // A fresh map replaces the old one, so no entries from earlier collapse states survive.
        realNodesToCollapsedNode = new HashMap<PhyloNode, PhyloNode>();
        if (collapsedTree != null) {
            collapsedTree.increaseUsage();
            collapsedTree.decreaseUsage();
        }
        collapsedTree = PhyloTreeFactoryFacade.getInstance().createEmptyPhyloTree();
        // The root is copied with no extra branch length. Its own collapse state then applies
        // through the first traversal frame.
        PhyloNode collapsedRoot = copyRealNode(tree.getRoot(), 0);
        collapsedTree.setRoot(collapsedRoot);
        generateCollapsedTreeRec(collapsedRoot, tree.getRoot(), 0, false, false);
    }

    private void generateCollapsedTreeRec(PhyloNode collapsedNode, PhyloNode realNode,
            double accumulatedBranchLength, boolean collapseShowLabels, boolean hidingNode) {
        // Seeds an explicit stack with one frame and hands it to the iterative traversal, so deep
        // trees use heap memory rather than the Java call stack.
        final Deque<GenerateCollapsedTreeStackFrame> stack = new ArrayDeque<GenerateCollapsedTreeStackFrame>();
        stack.addFirst(new GenerateCollapsedTreeStackFrame(collapsedNode, realNode, accumulatedBranchLength,
                collapseShowLabels, hidingNode));
        generateCollapsedTreeRec(stack);
    }

    // Iterative depth-first traversal using an explicit stack of frames
    private void generateCollapsedTreeRec(final Deque<GenerateCollapsedTreeStackFrame> stack) {

        // Each pass looks at the top frame, takes its next real child and either copies it or
        // pushes a frame for it. A frame is popped once its children are exhausted. A HIDE_LABELS
        // node is popped at once, so none of its descendants are copied.
        while (!stack.isEmpty()) {
            final GenerateCollapsedTreeStackFrame state = stack.peek();

            if (state.realCollapseState == CollapseState.HIDE_LABELS || !state.realChildren.hasNext()) {
                // Collapsed with hidden labels, or no more children to visit
                stack.pop();
                continue;
            }

            final PhyloNode realChild = state.realChildren.next();

            // Inside a folded SHOW_LABELS subtree, leaves are attached straight to the folded
            // node's copy and internal nodes are skipped, with their lengths added on. For
            // example, fold F, then internal A (0.2), then leaf L (0.3): L's copy sits under F's
            // copy with length 0.5.
            if (state.collapseShowLabels) {
                // Parent is a folded node
                if (realChild.isLeaf()) {
                    state.collapsedNode.addChild(copyRealNode(realChild, state.accumulatedBranchLength));
                } else {
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(state.collapsedNode, realChild,
                            state.accumulatedBranchLength + realChild.getBranchLength(), state.collapseShowLabels,
                            state.hidingNode));
                }
            } else if (state.realCollapseState == CollapseState.SHOW_LABELS) {
                // Node is folded with labels shown
                if (realChild.isLeaf()) {
                    state.collapsedNode.addChild(copyRealNode(realChild, state.accumulatedBranchLength));
                } else {
                    // show labels, apply to children
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(state.collapsedNode, realChild,
                            state.accumulatedBranchLength + realChild.getBranchLength(), true, state.hidingNode));
                }
            } else if (state.hidingNode) {
                // We are below a hidden node
                if (!isNodeHidden(realChild)) {
                    final PhyloNode collapsedChild = copyRealNode(realChild, state.accumulatedBranchLength);
                    state.collapsedNode.addChild(collapsedChild);
                    // The new copy starts its own frame with zero accumulated length and hiding
                    // switched off.
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(collapsedChild, realChild, 0,
                            state.collapseShowLabels, false));
                } else {
                    // Keep hiding, accumulating the branch length
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(state.collapsedNode, realChild,
                            state.accumulatedBranchLength + realChild.getBranchLength(), state.collapseShowLabels,
                            state.hidingNode));
                }

            } else if (state.realCollapseState == CollapseState.NOT_COLLAPSED) {

                // Normal node
                if (isNodeHidden(realChild)) {
                    // Start hiding this node
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(state.collapsedNode, realChild, realChild
                            .getBranchLength(), state.collapseShowLabels, true));
                } else {
                    // Copy the child and continue with its children
                    final PhyloNode collapsedChild = copyRealNode(realChild, state.accumulatedBranchLength);
                    state.collapsedNode.addChild(collapsedChild);
                    stack.addFirst(new GenerateCollapsedTreeStackFrame(collapsedChild, realChild,
                            state.accumulatedBranchLength, state.collapseShowLabels, state.hidingNode));
                }
            }
        }

    }

    /**
     * A helper class holding the traversal state for one node while building the collapsed tree.
     */
    final class GenerateCollapsedTreeStackFrame {

        final PhyloNode collapsedNode;
        final CollapseState realCollapseState;
        final Iterator<PhyloNode> realChildren;
        /**
         * Length of the skipped real nodes, to be added to the next copied descendant's own branch
         * length.
         */
        final double accumulatedBranchLength;
        /**
         * True inside a SHOW_LABELS fold, where only leaves are copied.
         */
        final boolean collapseShowLabels;
        /**
         * True while walking below a hidden node whose copy was not made.
         */
        final boolean hidingNode;

        GenerateCollapsedTreeStackFrame(final PhyloNode collapsedNode, final PhyloNode node,
                double accumulatedBranchLength, final boolean collapseShowLabels, final boolean hidingNode) {

            this.collapsedNode = collapsedNode;
            this.realCollapseState = getCollapseState(node);
            this.realChildren = node.getChildIterator();
            this.accumulatedBranchLength = accumulatedBranchLength;
            this.collapseShowLabels = collapseShowLabels;
            this.hidingNode = hidingNode;
        }
    }

    private PhyloNode copyRealNode(PhyloNode realNode, double extraBranchLength) {
        // Creates a detached node in the collapsed tree. The caller attaches it with addChild or
        // setRoot.
        PhyloNode collapsedNode = new PhyloNode(collapsedTree);
        // The copy's name holds the real node id as decimal text.
        collapsedNode.setSeqName(String.valueOf(realNode.getId()));
        collapsedNode.setBranchLength(realNode.getBranchLength() + extraBranchLength);
        // Recording the mapping here covers every copied node, including leaves attached under
        // folds.
        realNodesToCollapsedNode.put(realNode, collapsedNode);
        return collapsedNode;

    }

    /**
     * Returns the color set for the subtree associated with the specified node, or null if none is set.
     */
    public Color getSubtreeColor(PhyloNode node) {
        return nodeLayoutModel.getSubtreeColor(node);
    }

    /**
     * Sets the color for the subtree associated with the specified node. A null color signals that the default color
     * should be used.
     */
    public void setSubtreeColor(PhyloNode node, Color color) {
        // The colour lives in the node layout model. revalidate makes the canvas pick up the
        // change.
        nodeLayoutModel.setSubtreeColor(node, color);
        revalidate();
    }

    /** Get the color for the lines of the subtree of a node. */
    public Color getSubtreeLineColor(PhyloNode node) {
        return nodeLayoutModel.getSubtreeLineColor(node);
    }

    /**
     * This method is used to set a color for the lines of a subtree of a node.
     */
    public void setSubtreeLineColor(PhyloNode node, Color color) {
        // Stored in the node layout model, then revalidated like the background colour.
        nodeLayoutModel.setSubtreeLineColor(node, color);
        revalidate();
    }

    public NodeListener getNodeListener() {
        if (nodeListener == null) {
            // Created on first request through the overridable factory and then reused.
            nodeListener = newNodeListener();
        }
        return nodeListener;
    }

    protected void setScales(boolean fromRevalidate) {
        // Builds the TreeNode if it is missing, since the scale limits are computed from it.
        if (treeNode == null) redraw();

        // Viewport sizes get +1 and a floor of 100 pixels. A zero width before layout, for
        // example, is treated as 100, which keeps the fit scale finite.
        int w = getViewportWidth() + 1;
        if (w < 100) w = 100;
        int h = getViewportHeight() + 1;
        if (h < 100) h = 100;

        // The scale range runs from a quarter of the fit scale up to fit times the node count, but
        // at least twice the fit scale. For example, fit 2.0 with 50 nodes gives 0.5 to 100. With
        // a single node it gives 0.5 to 4.
        double minScale = treeNode.getFitScale(w, h);
        double maxScale = minScale * tree.getNodeCount();
        maxScale = Math.max(maxScale, minScale * 2);
        minScale /= 4;
        treeNode.setMinScaleX(minScale);
        treeNode.setMaxScaleX(maxScale);
        treeNode.setMinScaleY(minScale);
        treeNode.setMaxScaleY(maxScale);
        if (treeNode.getScaleX() < minScale) {
            setScale(minScale);
            // When called from revalidate, the extra revalidate is skipped so the call does not
            // re-enter.
            if (!fromRevalidate) {
                revalidate();
            }
        }
        if (treeNode.getScaleX() > maxScale) {
            setScale(maxScale);
            if (!fromRevalidate) {
                revalidate();
            }
        }
        if (treeNode.getScaleY() < .1) {
            treeNode.setScale(treeNode.getScaleX(), .1);
        }
        // The y scale ends up equal to the x scale, so both axes share one scale.
        treeNode.setScale(treeNode.getScaleX(), treeNode.getScaleX());
    }

    public boolean canZoom(ZoomType type) {
        // Only fit, in, out and selection zooms are offered.
        return type == ZoomType.ZOOM_FIT || type == ZoomType.ZOOM_IN || type == ZoomType.ZOOM_OUT
                || type == ZoomType.ZOOM_SELECTION;
    }

    @Override
    public boolean canZoomNow(ZoomType type) {
        if (type == ZoomType.ZOOM_SELECTION) {
            // Zooming to the selection needs at least one selected node. pListener calls
            // canZoomNowChanged on selection events so this answer is rechecked.
            return !tree.getSelection().isEmpty();
        }
        return super.canZoomNow(type);
    }

    @Override
    public void doZoom(ZoomType type) {
        // The fit is applied at once and then again after queued events have run, when the editor
        // size reflects the new layout. Each pass moves the view to the fit corner.
        if (type == ZoomType.ZOOM_FIT) {
            double scale = treeNode.getFitScale(getEditorWidth(), getEditorHeight());
            setScale(scale);
            getCanvas().getScrollPane().doLayout();
            setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
            setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Fit again once the layout has been updated
                    setScales();
                    double scale = treeNode.getFitScale(getEditorWidth(), getEditorHeight());
                    setScale(scale);
                    revalidate();
                    setHorizontalViewBoundsPosition(treeNode.getFitScaleCorner().x);
                    setVerticalViewBoundsPosition(treeNode.getFitScaleCorner().y);
                }
            });
        } else if (type == ZoomType.ZOOM_SELECTION) {
            zoomToSelection();
        } else {
            super.doZoom(type);
        }
    }

    public void zoomToSelection() {
        // Deferred to the event queue so the selected nodes' area is measured after pending
        // layout. A null area, meaning nothing to measure, leaves the view unchanged.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Rectangle2D.Double selectedNodesArea = treeNode.getSelectedNodesArea();

                if (selectedNodesArea == null) {
                    return;
                }

                int editorWidth = getEditorWidth();
                int editorHeight = getEditorHeight();

                // The margin is 5% of the editor width expressed in tree units. For example, an
                // editor 800 wide at scale 2 gives a margin of 20.
                double margin = (0.05 * editorWidth) / treeNode.getScaleX();

                // The wider of the area's own width and its height stretched to the editor's
                // aspect ratio. For example, editor 800x400, margin 20, area 100x300: max(120,
                // 320*2) = 640, so the scale is 800/640 = 1.25.
                double areaWidth = Math.max(margin + selectedNodesArea.getWidth(), (selectedNodesArea.getHeight() + margin)
                        * ((double) editorWidth / editorHeight));
                double scale = editorWidth / areaWidth;
                treeNode.setScale(scale, scale);
                getCanvas().getScrollPane().doLayout();
                center(selectedNodesArea.getCenterX(), selectedNodesArea.getCenterY());

            }
        });
    }

    public void panToSelection() {
        // Counts the selected nodes later on the event queue. None only repaints, one centres the
        // view without changing the scale, and several call zoomToSelection, which defers again.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int selectedNodesAmount = 0;
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    if (tree.getSelection().isNodeSelected(i)) selectedNodesAmount++;
                }
                if (selectedNodesAmount == 0) {
                    repaint();
                } else if (selectedNodesAmount == 1) {
                    Rectangle2D.Double selectedNodesArea = treeNode.getSelectedNodesArea();
                    if (selectedNodesArea != null) {
                        center(selectedNodesArea.getCenterX(), selectedNodesArea.getCenterY());
                    }
                } else {
                    zoomToSelection();
                }
            }
        });
    }

    private void center(double x, double y) {

        // Converts tree coordinates to scroll pane coordinates with the current scales. The screen
        // size is divided by the canvas zoom to match those coordinates.
        double paneX = treeNode.getScaleX() * x;
        double paneY = treeNode.getScaleY() * y;
        // get screen size in scrollpane coordinate system
        double zoom = getZoomFactor();
        double screenWidth = getEditorWidth() / zoom;
        double screenHeight = getEditorHeight() / zoom;

        double newX = paneX >= 0 ? paneX : paneX * 2;
        double newY = paneY >= 0 ? paneY : paneY * 2;

        // Subtracting half the screen puts the point in the middle of the view. For example, x 100
        // at scale 2 with width 800 and zoom 1 gives position 200 - 400 = -200.
        newX = newX - (screenWidth / 2);
        newY = newY - (screenHeight / 2);

        setHorizontalViewBoundsPosition(newX);
        setVerticalViewBoundsPosition(newY);
        repaint();
    }

    public String getNodeLabel(int i) {
        // Uses the annotation currently chosen in the node layout model.
        String nodeAnnotation = getNodeLayoutModel().getNodeAnnotation();
        return getNodeLabel(i, nodeAnnotation);
    }

    public String getNodeLabel(final int i, String nodeAnnotation) {
        String name = null;
        // The annotation name is compared case-insensitively. Null or "name" gives the node name,
        // "Description", "latin name" and "none" are fixed choices, and any other value is looked
        // up as a metadata category.
        if (nodeAnnotation == null || nodeAnnotation.equalsIgnoreCase("name")) {
            name = tree.getNode(i).getSeqName();
        } else {
            if (nodeAnnotation.equalsIgnoreCase("Description")) {
                // A node without a sequence gets an empty description.
                name = tree.getNode(i).getSeq() == null ? "" : tree.getNode(i).getSeq().getDescription();
            } else if (nodeAnnotation.equalsIgnoreCase("latin name")) {
                Sequence s = tree.getNode(i).getSeq();
                if (s == null) {
                    name = "";
                } else {
                    name = s.getLatinName();
                }
            } else if (nodeAnnotation.equalsIgnoreCase("none")) {
                name = "";
            } else {
                name = getMetadataLayoutModel().getNodeCategoryGroup(tree.getNode(i), nodeAnnotation);
            }
        }

        // When the latin name is missing or empty, the "Species" entry of the "node" annotation at
        // index i is used instead.
        if ((name == null || name.equals("")) && nodeAnnotation != null && nodeAnnotation.equalsIgnoreCase("latin name")) {
            ArrayAnnotationData nodeData = (ArrayAnnotationData) tree.getAnnotation("node");
            name = (String) nodeData.getAnnotation("Species", i);
        }

        // Callers never get null. A missing label becomes an empty string.
        if (name == null) {
            name = "";
        }
        return name;
    }

    public Integer getBootstrapValue(PhyloNode node) {
        return PhyloTools.getBootstrapValue(node);
    }

    public boolean hasBootstrapValues() {
        return PhyloTools.hasBootstrapValues(tree);
    }

    public double getVersion() {
        return 1;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.tree.TreeEditor";
    }

    public String getClcHelpId() {
        return "Tree_Settings";
    }

    protected void setEditorStateToDefault() {
        // Each settings model is reset to factory values, then the view is fitted to the reset
        // layout.
        super.setEditorStateToDefault();
        branchLayoutModel.setToFactory();
        treeLayoutModel.setToFactory();
        nodeLayoutModel.setToFactory();
        bootstrapSettingsModel.setToFactory();
        metadataLayoutModel.setToFactory();
        doZoom(ZoomType.ZOOM_FIT);
    }

    public int getPreferredLocation() {
        return 19;
    }

    protected GraphicsEditorModel createEditorModel(ClcObject[] models) {
        // Wraps the incoming objects in the default graphics editor model.
        return new DefaultGraphicsEditorModel(models);
    }

    public NodeLayoutModel getNodeLayoutModel() {
        return nodeLayoutModel;
    }

    public BootstrapSettingsModel getBootstrapSettingsModel() {
        return bootstrapSettingsModel;
    }

    @Override
    public float getScaleFactor() {
        // Starts from the larger of the node symbol size and the largest metadata symbol size,
        // capped by the layout strategy for the symbols that are shown. For example, sizes 12 and
        // 8 with a cap of 6 give 6.
        TreeLayoutStrategy strategy = getTreeLayoutModel().getLayoutStrategy();
        NodeLayoutModel m = getNodeLayoutModel();

        float scale;

        float maxSymbolSize = (float) Math.max(m.getNodeSymbolSize(), getMetadataLayoutModel().getMaxNodeSymbolSize());
        scale = Math.min(maxSymbolSize,
                strategy.getMaxNodeScalingFactor(m.showLeafSymbols(), m.showInternalNodeSymbols()));

        // When symbol size follows a metadata category, or overlapping symbols are allowed, the
        // cap is ignored. In the example above this gives 12.
        if (getMetadataLayoutModel().getNodeSymbolSizeCategory() != null || !m.getAvoidOverlappingSymbols())
            scale = maxSymbolSize;
        // A negative result falls back to 1.
        if (scale < 0f) {
            scale = 1f;
        }
        return scale;
    }

    protected NodeListener newNodeListener() {
        // Factory hook that lets subclasses supply their own node listener.
        return new TreeEditorNodeListener();
    }

    /**
     * Builds the right-click menu for a node and shows hover status and tooltips. Clicks do
     * nothing here. The addToMenu overloads let subclasses filter or change how items are added.
     */
    protected class TreeEditorNodeListener implements NodeListener {

        protected void addToMenu(JPopupMenu menu, Action action) {
            menu.add(action);
        }

        protected void addToMenu(JPopupMenu menu, JMenu subMenu) {
            menu.add(subMenu);
        }

        protected void addToMenu(JMenu menu, Action action) {
            menu.add(action);
        }

        public void popup(PhyloNode node, MouseEvent event) {
            // Collects the selected nodes and the sequences attached to them. Actions that work on
            // a selection receive these lists.
            List<PhyloNode> selectedNodes = new ArrayList<PhyloNode>();
            List<Sequence> selectedSequences = new ArrayList<Sequence>();

            for (int i = 0; i < tree.getNodeCount(); i++) {
                if (tree.getSelection().isNodeSelected(i)) {
                    PhyloNode itNode = tree.getNode(i);
                    selectedNodes.add(itNode);
                    if (itNode.getSeq() != null) {
                        selectedSequences.add(itNode.getSeq());
                    }
                }
            }

            // Right-clicking an unselected node replaces the selection with that node, so the menu
            // acts on the node under the mouse.
            if (!selectedNodes.contains(node)) {
                // node was not selected, we change selection to the one node
                tree.getSelection().clear();
                tree.getSelection().setSelection(node.getId());
                selectedNodes.clear();
                selectedNodes.add(node);
            }

            JPopupMenu menu = new ClcPopupMenu();

            // Used by subeditors to augment the menu, default implementation is
            // doing nothing
            setCustomMenu(menu, node, event);

            // Handed to the metadata action. When invoked it calls tree.firePhyloEvent(null).
            ActionListener treeUpdater = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tree.firePhyloEvent(null);
                }

            };

            // Both root actions get only the clicked node, never the whole selection.
            SetRootHereAction setRootHereAction = new SetRootHereAction(TreeEditor.this, CreateList.of(node));
            setRootHereAction.init(getManager());
            addToMenu(menu, setRootHereAction);

            SetRootAboveAction setRootAboveAction = new SetRootAboveAction(TreeEditor.this, CreateList.of(node));
            setRootAboveAction.init(getManager());
            addToMenu(menu, setRootAboveAction);

            // Collapse menu items
            JMenu collapseMenu = new JMenu("Collapse");
            collapseMenu.setIcon(EmptyIcon.getInstance());
            // Each action is initialised before its isEnabled is read, and the submenu is enabled
            // when any of its three actions is.
            UnCollapseAction doNotCollapseAction = new UnCollapseAction(TreeEditor.this, selectedNodes);
            doNotCollapseAction.init(getManager());
            addToMenu(collapseMenu, doNotCollapseAction);
            CollapseHideLabelsAction collapseHideLabelsAction = new CollapseHideLabelsAction(TreeEditor.this,
                    selectedNodes);
            collapseHideLabelsAction.init(getManager());
            addToMenu(collapseMenu, collapseHideLabelsAction);
            CollapseShowLabelsAction collapseShowLabelsAction = new CollapseShowLabelsAction(TreeEditor.this,
                    selectedNodes);
            collapseShowLabelsAction.init(getManager());
            addToMenu(collapseMenu, collapseShowLabelsAction);

            // enable collapsemenu
            collapseMenu.setEnabled(doNotCollapseAction.isEnabled() || collapseHideLabelsAction.isEnabled()
                    || collapseShowLabelsAction.isEnabled());
            addToMenu(menu, collapseMenu);

            // Hide menu items
            JMenu hideMenu = new JMenu("Hide");
            hideMenu.setIcon(EmptyIcon.getInstance());
            ClcAction hideNode = new HideNodeAction(TreeEditor.this, selectedNodes);
            hideNode.init(getManager());
            addToMenu(hideMenu, hideNode);
            HideSubtreeAction hideSubtreeAction = new HideSubtreeAction(TreeEditor.this, selectedNodes);
            hideSubtreeAction.init(getManager());
            addToMenu(hideMenu, hideSubtreeAction);
            UnhideSubtreeAction unhideSubtreeAction = new UnhideSubtreeAction(TreeEditor.this, selectedNodes);
            unhideSubtreeAction.init(getManager());
            addToMenu(hideMenu, unhideSubtreeAction);
            // enable hidemenu
            hideMenu.setEnabled(hideSubtreeAction.isEnabled() || unhideSubtreeAction.isEnabled()
                    || hideNode.isEnabled());
            addToMenu(menu, hideMenu);

            // Decorate subtree menu

            JMenu subtreeColorMenu = new JMenu("Decorate Subtree");
            subtreeColorMenu.setIcon(EmptyIcon.getInstance());

            // The decorate actions work on the clicked node only. Every one of them is disabled
            // below unless exactly one node is selected.
            ClearSubtreeLineColorAction disableSubtreeLineColorAction = new ClearSubtreeLineColorAction(
                    TreeEditor.this, node);
            disableSubtreeLineColorAction.init(getManager());
            addToMenu(subtreeColorMenu, disableSubtreeLineColorAction);

            SetSubtreeLineColorAction setSubtreeLineColorAction = new SetSubtreeLineColorAction(TreeEditor.this, node);
            setSubtreeLineColorAction.init(getManager());
            addToMenu(subtreeColorMenu, setSubtreeLineColorAction);

            ClearSubtreeBackgroundColorAction disableSubtreeColorAction = new ClearSubtreeBackgroundColorAction(
                    TreeEditor.this, node);
            disableSubtreeColorAction.init(getManager());
            addToMenu(subtreeColorMenu, disableSubtreeColorAction);
            SetSubtreeBackgroundColorAction setSubtreeColorAction = new SetSubtreeBackgroundColorAction(
                    TreeEditor.this, node);
            setSubtreeColorAction.init(getManager());
            addToMenu(subtreeColorMenu, setSubtreeColorAction);

            ClearSubtreeTextAction disableSubtreeTextAction = new ClearSubtreeTextAction(TreeEditor.this, node);
            disableSubtreeTextAction.init(getManager());
            addToMenu(subtreeColorMenu, disableSubtreeTextAction);
            SetSubtreeTextAction setSubtreeTextAction = new SetSubtreeTextAction(TreeEditor.this, node);
            setSubtreeTextAction.init(getManager());
            addToMenu(subtreeColorMenu, setSubtreeTextAction);

            if (selectedNodes.size() != 1) {
                // the decorate items require a single node, so we disable them here
                disableSubtreeLineColorAction.setEnabled(false);
                setSubtreeLineColorAction.setEnabled(false);
                disableSubtreeColorAction.setEnabled(false);
                setSubtreeColorAction.setEnabled(false);
                disableSubtreeTextAction.setEnabled(false);
                setSubtreeTextAction.setEnabled(false);
            }

            // enable decorate menu
            subtreeColorMenu.setEnabled(disableSubtreeColorAction.isEnabled() || setSubtreeColorAction.isEnabled());
            addToMenu(menu, subtreeColorMenu);

            JMenu orderMenu = new JMenu("Order Subtree");
            orderMenu.setIcon(EmptyIcon.getInstance());
            // The ordering actions get the selected nodes but not the editor.
            OrderIncreasingAction orderIncAction = new OrderIncreasingAction(selectedNodes);
            orderIncAction.init(getManager());
            addToMenu(orderMenu, orderIncAction);
            OrderDecreasingAction orderDecAction = new OrderDecreasingAction(selectedNodes);
            orderDecAction.init(getManager());
            addToMenu(orderMenu, orderDecAction);
            // enable ordermenu
            orderMenu.setEnabled(orderIncAction.isEnabled() || orderDecAction.isEnabled());
            addToMenu(menu, orderMenu);

            ExtractSequenceListAction extractSeqListAction = new ExtractSequenceListAction(tree, selectedNodes);
            extractSeqListAction.init(getManager());
            addToMenu(menu, extractSeqListAction);

            AlignNodesAction alignNodesAction = new AlignNodesAction(selectedNodes);
            alignNodesAction.init(getManager());
            addToMenu(menu, alignNodesAction);

            ClcAction assignMetadataAction = TreeMetadataWorkbenchTools.getNewMetadataAction(tree, selectedSequences,
                    treeUpdater);
            assignMetadataAction.init(getManager());
            addToMenu(menu, assignMetadataAction);

            EditLabelAction labelAction = new EditLabelAction(TreeEditor.this, selectedNodes);
            labelAction.init(getManager());
            addToMenu(menu, labelAction);

            // Shown at the event position relative to the scroll pane. Consuming the event keeps
            // later listeners from handling the same click.
            menu.show(getCanvas().getScrollPane(), event.getX(), event.getY());
            event.consume();
        }

        public void click(PhyloNode node, MouseEvent event) {

        }

        public void mouseOverNode(MouseEvent e, PhyloNode node) {
            // Shows the node label in the status bar and a tooltip offset by 15 pixels. The
            // tooltip appears immediately while the TreeNode reports Shift held down.
            setStatusInformation(this, statusInformation(node));
            boolean immediately = treeNode.isShiftdown();
            setToolTip(this, e.getX() + 15, e.getY() + 15, tooltipText(node), immediately);
        }

        public void mouseLeavingNode() {
            // Clears both the status text and the tooltip that this listener registered.
            clearStatusInformation(this);
            removeToolTip(this);
        }

        private String statusInformation(PhyloNode node) {
            return getNodeLabel(node.getId());
        }
    }

    public String tooltipText(PhyloNode node) {

        // Builds one line per fact, ended by the platform line separator. The first line has no
        // indent, for example "Leaf: name" or "Node: name", and details are indented by two
        // spaces.
        StringBuilder sb = new StringBuilder();
        String n = Platform.getLineSeparator();

        sb.append(String.format("%s: %s", node.isLeaf() ? "Leaf" : "Node", getNodeLabel(node.getId())) + n);
        String indent = "  ";

        // Branch length is printed with four decimals, for example 0.1234.
        sb.append(indent + String.format("Branch length: %.4f", node.getBranchLength()) + n);
        // The bootstrap line appears only when the tree has bootstrap values and this node has
        // one.
        if (PhyloTools.hasBootstrapValues(tree)) {
            Integer bootstrapValue = PhyloTools.getBootstrapValue(node);
            if (bootstrapValue != null) {
                sb.append(indent + String.format("Bootstrap: %d %%", bootstrapValue) + n);
            }
        }
        if (node.getSeqName() != null && !node.getSeqName().trim().equals("")) {
            sb.append(indent + String.format("Attached sequence: %s", node.getSeqName()) + n);
        }

        Sequence seq = node.getSeq();
        if (seq != null) {
            if (seq.getDescription() != null && !seq.getDescription().trim().equals("")) {
                sb.append(indent + String.format("Sequence description: %s", seq.getDescription()) + n);
            }
        }

        // Only internal nodes get leaf and internal node counts, taken from a depth-first walk
        // starting at the node.
        if (!node.isLeaf()) {
            int nodes = 0;
            int leaves = 0;
            for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
                if (child.isLeaf()) {
                    leaves++;
                } else {
                    nodes++;
                }
            }
            sb.append(indent + String.format("Internal nodes: %s", nodes) + n);
            sb.append(indent + String.format("Leaves: %s", leaves) + n);

        }

        // LinkedHashSet keeps the order of the metadata names and drops duplicates.
        Set<String> metadataKeys = new LinkedHashSet<String>(TreeMetadataTools.getMetadataNames(tree));
        if (!metadataKeys.isEmpty()) {
            boolean seenMetadata = false;
            for (String keyname : metadataKeys) {
                Object value = TreeMetadataTools.getMetadata(node, keyname);
                String s;
                if (value == null) {
                    s = null;
                } else if (value instanceof LocalDateTime) {
                    s = DATE_TIME_FORMATTER.format((LocalDateTime) value);
                } else {
                    s = value.toString();
                }
                if (s != null) {
                    // The "Metadata:" header is written only once the first non-null value is
                    // found, so nodes with no values get no header.
                    if (!seenMetadata) {
                        seenMetadata = true;
                        sb.append("Metadata:" + n);
                    }
                    sb.append(indent + String.format("%s: %s", keyname, s) + n);
                }
            }
        }

        return sb.toString();
    }

    class TreeCanvasListener implements CanvasListener {

        /**
         * Shows the editor's context group popup at the mouse position and gives it focus so the
         * keyboard works in it.
         */
        public void popup(MouseEvent event) {
            JPopupMenu popup = getContextGroup().getPopup();
            popup.show(getCanvas().getScrollPane(), event.getX(), event.getY());
            popup.requestFocus();
        }
    }

    // GraphicsEditor
    @Override
    public double getZoomFactor() {
        return getCanvas().getZoomFactor();
    }

    @Override
    public int getEditorWidth() {
        // Editor width and height are measured from the scroll bars of the first view bounds.
        return getHorizontalViewBounds().scrollBar.getWidth();
    }

    @Override
    public int getEditorHeight() {
        return getVerticalViewBounds().scrollBar.getHeight();
    }

    @Override
    public double getHorizontalViewPosition() {
        return getHorizontalViewBounds().getPosition();
    }

    @Override
    public double getVerticalViewPosition() {
        return getVerticalViewBounds().getPosition();
    }

    @Override
    public int getScrollPaneWidth() {
        return getCanvas().getScrollPane().getWidth();
    }

    @Override
    public double getExtraPaddingFactor() {
        return .5;
    }

    public GraphicsEditor getGraphicsEditor() {
        return this;
    }

    public ViewBounds getHorizontalViewBounds() {
        // Uses the first horizontal ViewBounds of the scroll pane. The vertical getter below does
        // the same.
        return getCanvas().getScrollPane().getHorizontalViewBounds().get(0);
    }

    public ViewBounds getVerticalViewBounds() {
        return getCanvas().getScrollPane().getVerticalViewBounds().get(0);
    }

    protected int getViewportHeight() {
        return getCanvas().getScrollPane().getViewport().getHeight();
    }

    protected int getViewportWidth() {
        return getCanvas().getScrollPane().getViewport().getWidth();
    }

    public boolean isInteractiveSvg() {
        return false;
    }

    public void updateTreeBoundingBox(Rectangle2D bounds) {
        // Lets callers widen or replace the area the TreeNode reports, passed straight through.
        treeNode.updateBoundingBox(bounds);
    }

    @Override
    public double getExtraTooltipPadding() {
        return 0;
    }

    @Override
    public boolean includeScaleNode() {
        return true;
    }

    @Override
    public boolean includeLegendNode() {
        return true;
    }

    @Override
    public boolean includeMinimapNode() {
        return true;
    }

    @Override
    public void setHorizontalViewBoundsPosition(double position) {
        getHorizontalViewBounds().setPosition(position);
    }

    @Override
    public void setVerticalViewBoundsPosition(double position) {
        getVerticalViewBounds().setPosition(position);
    }

    @Override
    public void addLegendSvg(String category, String svg) {
        // SVG legend and scale bar output are not supported by this editor, and both methods
        // throw.
        throw new UnsupportedOperationException("addLegendSvg");

    }

    @Override
    public void setScaleBarSvg(String svg) {
        throw new UnsupportedOperationException("addScaleBarSvg");
    }

    // EditorGroup
    @Override
    public void setMouseMode(MouseMode mm) {
        // Registers the mode with this editor as its own group.
        super.setMouseMode(this, mm);

    }

}
