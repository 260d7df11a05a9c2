/*
 * A query describing which algorithm parameters to match: by validation type, by value type, and
 * by a flag named parameterOfValidationTypeAny. All three start unset, with the two types null and
 * the flag false. No method here combines them, so how they filter is decided by whatever code
 * reads the query.
 */
package com.zalvevio.client.thin.model.command.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

import java.io.Serializable;

public class AlgoParameterValidationQuery implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ParameterValidationType parameterOfValidationType;
    private AlgoParameterValueType parameterOfValueType;
    /**
     * A primitive, so it defaults to false and cannot be null, unlike the two type fields.
     */
    private boolean parameterOfValidationTypeAny;

    public AlgoParameterValidationQuery() {
    }

    public ParameterValidationType getParameterOfValidationType() {
        return parameterOfValidationType;
    }

    public AlgoParameterValueType getParameterOfValueType() {
        return parameterOfValueType;
    }

    public boolean isParameterOfValidationTypeAny() {
        return parameterOfValidationTypeAny;
    }

    public void setParameterOfValidationType(ParameterValidationType parameterOfValidationType) {
        this.parameterOfValidationType = parameterOfValidationType;
    }

    public void setParameterOfValidationTypeAny(boolean parameterOfValidationTypeAny) {
        this.parameterOfValidationTypeAny = parameterOfValidationTypeAny;
    }

    public void setParameterOfValueType(AlgoParameterValueType parameterOfValueType) {
        this.parameterOfValueType = parameterOfValueType;
    }
}
