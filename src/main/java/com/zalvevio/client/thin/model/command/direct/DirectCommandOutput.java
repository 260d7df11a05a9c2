/*
 * Output of a direct method call. It holds the method's return value as a serialized XML bean and
 * any exception raised as a ThinException. Both are null until set, and nothing here forces only
 * one of them to be filled.
 */
package com.zalvevio.client.thin.model.command.direct;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.io.Serializable;

public class DirectCommandOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private ThinException methodException;
    private SerializedBeanXML methodReturnValue;

    public DirectCommandOutput() {
    }

    public ThinException getMethodException() {
        return methodException;
    }

    public SerializedBeanXML getMethodReturnValue() {
        return methodReturnValue;
    }

    public void setMethodException(ThinException methodException) {
        this.methodException = methodException;
    }

    public void setMethodReturnValue(SerializedBeanXML methodReturnValue) {
        this.methodReturnValue = methodReturnValue;
    }
}
