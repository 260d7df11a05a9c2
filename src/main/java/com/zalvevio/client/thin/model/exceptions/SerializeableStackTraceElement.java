package com.zalvevio.client.thin.model.exceptions;

public class SerializeableStackTraceElement extends Exception {

    private static final long serialVersionUID = 1L;

    private java.lang.String declaringClass;
    private java.lang.String fileName;
    private int lineNumber;
    private java.lang.String methodName;

    public SerializeableStackTraceElement() {
        super();
    }

    public SerializeableStackTraceElement(java.lang.String message) {
        super(message);
    }

    public SerializeableStackTraceElement(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public SerializeableStackTraceElement(java.lang.Throwable cause) {
        super(cause);
    }

    public java.lang.String getDeclaringClass() {
        return declaringClass;
    }

    public java.lang.String getFileName() {
        return fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public java.lang.String getMethodName() {
        return methodName;
    }
}
