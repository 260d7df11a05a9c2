/*
 * Password parameter value type; it adds no fields or methods to AlgoParameterValueType, so only
 * its class tells it apart.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypePassword extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    public ValueTypePassword() {
    }
}
