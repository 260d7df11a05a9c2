/*
 * Parameter value type holding a raw list of values that starts empty; the element type is not
 * fixed here, so readers must cast what they take out.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValueTypeGeneticCode extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private List values = new ArrayList();

    public ValueTypeGeneticCode() {
    }

    public List getValues() {
        return values;
    }

    public void setValues(List values) {
        this.values = values;
    }
}
