// Stand-in for the LM-X licence client's exception (com.xformation.lmx.LmxException): a refused
// licence request, carrying its status code and the error text.
package com.xformation.lmx;

public class LmxException extends Exception {

    private final LmxStatus errorCode;

    public LmxException(LmxStatus errorCode, String errorStr) {
        super(errorStr);
        this.errorCode = errorCode;
    }

    public LmxStatus getErrorCode() {
        return errorCode;
    }

    public String getErrorStr() {
        return getMessage();
    }
}
