/*
 * Runs a ClcProcess that submits a ServerCommandReference through a ServerJobSubmissionDelegate
 * and shows upload status text built from the names of the binaries. The constructor registers a
 * logout listener with the facade's login manager that vetoes logout while the process is not
 * done. run performs an optional pre-invocation step and rethrows any ServiceException recorded
 * through setPreinvocationException. It then submits the job unless the process is already done,
 * and always finishes by setting progress to 100 and stopping. Both setters only take effect if
 * called before run.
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "TimeConsumingServerInvocationProcess");
    private ServerCommandReference serverAlgoCommandRef;
    private List<String> namesOfBinaries;
    private String desc = "";
    private String statusDesc = "";
    private String toolt;
    private String algoName;
    private String composedName;
    private LoginManager loginManager;
    private ServiceException preInvocationException = null;
    private Runnable preInvocationStep = null;

    private ServerJobSubmissionDelegate executionDelegate;

    private int progress;

    public TimeConsumingServerInvocationProcess(ApplicationContext context, String algoName, ServerCommandReference algoRef,
                                                List<String> namesOfBinaries, ServerJobSubmissionDelegate executionDelegate) {
        super(context);
        this.serverAlgoCommandRef = algoRef;
        this.namesOfBinaries = namesOfBinaries;
        this.algoName = algoName;
        this.executionDelegate = executionDelegate;

        composedName = "";
        // A progress of -1 stands for indeterminate; it stays so until run reaches its finally
        // block.
        progress = -1; //indeterminate
        loginManager = ServerFacadeImpl.getFacade().getLoginManager();
        loginManager.addListener(new LogoutListener() {
            @Override
            public void logoutSucceeded() {
            }

            public void logoutFailed(Throwable t) {
            }

            @Override
            public LogOutVeto logoutImminent(CLCClientSession session) {
                LogOutVeto res;
                // Logout is vetoed only while the process is unfinished, quoting the current
                // status. For example, a status of "uploading 3 files to server" gives "uploading
                // 3 files to server. If you log out, the outcome of this process will be
                // undetermined."
                if (TimeConsumingServerInvocationProcess.this.isDone()) {
                    res = new LogOutVeto(false, "");
                } else {
                    String informationASpecial = TimeConsumingServerInvocationProcess.this.statusDesc;
                    res = new LogOutVeto(true, informationASpecial + ". If you log out, the outcome of this process will be undetermined.");
                }
                return res;
            }
        });
    }

    @Override
    public void run() {
        super.run();
        
        try {
            // Description and status are fixed only when run starts, so getDescription returns an
            // empty string before then.
            this.desc = this.getComposedName();
            this.statusDesc = this.getStatusDesc();
            if (preInvocationStep != null) {
                try {
                    preInvocationStep.run();
                    // The step reports failure by recording an exception through
                    // setPreinvocationException rather than by throwing a checked one; it is
                    // checked only after the step returns.
                    if (preInvocationException != null) {
                        throw preInvocationException;
                    }
                } catch (ServiceException e) {
                    throw passThroughServiceException(e);
                }
            }
            try {
                // If the process already reports done after the pre-invocation step, submission is
                // skipped and the status still becomes "Done".
                if (!isDone()) {
                    executionDelegate.submitJob(serverAlgoCommandRef);
                }
            } catch (ServiceException e) {
                throw passThroughServiceException(e);
            }
            this.statusDesc = "Done";
        } catch (ServiceException e) {
            LOGGER.error("", e);
            // Only a ServiceException sets an error termination reason, using its human message.
            // Any other exception just puts its message in the status.
            this.statusDesc = e.getHumanMessage();
            setTerminationReason(ClcProcess.TerminationReason.ERROR_OCCURRED, this.statusDesc);
        } catch (Exception e) {
            LOGGER.error("", e);
            this.statusDesc = e.getMessage();
        } finally {
            // Whether submission succeeds or fails, progress becomes 100 and the process is
            // stopped, which ends the logout veto.
            this.progress = 100;
            super.doStop();
        }
    }

    public String getDescToolTip() {
        return this.toolt;
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("editoractions/" + "download_and_save_16_n_p.png");
    }

    @Override
    public String getDescription() {
        return this.desc;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public boolean isStoppable() {
        return true;
    }

    public boolean isSuspendable() {
        return false;
    }

    @Override
    public void doStop() {
        super.doStop();
    }

    @Override
    public void cleanup() {
    }

    private String getComposedName() {
        // The empty string marks the name as not yet computed. With one or more binaries and
        // algoName "X", the name becomes "Server upload for X"; with none, it is just "X".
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
        // Status examples: three binaries give "uploading 3 files to server", one named a.bin
        // gives "uploading a.bin to server", and none gives "uploading to server".
        if (namesOfBinaries.size() > 1) {
            return "uploading " + namesOfBinaries.size() + " files to server";
        } else if (namesOfBinaries.size() == 1) {
            return "uploading " + namesOfBinaries.get(0) + " to server";
        } else {
            return "uploading to server";
        }
    }

    
    @Override
    public String getStatusDescription() {
        return statusDesc;
    }

    public void setPreInvocationStep(Runnable run) {
        preInvocationStep = run;
    }
    
    public void setPreinvocationException(ServiceException ex) {
        preInvocationException = ex;
    }

    /**
     * Returns its argument unchanged, so a caller can write throw with it as a single expression.
     */
    private static ServiceException passThroughServiceException(ServiceException e) {
        return e;
    }
}
