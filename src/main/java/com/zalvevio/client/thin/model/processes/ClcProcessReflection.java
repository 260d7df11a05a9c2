/*
 * Describes one server process as a value that GWT RPC or Java serialization can carry:
 * identifying text, two time values, progress, messages, the errors raised, child process ids, and
 * flags for what can still be done to it. Each value is a plain field with a getter and setter, so
 * nothing here keeps flags such as done and suspended, or done and terminationReason, consistent.
 * The collections start empty, and their setters replace them with the given objects rather than
 * copies.
 */
package com.zalvevio.client.thin.model.processes;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClcProcessReflection implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A set, so adding the same child id twice keeps a single entry; HashSet defines no iteration
     * order.
     */
    private Set<String> childProcessIds = new HashSet<>();
    private String commandClassification;
    /**
     * Both time fields are plain longs that stay zero until set.
     */
    private long creationTime;
    private String description;
    private String executingServerDescription;
    private long jobStartTime;
    private String lastPostedMessage;
    /**
     * A list, so the errors keep their order and duplicates; it starts empty.
     */
    private List<ThinException> processExceptions = new ArrayList<>();
    private String processID;
    /**
     * Any int value is kept, with no range check.
     */
    private int progress;
    private String statusDescription;
    /**
     * Stays null until setTerminationReason is called; UNDETERMINED is not filled in by default.
     */
    private ClcProcessTerminationReason terminationReason;
    private String username;
    private String wasStoppedBy;
    /**
     * The five flags start false, and each setter changes its flag independently of the others.
     */
    private boolean done;
    private boolean requeueable;
    private boolean stoppable;
    private boolean suspendable;
    private boolean suspended;

    public ClcProcessReflection() {
    }

    public Set<String> getChildProcessIds() {
        return childProcessIds;
    }

    public String getCommandClassification() {
        return commandClassification;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getDescription() {
        return description;
    }

    public String getExecutingServerDescription() {
        return executingServerDescription;
    }

    public long getJobStartTime() {
        return jobStartTime;
    }

    public String getLastPostedMessage() {
        return lastPostedMessage;
    }

    public List<ThinException> getProcessExceptions() {
        return processExceptions;
    }

    public String getProcessID() {
        return processID;
    }

    public int getProgress() {
        return progress;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public ClcProcessTerminationReason getTerminationReason() {
        return terminationReason;
    }

    public String getUsername() {
        return username;
    }

    public String getWasStoppedBy() {
        return wasStoppedBy;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isRequeueable() {
        return requeueable;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public boolean isSuspendable() {
        return suspendable;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setChildProcessIds(Set<String> childProcessIds) {
        this.childProcessIds = childProcessIds;
    }

    public void setCommandClassification(String commandClassification) {
        this.commandClassification = commandClassification;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setExecutingServerDescription(String executingServerDescription) {
        this.executingServerDescription = executingServerDescription;
    }

    /**
     * Boxed overload: the assignment unboxes the argument, so passing null throws
     * NullPointerException. A long argument picks the primitive overload below, but a null literal
     * matches only this one.
     */
    public void setJobStartTime(Long jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public void setJobStartTime(long jobStartTime) {
        this.jobStartTime = jobStartTime;
    }

    public void setLastPostedMessage(String lastPostedMessage) {
        this.lastPostedMessage = lastPostedMessage;
    }

    public void setProcessExceptions(List<ThinException> processExceptions) {
        this.processExceptions = processExceptions;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRequeueable(boolean requeueable) {
        this.requeueable = requeueable;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    public void setSuspendable(boolean suspendable) {
        this.suspendable = suspendable;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setTerminationReason(ClcProcessTerminationReason terminationReason) {
        this.terminationReason = terminationReason;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setWasStoppedBy(String wasStoppedBy) {
        this.wasStoppedBy = wasStoppedBy;
    }
}
