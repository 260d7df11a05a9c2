/*
 * Shows a gel for either a Gelable or a sequence list; for a list it builds a gel on the spot with
 * FreeRestrictionSitesAlgorithm and builds it again whenever the list's sequences change. The
 * drawing is a single GelRootNode on the canvas, thrown away and rebuilt by createRootNode
 * whenever the gel, the sequence list or the gel side panel model changes, while the current
 * vertical scale is kept. Two side panels, gel options and text layout, drive the drawing, and
 * both are saved into and loaded from the editor state under their own keys. Right-clicks on lanes
 * fill a named action group with the editor and lane before its popup is shown.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelEvent;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gelable;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutView;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.DefaultGraphicsEditorModel;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.FreeRestrictionSitesAlgorithm;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The editor that displays a gel
 */
public class GelEditor extends AbstractGraphicsEditor<GraphicsEditorModel> {

    public static final String PLUGIN_GROUP = "progene";

    /** The gel to show */
    private Gelable gel;

    /** If a normal SequenceList is used, a gel is created at instant and stored
     * in the gel variable above. This variable is then non-null too. */
    private SequenceList sequenceList = null;

    /** Default lane width (in pixels) (standard(ish)) */
    private final float laneWidth = 30.0f;

    /** Root node. Keep track of this so that the height of the canvas can be adjusted */
    private GelRootNode rootNode;

    /** Text layout model containing info on how to render the sequence */
    private TextLayoutModel textLayoutModel;

    /** Gel side panel model */
    private GelSidePanelModel gelModel;

    /** View of model */
    private GelSidePanelView gelView;

    /** The listener used to listen for changes in the sequence list */
    private ObjectListener sequenceListListener;

    /**
     * Replaced in redoGel each time a new gel is built, so cleanupInner always removes the
     * listener attached to the current gel.
     */
    private ObjectListener gelListener;

    /** Key for the text layout settings */
    private static final String UKEY_TEXT_LAYOUT = "TextLayout";

    /** Key for the gel options */
    private static final String UKEY_GEL_OPTIONS = "gelOptions";

    /**
     * validateInit refuses a sequence list holding any sequence longer than this many nucleotides.
     */
    private static final int MAX_SEQUENCE_LENGTH = 15000000;

    /**
     * Package access so GelChildNode and the other gel nodes can read the side panel settings.
     */
    GelSidePanelModel getModel() {
        return gelModel;
    }

    public boolean isDefaultEditor() {
        return false;
    }

    /**
     * Removes both listeners first, so events from the gel or list can no longer trigger a rebuild
     * during teardown, then clears the lane actions' context and cleans up the root node. Each
     * step is guarded because initialisation may have stopped early and left fields null.
     */
    protected void cleanupInner() {
        super.cleanupInner();

        if (this.gel != null && gelListener != null) {
            this.gel.removeListener(gelListener);
        }

        if (this.sequenceList != null && this.sequenceListListener != null) {
            this.sequenceList.removeListener(sequenceListListener);
        }

        if (getManager() != null) {
            cleanupLaneContext(getLaneActionGroup());
        }

        if (this.rootNode != null) {
            this.rootNode.cleanup();
        }
    }

    @Override
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] models) {
        // Only sequence lists are checked; a Gelable always passes. The list size is checked
        // before any sequence is read, and the loop stops with an error view at the first sequence
        // over the length limit.
        if (models[0] instanceof SequenceList) {
            SequenceList list = (SequenceList) models[0];

            if (EditorThresholds.TOO_MANY_CHILDREN < list.size()) {
                setErrorView("Cannot produce gel for more than " + EditorThresholds.TOO_MANY_CHILDREN + " sequences.");

                return false;
            }

            Iterator<Sequence> iterator = list.getSequenceIterator();

            while (iterator.hasNext()) {
                int length = iterator.next().getLength();

                if (length > MAX_SEQUENCE_LENGTH) {
                    setErrorView(
                        "Cannot produce gel for sequences longer than " +
                        MAX_SEQUENCE_LENGTH + " nucleotides.");

                    return false;
                }
            }
        }

        return true;
    }

    protected void initGraphicsEditorInstance(WorkbenchManager manager,
        ClcObject[] models, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, models, workspace);

        // Lets the canvas stretch vertically, which doZoom relies on when it scales the root node
        // to the visible height.
        getCanvas().setStretchMode(ClcCanvas.STRETCH_Y);

        ClcObject object = models[0];

        // Any input that is not a Gelable is treated as a SequenceList, matching the two types
        // that canEdit accepts.
        if (Gelable.class.isAssignableFrom(object.getClass())) {
            gel = (Gelable) object;
        }
        else {
            this.sequenceList = (SequenceList) object;

            // Returns before any gel, listener or side panel model is set up, so the fields set
            // below stay null for an empty list.
            if (sequenceList.size() == 0) {
                setErrorView(
                    "Cannot show gel for empty sequence list. Please close this view.");

                return;
            }

            // Add listener to the sequence list. Implicitly update the gel also should the
            // sequences change.
            sequenceListListener = new ObjectListener() {
                    public void eventOccurred(ObjectEvent e) {
                        if (e instanceof SequenceListEvent) {
                            redoGel();
                        }
                        else {
                            createRootNode(false);
                        }
                    }
                };
            sequenceList.addListener(sequenceListListener);

            gel = createInstantGel((SequenceList) object);
        }

        // Text layout model
        textLayoutModel = new TextLayoutModel();

        // Gel side panel
        gelModel = new GelSidePanelModel(manager);
        gelModel.setExpanded(true);
        gelView = new GelSidePanelView(gelModel, this);
        addSidePanelView(gelView);

        addSidePanelView(new TextLayoutView(textLayoutModel));

        // Rebuild the root node whenever the gel changes
        gelListener = new ObjectListener() {
                public void eventOccurred(ObjectEvent e) {
                    if (e instanceof GelEvent) {
                        createRootNode(false);
                    }
                }
            };
        gel.addListener(gelListener);

        // The first build passes true for resize; later rebuilds from listeners pass false, while
        // redoGel passes true.
        createRootNode(true);
    }

    /**
     * Detaches the listener from the old gel so that gel's events no longer rebuild this view, and
     * copies its user markers onto the new gel so marker choices survive a change to the
     * sequences.
     */
    private void redoGel() {
        // Hold on to the old user markers before restricting again
        gel.removeListener(gelListener);

        List<Integer> markers = gel.getUserMarkers();
        gel = createInstantGel(sequenceList);
        gel.setUserMarkers(markers);
        
        gelListener = new ObjectListener() {
                public void eventOccurred(ObjectEvent e) {
                    if (e instanceof GelEvent) {
                        createRootNode(false);
                    }
                }
            };
        gel.addListener(gelListener);

        createRootNode(true);
    }

    /**
     * Passes a new empty list as the first argument with the list's sequences; if the computation
     * is interrupted it returns null instead of a gel.
     */
    private Gelable createInstantGel(SequenceList seqlist) {
        try {
            return FreeRestrictionSitesAlgorithm.instantRestrictionMap(
                new ArrayList<>(),
                seqlist.asListOfSequences(), false, manager);
        }
        catch (InterruptedException se) {
            // Interrupted; no gel could be created
            return null;
        }
    }

    /**
     * Keeps the vertical scale of the old root node so a rebuild does not undo a zoom; the first
     * build uses scale 1. The old node is cleaned up before the canvas is emptied and the new node
     * is added.
     */
    private void createRootNode(boolean resize) {
        double scaleY = 1;

        if (rootNode != null) {
            scaleY = rootNode.getScaleY();
        }

        cleanRootNodes();
        getCanvas().removeAllChildren();
        rootNode = new GelRootNode(this, resize);
        getCanvas().addChild(rootNode);
        rootNode.setScale(1, scaleY);
        repaint();
    }

    private void cleanRootNodes() {
        if (rootNode != null) {
            rootNode.cleanup();
        }
    }

    /**
     * Listeners are added once the editor is loaded. A text layout change sets the zoom factor
     * from the chosen font size and resizes the existing root node in place, while a gel option
     * change rebuilds the whole root node.
     */
    public void editorLoaded() {
        super.editorLoaded();

        textLayoutModel.addSidePanelListener(
            new SidePanelListener() {
                public void modelChanged(
                    SidePanelModel model, SidePanelEvent event) {
                    getScrollPane().setZoomFactor(
                        textLayoutModel.getZoomFactorToGetFontSize());
                    rootNode.setSize();
                    revalidate();
                    repaint();
                }
            }, true);

        gelModel.addSidePanelListener(
            new SidePanelListener() {
                public void modelChanged(
                    SidePanelModel model, SidePanelEvent event) {
                    createRootNode(false);
                }
            }, true);

        gelView.updateUI(gelModel);
    }

    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_FIT;
    }

    public float getLaneWidth() {
        return laneWidth;
    }

    public Color getBandColor() {
        return gelModel.getBandColor();
    }

    public Color getLaneColor() {
        return gelModel.getLaneColor();
    }

    public int getSpread() {
        return gelModel.getSpread();
    }

    public Gelable getGel() {
        return gel;
    }

    public TextLayoutModel getTextLayoutModel() {
        return this.textLayoutModel;
    }

    protected void setScales(boolean fromRevalidate) {
    }

    /**
     * A null mode fails both tests, so it returns false; otherwise any zoom mode or the select
     * mode is allowed.
     */
    public boolean canDoMode(MouseMode mode) {
        return (mode != null && (mode.isAnyZoomMode())) ||
               mode == MouseMode.SELECT_MODE;
    }

    /**
     * Accepts exactly one input type, either a Gelable or a NucleotideSequenceList, or a subtype
     * of one.
     */
    public boolean canEdit(Class<?>[] types) {
        return types != null && types.length == 1 &&
               (Gelable.class.isAssignableFrom(types[0]) ||
                NucleotideSequenceList.class.isAssignableFrom(types[0]));
    }

    public String getSideTitle() {
        return getName();
    }

    public String getName() {
        return "Gel";
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/gel");
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.gel.GelEditor";
    }

    /**
     * Stores the text layout and gel options as child states under their two keys; setStateInner
     * reads them back from the same keys.
     */
    protected State getStateInner() {
        State state = super.getStateInner();
        state.put(UKEY_TEXT_LAYOUT, this.textLayoutModel.save());
        state.put(UKEY_GEL_OPTIONS, this.gelModel.save());

        return state;
    }

    protected void setStateInner(State state) {
        super.setStateInner(state);
        this.textLayoutModel.load(state.getChild(UKEY_TEXT_LAYOUT));
        this.gelModel.load(state.getChild(UKEY_GEL_OPTIONS));
    }

    /**
     * gelModel is null until initGraphicsEditorInstance has run, or if it stopped at an empty
     * list, so the factory reset is skipped then.
     */
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();

        if (gelModel != null) {
            gelModel.setToFactory();
        }
    }

    /** Called from a lane node when it is right-clicked on */
    void lanePopup(GelLane lane, MouseEvent e) {
        ActionGroup group = getLaneActionGroup();

        if (group != null) {
            setLaneContext(group, lane);
            // The popup is shown on the scroll pane at the mouse event's coordinates.
            group.getPopup().show(getScrollPane(), e.getX(), e.getY());
        }
    }

    private ActionGroup getLaneActionGroup() {
        return getManager().getActionManager().findActionGroup(
            "GelLaneActionGroup");
    }

    /**
     * Walks the group tree depth first, setting context on child groups before this group's own
     * actions. Every contained action is cast to GelLaneAction, so the group must hold only such
     * actions.
     */
    private void setLaneContext(ActionGroup group, GelLane lane) {
        if (group != null) {
            Iterator<ActionGroup> i = group.getChildGroups().iterator();

            while (i.hasNext()) {
                setLaneContext(i.next(), lane);
            }

            Iterator<ClcAction> i1 = group.getContainedActions().iterator();

            while (i1.hasNext()) {
                ((GelLaneAction) i1.next()).setContext(this, lane);
            }
        }
    }

    /**
     * Same depth-first walk as setLaneContext, calling cleanup on each action so it lets go of the
     * editor and lane it was given.
     */
    private void cleanupLaneContext(ActionGroup group) {
        if (group != null) {
            Iterator<ActionGroup> i = group.getChildGroups().iterator();

            while (i.hasNext()) {
                cleanupLaneContext(i.next());
            }

            Iterator<ClcAction> i1 = group.getContainedActions().iterator();

            while (i1.hasNext()) {
                ((GelLaneAction) i1.next()).cleanup();
            }
        }
    }

    public String getClcHelpId() {
        return "gel_editor";
    }

    /**
     * Only fit-to-view is offered, and doZoom handles only that type.
     */
    public boolean canZoom(ZoomType zoomType) {
        return zoomType == ZoomType.ZOOM_FIT;
    }

    /**
     * Fits the gel to the visible height. The scroll bar height is divided by the zoom factor,
     * then the root node's minY and 15.01 are subtracted, with a floor of 100. Because the nodes
     * draw 100 units per scale step, height / 100 becomes the vertical scale. With a 600 pixel
     * bar, zoom 2 and minY -20: 300 - 20 - 15.01 = 264.99, so the scale is 2.6499. The floor keeps
     * the scale at 1 or more.
     */
    public void doZoom(ZoomType zoomType) {
        if (zoomType == ZoomType.ZOOM_FIT) {
            ViewBounds vb = (ViewBounds) getScrollPane().getVerticalViewBounds().get(0);

            double height = vb.scrollBar.getHeight() /
                            getCanvas().getZoomFactor();
            height += rootNode.getMinY() - 15.01;

            if (height < 100) {
                height = 100;
            }

            rootNode.setScale(1.0, height / 100.0);
            revalidate();
        }
    }

    public int getPreferredLocation() {
        return 25;
    }

    /**
     * Wraps the input objects in the default graphics editor model.
     */
    protected GraphicsEditorModel createEditorModel(ClcObject[] objects) {
        return new DefaultGraphicsEditorModel(objects);
    }
}
