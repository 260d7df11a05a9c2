/*
 * Records one validation finding: the key ids it concerns, its text and its
 * ParameterValidationType, in a bean that GWT RPC and Java serialization can carry.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.validation;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AlgoParameterValidationBean implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A HashSet, so ids are unique and the order they come out in is not fixed; it starts empty
     * and getKeyIDs returns it directly.
     */
    private Set<String> keyIDs = new HashSet<>();
    private String validation;
    /**
     * Null until set; AlgoParameterValidationBeans.hasValidationType compares it with ==, which
     * for enum constants means exact equality.
     */
    private ParameterValidationType validationType;

    public AlgoParameterValidationBean() {
    }

    public Set<String> getKeyIDs() {
        return keyIDs;
    }

    public String getValidation() {
        return validation;
    }

    public ParameterValidationType getValidationType() {
        return validationType;
    }

    public void setKeyIDs(Set<String> keyIDs) {
        this.keyIDs = keyIDs;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setValidationType(ParameterValidationType validationType) {
        this.validationType = validationType;
    }
}
