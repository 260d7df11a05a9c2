package com.zalvevio.client.thin.model.exceptions;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    public static final java.lang.String ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT = "ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT";

    private String humanMessage;
    private String stackTraceString;
    private java.lang.String message;

    public ServiceException() {
        super();
    }

    public ServiceException(java.lang.String message) {
        super(message);
    }

    public ServiceException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public ServiceException(java.lang.Throwable cause) {
        super(cause);
    }

    public ServiceException(java.lang.Exception cause) {
        super(cause);
    }

    public ServiceException(java.lang.String message, java.lang.Exception cause) {
        super(message, cause);
    }

    public ServiceException(java.lang.String message, java.io.IOException cause) {
        super(message, cause);
    }

    public ServiceException(java.io.IOException cause) {
        super(cause);
    }

    public ServiceException(com.zalvevio.api.base.util.clcurl.InvalidClcUrlException cause, java.lang.String message) {
        super();
    }

    public ServiceException(com.zalvevio.api.base.persistence.PersistenceException cause) {
        super(cause);
    }

    public ServiceException(java.net.URISyntaxException cause) {
        super(cause);
    }

    public ServiceException(java.lang.String message, java.nio.file.NoSuchFileException cause) {
        super(message, cause);
    }

    public ServiceException(java.io.FileNotFoundException cause) {
        super(cause);
    }

    public ServiceException(java.lang.InterruptedException cause) {
        super(cause);
    }

    public ServiceException(java.net.MalformedURLException cause) {
        super(cause);
    }

    public ServiceException(java.lang.Throwable cause, java.lang.String message) {
        super();
    }

    public ServiceException(java.net.SocketException cause) {
        super(cause);
    }

    public ServiceException(java.lang.Exception cause, java.lang.String message) {
        super();
    }

    public ServiceException(org.apache.commons.fileupload.FileUploadException cause, java.lang.String message) {
        super();
    }

    public ServiceException(org.apache.commons.fileupload.FileUploadException cause) {
        super(cause);
    }

    public String getHumanMessage() {
        return humanMessage;
    }

    public String getStackTraceString() {
        return stackTraceString;
    }

    public void setMessage(java.lang.String arg0) {
        this.message = arg0;
    }

    public void setStackTraceString(java.lang.String arg0) {
        this.stackTraceString = arg0;
    }
}
