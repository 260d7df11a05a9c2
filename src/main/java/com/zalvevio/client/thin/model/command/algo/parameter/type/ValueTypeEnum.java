/*
 * Parameter value type whose allowed values are a list of EnumValue entries; the list starts
 * empty.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValueTypeEnum extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * getValues returns this list itself, so adding entries changes the bean; setValues may
     * replace it, or set it to null.
     */
    private List<EnumValue> values = new ArrayList<>();

    public ValueTypeEnum() {
    }

    public List<EnumValue> getValues() {
        return values;
    }

    public void setValues(List<EnumValue> values) {
        this.values = values;
    }
}
