/*
 * Runs one server job submission as a client-side process. The run method builds a display name
 * and status text from the algorithm name and the binary names. It then runs an optional
 * pre-invocation step and passes the command reference to the submission delegate. The desc,
 * statusDesc and progress fields are set during run and read back through the getters. The
 * constructor registers a logout listener that vetoes logout until the process is done. Callers
 * must call cleanup afterwards to remove that listener from the login manager.
 */
package com.zalvevio.api.server.command.client;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

import javax.swing.Icon;

import org.slf4j.Logger;

public class TimeConsumingServerInvocationProcess extends ClcProcess {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,TimeConsumingServerInvocationProcess.class.getSimpleName());

    private ServerCommandReference serverAlgoCommandRef;

    private List<String> namesOfBinaries;

    private String desc = "";
    private String statusDesc = "";

    private String                    toolt;
    private String                    algoName;
    private String                    composedName;

    private LoginManager              lm;

    /**
     * A Runnable cannot throw the checked ServiceException, so the pre-invocation step reports a
     * failure by calling setPreinvocationException, and run rethrows it right after the step
     * returns.
     */
    private ServiceException preInvocationException;
    private Runnable preInvocationStep = null;

    private ServerJobSubmissionDelegate executionDelegate;
    private       int                         progress;

    public TimeConsumingServerInvocationProcess(ApplicationContext applicationContext,
            String algoName,
            ServerCommandReference serverAlgoCommandRef,
            List<String> namesOfBinaries,
            ServerJobSubmissionDelegate executionDelegate) {
        super(applicationContext);
        preInvocationException = null;
        this.serverAlgoCommandRef = serverAlgoCommandRef;
        this.namesOfBinaries = namesOfBinaries;
        this.algoName = algoName;
        this.executionDelegate = executionDelegate;

        composedName = "";

        // Stays -1 while the job runs; the finally block in run sets it to 100 on every exit path,
        // including failures.
        progress = -1;
        lm = ServerFacadeImpl.getFacade().getLoginManager(  );
        // Field initializers run before the constructor body, so logoutListener is already set
        // here even though it is declared further down.
        lm.addListener( logoutListener );
    }

    @Override
    public void run() {
        super.run();
        try {
            desc = getComposedName();
            statusDesc = getStatusDesc();
            if (preInvocationStep != null) {
                preInvocationStep.run();
                // Only an exception stored while the step ran synchronously is seen here; anything
                // set later is ignored.
                if (preInvocationException != null) {
                    throw preInvocationException;
                }
            }
            // If the base process already reports itself done, the delegate is never called, but
            // the status still becomes "Done".
            if (!isDone()){
                executionDelegate.submitJob(serverAlgoCommandRef);
            }

            statusDesc = "Done";

        } catch (ServiceException e2) {
            LOGGER.error("",e2);
            statusDesc = e2.getHumanMessage();
            // Only ServiceException records an ERROR_OCCURRED termination reason with the
            // human-readable message; the generic branch below just logs and stores the message
            // text.
            setTerminationReason( ClcProcess.TerminationReason.ERROR_OCCURRED, statusDesc );
            return;
        } catch (Exception e) {
            LOGGER.error("",e);
            statusDesc = e.getMessage();
            return;
        }
        finally {
            // The finally block runs even after the return statements in the catch blocks, so
            // doStop is always reached.
            progress = 100;
            super.doStop();
        }
    }

    public String getDescToolTip() {

        return toolt;
    }

    @Override
    public Icon getIcon() {

        return IconLoader.loadIcon("editoractions/download_and_save_16_n_p.png");
    }

    @Override
    public String getDescription() {

        return desc;
    }

    @Override
    public int getProgress() {

        return progress;
    }

    @Override
    public boolean isStoppable() {

        return true;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public void doStop() {
        super.doStop();
    }

    @Override
    public void cleanup() {

        lm.removeLogoutListener( logoutListener );

    }

    // Vetoes a logout while the server invocation is still running
    private final LogoutListener logoutListener = new LogoutListener(){
        @Override
        public void logoutSucceeded() {

        }

        @Override
        public void logoutFailed(Throwable caught) {

        }

        @Override
        public LogOutVeto logoutImminent(CLCClientSession clientSession) {
            if(isDone()){
                return new LogOutVeto( false, "" );
            }else {
                // The veto text starts with the current status, for example "uploading 3 files to
                // server. If you log out, ...".
                return new LogOutVeto( true, statusDesc + ". If you log out, the outcome of this process will be undetermined."  );
            }
        }
    };

    private String getComposedName() {
        // The name is cached after the first call. For example, algoName "Align" with one or more
        // binaries gives "Server upload for Align", and with no binaries it gives just "Align".
        if (composedName.equals("")) {
            if (namesOfBinaries.size() > 0) {
                composedName = "Server upload for " + algoName;
            } else {
                composedName = algoName;
            }
        }
        return composedName;
    }

    private String getStatusDesc() {
        // Examples: three names give "uploading 3 files to server", the single name "a.bin" gives
        // "uploading a.bin to server", and an empty list gives "uploading to server".
        if (namesOfBinaries.size() > 1) {
            return "uploading " + namesOfBinaries.size() + " files to server";
        }
        else if (namesOfBinaries.size() == 1 ) {
            return "uploading " + namesOfBinaries.get(0) + " to server";
        }
        return "uploading to server";
    }

    public String getStatusDescription() {
        return statusDesc;
    }

    /**
     * Must be called before run, since run reads the step once at its start.
     */
    public void setPreInvocationStep(Runnable runnable) {
        this.preInvocationStep = runnable;
    }

    public void setPreinvocationException(ServiceException e) {
        this.preInvocationException = e;
    }
}
