/*
 * Mutable holder of a boolean veto flag and a reason string, read and changed through plain
 * getters and setters.
 */
package com.zalvevio.api.server.facade.model.login;

public class LogOutVeto {

    private boolean logOutVetoed;
    private String logOutVetoedReason;

    public LogOutVeto(boolean logOutVetoed, String logOutVetoedReason) {
        this.logOutVetoed = logOutVetoed;
        this.logOutVetoedReason = logOutVetoedReason;
    }

    /**
     * Factory for the case with no veto: the flag is false and the reason is an empty string
     * rather than null.
     */
    public static LogOutVeto noVeto() {
        return new LogOutVeto(false, "");
    }

    public boolean isLogOutVetoed() {
        return logOutVetoed;
    }

    public void setLogOutVetoed(boolean logOutVetoed) {
        this.logOutVetoed = logOutVetoed;
    }

    public String getLogOutVetoedReason() {
        return logOutVetoedReason;
    }

    public void setLogOutVetoedReason(String logOutVetoedReason) {
        this.logOutVetoedReason = logOutVetoedReason;
    }

}
