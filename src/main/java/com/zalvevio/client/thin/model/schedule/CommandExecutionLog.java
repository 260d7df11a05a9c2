/*
 * Records one run of a submitted server command: the ServerCommandReference that was submitted,
 * its ServerCommandOutput, the submitter and process ids, and submitted, started and done time
 * stamps. Logs nest through childExecutionLogs, so a log and the logs beneath it form a tree that
 * a reader walks by recursing into each child's list.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandExecutionLog implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so a leaf log can be recursed into without a null check
     * unless a caller sets null.
     */
    private List<CommandExecutionLog> childExecutionLogs = new ArrayList<>();
    private ServerCommandOutput commandResult;
    private String jobSubmitterId;
    private String processId;
    private ServerCommandReference submittedCommand;
    /**
     * Done and started are primitive longs that read 0 when unset, while timeStampSubmitted is a
     * boxed Long that reads null until set, so callers unboxing it into a long must check for null
     * first.
     */
    private long timeStampDone;
    private long timeStampStarted;
    private Long timeStampSubmitted;

    public CommandExecutionLog() {
    }

    public List<CommandExecutionLog> getChildExecutionLogs() {
        return childExecutionLogs;
    }

    public ServerCommandOutput getCommandResult() {
        return commandResult;
    }

    public String getJobSubmitterId() {
        return jobSubmitterId;
    }

    public String getProcessId() {
        return processId;
    }

    public ServerCommandReference getSubmittedCommand() {
        return submittedCommand;
    }

    public long getTimeStampDone() {
        return timeStampDone;
    }

    public long getTimeStampStarted() {
        return timeStampStarted;
    }

    public Long getTimeStampSubmitted() {
        return timeStampSubmitted;
    }

    public void setChildExecutionLogs(List<CommandExecutionLog> childExecutionLogs) {
        this.childExecutionLogs = childExecutionLogs;
    }

    public void setCommandResult(ServerCommandOutput commandResult) {
        this.commandResult = commandResult;
    }

    public void setJobSubmitterId(String jobSubmitterId) {
        this.jobSubmitterId = jobSubmitterId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setSubmittedCommand(ServerCommandReference submittedCommand) {
        this.submittedCommand = submittedCommand;
    }

    public void setTimeStampDone(long timeStampDone) {
        this.timeStampDone = timeStampDone;
    }

    public void setTimeStampStarted(long timeStampStarted) {
        this.timeStampStarted = timeStampStarted;
    }

    public void setTimeStampSubmitted(Long timeStampSubmitted) {
        this.timeStampSubmitted = timeStampSubmitted;
    }
}
