/*
 * Holds the secondary-structure side panel's two settings, whether the view follows the structure
 * selection and which layout strategy is chosen, and stores them in a State under the two UKEY
 * keys. Each setter fires a model-changed event only when the value really changes. loadModel and
 * setToFactory change both fields with events suppressed and then fire a single event at the end.
 * resetLayout uses the current strategy to store null layout info on the editor model's drawing
 * structure.
 */
package com.zalvevio.rna.editors.rnasecondary.drawing;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.rna.editors.rnasecondary.RnaSecondaryStructureEditorModel;
import com.zalvevio.rna.editors.rnasecondary.layout.RnaSecondaryStructureLayoutStrategy;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;

public class RnaSecondaryStructureSidePanelModel extends SidePanelModel {

    private static final String UKEY_FOLLOW_STRUCTURE_SELECTION = "followStructureSelection";
    private static final String UKEY_LAYOUT_STRATEGY = "layoutStrategy";

    private final RnaSecondaryStructureEditorModel editorModel;
    private boolean followStructureSelection;
    private RnaSecondaryStructureLayoutStrategy layoutStrategy;
    /**
     * While true, fireModelChanged drops events, so a bulk update produces one notification
     * instead of one per field.
     */
    private boolean suppressEvents = false;

    public RnaSecondaryStructureSidePanelModel(RnaSecondaryStructureEditorModel editorModel) {
        super("Secondary structure");
        this.editorModel = editorModel;
        followStructureSelection = true;
        layoutStrategy = RnaSecondaryStructureLayoutStrategy.DEFAULT;
    }

    @Override
    protected void fireModelChanged() {
        if (!suppressEvents) {
            super.fireModelChanged();
        }
    }

    protected void loadModel(State model) {
        suppressEvents = true;
        // The current value is the default, so a state without this key keeps the existing
        // setting.
        followStructureSelection = model.get(UKEY_FOLLOW_STRUCTURE_SELECTION, Boolean.class, followStructureSelection);

        final String strategyId = model.get(UKEY_LAYOUT_STRATEGY, String.class);
        // A state without a strategy id leaves the current strategy unchanged.
        if (strategyId != null) {
            layoutStrategy = RnaSecondaryStructureLayoutStrategy.findById(strategyId);
        }

        // Must be cleared before the call below, or that final event would be swallowed too.
        suppressEvents = false;
        fireModelChanged();
    }

    protected State saveModel() {
        State state = new State();
        state.put(UKEY_FOLLOW_STRUCTURE_SELECTION, followStructureSelection);
        // The strategy is saved by id, which loadModel maps back through findById.
        state.put(UKEY_LAYOUT_STRATEGY, layoutStrategy.getId());
        return state;
    }

    @Override
    public String getId() {
        return RnaSecondaryStructureSidePanelModel.class.getSimpleName();
    }

    public RnaSecondaryStructureLayoutStrategy getLayoutStrategy() {
        return layoutStrategy;
    }

    public void setLayoutStrategy(RnaSecondaryStructureLayoutStrategy layoutStrategy) {
        // Compares by reference, so passing the current instance again fires no event.
        if (this.layoutStrategy == layoutStrategy) {
            return;
        }

        this.layoutStrategy = layoutStrategy;
        fireModelChanged();
    }

    public void resetLayout() {
        final RnaSecondaryStructure drawingStructure = editorModel.getDrawingStructure();

        if (drawingStructure != null) {
            // Passes null as the layout info under the current strategy's id; nothing happens when
            // the editor model has no drawing structure.
            drawingStructure.setLayoutInfo(layoutStrategy.getId(), null, editorModel.getApplicationContext());
        }
    }


    public void setFollowStructureSelection(boolean state) {
        if (followStructureSelection == state) {
            return;
        }
        followStructureSelection = state;
        fireModelChanged();
    }

    public boolean getFollowStructureSelection() {
        return followStructureSelection;
    }

    /**
     * Unlike the setters, this fires an event even when both values already equal the defaults.
     */
    public void setToFactory() {
        suppressEvents = true;
        followStructureSelection = true;
        layoutStrategy = RnaSecondaryStructureLayoutStrategy.DEFAULT;
        suppressEvents = false;
        fireModelChanged();
    }
}
