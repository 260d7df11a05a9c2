package com.zalvevio.client.thin.gui.views;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.List;

/**
 *
 * Represents the administration view on all the existing workflow plugins installed on the server
 * 
 */
public class WorkflowConfigurationView extends TreeItem
{

    /**
     * Constructor linking all the existing workflow plugins configured for this server,
     * as well as a ModelTree for linking to other views of entities.
     * @param workflowConfiguration Holds all the existing workflow plugins installed on the server
     * @param modelTree A ModelTree for linking to other views of entities.
     */
    public WorkflowConfigurationView(final WorkflowConfiguration workflowConfiguration, ModelTree modelTree)
    {
        super(SafeHtmlUtils.fromTrustedString(title));
        for (InstalledWorkflowPlugin installedPlugin : (List<InstalledWorkflowPlugin>) (List) workflowConfiguration.getInstalledWorkflowPlugins())
        {
            addItem(new InstalledWorkflowPluginView(installedPlugin, modelTree));
        }
    }
    /**
     * Title for the view
     */
    private static final String title;

    static
    {
        // The title is stored scrambled by XOR with a repeating five value key
        int[] key = { 115, 70, 104, 117, 42 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char)(chars[i] ^ key[i % 5]);
        }
        title = new String(chars).intern();
    }
}
