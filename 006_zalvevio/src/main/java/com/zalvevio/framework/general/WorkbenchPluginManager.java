/*
 * Adapts the base plugin manager to the workbench. Bundled workflows are installed into an
 * installed_workflows folder, and installs and uninstalls are reported to usage collection when a
 * collector exists. Plugins are downloaded from a URL into a temporary .cpa file, installed from
 * it, and the file is then removed. The list of available updates leaves out versions the user
 * chose to skip, according to a map in user settings. stepDelay, in milliseconds, paces both the
 * download call and guiDelay.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.TaskMonitor;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.ClcPluginProvider;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.baseimplementation.plugin.DownloadableTool;
import com.zalvevio.framework.action.util.WorkbenchClcPluginProvider;
import com.zalvevio.plugins.manager.components.WBPluginAgreementDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

class WorkbenchPluginManager extends BasePluginManager {

    /**
     * Uses the plugin-manager logger shared through ClcLogger, not a logger created for this
     * class.
     */
    private static final Logger LOGGER = ClcLogger.PluginManager;
    private final WorkbenchManager manager;
    /**
     * Name of the folder, created under the install directory, that holds workflows installed from
     * plugins.
     */
    private static final String WORKFLOWS_SUBFOLDER = "installed_workflows";
    /**
     * Pause in milliseconds. It is passed to DownloadableTool.download and also slept in guiDelay,
     * so changing it changes both.
     */
    private int stepDelay = 200;

    WorkbenchPluginManager(WorkbenchManager appContext) {
        super(appContext);
        this.manager = appContext;
        // Replaces the agreement delegate with the workbench one. This happens after
        // super(appContext) has run, so it overrides whatever the base constructor set.
        this.agreementDelegate = new WBPluginAgreementDelegate();
    }

    /**
     * Installs a workflow bundled in a plugin
     *
     */
    @Override
    protected void installWorkflow(File file, File installDir) {
        // Stays null unless the workflow file carries bundled data. In that case the default
        // persistence model is handed over as the place to put that data.
        PersistenceContainer bundledDataContainer = null;
        if (WorkflowBaseTool.hasBundledData(file)) {
            bundledDataContainer = PersistenceModelManager.getInstance().getDefaultPersistenceModel();
        }

        WorkflowManager workflowManager = manager.getWorkflowManager();
        File targetDir = new File(installDir, WORKFLOWS_SUBFOLDER);
        // mkdir creates only the last folder level, so installDir must already exist. If the
        // folder is already present, the call leaves it alone and installation continues.
        targetDir.mkdir();
        // Passes NullActivity, so progress from installing the workflow is not reported to any
        // monitor.
        workflowManager.installPluginWorkflow(file, NullActivity.INSTANCE, bundledDataContainer, targetDir);
    }

    @Override
    protected void installationStarted(InstallableDescriptor descriptor, BasicDescriptor.INSTALLABLE_TYPES type) {
        // manager comes straight from the constructor argument, and the usage collector may also
        // be absent. When either is null the install event is simply not recorded.
        if (manager != null) {
            UsageInformationCollector usageInformationCollector = manager.getUsageInformationCollector();
            if (usageInformationCollector != null) {
                usageInformationCollector.pluginInstalled(descriptor, type);
            }
        }
    }

    @Override
    protected void uninstallationStarted(InstallableDescriptor descriptor, BasicDescriptor.INSTALLABLE_TYPES type) {
        // Mirrors installationStarted, but reports pluginUninstalled instead.
        if (manager != null) {
            UsageInformationCollector usageInformationCollector = manager.getUsageInformationCollector();
            if (usageInformationCollector != null) {
                usageInformationCollector.pluginUninstalled(descriptor, type);
            }
        }
    }

    /**
     * This method downloads the specified DowNloadable, by first connecting to the URL, and then downloading the
     * plugin, all the time reporting on the current status. Status messages are updated through this method
     */
    @Override
    public void installFromUrl(Downloadable d, TaskMonitor monitor) throws Exception {

        // The sub task is started with a step count of 0, and later progress is reported through
        // step messages and the download call.
        monitor.startSubTask("Downloading " + d.getName(), 0);
        monitor.step("Connecting to the web server...");
        // The temporary name is the current time in milliseconds with a .cpa suffix, placed in the
        // plugin temp location, so each download gets its own file name.
        File tmpFile = new File(getPluginTmpLocation() + fs + System.currentTimeMillis() + ".cpa");

        String url = d.getFileUrl().toString();
        LOGGER.info("Downloading from: " + url.toString());

        // When download returns false, the method returns right away: nothing is installed and no
        // completion message is logged.
        if (!DownloadableTool.download(d, monitor, tmpFile, stepDelay)) {
            return;
        }

        // A downloadable that is not a plugin is still downloaded, but is then only deleted, never
        // installed.
        if (d.isPlugin()) {
            installPluginFromFile(tmpFile, monitor);
        }

        tmpFile.delete();
        LOGGER.info("Plugin manager install routine done...");

    }

    @Override
    public List<Downloadable> getAvailableUpdates(boolean includeSkippedUpdates) {

        List<Downloadable> updates = new ArrayList<Downloadable>();
        @SuppressWarnings("unchecked")
        HashMap<String, Object> skippedUpdates = null;
        try {
            // A missing map or a failed read is logged and then handled as an empty map below, so
            // no update is treated as skipped.
            skippedUpdates = (HashMap) manager.getUserSettingsManager().getObject("SkippedUpdatesMap");
        } catch (Exception e) {
            LOGGER.warn("", e);
        }
        if (skippedUpdates == null) {
            skippedUpdates = new HashMap<String, Object>();
        }

        List<InstallableDescriptor> plugins = getInstalledPlugins();
        Iterator<InstallableDescriptor> it = plugins.iterator();
        while (it.hasNext()) {
            InstallableDescriptor plugin = it.next();
            if (plugin.isUpdateAvailable()) {
                Downloadable update = plugin.getUpdate();
                boolean skip = false;
                // An update is skipped only when the stored entry for its id is a Version and the
                // update is not newer. For example, skipped 2.1 with update 2.1 means skip, while
                // update 2.2 is offered. A non-Version entry or a failed comparison leaves the
                // update offered.
                if (skippedUpdates.containsKey(update.getId())) {
                    Object obj = skippedUpdates.get(update.getId());
                    if (obj instanceof Version) {
                        try {
                            Version skippedVersion = (Version) obj;
                            if (!update.getVersion().greaterThan(skippedVersion)) {
                                skip = true;
                            }
                        } catch (Exception e) {
                            // on failure the update is not skipped
                        }
                    }
                }
                // When includeSkippedUpdates is true, skipped updates are returned as well, and
                // the skip is not logged.
                if (skip && !includeSkippedUpdates) {
                    LOGGER.info(" - Skipping update: " + update.getId() + " " + update.getVersion());
                } else {
                    // Two installed plugins that report equal updates produce a single list entry,
                    // since contains compares with equals.
                    if (!updates.contains(update)) {
                        updates.add(update);
                    }
                }
            }
        }
        return updates;

    }

    @Override
    public ClcPluginProvider getClcPluginProvider() {
        // Builds a new provider on every call, each wrapping this manager and the workbench
        // manager.
        return new WorkbenchClcPluginProvider(this, this.manager);
    }

    @Override
    protected void guiDelay() {
        // Adds a sleep of stepDelay milliseconds after the base delay. Any exception, including
        // interruption, is ignored and the method simply returns.
        super.guiDelay();
        try {
            Thread.sleep(stepDelay);
        } catch (Exception e) {
        }
    }

}
