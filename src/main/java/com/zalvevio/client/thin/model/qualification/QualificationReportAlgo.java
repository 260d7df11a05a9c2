/*
 * Extends QualificationReport with a list of ClcUrlParameter values recorded as missing source or
 * destination, and an AlgoParameterValidationBeans result. The list starts empty and the
 * validation result starts null.
 */
package com.zalvevio.client.thin.model.qualification;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QualificationReportAlgo extends QualificationReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setter stores the given list itself, so the caller and this report share it afterwards.
     */
    private List<ClcUrlParameter> missingSourceOrDestination = new ArrayList<>();
    private AlgoParameterValidationBeans parameterValidationResult;

    public QualificationReportAlgo() {
    }

    public List<ClcUrlParameter> getMissingSourceOrDestination() {
        return missingSourceOrDestination;
    }

    public AlgoParameterValidationBeans getParameterValidationResult() {
        return parameterValidationResult;
    }

    public void setMissingSourceOrDestination(List<ClcUrlParameter> missingSourceOrDestination) {
        this.missingSourceOrDestination = missingSourceOrDestination;
    }

    public void setParameterValidationResult(AlgoParameterValidationBeans parameterValidationResult) {
        this.parameterValidationResult = parameterValidationResult;
    }
}
