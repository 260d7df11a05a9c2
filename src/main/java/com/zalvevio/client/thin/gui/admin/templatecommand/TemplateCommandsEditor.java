/*
 * Lists the server's installed external applications and sends every edit to the server as a full
 * template command configuration. Each successful save or reload replaces the local configuration
 * with the server's copy and calls build to recreate the rows. A failed save reloads from the
 * server, so the view never keeps changes the server rejected. New applications start from the
 * server's registered command-line template and are edited in a modal dialog. The
 * ExternalApplicationEditor instances call back into the public methods here to cancel, save, add
 * or copy.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.ServerCommandClExeReference;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.List;

/**
 * The external applications of the server: each installed one in a panel of its own with an
 * {@link ExternalApplicationEditor}, whether it is enabled, and a button to remove it; a new one
 * is made in a dialog. Every change is saved as the whole template command configuration, and
 * the editor is built again from what the server returns.
 */
public class TemplateCommandsEditor extends VerticalPanel {

    /**
     * Replaced by the server's result after each successful save or reload, so references to the
     * old object go stale.
     */
    private TemplateCommandManagerConfiguration configuration;
    private final VerticalPanel commandsPanel = new VerticalPanel();
    private final Button newButton = new Button("New external application");
    /**
     * Non-null only while a new-command dialog is showing; hideDialog resets it.
     */
    private DialogBox newCommandDialog;

    public TemplateCommandsEditor(TemplateCommandManagerConfiguration configuration) {
        super();
        this.configuration = configuration;
        newButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                createNew();
            }
        });
        add(commandsPanel);
        add(newButton);
        build();
    }

    /**
     * Drops every existing row before adding new ones. A null configuration or command list leaves
     * the panel empty.
     */
    private void build() {
        commandsPanel.clear();
        List<InstalledTemplateCommand> commands = configuration == null ? null : configuration.getInstalledTemplateCommands();
        if (commands == null) {
            return;
        }
        for (final InstalledTemplateCommand command : commands) {
            // Only commands whose parameters are command-line executer parameters get a row here.
            if (!(command.getNewTemplateCommand() != null
                    && command.getNewTemplateCommand().getCommandParameters() instanceof CommandLineExecuterParameters)) {
                continue; // the installed workflows are template commands too; they have editors of their own
            }
            DisclosurePanel panel = new DisclosurePanel(String.valueOf(command.getNewTemplateCommand().getName()));
            panel.setContent(new ExternalApplicationEditor(command, this, false, false));

            final CheckBox enabled = new CheckBox("Enabled");
            enabled.setValue(command.isEnabled());
            enabled.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // A click saves the whole configuration straight away; after the server
                    // answers, build recreates this checkbox from the returned data.
                    command.setEnabled(enabled.getValue());
                    saveEditedConfiguration();
                }
            });
            Button remove = new Button("Remove");
            remove.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Removes the command from the local list before saving. If the save fails,
                    // reload restores whatever the server still holds.
                    configuration.getInstalledTemplateCommands().remove(command);
                    saveEditedConfiguration();
                }
            });
            HorizontalPanel row = new HorizontalPanel();
            row.add(panel);
            row.add(enabled);
            row.add(remove);
            commandsPanel.add(row);
        }
    }

    /**
     * Starts a new external application from the command line template the server has registered,
     * and shows it in a dialog.
     */
    private void createNew() {
        // Asks the server for its registered command references and opens the dialog for the first
        // command-line executer reference. If there is none, nothing opens.
        ServiceLocator.getProcessService().getServerCommandRefsRegistered(LoginManager.getManager().getSessionID(),
                new AsyncCallback<ServerCommandReference[]>() {

                    @Override
                    public void onSuccess(ServerCommandReference[] result) {
                        for (ServerCommandReference reference : result) {
                            if (reference instanceof ServerCommandClExeReference) {
                                showNewCommandDialog(reference);
                                return;
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    private void showNewCommandDialog(ServerCommandReference template) {
        InstalledTemplateCommand command = new InstalledTemplateCommand(template.getId(), template);
        command.setEnabled(true);
        template.setId(newId(template.getId()));
        // The name starts blank, for the user to fill in the dialog.
        template.setName("");
        // Makes sure the parameters exist and both output importers are set, so the editor can
        // read them without null checks; each missing importer gets an empty plugin key.
        if (!(template.getCommandParameters() instanceof CommandLineExecuterParameters)) {
            template.setCommandParameters(new CommandLineExecuterParameters());
        }
        CommandLineExecuterParameters parameters = template.getCommandParameters();
        if (parameters.getStandardOutImporter() == null) {
            parameters.setStandardOutImporter(emptyImporter());
        }
        if (parameters.getStandardErrorImporter() == null) {
            parameters.setStandardErrorImporter(emptyImporter());
        }
        // Creates the dialog with auto-hide off and modal on, so only its own buttons close it.
        newCommandDialog = new DialogBox(false, true);
        newCommandDialog.setGlassEnabled(true);
        newCommandDialog.setText(newButton.getText());
        newCommandDialog.setWidget(new ExternalApplicationEditor(command, this, false, true));
        newCommandDialog.center();
    }

    private static TypeImportCommandInput emptyImporter() {
        TypeImportCommandInput importer = new TypeImportCommandInput();
        importer.setImportPluginClassKey("");
        return importer;
    }

    /** An id no other command has: the id it is based on and the time. */
    private static String newId(String basedUpon) {
        // Joins the base id and the current time in milliseconds with a dot.
        return basedUpon + "." + System.currentTimeMillis();
    }

    /**
     * Safe to call when no dialog is open.
     */
    private void hideDialog() {
        if (newCommandDialog != null) {
            newCommandDialog.hide();
            newCommandDialog = null;
        }
    }

    /**
     * Cancels the edit: the dialog of a new command closes, and the editor shows the configuration
     * as the server has it.
     */
    public void editedCancel() {
        hideDialog();
        // Throws away unsaved local edits, because reload replaces the configuration with the
        // server's copy.
        reload();
    }

    private void reload() {
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND, new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        configuration = (TemplateCommandManagerConfiguration) result;
                        build();
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    /**
     * Saves the edited command as a new one beside the one it was edited from, which stays as the
     * server has it.
     */
    public void createNewFromAndSave(final InstalledTemplateCommand edited) {
        // Loads a fresh configuration from the server and adds only the copy to it, so other
        // unsaved local edits are not saved with it. The original command keeps its server state.
        ServiceLocator.getAdminService().getServerConfiguration(LoginManager.getManager().getSessionID(),
                ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND, new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        TemplateCommandManagerConfiguration saved = (TemplateCommandManagerConfiguration) result;
                        ServerCommandReference reference = edited.getNewTemplateCommand();
                        // The edited reference object itself gets the new id, which is based on
                        // the id the edited command came from; the copy shares this reference.
                        reference.setId(newId(edited.getTemplateCommandIdBasedUpon()));
                        InstalledTemplateCommand copy = new InstalledTemplateCommand(edited.getTemplateCommandIdBasedUpon(), reference);
                        copy.setEnabled(edited.isEnabled());
                        saved.getInstalledTemplateCommands().add(copy);
                        save(saved);
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                        // On failure, rebuilds from the local configuration so the view leaves the
                        // editing state.
                        build();
                    }
                });
    }

    /**
     * Adds the command made in the dialog to the configuration and saves it.
     */
    public void addNewToConfAndSave(InstalledTemplateCommand command) {
        // Closes the dialog before the asynchronous save. Even if the save fails, the dialog stays
        // closed, and reload shows the server's state.
        hideDialog();
        configuration.getInstalledTemplateCommands().add(command);
        save(configuration);
    }

    public void saveEditedConfiguration() {
        save(configuration);
    }

    /**
     * Sends the given configuration. On success, the server's returned configuration becomes the
     * local one; on failure, the error is handled and the server's state is reloaded.
     */
    private void save(TemplateCommandManagerConfiguration toSave) {
        ServiceLocator.getAdminService().setServerConfiguration(LoginManager.getManager().getSessionID(), toSave,
                new AsyncCallback<ServerConfiguration>() {

                    @Override
                    public void onSuccess(ServerConfiguration result) {
                        configuration = (TemplateCommandManagerConfiguration) result;
                        build();
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                        reload();
                    }
                });
    }
}
