package com.zalvevio.client.thin.helper.process;

import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ResultHandler;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * A class with methods for getting the output of a process when it is finished.
 * The process is checked for completion after a specified check interval.
 * 
 */
public class ProcessWatcher {

    private Timer statusTimer;
    private int checkInterval;
    private boolean inProgress;
    private ResultHandler<TerminatedProcess> resultHandler;
    private String processId;
    private AsyncCallback<ClcProcessReflection> processStatusCallback;
    private ProcessObserver processObserver;

    private class ProcessCheckTimer extends Timer {
        @Override
        public void run() {
            if (!inProgress) {
                inProgress = true;
                ServiceLocator.getProcessService().getSessionProcess(LoginManager.getManager().getSessionID(), processId, processStatusCallback);
            }
        }
    }

    /**
     * Creates a new instance with the specified check and callback.
     * 
     * @param checkInterval
     *            the time between each check for termination
     * @param processObserver
     *            a process observer to get information about the process reflection.
     */
    public ProcessWatcher(int checkInterval, ProcessObserver processObserver) {
        this.processObserver = processObserver;
        this.inProgress = false;
        this.checkInterval = checkInterval;
        this.statusTimer = new ProcessCheckTimer();
        this.processStatusCallback = new AsyncCallback<ClcProcessReflection>() {

            @Override
            public void onSuccess(final ClcProcessReflection processReflection) {
                inProgress = false;
                if (processObserver != null) {
                    processObserver.onProcessReflection(processReflection);
                }
                if (processReflection.isDone()) {
                    statusTimer.cancel();
                    getOutput(processReflection);
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                inProgress = false;
                statusTimer.cancel();
                removeProcess(processId);
                resultHandler.handleError(caught);
            }
        };
    }

    /**
     * Creates a new instance with the specified check interval.
     * 
     * @param checkInterval
     *            the time between each check for termination
     */
    public ProcessWatcher(int checkInterval) {
        this(checkInterval, null);
    }

    private void removeProcess(final String processId) {
        ServiceFacade.getFacade().doRemoveTerminatedProcess(processId, new ResultHandler<Void>() {

            @Override
            public void handleResult(Void result) {

            }

            @Override
            public void handleError(Throwable caught) {
                if (!(caught instanceof ProcessNotFoundException)) {
                    // removal of process takes place asynchronously from this scope.
                    // ignore if the exception thrown is that the process could not be found.
                    resultHandler.handleError(caught);
                }
            }
        });
    }

    private void getOutput(final ClcProcessReflection processReflection) {
        ServiceLocator.getProcessService().getProcessOutput(LoginManager.getManager().getSessionID(), processId, new AsyncCallback<ServerCommandOutput>() {

            @Override
            public void onSuccess(ServerCommandOutput result) {
                removeProcess(processId);
                resultHandler.handleResult(new TerminatedProcess(result, processReflection));
            }

            @Override
            public void onFailure(Throwable caught) {
                removeProcess(processId);
                resultHandler.handleError(caught);
            }
        });
    }

    /**
     * Asynchronously returns the terminated process to the ResultHandler.
     * 
     * @param processId
     *            the process identifier of the process to watch
     * @param resultHandler
     *            the result handler receiving the terminated process
     */
    public void getProcessOutput(final String processId, final ResultHandler<TerminatedProcess> resultHandler) {
        this.resultHandler = resultHandler;
        this.processId = processId;
        ServiceLocator.getProcessService().getSessionProcess(LoginManager.getManager().getSessionID(), processId, this.processStatusCallback);
        this.statusTimer.scheduleRepeating(checkInterval);
    }

}
