/*
 * Adapts an AlgoWizardStepModel to AlgoInputSelection by passing through the model's selected
 * objects and whether it knows them. It declares no input channels.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

/**
 * An input-selection backed by an {@link AlgoWizardStepModel}
 */
public class AlgoWizardStepModelAsAlgoInputSelection implements AlgoInputSelection {

    private final AlgoWizardStepModel stepModel;

    public AlgoWizardStepModelAsAlgoInputSelection( AlgoWizardStepModel stepModel ) {
        this.stepModel = stepModel;
    }

    public boolean isInputKnown() {
        return stepModel.knowsSelectedObjects();
    }

    public ClcObject[] getAllInput() {
        return stepModel.getSelectedObjects();
    }

    public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
        return Collections.emptyList();
    }

    /**
     * getInputChannels is empty, so every channel is unknown here and this always throws.
     */
    public ClcObject[] getInputOn( ChannelDescription<? extends ClcObject> inputChannel ) {
        throw new IllegalArgumentException( "Unknown channel " + inputChannel );
    }

}
