/*
 * Builds the export format buttons and runs an export in three asynchronous steps. First it asks
 * the server which export plugins suit the object. On a click it fetches the loaded command
 * references and queues the first export command, set up with the chosen plugin and object. It
 * then polls the resulting process once a second until it is done and hands its id to the download
 * form. The field shown ties the first step to the object it was asked for. The status label
 * carries the text of each step and is cleared on failure or completion.
 */
package com.zalvevio.client.thin.gui;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExportCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The export tab: a button for each export format that suits the object shown. A button starts
 * an export process on the server; when it is done, the exported file is fetched through the
 * {@link FileDownloadForm}, which also lets the server clean up after it.
 */
public class ExportButtonList extends VerticalPanel {

    /**
     * Delay between polls of a running export. Each poll is scheduled only after the previous
     * answer arrives, so slow answers stretch the gap instead of piling up calls.
     */
    private static final int CHECK_INTERVAL_MILLISECONDS = 1000;

    private final VerticalPanel buttons = new VerticalPanel();
    private final Label status = new Label();
    /**
     * Stays null until setDownloadForm is called; until then a finished export is not downloaded.
     */
    private FileDownloadForm downloadForm;
    /**
     * The object whose formats were last requested, or null after unPopulate. The plugin callback
     * compares it by identity.
     */
    private CLCTreeItem shown;

    public ExportButtonList() {
        super();
        add(buttons);
        add(status);
    }

    public void setDownloadForm(FileDownloadForm downloadForm) {
        this.downloadForm = downloadForm;
    }

    /**
     * Shows the export formats for the object.
     */
    public void populate(final CLCTreeItem objectToExamine) {
        // Clears the old buttons first, so a second call replaces them instead of appending, even
        // when the new object gets no buttons.
        unPopulate();
        shown = objectToExamine;
        // Objects without a reference, recycled objects and unknown file objects get no buttons
        // and cause no server call; shown still points at them.
        if (objectToExamine.getObjectReference() == null || objectToExamine.isRecycled()
                || objectToExamine.isUnknownClcFileObject()) {
            return;
        }
        // The service takes a list; it holds just this one reference.
        List<CLCObjectReference> references = new ArrayList<CLCObjectReference>();
        references.add(objectToExamine.getObjectReference());
        ServiceLocator.getClcService().getExportPluginReferencesSuitable(references, LoginManager.getManager().getSessionID(),
                new AsyncCallback<ExportPluginReference[]>() {

                    @Override
                    public void onSuccess(ExportPluginReference[] result) {
                        // Answers can arrive out of order. If populate ran again, or unPopulate
                        // cleared shown, these buttons would belong to the wrong object.
                        if (shown != objectToExamine) {
                            return; // another object is shown by now
                        }
                        for (final ExportPluginReference plugin : result) {
                            // The plugin's class key is used as the button caption.
                            Button button = new Button(plugin.getExportPluginClassKey());
                            button.addClickHandler(new ClickHandler() {
                                @Override
                                public void onClick(ClickEvent event) {
                                    // Each click exports the object and plugin captured by this
                                    // populate call.
                                    export(objectToExamine, plugin);
                                }
                            });
                            buttons.add(button);
                        }
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    public void unPopulate() {
        shown = null;
        buttons.clear();
        status.setText("");
    }

    private void export(final CLCTreeItem item, final ExportPluginReference plugin) {
        status.setText("Exporting " + item.getTitle());
        // fresh references from the server, so that cached ones keep their parameters
        ServiceLocator.getProcessService().getServerCommandRefsLoaded(LoginManager.getManager().getSessionID(),
                new AsyncCallback<ServerCommandReference[]>() {

                    @Override
                    public void onSuccess(ServerCommandReference[] result) {
                        // Only the first ServerExportCommandReference in the array is used; the
                        // return ends the loop, so one click queues at most one export.
                        for (ServerCommandReference exportCommand : result) {
                            if (exportCommand instanceof ServerExportCommandReference) {
                                ServerExporterParameters parameters = new ServerExporterParameters();
                                parameters.setExportPluginClassKey(plugin.getExportPluginClassKey());
                                List<ClcUrlParameter> objects = new ArrayList<ClcUrlParameter>();
                                // The list holds ClcUrlParameter, so adding the object reference
                                // here compiles only because CLCObjectReference is a
                                // ClcUrlParameter.
                                objects.add(item.getObjectReference());
                                parameters.setObjectsToExport(objects);
                                exportCommand.setCommandParameters(parameters);
                                queue(exportCommand);
                                return;
                            }
                        }
                        // Reached when the array holds no export command, including when it is
                        // empty.
                        status.setText("The server has no export command");
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        status.setText("");
                        ExceptionHelper.dealWithThrowable(caught);
                    }
                });
    }

    private void queue(ServerCommandReference exportCommand) {
        // The String passed to handleResult is used as the id of the process to poll.
        ServiceFacade.getFacade().queueExecute(exportCommand, new ResultHandler<String>() {

            @Override
            public void handleResult(String processId) {
                downloadWhenDone(processId);
            }

            @Override
            public void handleError(Throwable caught) {
                status.setText("");
                ExceptionHelper.dealWithThrowable(caught);
            }
        });
    }

    /**
     * Waits for the export process to end, then downloads its file. The process is left for the
     * download servlet, which needs it to find the file.
     */
    private void downloadWhenDone(final String processId) {
        Timer timer = new Timer() {
            @Override
            public void run() {
                // A GWT Timer fires once per schedule call; keeping this reference lets the
                // callback schedule the same timer again instead of creating a new one.
                final Timer self = this;
                ServiceLocator.getProcessService().getSessionProcess(LoginManager.getManager().getSessionID(), processId,
                        new AsyncCallback<ClcProcessReflection>() {

                            @Override
                            public void onSuccess(ClcProcessReflection result) {
                                // Example: a process that is done on the third poll is checked at
                                // about 1, 2 and 3 seconds, plus each answer's delay, and is
                                // downloaded once.
                                if (result.isDone()) {
                                    status.setText("");
                                    if (downloadForm != null) {
                                        downloadForm.download(processId);
                                    }
                                } else {
                                    self.schedule(CHECK_INTERVAL_MILLISECONDS);
                                }
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                                status.setText("");
                                // A failed poll ends the polling: nothing is retried and nothing
                                // is downloaded.
                                ExceptionHelper.dealWithThrowable(caught);
                            }
                        });
            }
        };
        timer.schedule(CHECK_INTERVAL_MILLISECONDS);
    }
}
