/*
 * Records how one server API call ended: an exception, a collection return value, or a single
 * return value, each kept in its own field.
 */
package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerApiMethodInvocationResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null; nothing in this class sets it except the setter.
     */
    private ThinException methodException;
    /**
     * Both return-value holders start as empty, non-null containers, so a reader gets an empty
     * one, not null, when nothing was set.
     */
    private MethodReturnValueCollection methodReturnValueCollection = new MethodReturnValueCollection();
    /**
     * A list even though its name says single; it starts empty.
     */
    private List<Object> methodReturnValueSingle = new ArrayList<>();

    public ServerApiMethodInvocationResult() {
    }

    public ThinException getMethodException() {
        return methodException;
    }

    public MethodReturnValueCollection getMethodReturnValueCollection() {
        return methodReturnValueCollection;
    }

    public List<Object> getMethodReturnValueSingle() {
        return methodReturnValueSingle;
    }

    public void setMethodException(ThinException methodException) {
        this.methodException = methodException;
    }

    public void setMethodReturnValueCollection(MethodReturnValueCollection methodReturnValueCollection) {
        this.methodReturnValueCollection = methodReturnValueCollection;
    }

    public void setMethodReturnValueSingle(List<Object> methodReturnValueSingle) {
        this.methodReturnValueSingle = methodReturnValueSingle;
    }
}
