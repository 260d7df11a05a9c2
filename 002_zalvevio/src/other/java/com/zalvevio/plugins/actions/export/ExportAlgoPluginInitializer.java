/*
 * Creates and registers one ExportAlgoAction per export plugin, keyed by the plugin's class key.
 * init builds the key map, looks up the selector action, and creates a workflow group only when a
 * license feature is present. It then subscribes to the plugin manager and replays every known
 * plugin through pluginAdded. A plugin whose class key is already registered is ignored, so each
 * key yields exactly one action.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.io.ExportPluginManagerListener;
import com.zalvevio.api.free.workbench.DefaultWorkflowActionGroup;
import com.zalvevio.api.free.workbench.PluginInitializer;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowActionFacade;

import java.util.HashMap;

/**
 * A plugin initializer to create export actions.
 */
public class ExportAlgoPluginInitializer extends PluginInitializer implements ExportPluginManagerListener {

    public static final String PLUGIN_GROUP = "free";
    private ExportAlgoSelectorAction selectorAction;
    private ExportWorkflowGroup workflowGroup;
    private HashMap<String, ExportAlgoAction> actionsByKey;

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.genomics.actions.export.ExportAlgoPluginInitializer";
    }

    @Override
    protected void init(WorkbenchManager wbm) {
        ExportPluginManager exportPluginManager = getManager().getExportPluginManager();
        actionsByKey = new HashMap<String, ExportAlgoAction>();
        selectorAction = (ExportAlgoSelectorAction) wbm.getActionManager().getAction("exportv2_action");
        if(wbm.getLicenseManager().checkFeature("progene")) {
            workflowGroup = new ExportWorkflowGroup();
            WorkflowActionFacade.getInstance().registerWorkflowActionGroup(workflowGroup);
        }
        // The listener is added before replaying existing plugins. A plugin reported both ways
        // still gets a single action because of the key check.
        exportPluginManager.addListener(this);
        for(ExportPlugin exp : exportPluginManager.getAllExportPlugins()) {
            pluginAdded(exp);
        }
    }
    @Override
    public void pluginAdded(ExportPlugin exp) {
        if(actionsByKey.get(exp.getClassKey()) == null) {
            ExportAlgoAction exportAlgoAction = new ExportAlgoAction(exp);
            exportAlgoAction.init(getManager());
            getManager().getActionManager().registerAction(exportAlgoAction);
            actionsByKey.put(exp.getClassKey(), exportAlgoAction);
            selectorAction.registerAction(exp, exportAlgoAction);
            // Only plugins that do not need the event dispatch thread join the workflow group, and
            // only when that group was created.
            if(!exp.exportOnEventDispatchThread() && workflowGroup != null) {
                workflowGroup.put(exportAlgoAction);
            }
        }
    }

    @Override
    public void pluginRemoved(String classKey) {
    }

    /**
     * Workflow action group titled "Export", placed at menu location 500.
     */
    private static class ExportWorkflowGroup extends DefaultWorkflowActionGroup {
        public ExportWorkflowGroup() {
            super("Export");
        }
        @Override
        public int getPreferredMenuLocation() {
            return 500;
        }
    }

}
