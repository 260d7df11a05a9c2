/*
 * Resolves plugins for workflow elements and algorithms by asking the workbench's ActionManager
 * for actions. Element lookups use the element's class key directly as the action id. Algorithm
 * lookups first translate the algorithm's class key into an action class key through a static map
 * filled lazily from the AlgoActions. getAlgo builds on the element lookup and returns a new
 * algorithm created by the found AlgoAction.
 */
package com.zalvevio.framework.action.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Overwrites the generic {@link BasePluginManager.BaseClcPluginProvider BaseClcPluginProvider} to find 
 * matching actions for {@link Algo}s run.
 * Actions are found by first searching ActionManager for a matching algo.
 */
public class WorkbenchClcPluginProvider extends BasePluginManager.BaseClcPluginProvider {
    private WorkbenchManager manager;
    /**
     * Static, so it is shared by every provider instance and filled through whichever instance's
     * manager first builds it.
     */
    private static final Map<String, String> ALGO_KEY_TO_ACTION_ID = new HashMap<String, String>();
    
    /**
     * Constructor. 
     * @param pluginManager
     * @param manager
     */
    public WorkbenchClcPluginProvider(PluginManager pluginManager, WorkbenchManager manager) {
        super(pluginManager);
        this.manager = manager;
    }
    
    /**
     * @see com.zalvevio.api.base.plugin.ClcPluginProvider#getClcPlugin(com.zalvevio.api.base.workflow.WorkflowElement)
     */
    @Override
    public ClcPlugin getClcPlugin(WorkflowElement element) {
        // A null element or an empty class key fails at once with IllegalArgumentException instead
        // of reaching the ActionManager.
        if (element == null) {
            throw new IllegalArgumentException("Element cannot be null");
        }
        String classKey = element.getClassKey();
        if (Null.isEmpty(classKey)) {
            throw new IllegalArgumentException("Null or empty classkey is not permitted - on " + element.getName());
        }
        return getClcPlugin(classKey);
    }
    
    /**
     * @see com.zalvevio.api.base.plugin.ClcPluginProvider#getClcPlugin(com.zalvevio.api.base.algorithm.Algo)
     */
    @Override
    public ClcPlugin getClcPlugin(Algo algo) {
        initializeActionMap();
        // Example: if an AlgoAction with key B creates an algorithm with key A, the map holds A to
        // B, so an algorithm with key A resolves to action B; keys not in the map give null.
        String actionId = ALGO_KEY_TO_ACTION_ID.get(algo.getClassKey());
        if (actionId == null) {
            return null;
        }
        return getClcPlugin(actionId);
    }
    
    private ClcPlugin getClcPlugin(String actionId) {
        // Both public lookups end here, so a provider built with a null manager fails with
        // IllegalStateException on first use.
        if (manager == null) {
            throw new IllegalStateException("Provider not properly initializer. Manager cannot be null.");
        }
        ActionManager actionManager = manager.getActionManager();
        ClcAction action = actionManager.getAction(actionId);
        return action;
    }

    private synchronized void initializeActionMap() {
        // A non-empty map counts as already built; if no action is an AlgoAction the map stays
        // empty and the full scan runs again on the next call.
        if (ALGO_KEY_TO_ACTION_ID.size() > 0) {
            return;
        }
        ActionManager actionManager = manager.getActionManager();
        for (ClcAction action : actionManager.getAllActions()) {
            if (action instanceof AlgoAction) {
                // Each AlgoAction creates an algorithm only to read its class key; a later action
                // with the same algorithm key overwrites the earlier entry.
                Algo algo = ((AlgoAction) action).createAlgo();
                ALGO_KEY_TO_ACTION_ID.put(algo.getClassKey(), action.getClassKey());
            }
        }
    }

    /**
     * @see com.zalvevio.api.base.plugin.ClcPluginProvider#getAlgo(com.zalvevio.api.base.workflow.WorkflowElement)
     */
    @Override
    public Algo getAlgo(WorkflowElement element) {
        ClcPlugin clcPlugin = getClcPlugin(element);
        // A lookup that finds no action, or finds one that is not an AlgoAction, gives null rather
        // than an error.
        if (clcPlugin != null && clcPlugin instanceof AlgoAction) {
            return ((AlgoAction) clcPlugin).createAlgo();
        }
        return null;
    }
}
