/*
 * Creates and registers one ExportAlgoAction per export plugin, both for plugins present at start
 * and for those the export plugin manager reports later. Each new plugin class key gets an action
 * that is initialized, registered with the action manager and added to the export selector action.
 * It is also put in a workflow "Export" group when that group exists and the plugin does not need
 * the event dispatch thread. That group is only created when the "progene" license feature check
 * passes.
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
import java.util.List;

public class ExportAlgoPluginInitializer extends PluginInitializer implements ExportPluginManagerListener {

    public static final String PLUGIN_GROUP = "free";
    private ExportAlgoSelectorAction selectorAction;
    private WorkflowExportActionGroup wfActionGroup;
    /**
     * Maps plugin class keys to their actions so a plugin announced twice gets only one action.
     */
    private HashMap<String, ExportAlgoAction> exporters;
    public static final int EXPORT_ACTION_GROUP_PREFERRED_LOCATION = 500;


    @Override
    public double getVersion() {
        return 1.0;
    }


    @Override
    public String getClassKey() {
        return "com.zalvevio.genomics.actions.export.ExportAlgoPluginInitializer";
    }

    @Override
    protected void init(WorkbenchManager manager) {

        ExportPluginManager epm = getManager().getExportPluginManager();
        exporters = new HashMap<String, ExportAlgoAction>();

        selectorAction = (ExportAlgoSelectorAction) manager.getActionManager().getAction("exportv2_action");

        if (manager.getLicenseManager().checkFeature("progene")) {
            wfActionGroup = new WorkflowExportActionGroup();
            WorkflowActionFacade.getInstance().registerWorkflowActionGroup(wfActionGroup);
        }

        // The listener is added before existing plugins are replayed; a plugin seen both ways is
        // skipped by the key check in pluginAdded.
        epm.addListener(this);
        List<ExportPlugin> exportPlugins = epm.getAllExportPlugins();
        for (ExportPlugin exportPlugin : exportPlugins) {
            pluginAdded(exportPlugin);
        }
    }

    @Override
    public void pluginAdded(ExportPlugin plugin) {
        if (exporters.get(plugin.getClassKey()) == null) {

            ExportAlgoAction exportPluginAction = new ExportAlgoAction(plugin);
            exportPluginAction.init(getManager());

            // Put in the action manager
            getManager().getActionManager().registerAction(exportPluginAction);

            // remember
            exporters.put(plugin.getClassKey(), exportPluginAction);
            //Add this plugins new action
            selectorAction.addExportPlugin(plugin, exportPluginAction);
            // Only plugins that can export off the event dispatch thread go into the workflow
            // group, and only if the license check created it.
            if (!plugin.exportOnEventDispatchThread() && wfActionGroup != null)
            {
                wfActionGroup.add(exportPluginAction);
            }

        }
    }


    @Override
    public void pluginRemoved(String pluginId) {
    }

    private static class WorkflowExportActionGroup extends DefaultWorkflowActionGroup {

        public WorkflowExportActionGroup() {
            super("Export");
        }

        @Override
        public int getPreferredMenuLocation() {
            return EXPORT_ACTION_GROUP_PREFERRED_LOCATION;
        }

    }
}
