/*
 * Builds a tree node that shows a mixed list of server results, choosing a view for each element
 * by its runtime type. Configuration objects become editors or views, command references and
 * outputs become command views, exceptions become exception views, and anything else is shown as
 * escaped text. Nested lists are handled by recursion into the same node. The ModelTree is passed
 * on to the views that need it.
 */
package com.zalvevio.client.thin.gui.views;

import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.gui.admin.grid.GridPresetEditor;
import com.zalvevio.client.thin.gui.admin.permission.PermissionEditor;
import com.zalvevio.client.thin.gui.admin.slavenodes.ClusterConfigurationEditor;
import com.zalvevio.client.thin.gui.admin.templatecommand.TemplateCommandsEditor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;
import java.util.List;

public class ApiBeansView extends TreeItem {

    /**
     * Held only to pass to the command reference, command output and workflow views built below.
     */
    private ModelTree modelTree;
    private static final String replacement = "";

    public ApiBeansView(String topNodeName, ModelTree modelTree, List<Object> objects) {
        // The title is inserted as trusted HTML without escaping, so callers must pass text that
        // is already safe as markup.
        super(SafeHtmlUtils.fromTrustedString(topNodeName));
        this.modelTree = modelTree;
        addFrom(objects);
    }

    private void addFrom(List<Object> objects) {
        // A null list adds nothing, and null elements fall through every branch without adding
        // anything.
        if (objects != null) {
            for (Object object : objects) {
                // The first matching branch wins, so an object that matches two checks gets the
                // earlier view; for example, MasterCommandOutput is tested before
                // ServerCommandOutput.
                if (object instanceof ServerMainConfiguration) {
                    addItem(new ServerMainConfigurationView((ServerMainConfiguration) object));
                } else if (object instanceof TemplateCommandManagerConfiguration) {
                    addItem(new TemplateCommandsEditor((TemplateCommandManagerConfiguration) object));
                } else if (object instanceof SlaveNodeManagerConfiguration) {
                    addItem(new ClusterConfigurationEditor((SlaveNodeManagerConfiguration) object));
                } else if (object instanceof ServerApiPermissionConfiguration) {
                    addItem(new PermissionEditor((ServerApiPermissionConfiguration) object));
                } else if (object instanceof GridConfiguration) {
                    // Each preset gets its own titled node holding an editor, and no node is added
                    // for the configuration itself; the preset list must be non-null because it is
                    // iterated.
                    GridConfiguration gridConfiguration = (GridConfiguration) object;
                    List<GridPreset> gridPresets = gridConfiguration.getGridPresets();
                    for (GridPreset gridPreset : gridPresets) {
                        TreeItem presetItem = new TreeItem(SafeHtmlUtils.fromTrustedString(gridPreset.getPresetName()));
                        presetItem.addItem(new GridPresetEditor(gridPreset, true));
                        addItem(presetItem);
                    }
                } else if (object instanceof ServerCommandReference) {
                    ServerCommandReferenceView tcrv = new ServerCommandReferenceView((ServerCommandReference) object, this.modelTree);
                    // setState(true) opens this node when it is shown; the master output view
                    // below is left in its default state.
                    tcrv.setState(true);
                    addItem(tcrv);
                } else if (object instanceof MasterCommandOutput) {
                    MasterCommandOutput commandOutput = (MasterCommandOutput) object;
                    MasterCommandOutputView commandOutputView = new MasterCommandOutputView(commandOutput, this.modelTree);
                    addItem(commandOutputView);
                } else if (object instanceof ServerCommandOutput) {
                    ServerCommandOutputView commandOutputView = new ServerCommandOutputView((ServerCommandOutput) object, this.modelTree);
                    commandOutputView.setState(true);
                    addItem(commandOutputView);
                } else if (object instanceof ThinException) {
                    ThinException existingException = (ThinException) object;
                    // A single exception is wrapped in a one-element list so the list-based
                    // exceptions view can be reused.
                    List<ThinException> thinExceptions = Arrays.asList(existingException);
                    addItem(new ThinExceptionsView(thinExceptions));
                } else if (object instanceof WorkflowConfiguration) {
                    WorkflowConfigurationView workflowConfigurationView = new WorkflowConfigurationView((WorkflowConfiguration) object, this.modelTree);
                    workflowConfigurationView.setState(true);
                    addItem(workflowConfigurationView);
                } else if (object instanceof List<?>) {
                    List<?> list = (List<?>) object;
                    // An empty list adds nothing. Only the first element decides the branch: [ex1,
                    // ex2] gives one exceptions view, while [cfg, [ex]] recurses and adds the
                    // config's view and then an exceptions view.
                    if (list.size() > 0) {
                        Object firstElement = list.get(0);
                        if (firstElement instanceof ThinException) {
                            // The unchecked cast assumes every element is a ThinException because
                            // the first one is.
                            addItem(new ThinExceptionsView((List<ThinException>) list));
                        } else {
                            // Recursion adds the inner elements straight into this node, not into
                            // a new child node, so nesting is flattened.
                            addFrom((List<Object>) object);
                        }
                    }
                } else if (object != null) {
                    // Fallback for any other type: its toString text is shown as an escaped HTML
                    // widget.
                    addItem(formatLogData(object.toString()));
                }
            }
        }
    }

    /**
     * Escapes the text so any markup in it is shown literally, then left-aligns the resulting HTML
     * widget.
     */
    private Widget formatLogData(String nonHtml) {
        HTML html = new HTML(SafeHtmlUtils.htmlEscape(nonHtml).replaceAll("", replacement));
        html.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        return html;
    }

}
