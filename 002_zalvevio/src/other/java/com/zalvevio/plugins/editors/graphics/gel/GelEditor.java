/*
 * Shows a gel for either a Gelable object or a sequence list; for a list, the gel is built by the
 * restriction sites algorithm and rebuilt whenever the list's membership changes. Any gel event,
 * and any change in the options side panel, recreates the GelCanvas, carrying over the old
 * vertical scale. Text layout changes only resize. initGraphicsEditorInstance creates the models
 * that editorLoaded later attaches listeners to, so it must run first. Lane popup menus and
 * cleanup walk the GelLaneActionGroup tree recursively.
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
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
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
import com.zalvevio.plugins.actions.RestrictionSitesAlgorithm;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class GelEditor extends AbstractGraphicsEditor {

    public static final String PLUGIN_GROUP = "progene";

    private Gelable gel;
    private SequenceList sequenceList = null;

    private final float laneHeight = 30;

    private GelCanvas canvas;

    private TextLayoutModel textLayout;
    private GelOptionsModel optionsModel;
    @SuppressWarnings({"FieldCanBeLocal"})
    private GelOptionsView optionsView;

    /**
     * Both listeners are held so cleanupInner and regenerateGel can detach exactly the instance
     * that was attached.
     */
    private ObjectListener gelListener;
    private ObjectListener sequenceListener;

    GelOptionsModel getOptionsModel() {
        return optionsModel;
    }

    @Override
    public boolean isDefaultEditor() {
        return false;
    }

    @Override
    protected void cleanupInner() {
        // Each detach is guarded because init can return early for an empty list, leaving gel and
        // both listeners null.
        super.cleanupInner();
        if (gel != null && gelListener != null)
            gel.removeListener(gelListener);

        if (sequenceList != null && sequenceListener != null)
            sequenceList.removeListener(sequenceListener);

        if (getManager() != null)
            cleanupActions(getLaneActionGroup());
        
        if (canvas != null)
            canvas.cleanup();
    }

    @Override
    protected boolean validateInit(WorkbenchManager manager, ClcObject[] objects) {
        // Only sequence lists are size-checked; a list above the threshold gets an error view and
        // init is refused.
        if (objects[0] instanceof SequenceList) {
            SequenceList list = (SequenceList) objects[0];
            if (EditorThresholds.TOO_MANY_CHILDREN < list.size()) {
                setErrorView("Cannot produce gel for more than " + EditorThresholds.TOO_MANY_CHILDREN + " sequences.");
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings({"CastToConcreteClass"})
    @Override
    protected void initGraphicsEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace workspace) {
        super.initGraphicsEditorInstance(manager, objects, workspace);
        getCanvas().setStretchMode(ClcCanvas.STRETCH_Y);
        ClcObject object = objects[0];

        // Anything not Gelable is cast to SequenceList, which canEdit restricts to nucleotide
        // sequence lists.
        if (Gelable.class.isAssignableFrom(object.getClass()))
            gel = (Gelable) object;
        else {
            sequenceList = (SequenceList) object;

            // Returning here leaves textLayout, optionsModel and gelListener null.
            if (sequenceList.size() == 0) {
                setErrorView("Cannot show gel for empty sequence list. Please close this view.");
                return;
            }

            // A SequenceListEvent means the gel itself must be rebuilt from the list; any other
            // list event only redraws the current gel.
            sequenceListener = new ObjectListener() {
                @Override
                public void eventOccurred(ObjectEvent event) {
                    if (event instanceof SequenceListEvent) {
                        regenerateGel();
                    } else rebuildView(false);
                }
            };
            sequenceList.addListener(sequenceListener);
            gel = createGel((SequenceList) object);
        }

        textLayout = new TextLayoutModel();
        optionsModel = new GelOptionsModel(manager);
        optionsModel.setExpanded(true);
        optionsView = new GelOptionsView(optionsModel, this);
        addSidePanelView(optionsView);
        addSidePanelView(new TextLayoutView(textLayout));

        gelListener = new ObjectListener() {
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof GelEvent)
                    rebuildView(false);
            }
        };
        gel.addListener(gelListener);

        // true asks the first canvas to fit.
        rebuildView(true);
    }

    /**
     * Detaches from the old gel before replacing it, copies its user markers onto the new gel, and
     * attaches a fresh listener.
     */
    private void regenerateGel() {
        gel.removeListener(gelListener);
        List userMarkers = gel.getUserMarkers();
        gel = createGel(sequenceList);
        gel.setUserMarkers(userMarkers);
        gelListener = new GelEventListener();
        gel.addListener(gelListener);
        rebuildView(true);
    }

    @SuppressWarnings({"CastToConcreteClass"})
    private Gelable createGel(SequenceList list) {
        try {
            // Passes a new empty list and false as the other arguments; an InterruptedException is
            // swallowed and null is returned.
            return RestrictionSitesAlgorithm.buildRestrictionMap(new ArrayList(), list.asListOfSequences(), false, manager);
        } catch (InterruptedException ex) {
        }
        return null;
    }

    /**
     * The old canvas's vertical scale is read before it is disposed so the new canvas keeps the
     * user's vertical zoom; with no canvas yet it starts at 1.
     */
    private void rebuildView(boolean fit) {
        double scaleY = 1;
        if (canvas != null)
            scaleY = canvas.getScaleY();
        disposeView();

        // Removing all children before adding the new canvas keeps exactly one GelCanvas on the
        // editor canvas.
        getCanvas().removeAllChildren();

        canvas = new GelCanvas(this, fit);
        getCanvas().addChild(canvas);
        canvas.setScale(1, scaleY);
        repaint();
    }

    private void disposeView() {
        if (canvas != null)
            canvas.cleanup();
    }

    @Override
    public void editorLoaded() {
        super.editorLoaded();

        // A font size change is turned into a zoom factor and the canvas is resized in place
        // rather than rebuilt.
        textLayout.addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                getScrollPane().setZoomFactor(textLayout.getZoomFactorToGetFontSize());
                canvas.setSize();
                GelEditor.this.revalidate();
                GelEditor.this.repaint();
            }
        }, true);

        // Any options change rebuilds the whole canvas without refitting.
        optionsModel.addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                rebuildView(false);
            }
        }, true);
        optionsView.updateUI(optionsModel);
    }

    @Override
    protected ZoomType getInitialZoom() {
        return ZoomType.ZOOM_FIT;
    }

    public float getLaneHeight() {
        return laneHeight;
    }

    public Color getBackgroundColor() {
        return optionsModel.getBackgroundColor();
    }

    public Color getLaneColor() {
        return optionsModel.getLaneColor();
    }

    public int getLaneSpacing() {
        return optionsModel.getLaneSpacing();
    }

    public Gelable getGel() {
        return gel;
    }

    public TextLayoutModel getTextLayoutModel() {
        return textLayout;
    }

    protected void setScales(boolean fit) {
    }

    public boolean canDoMode(MouseMode mode) {
        // Evaluates as (non-null and any zoom mode) or select mode.
        return mode != null && mode.isAnyZoomMode() || mode == MouseMode.SELECT_MODE;
    }

    public boolean canEdit(Class<?>[] types) {
        // Accepts exactly one type that is Gelable or a NucleotideSequenceList subtype.
        return types != null && types.length == 1 && (Gelable.class.isAssignableFrom(types[0])
                || NucleotideSequenceList.class.isAssignableFrom(types[0]));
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
        return 1;
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.editors.graphics.gel.GelEditor";
    }

    public State getState() {
        State state = super.getState();
        // The keys "TextLayout" and "gelOptions" must match those read in setState.
        state.put("TextLayout", textLayout.save());
        state.put("gelOptions", optionsModel.save());
        return state;
    }

    public void setState(State state) {
        super.setState(state);
        textLayout.load(state.getChild("TextLayout"));
        optionsModel.load(state.getChild("gelOptions"));
    }

    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();
        // optionsModel is null until initGraphicsEditorInstance creates it, and stays null for an
        // empty list.
        if (optionsModel != null) {
            optionsModel.resetToDefaults();
        }
    }

    void showLaneMenu(GelLane lane, MouseEvent event) {
        // Every action in the group tree is run with the clicked lane before the popup appears at
        // the mouse point in scroll pane coordinates.
        ActionGroup group = getLaneActionGroup();
        if (group != null) {
            applyLaneActions(group, lane);
            group.getPopup().show(getScrollPane(), event.getX(), event.getY());
        }
    }

    private ActionGroup getLaneActionGroup() {
        return getManager().getActionManager().findActionGroup(GelLaneActionGroup.ID);
    }

    private void applyLaneActions(ActionGroup group, GelLane lane) {
        if (group != null) {
            // The raw casts require every contained action to implement GelLaneAction; any other
            // action makes the loop throw ClassCastException.
            for (ActionGroup g : (List<ActionGroup>) (List) group.getChildGroups())
                applyLaneActions(g, lane);

            for (GelLaneAction action : (List<GelLaneAction>) (List) group.getContainedActions())
                action.perform(this, lane);
        }
    }

    /**
     * Walks the same tree as applyLaneActions, child groups first, then the group's own actions.
     */
    private void cleanupActions(ActionGroup group) {
        if (group != null) {
            for (ActionGroup g : (List<ActionGroup>) (List) group.getChildGroups())
                cleanupActions(g);

            for (GelLaneAction action : (List<GelLaneAction>) (List) group.getContainedActions())
                action.cleanup();
        }
    }

    public String getClcHelpId() {
        return "gel_editor";
    }

    public boolean canZoom(ZoomType type) {
        // Only fit zoom is offered, matching doZoom, which handles nothing else.
        return type == ZoomType.ZOOM_FIT;
    }

    public void doZoom(ZoomType type) {
        if (type == ZoomType.ZOOM_FIT) {
            double scrollHeight = ((ViewBounds) getScrollPane().getVerticalViewBounds().get(0)).scrollBar.getHeight();
            // Example: scroll bar height 400 and zoom factor 2 with canvas min y 15.01 give 200,
            // so the scale becomes 2; any result under 100 is raised to 100, so the vertical scale
            // never drops below 1.
            double scaleY = scrollHeight / getCanvas().getZoomFactor() + (canvas.getMinY() - 15.01);
            if (scaleY < 100)
                scaleY = 100;

            canvas.setScale(1, scaleY / 100);
            revalidate();
        }
    }

    @Override
    public int getPreferredLocation() {
        return 25;
    }

    /**
     * Reacts to gel events the same way as the listener created in initGraphicsEditorInstance;
     * regenerateGel attaches this class to each new gel.
     */
    private class GelEventListener implements ObjectListener {
        public void eventOccurred(ObjectEvent event) {
            if (event instanceof GelEvent) {
                rebuildView(false);
            }
        }
    }
}
