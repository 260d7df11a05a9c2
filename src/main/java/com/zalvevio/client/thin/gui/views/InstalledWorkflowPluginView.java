/*
 * A tree item for an installed workflow plugin, labelled with its descriptor's name. Its children
 * are a view of that descriptor and a view of the plugin's new-template command, and each is added
 * only when present.
 */
package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;

/**
 * A tree node for one installed workflow plugin: its descriptor and the command it installed.
 */
public class InstalledWorkflowPluginView extends TreeItem {

    public InstalledWorkflowPluginView(InstalledWorkflowPlugin installedPlugin, ModelTree modelTree) {
        super(SafeHtmlUtils.fromString(nameOf(installedPlugin)));
        // A plugin without a descriptor gets no descriptor child, and its label is empty.
        if (installedPlugin.getWorkflowPluginDescriptor() != null) {
            addItem(new ThinPluginDescriptorView(installedPlugin.getWorkflowPluginDescriptor(), modelTree));
        }
        // Both the command and its new-template command must exist before the reference view is
        // built.
        if (installedPlugin.getInstalledWorkflowCommand() != null
                && installedPlugin.getInstalledWorkflowCommand().getNewTemplateCommand() != null) {
            addItem(new ServerCommandReferenceView(installedPlugin.getInstalledWorkflowCommand().getNewTemplateCommand(), modelTree));
        }
    }

    private static String nameOf(InstalledWorkflowPlugin installedPlugin) {
        ThinPluginDescriptor descriptor = installedPlugin.getWorkflowPluginDescriptor();
        // The empty string stands in for a missing descriptor; a null name gives the text "null".
        return descriptor != null ? String.valueOf(descriptor.getName()) : "";
    }
}
