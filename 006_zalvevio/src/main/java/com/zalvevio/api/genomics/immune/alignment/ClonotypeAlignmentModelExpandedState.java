package com.zalvevio.api.genomics.immune.alignment;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.genomics.base.immune.alignment.editor.ClonotypeAlignmentEditorModel;

import java.util.List;

/**
 * Wrapper for keeping track of the expanded state of a model in a clonotype alignment
 * 
 */
public class ClonotypeAlignmentModelExpandedState {

    private final SidePanelModel model;
    private final boolean isExpanded;



    /**
     * Snapshot taken now; later expand or collapse changes to the model are not reflected in this
     * object.
     */
    ClonotypeAlignmentModelExpandedState(SidePanelModel model)
    {
        this.model = model;
        this.isExpanded = model.getExpanded();
    }


    private void setToState()
    {
        model.setExpanded(isExpanded);
    }


    /**Get the expanded state of all nonclonotype models in a given editor model
     *
     * @param editorModel The editor model to query
     * @return The expanded state of all nonclonotype models in a given editor model
     */
    public static List<ClonotypeAlignmentModelExpandedState> getModelsExpandState(ClonotypeAlignmentEditorModel editorModel)
    {
        // Stream.toList gives an unmodifiable list, in the order of getNonClonotypeModels.
        return editorModel
                .getNonClonotypeModels()
                        .stream()
                .map(ClonotypeAlignmentModelExpandedState::new)
                .toList();
    }


    /** Restore expanded state to models  previously saved
     *
     * @param states The previous state
     * @see #getModelsExpandState(ClonotypeAlignmentEditorModel)
     */
    public static void setModelsExpandToState(List<ClonotypeAlignmentModelExpandedState> states)
    {
        // An empty list does nothing. Models are restored even if they have since left the editor.
        for (ClonotypeAlignmentModelExpandedState state : states)
        {
            state.setToState();
        }
    }

}
