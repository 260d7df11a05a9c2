/*
 * Supplies the alignment actions through the facade API. When a workbench is running it returns
 * the instances registered with its action manager; otherwise it builds new ones. The action
 * manager is captured once, in the constructor.
 */
package com.zalvevio.wb.actions.alignment;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.api.wb.actions.alignment.AlignmentActionFacade;

import java.util.List;

public class AlignmentActionFacadeImpl extends AlignmentActionFacade {

    private final ActionManager actionManager;

    public AlignmentActionFacadeImpl() {
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        // With no shared workbench manager, actionManager stays null and both getters below create
        // new actions instead of looking them up.
        if (manager == null) {
            actionManager = null;
        } else {
            actionManager = manager.getActionManager();
        }
    }

    @Override
    public AlgoAction getAlignmentAction() {
        ClcAction action;
        if (actionManager == null) {
            action = new AlignmentAction();
        } else {
            // Looks up the registered action by its class key. The cast assumes that registration
            // is an AlgoAction.
            action = actionManager.getAction(AlgoActionFacade.ALIGNMENT);
        }
        return (AlgoAction)action;
    }

    @Override
    public AlgoAction getAlignmentOfKnownInputAction(List<? extends SequenceSource> input, HistoryEntryEnricher enricher) {
        AlignmentOfKnownInputAction action;
        if (actionManager == null) {
            action = new AlignmentOfKnownInputAction();
        } else {
            // The registered instance is shared. setInput adds to its list, and that list is only
            // cleared after a run, so every call feeds the same object.
            action = (AlignmentOfKnownInputAction) actionManager.getAction(AlgoActionFacade.ALIGNMENT_OF_KNOWN_INPUT);
        }
        action.setInput(input);
        action.setHistoryEntryEnricher(enricher);
        return action;
    }

    /**
     * Exposes the shared parameter-step prepender so other wizards can include the same alignment
     * settings.
     */
    public WizardPrepender getAlignmentWizardPrepender() {
        return AlignmentAction.WIZARD_PREPENDER;
    }
}
