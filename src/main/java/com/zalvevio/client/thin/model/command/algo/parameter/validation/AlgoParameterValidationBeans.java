/*
 * Holds a collection of validation findings and answers whether any of them has one of a given
 * list of types.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.validation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class AlgoParameterValidationBeans implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Collection<AlgoParameterValidationBean> validations = new ArrayList<>();

    public AlgoParameterValidationBeans() {
    }

    public Collection<AlgoParameterValidationBean> getValidations() {
        return validations;
    }

    /**
     * Returns false when the collection or the array is null, and also when either one is empty.
     * Otherwise it scans findings in collection order and stops at the first whose type is any
     * listed type. For example, findings of types Warning then Invalid, checked against {Missing,
     * Invalid}, return true at the second finding.
     */
    public boolean hasValidationType(ParameterValidationType[] types) {
        if (validations == null || types == null) {
            return false;
        }
        for (AlgoParameterValidationBean validation : validations) {
            for (ParameterValidationType type : types) {
                if (validation.getValidationType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setValidations(Collection<AlgoParameterValidationBean> validations) {
        this.validations = validations;
    }
}
