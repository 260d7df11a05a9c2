/*
 * Describes one server API call as a method name plus an ordered list of arguments, and is
 * serializable for both GWT RPC and Java serialization.
 */
package com.zalvevio.client.thin.model.bulk;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerApiMethodInvocation implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String methodName;
    /**
     * Starts empty rather than null, so a call built with the no-argument constructor has zero
     * arguments.
     */
    private List<Object> arguments = new ArrayList<>();

    public ServerApiMethodInvocation() {
    }

    /**
     * Stores both values as given; the list is not copied.
     */
    public ServerApiMethodInvocation(String methodName, List<Object> arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
