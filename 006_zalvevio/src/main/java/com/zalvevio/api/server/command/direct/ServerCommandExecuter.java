/*
 * Runs a server command through the facade and polls its process status until it is done or the
 * controllable asks to stop. Changes in progress and status text are forwarded to the
 * controllable. If the controllable is a DirectControllableFuture, execute starts a worker thread,
 * returns null, and reports the result through onSuccess or onFailure; otherwise it blocks the
 * caller. After polling, server-side process exceptions are rebuilt as local throwables and
 * thrown, unless throwServerException is off; the command output is returned otherwise. Both flags
 * must be set before execute is called.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

import java.util.List;

public class ServerCommandExecuter {
    /**
     * Polling starts at 20 ms and grows by 25 ms per round while below this bound, so it tops out
     * at 1020 ms (995 + 25).
     */
    private static final int POLLING_INTERVAL_NORMAL = 1000;
    /**
     * After a stop request the executer waits at most 100 rounds of 100 ms, about 10 seconds, for
     * the server process to report done.
     */
    private static final long AWAIT_STOP_POLLING_INTERVAL = 100L;
    private static final int AWAIT_STOP_MAX_RETRIES = 100;

    protected ServerCommandReference command;

    private DirectControllable controllableFuture;
    private boolean isSynchronously;
    private Integer lastProgress = -1;
    private String laststatusDescription = "";

    protected ExceptionSerializer exceptionSerializer;
    private CLCServerFacade facade;

    private boolean throwServerException;
    private boolean removeTerminatedServerProcess;


    public ServerCommandExecuter(ServerCommandReference command, DirectControllable controllable, CLCServerFacade serverFacade) {
        // A null controllable is replaced by one that never requests a stop and ignores all
        // callbacks.
        if ( controllable == null ) {
            this.controllableFuture = new InactiveControllableFuture();
        } else {
            this.controllableFuture = controllable;
        }
        // The test uses the original argument, so a null controllable runs synchronously even
        // though its replacement is itself a DirectControllableFuture.
        if (controllable instanceof DirectControllableFuture) {
            isSynchronously = false;
        } else {
            isSynchronously = true;
        }
        this.command = command;
        this.facade = serverFacade;
        this.exceptionSerializer = new ExceptionSerializer( ApplicationContext.PLUGIN_CLASS_LOADER );
        this.throwServerException = true;
        this.removeTerminatedServerProcess = true;
    }

    public Object execute( ) throws Throwable {
        if ( isSynchronously ) {
            return executeSynchronously();
        } else {
            // The thread is named after the command; any Throwable, including rebuilt server
            // exceptions, goes to onFailure instead of the caller.
            Thread worker = new Thread(command.getName()){
                @Override
                public void run() {
                    super.run();

                    try {
                        Object returnVal = executeSynchronously();
                        ((DirectControllableFuture) controllableFuture).onSuccess(returnVal);
                    } catch (Throwable e) {
                        ((DirectControllableFuture) controllableFuture).onFailure(e);;
                    }
                }
            };
            worker.start();
            return null;
        }
    }

    public void setThrowServerException(boolean throwServerException) {
        this.throwServerException = throwServerException;
    }

    public void setRemoveTerminatedServerProcess(boolean removeTerminatedServerProcess) {
        this.removeTerminatedServerProcess = removeTerminatedServerProcess;
    }

    protected Object executeSynchronously() throws Throwable {

        ServerCommandOutput returnVal = executeSynchronously(command);

        if ( returnVal == null ){
            return null;
        }
        // This check inspects the process status carried inside the returned output and throws its
        // first exception, if any.
        if (throwServerException) {
            ClcProcessReflection processStatus = returnVal.getProcessStatus();
            if ( processStatus != null &&
                    processStatus.getProcessExceptions() != null &&
                    !processStatus.getProcessExceptions().isEmpty()) {

                ThinException serverException = processStatus.getProcessExceptions().get( 0 );
                Throwable ue = exceptionSerializer.recreateFromSerializableException( serverException );

                throw ue;
            } else {
                return returnVal;
            }
        }
        else {
            return returnVal;
        }
    }


    protected ServerCommandOutput executeSynchronously(ServerCommandReference cmd) throws Throwable {

        // The returned process id is the key for every later status, stop, output and removal
        // call.
        String processId = facade.execute( cmd );
        ServerCommandOutput output = null;

        Throwable serverExeption = null;

        int pollingInterval = 20;
        ClcProcessReflection processStatus = facade.getSessionProcess( processId );

        try    {
            // Poll with a growing interval until the server process is done or a stop is requested
            while ( !processStatus.isDone() && !controllableFuture.getShouldStop() ) {
                updateStatus(processStatus);
                Thread.sleep( pollingInterval );
                processStatus = facade.getSessionProcess( processId );
                if (pollingInterval<POLLING_INTERVAL_NORMAL) {
                    pollingInterval += 25;
                }
            }

            // After a stop request, the loop exits early once the process is done; if it is still
            // running after the retries, it is left on the server, because removal below requires
            // isDone.
            if ( controllableFuture.getShouldStop() ) {
                facade.doStopProcess(processId);
                for (int i=0;i<AWAIT_STOP_MAX_RETRIES;i++ ){
                    if (!processStatus.isDone()){
                        Thread.sleep( AWAIT_STOP_POLLING_INTERVAL );
                        processStatus = facade.getSessionProcess( processId );
                        updateStatus(processStatus);
                    }
                    else {
                        break;
                    }
                }
            } else {
                updateStatus(processStatus);
            }

        } catch (InterruptedException e) {
            // An interrupted sleep stops the server process, and execution then continues into the
            // finally block, which still collects exceptions or output.
            facade.doStopProcess( processId );
        } finally {

            List<ThinException> serverExecutionExceptions = processStatus.getProcessExceptions();
            // With throwServerException set, the first exception is thrown and the others are
            // attached as suppressed; for example, three server exceptions yield one throwable
            // with two suppressed. With the flag off, output is fetched even when exceptions
            // exist.
            if ( serverExecutionExceptions != null && serverExecutionExceptions.size() > 0 && throwServerException ) {
                Throwable firstEx=null;
                for (ThinException thinException : serverExecutionExceptions) {
                    if (firstEx==null){
                        firstEx = exceptionSerializer.recreateFromSerializableException( thinException );
                    }else{
                        firstEx.addSuppressed( exceptionSerializer.recreateFromSerializableException( thinException ) );
                    }
                }
                serverExeption = firstEx;
            } else {
                output = facade.getProcessOutput( processId );
            }

            if ( processStatus.isDone() && removeTerminatedServerProcess) {
                facade.doRemoveTerminatedProcess( processId );
            }

        }

        if ( serverExeption !=null ) {
            throw serverExeption;
        }
        else {
            return output;
        }
    }

    /**
     * Only changed values are forwarded; a repeated status text or progress value triggers no
     * callback.
     */
    private void updateStatus(ClcProcessReflection processStatus) {
        String statusDescription=processStatus.getStatusDescription();
        int progress;
        progress=processStatus.getProgress();

        if (!statusDescription.equals(laststatusDescription)) {
            laststatusDescription = statusDescription;
            controllableFuture.onStatusDescription( processStatus.getStatusDescription() );
        }
        if (progress != lastProgress){
            lastProgress = progress;
            controllableFuture.onProgress( processStatus.getProgress() );
        }
    }

    /**
     * Used in place of a missing controllable: it never requests a stop and discards every
     * notification.
     */
    private class InactiveControllableFuture extends DirectControllableFuture {

        @Override
        public void onProgress(Integer progress) {

        }

        @Override
        public Boolean getShouldStop() {
            return false;
        }

        @Override
        public void onStatusDescription(String statusDescription) {

        }

        @Override
        public void onFailure(Throwable caught) {

        }

        @Override
        public void onSuccess(Object result) {

        }
    }
}
