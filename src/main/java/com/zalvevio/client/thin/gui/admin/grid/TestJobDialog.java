/*
 * Runs a chosen command on a grid as a test and shows its progress in a status label. The
 * constructor fills the command list from the facade's cached references, leaving out grid
 * executer commands. run() then asks the server for its registered commands and takes the first
 * grid executer among them. It wraps the chosen command and the preset in that executer's
 * parameters and queues it. The returned process ID is polled by a ProcessWatcher until the
 * process ends; the outcome is then shown and the button re-enabled. processId and running, set by
 * these callbacks, are what cancel() checks.
 */
package com.zalvevio.client.thin.gui.admin.grid;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.helper.process.ProcessObserver;
import com.zalvevio.client.thin.helper.process.ProcessWatcher;
import com.zalvevio.client.thin.helper.process.TerminatedProcess;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a test job through a grid preset: a command chosen from those the server has loaded is
 * queued on the grid with the preset, and its status is shown until it ends. {@link #cancel()}
 * stops a job still running.
 */
public class TestJobDialog extends VerticalPanel {

    /**
     * This is the poll period of the process watcher: the status is refreshed about every 2000 ms.
     */
    private static final int CHECK_INTERVAL_MILLISECONDS = 2000;

    private final GridPreset gridPreset;
    private final ListBox commandBox = new ListBox();
    /**
     * Kept in the same order as the commandBox items, so an index selected in the box picks the
     * matching reference here.
     */
    private final List<ServerCommandReference> commands = new ArrayList<ServerCommandReference>();
    private final Button runButton = new Button("Run test job");
    private final Label status = new Label();
    /**
     * Set when the queue call returns; cancel() needs it to name the process to stop.
     */
    private String processId;
    /**
     * True from the queue answer until the watcher reports an end or an error, or until cancel()
     * runs.
     */
    private boolean running;

    public TestJobDialog(GridPreset gridPreset) {
        super();
        this.gridPreset = gridPreset;
        for (ServerCommandReference reference : ServiceFacade.getFacade().getCachedReferences()) {
            if (!(reference instanceof GridExecuterCommandReference)) {
                commands.add(reference);
                commandBox.addItem(reference.getName(), reference.getId());
            }
        }
        // With no runnable command cached, the button stays disabled and run() cannot start.
        runButton.setEnabled(!commands.isEmpty());
        runButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                run();
            }
        });
        HorizontalPanel row = new HorizontalPanel();
        row.add(new Label("Command"));
        row.add(commandBox);
        row.add(runButton);
        add(row);
        add(status);
    }

    private void run() {
        // The button stays disabled for the whole run and comes back on at termination or in
        // fail().
        runButton.setEnabled(false);
        status.setText("Starting");
        ServiceLocator.getProcessService().getServerCommandRefsRegistered(LoginManager.getManager().getSessionID(),
                new AsyncCallback<ServerCommandReference[]>() {

                    @Override
                    public void onSuccess(ServerCommandReference[] result) {
                        // Only the first grid executer reference is used; with none, the run fails
                        // with a message.
                        for (ServerCommandReference reference : result) {
                            if (reference instanceof GridExecuterCommandReference) {
                                queue(reference);
                                return;
                            }
                        }
                        fail("The server has no grid command");
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        fail(caught.getMessage());
                    }
                });
    }

    private void queue(ServerCommandReference gridCommand) {
        GridExecuterParameters parameters = new GridExecuterParameters();
        parameters.setGridPreset(gridPreset);
        // The command picked in the box becomes the job the grid runs, and its box index maps into
        // commands.
        parameters.setGridExcutedCommand(commands.get(commandBox.getSelectedIndex()));
        // The parameters are set on the reference from the server before it is queued.
        gridCommand.setCommandParameters(parameters);
        ServiceFacade.getFacade().queueExecute(gridCommand, new ResultHandler<String>() {

            @Override
            public void handleResult(String result) {
                // The queue answer is the process ID, kept for cancel() and passed to the watcher.
                processId = result;
                running = true;
                watch(result);
            }

            @Override
            public void handleError(Throwable caught) {
                fail(caught.getMessage());
            }
        });
    }

    private void watch(String id) {
        ProcessWatcher watcher = new ProcessWatcher(CHECK_INTERVAL_MILLISECONDS, new ProcessObserver() {
            @Override
            public void onProcessReflection(ClcProcessReflection processReflection) {
                // Each poll writes the description and progress; for example, "Running" at 40
                // shows as "Running (40%)".
                status.setText(processReflection.getStatusDescription() + " (" + processReflection.getProgress() + "%)");
            }
        });
        watcher.getProcessOutput(id, new ResultHandler<TerminatedProcess>() {

            @Override
            public void handleResult(TerminatedProcess result) {
                running = false;
                runButton.setEnabled(true);
                List<ThinException> exceptions = result.processReflection.getProcessExceptions();
                // A process that ended with exceptions is reported as failed with the first
                // exception's message; otherwise the termination reason is shown.
                if (exceptions != null && !exceptions.isEmpty()) {
                    status.setText("The test job failed: " + exceptions.get(0).getMessage());
                } else {
                    status.setText("The test job ended: " + result.processReflection.getTerminationReason());
                }
            }

            @Override
            public void handleError(Throwable caught) {
                running = false;
                fail(caught.getMessage());
            }
        });
    }

    private void fail(String message) {
        // The button is re-enabled only when there is a command to run.
        runButton.setEnabled(!commands.isEmpty());
        status.setText("The test job failed: " + message);
    }

    /**
     * Stops the test job if it still runs.
     */
    public void cancel() {
        if (running && processId != null) {
            // running is cleared before the stop request, so a second call sends nothing; the stop
            // call's outcome is not used.
            running = false;
            ServiceLocator.getProcessService().doStopProcess(LoginManager.getManager().getSessionID(), processId,
                    new AsyncCallback() {
                        @Override
                        public void onSuccess(Object result) {
                        }

                        @Override
                        public void onFailure(Throwable caught) {
                        }
                    });
        }
    }
}
