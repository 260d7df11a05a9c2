package com.zalvevio.api.server.command.client;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.List;

/**
 * Process that executes a server command and reports its status.
 */
public class TimeConsumingServerInvocationProcess extends ClcProcess{

    private ServerCommandReference serverAlgoCommandRef;
    private String desc = "";
    private String statusDesc = "";
    private String toolt;
    private String algoName;
    private List<String> namesOfBinaries;
    private String composedName;
    private LoginManager lm;
    private Runnable preInvocationStep = null;
    private ServerException preInvocationException = null;

    /** Encoded texts used for the process name and the status descriptions. */
    private static final String[] TEXTS = {
        decode("", 123, 75, 66, 29, 98),
        decode("", 123, 75, 66, 29, 98),
        decode("", 123, 75, 66, 29, 98),
        decode("", 123, 75, 66, 29, 98),
        decode("", 123, 75, 66, 29, 98),
        decode("", 123, 75, 66, 29, 98)
    };

    /** Encoded text appended to the status when a log out is vetoed. */
    private static final String LOGOUT_VETO_SUFFIX = decode("", 37, 70, 79, 122, 27);

    private static String decode(String encoded, int... mask) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
        }
        return new String(chars).intern();
    }


    /**
     * @param algoName The name of the algorithm running
     * @param serverAlgoCommandRef Reference to the command running
     * @param namesOfBinaries Binaries involved for executing the algorithm
     *
     */
    public TimeConsumingServerInvocationProcess(ApplicationContext runningContext, String algoName,  ServerCommandReference serverAlgoCommandRef, List<String> namesOfBinaries) {
        super(runningContext);
        this.serverAlgoCommandRef = serverAlgoCommandRef;
        this.namesOfBinaries = namesOfBinaries;
        this.algoName = algoName;
        this.composedName = "";
        lm = ServerFacadeImpl.getFacade().getLoginManager();
        lm.addListener(new LogoutListener() {
            @Override
            public void logoutSucceeded() {
            }

            @Override
            public LogOutVeto logoutImminent(CLCClientSession myclientsession) {
                if (isDone()) {
                    return new LogOutVeto(false, "");
                }else {
                    return new LogOutVeto(true, statusDesc + LOGOUT_VETO_SUFFIX);
                }
            }

            public void logoutFailed(Throwable e) {
            }
        });
    }

    public void setPreInvocationStep(Runnable preInvocationStep) {
        this.preInvocationStep = preInvocationStep;
    }


    /**
     * Runs the optional pre-invocation step and then executes the server command.
     */
    @Override
    public void run() {
        super.run();
        try {
            this.desc = getComposedName();
            this.statusDesc = getStatusDesc();
            if(preInvocationStep != null){
                preInvocationStep.run();
                if (preInvocationException != null) {
                    throw preInvocationException;
                }
            }
            ServerFacadeImpl.getFacade().execute(serverAlgoCommandRef);
            this.statusDesc = TEXTS[1];
        } catch (ServerException e) {
            e.printStackTrace();
            this.statusDesc = e.getHumanMessage();
        } catch (Exception e) {
            e.printStackTrace();
            this.statusDesc = e.getMessage();
        } finally{
            super.doStop();
        }
    }
    /**
     * Gets the tool tip of this process.
     *
     * @return The tool tip of this process.
     */
    public String getDescToolTip() {
        return toolt;
    }

    /**
     * Gets the description of this process.
     *
     * @return The description of this process.
     */
    @Override
    public String getDescription() {
        return desc;
    }

    /**
     * Gets the progress value.
     *
     * @return Always -1.
     */
    @Override
    public int getProgress() {
        return -1;
    }

    /**
     * States if the process is stoppable.
     *
     * @return Always true.
     */
    @Override
    public boolean isStoppable() {
        return true;
    }

    /**
     * States if the process is suspendable.
     *
     * @return Always false.
     */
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
     * Composed name of the process. The algorithm name, prefixed when binaries are involved.
     * @return The composed name
     */
    private String getComposedName(){
        if(composedName.equals("")){
            if (namesOfBinaries.size() > 0){
                composedName = TEXTS[0] + algoName;
            }else{
                composedName = algoName;
            }
        }
        return composedName;
    }

    /**
     * Composed description of the process, built from the binaries involved.
     * @return The composed description text.
     */
    private String getStatusDesc(){

        if(namesOfBinaries.size() > 1){
            return TEXTS[5] + namesOfBinaries.size() + TEXTS[2];
        }else if(namesOfBinaries.size() == 1){
            return TEXTS[5] + namesOfBinaries.get(0) + TEXTS[4];
        }
        return TEXTS[3];
    }

    @Override
    public String getStatusDescription(){
        return statusDesc;
    }

    public void setPreinvocationException(ServerException serverException) {
        this.preInvocationException = serverException;
    }
}
