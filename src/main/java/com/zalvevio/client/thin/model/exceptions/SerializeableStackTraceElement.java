/*
 * Copies the four parts of a StackTraceElement into plain fields that can be serialized;
 * ThinException keeps its stack trace as a list of these. Setters let a deserializer refill a bean
 * built empty.
 */
package com.zalvevio.client.thin.model.exceptions;

/**
 * One element of a stack trace, as a bean that travels to the web client.
 */
public class SerializeableStackTraceElement implements java.io.Serializable, com.google.gwt.user.client.rpc.IsSerializable {

    private static final long serialVersionUID = 1L;

    private String declaringClass;
    private String methodName;
    private String fileName;
    private int lineNumber;

    /**
     * Leaves the three strings null and lineNumber at 0 until the setters run.
     */
    public SerializeableStackTraceElement() {
    }

    /**
     * Reads the element once. The file name may be null and the line number negative when that
     * information is unavailable, and both are copied as they are; a null element throws
     * NullPointerException.
     */
    public SerializeableStackTraceElement(StackTraceElement element) {
        this.declaringClass = element.getClassName();
        this.methodName = element.getMethodName();
        this.fileName = element.getFileName();
        this.lineNumber = element.getLineNumber();
    }

    public String getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(String declaringClass) {
        this.declaringClass = declaringClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
