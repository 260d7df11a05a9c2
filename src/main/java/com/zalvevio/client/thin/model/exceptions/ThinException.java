package com.zalvevio.client.thin.model.exceptions;

import java.util.ArrayList;
import java.util.List;

import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

/**
 * An exception taken apart for serialization: its class name, message and stack trace, the
 * original exception serialized where that was possible, and its cause as another
 * {@link ThinException}.
 */
public class ThinException extends Exception {

    private static final long serialVersionUID = 1L;

    private String exceptionClassName;
    private SerializedBeanXML originalException;
    private List<SerializeableStackTraceElement> stacktrace = new ArrayList<SerializeableStackTraceElement>();
    private ThinException thinCause;

    public ThinException() {
        super();
    }

    public ThinException(String message) {
        super(message);
    }

    public ThinException(String message, Throwable cause) {
        super(message);
        describe(cause);
    }

    /**
     * Takes the class name, message and stack trace of the throwable; its cause is not followed
     * here (see {@link #setThinCause(ThinException)}).
     */
    public ThinException(Throwable throwable) {
        super(throwable == null ? null : throwable.getMessage());
        describe(throwable);
    }

    private void describe(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        exceptionClassName = throwable.getClass().getName();
        StackTraceElement[] elements = throwable.getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                stacktrace.add(new SerializeableStackTraceElement(element));
            }
        }
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public void setExceptionClassName(String exceptionClassName) {
        this.exceptionClassName = exceptionClassName;
    }

    public SerializedBeanXML getOriginalException() {
        return originalException;
    }

    public void setOriginalException(SerializedBeanXML originalException) {
        this.originalException = originalException;
    }

    public List<SerializeableStackTraceElement> getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(List<SerializeableStackTraceElement> stacktrace) {
        this.stacktrace = stacktrace;
    }

    public ThinException getThinCause() {
        return thinCause;
    }

    public void setThinCause(ThinException thinCause) {
        this.thinCause = thinCause;
    }
}
