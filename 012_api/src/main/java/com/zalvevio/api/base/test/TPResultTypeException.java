package com.zalvevio.api.base.test;

/**
 * Class used to represent results of tests that failed with an exception.
 * The message is the simple class name of the exception followed by its message.
 */
public class TPResultTypeException implements TPResultType {

    private String msg;
    private Throwable exp;

    /**
     * Delegates to setException so the message is set together with the exception.
     */
    public TPResultTypeException(Throwable exp) {
        setException(exp);
    }

    public static TPResultTypeException instance(Throwable exp) {
        return new TPResultTypeException(exp);
    }

    @Override
    public String getMessage() {
        return msg;
    }

    public Throwable getException() {
        return exp;
    }

    /**
     * Also rebuilds the message, so it always follows the current exception. exp must not be null.
     * A null exception message still gives text, e.g. "IOException: null".
     */
    public void setException(Throwable exp) {
        this.exp = exp;
        String cls = exp.getClass().getSimpleName();
        String premsg = cls + ": ";
        msg = premsg + exp.getMessage();
    }
    
    @Override
    public String getTypeDesc() {
        return "Exception";
    }
    
}
