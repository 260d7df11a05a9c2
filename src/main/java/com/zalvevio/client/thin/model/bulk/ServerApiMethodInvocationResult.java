package com.zalvevio.client.thin.model.bulk;

public class ServerApiMethodInvocationResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.exceptions.ThinException methodException;
    private java.lang.Object methodReturnValueCollection;
    private java.lang.Object methodReturnValueSingle;

    public ServerApiMethodInvocationResult() {
    }

    public com.zalvevio.client.thin.model.exceptions.ThinException getMethodException() {
        return methodException;
    }

    public java.lang.Object getMethodReturnValueCollection() {
        return methodReturnValueCollection;
    }

    public java.lang.Object getMethodReturnValueSingle() {
        return methodReturnValueSingle;
    }
}
