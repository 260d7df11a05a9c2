package com.zalvevio.client.thin.model.exceptions;

public class ThinException extends Exception {

    private static final long serialVersionUID = 1L;

    private java.lang.String exceptionClassName;
    private java.lang.Object originalException;
    private java.util.List<com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement> stacktrace;
    private com.zalvevio.client.thin.model.exceptions.ThinException thinCause;

    public ThinException() {
        super();
    }

    public ThinException(java.lang.String message) {
        super(message);
    }

    public ThinException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ThinException(java.lang.Throwable cause) {
        super(cause);
    }

    public ThinException(com.zalvevio.client.thin.model.exceptions.ServiceException cause) {
        super(cause);
    }

    public ThinException(java.lang.Exception cause) {
        super(cause);
    }

    public java.lang.String getExceptionClassName() {
        return exceptionClassName;
    }

    public com.zalvevio.client.thin.model.serialization.SerializedBeanXML getOriginalException() {
        return (com.zalvevio.client.thin.model.serialization.SerializedBeanXML) originalException;
    }

    public java.util.List<com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement> getStacktrace() {
        return stacktrace;
    }

    public com.zalvevio.client.thin.model.exceptions.ThinException getThinCause() {
        return thinCause;
    }

    public void setExceptionClassName(java.lang.String arg0) {
        this.exceptionClassName = arg0;
    }

    public void setOriginalException(java.lang.Object arg0) {
        this.originalException = arg0;
    }

    public void setThinCause(com.zalvevio.client.thin.model.exceptions.ThinException arg0) {
        this.thinCause = arg0;
    }
}
