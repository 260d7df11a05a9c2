/*
 * Parameter value type for bytes with a minimum and a maximum; both are boxed Bytes, so either may
 * be null.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeByte extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Byte maximum;
    private Byte minimum;

    public ValueTypeByte() {
    }

    /**
     * Takes the minimum first, then the maximum; nothing here checks that the minimum is not above
     * the maximum.
     */
    public ValueTypeByte(Byte minimum, Byte maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Byte getMaximum() {
        return maximum;
    }

    public Byte getMinimum() {
        return minimum;
    }

    public void setMaximum(Byte maximum) {
        this.maximum = maximum;
    }

    public void setMinimum(Byte minimum) {
        this.minimum = minimum;
    }
}
