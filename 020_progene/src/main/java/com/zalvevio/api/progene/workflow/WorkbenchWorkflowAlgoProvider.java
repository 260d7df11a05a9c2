package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.publickeys.ActionToCommandTranslationMap;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.progene.base.workflow.WorkflowAlgoProvider;

import java.util.Collection;

/**
 * The Class WorkbenchWorkflowAlgoProvider.
 */
public class WorkbenchWorkflowAlgoProvider implements WorkflowAlgoProvider {

    /** The manager. */
    private final WorkbenchManager manager;

    /**
     * Instantiates a new workbench workflow algo provider.
     *
     * @param manager the manager
     */
    public WorkbenchWorkflowAlgoProvider(final WorkbenchManager manager) {

        // Manager may be null. Both lookups then return null without touching any action.
        this.manager = manager;
    }

    public Algo getAlgo(final WorkflowElement element) {

        if (this.manager == null) {
            return null;
        }

        // Without a class key, the element's command id is used for the lookup instead.
        if (Null.isEmpty(element.getClassKey())) {
            return getAlgoFromAlgoClassKey(element.getCommandId());
        }

        try {

            // Action lookup and algo creation run on the EDT. This thread blocks until the result
            // is available.
            return (Algo) Edt.executeAndWait(() -> {
                String classKey = element.getClassKey();

                final ActionManager actionManager = this.manager.getActionManager();
                final ClcAction algoAction = actionManager.getAction(classKey);
                // Null when the key names no action or names an action that is not an AlgoAction.
                if (algoAction != null && algoAction instanceof AlgoAction) {
                    return ((AlgoAction) algoAction).createAlgo();
                }

                return null;
            });

        } catch (final RuntimeException rte) {
            // Unchecked exceptions propagate unchanged. A checked one trips the assert, and with
            // assertions disabled the method falls through and returns null.
            throw rte;
        } catch (final Exception e) {
            // since this is within the EDT, there should be no checked exceptions in this context
            assert false : e;
        }
        return null;

    }

    public Algo getAlgoFromAlgoClassKey(final String classKey) {
        if ((this.manager == null) || (classKey == null)) {
            return null;
        }

        try {
            return (Algo) Edt.executeAndWait(() -> {
                final ActionManager actionManager = this.manager.getActionManager();

                // The command id is first translated to an action id.
                String actionId = ActionToCommandTranslationMap.getActionForCommandID(classKey);
                if (actionId != null) {
                    // the command id maps to a known action
                    return ((AlgoAction) actionManager.getAction(actionId)).createAlgo();
                } else {
                    // Fallback: every AlgoAction creates an algo only so its class key can be
                    // compared. The first match is returned and the others are discarded, so the
                    // cost grows with the number of actions.
                    Collection<ClcAction> actions = actionManager.getAllActions();
                    // try using class key dispatch
                    for (ClcAction clcAction : actions) {
                        if (clcAction instanceof AlgoAction) {
                            Algo algo = ((AlgoAction) clcAction).createAlgo();
                            // classKey is non-null here because of the check at the top.
                            if (classKey.equals(algo.getClassKey())) {
                                return algo;
                            }
                        }
                    }
                }

                return null;
            });

        } catch (final RuntimeException rte) {
            throw rte;
        } catch (final Exception e) {
            // since this is within the EDT, there should be no checked exceptions in this context
            assert false : e;
        }
        return null;
    }
}
