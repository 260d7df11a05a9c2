package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;

/**
 * A context for {@link ParameterUserTweaks} implementation, giving it access
 * to various resources it needs to execute properly.
 */
public interface ParameterUserTweaksContext {

    /**
     * Get the parameters set in a previously declared element.
     * @param elementUniqueId The unique id of the element to retrieve parameters for
     * @return the parameters set in the element
     */
    AlgoParameters getAlgoParametersForElementByUniqueId(String elementUniqueId);

    /**
     * Get the application context available when the guide instance is executed by the client application.
     * @return the application context
     */
    ApplicationContext getApplicationContext();

    /**
     * Get the accessor for the available reference data.
     * @return The {@link ReferenceDataAccessor} instance.
     */
    ReferenceDataAccessor getReferenceDataAccessor();
}
