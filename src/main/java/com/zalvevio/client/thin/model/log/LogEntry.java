/*
 * Serializable record of one logged operation. It holds who ran it (username, IP address, client
 * version), what ran (operation kind, command name, source class), its input and output objects, a
 * status, and a timestamp with a UTC offset. The eight-argument constructor fills the identity,
 * payload and operation fields. The server process id, source class, status, time, offset and the
 * entering and exiting flags must be set afterwards through setters. Each field is a plain mutable
 * value with a matching getter and setter.
 */
package com.zalvevio.client.thin.model.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogEntry implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String clientVersion;
    private String commandName;
    private String comment;
    private String IPAddress;
    /**
     * Both lists start empty, and the getters return these same list objects, so adding to them
     * changes the entry. The full constructor and the setters replace them without copying, so
     * later changes to the caller's lists show through here, and null can be stored.
     */
    private List<Object> objectsIn = new ArrayList<>();
    private List<Object> objectsOut = new ArrayList<>();
    private Operations.OperationsLogged operation;
    private String serverProcessId;
    private String sourceClass;
    /**
     * Boxed, so it stays null when no status was set, whereas the primitive fields below default
     * to 0 or false.
     */
    private Integer status;
    /**
     * Neither constructor sets it, so it reads 0 until setTimeStamp is called; utcOffset likewise
     * starts at 0.
     */
    private long timeStamp;
    private int utcOffset;
    private String username;
    /**
     * The two flags are set independently; nothing here stops both being true or both being false.
     */
    private boolean entering;
    private boolean exiting;

    public LogEntry() {
    }

    public LogEntry(String username, String IPAddress, String clientVersion, String comment, List<Object> objectsIn, List<Object> objectsOut, Operations.OperationsLogged operation, String commandName) {
        this.username = username;
        this.IPAddress = IPAddress;
        this.clientVersion = clientVersion;
        this.comment = comment;
        this.objectsIn = objectsIn;
        this.objectsOut = objectsOut;
        this.operation = operation;
        this.commandName = commandName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getComment() {
        return comment;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public List<Object> getObjectsIn() {
        return objectsIn;
    }

    public List<Object> getObjectsOut() {
        return objectsOut;
    }

    public Operations.OperationsLogged getOperation() {
        return operation;
    }

    public String getServerProcessId() {
        return serverProcessId;
    }

    public String getSourceClass() {
        return sourceClass;
    }

    public Integer getStatus() {
        return status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEntering() {
        return entering;
    }

    public boolean isExiting() {
        return exiting;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEntering(boolean entering) {
        this.entering = entering;
    }

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public void setObjectsIn(List<Object> objectsIn) {
        this.objectsIn = objectsIn;
    }

    public void setObjectsOut(List<Object> objectsOut) {
        this.objectsOut = objectsOut;
    }

    public void setOperation(Operations.OperationsLogged operation) {
        this.operation = operation;
    }

    public void setServerProcessId(String serverProcessId) {
        this.serverProcessId = serverProcessId;
    }

    public void setSourceClass(String sourceClass) {
        this.sourceClass = sourceClass;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
