package com.zalvevio.client.thin.model.exceptions;

/**
 * The exception the server's services throw to their clients. It carries its message and the
 * stack trace as text, since the web client receives it serialized.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The key a servlet's response begins with when it reports an exception.
     */
    public static final String ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT = "ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT";

    private String message;
    private String humanMessage;
    private String stackTraceString;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
        this.message = message;
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.stackTraceString = stackTraceOf(cause);
    }

    public ServiceException(Throwable cause, String message) {
        this(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
        this.message = cause == null ? null : cause.getMessage();
        this.stackTraceString = stackTraceOf(cause);
    }

    private static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(String.valueOf(throwable));
        StackTraceElement[] elements = throwable.getStackTrace();
        if (elements != null) {
            for (StackTraceElement element : elements) {
                text.append("\n\tat ").append(element);
            }
        }
        return text.toString();
    }

    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The message for the user, where one was set; else the message.
     */
    public String getHumanMessage() {
        return humanMessage != null ? humanMessage : getMessage();
    }

    public void setHumanMessage(String humanMessage) {
        this.humanMessage = humanMessage;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }

    public void setStackTraceString(String stackTraceString) {
        this.stackTraceString = stackTraceString;
    }
}
