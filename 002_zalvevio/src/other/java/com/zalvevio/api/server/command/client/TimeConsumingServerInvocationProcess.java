/*
 * Background process that submits one prepared server command through a delegate and reports
 * description, status text and progress. The constructor registers a logout listener that vetoes
 * logout while the process is not done. run computes the description and status, runs an optional
 * pre-invocation step, and rethrows any exception that step recorded. It then submits the command
 * unless the process is already done, and always marks itself stopped at the end. The pre-step and
 * its exception must be set before run starts; the pre-step can only report failure by calling
 * setPreinvocationException, because a Runnable cannot throw ServiceException.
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
    /**
     * The status text starts empty, replaced in run, and is quoted in the logout veto message.
     */
    private String desc = "";
    private String statusDesc = "";
    private String toolTip;
    private String algoName;
    private String composedName;
    private LoginManager loginManager;
    /**
     * Read right after the pre-step returns; a non-null value aborts the run before submission.
     */
    private ServiceException preInvocationException = null;
    private Runnable preInvocationStep = null;

    private ServerJobSubmissionDelegate executionDelegate;

    /**
     * Stays -1 until a submission completes without exception, then becomes 100.
     */
    private int progress;

    /**
     * namesOfBinaries must not be null, since run reads its size. Each instance adds its own
     * logout listener to the global login manager.
     */
    public TimeConsumingServerInvocationProcess(ApplicationContext context, String algoName, ServerCommandReference serverAlgoCommandRef, List<String> namesOfBinaries, ServerJobSubmissionDelegate executionDelegate) {
        super(context);

        this.serverAlgoCommandRef = serverAlgoCommandRef;
        this.namesOfBinaries = namesOfBinaries;
        this.algoName = algoName;
        this.executionDelegate = executionDelegate;
        this.composedName = "";
        this.progress = -1;
        this.loginManager = ServerFacadeImpl.getFacade().getLoginManager();
        this.loginManager.addListener(new LogoutListener() {

            @Override
            public void logoutSucceeded() {
            }

            @Override
            public LogOutVeto logoutImminent(CLCClientSession session) {
                // Logout is allowed once the process is done; before that the veto explains the
                // current status and warns that the outcome would be undetermined.
                if (isDone()) {
                    return new LogOutVeto(false, "");
                } else {
                    return new LogOutVeto(true, statusDesc + ". If you log out, the outcome of this process will be undetermined.");
                }
            }

            @Override
            public void logoutFailed(Throwable reason) {
            }
        });
    }

    @Override
    public void run() {
        // The parent run is called first, before any description or status is computed.
        super.run();
        try {
            this.desc = getComposedName();
            this.statusDesc = getStatusDesc();


            if (preInvocationStep != null) {
                try {
                    preInvocationStep.run();
                    if (preInvocationException != null) {
                        throw preInvocationException;
                    }
                } catch (ServiceException e) {
                    throw e;
                }
            }

            try {
                // Skips submission if the process was stopped before this point, for example
                // during the pre-step.
                if (!this.isDone()) {
                    executionDelegate.submitJob(serverAlgoCommandRef);
                }
            } catch (ServiceException e) {
                throw e;
            }
            this.statusDesc = "Done";
            this.progress = 100;

        } catch (ServiceException e) {
            // ServiceException failures show their human-readable message as status; other
            // exceptions show getMessage, which may be null.
            LOGGER.error("", e);
            this.statusDesc = e.getHumanMessage();
        } catch (Exception e) {
            LOGGER.error("", e);
            this.statusDesc = e.getMessage();
        } finally {
            // Runs on success and failure alike, so the process always ends in the stopped state.
            super.doStop();
        }
    }

    public String getDescToolTip() {
        return this.toolTip;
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
        // Stopping is allowed, and doStop only delegates to the parent.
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
    }

    /**
     * Computed once and cached, with the empty string meaning not yet computed. For example, two
     * binaries and algorithm X give "Server upload for X"; no binaries give just X.
     */
    private String getComposedName() {
        if (composedName.equals("")) {
            if (namesOfBinaries.size() > 0) {
                composedName = "Server upload for " + algoName;
            } else {
                composedName = algoName;
            }
        }
        return composedName;
    }

    /**
     * Examples: three names give "uploading 3 files to server", the single name a.txt gives
     * "uploading a.txt to server", and an empty list gives the generic text.
     */
    private String getStatusDesc() {
        if (namesOfBinaries.size() > 1) {
            return "uploading " + namesOfBinaries.size() + " files to server";
        } else if (namesOfBinaries.size() == 1) {
            return "uploading " + namesOfBinaries.get(0) + " to server";
        }
        return "uploading to server";
    }

    public String getStatusDescription() {
        return this.statusDesc;
    }

    /**
     * Optional step run before submission; it must be set before run starts to take effect.
     */
    public void setPreInvocationStep(Runnable preInvocationStep) {
        this.preInvocationStep = preInvocationStep;
    }

    /**
     * Lets the pre-step record a failure, which run rethrows after the step returns.
     */
    public void setPreinvocationException(ServiceException preInvocationException) {
        this.preInvocationException = preInvocationException;
    }

}
