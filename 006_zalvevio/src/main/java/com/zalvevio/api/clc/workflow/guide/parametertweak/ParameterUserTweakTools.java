/*
 * Static helpers for tweaks that use reference data. getReferenceDataObject maps a workflow role
 * to a reference URL bean through the context's accessor. It then loads that object with the
 * shared parameter factory, turning any failure into ParameterUserTweaksException.
 * createKeyDefaultingToReferenceData finishes a key builder with the given defaults and stores a
 * parameter with those defaults in the tweak parameters under the key's unique key.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessException;
import com.zalvevio.api.clc.workflow.guide.refdata.ReferenceDataAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collections;
import java.util.List;

public class ParameterUserTweakTools {

    public static ClcObject getReferenceDataObject(String workflowRole, ParameterUserTweaksContext context) throws ParameterUserTweaksException {
        ReferenceDataAccessor referenceDataAccessor = context.getReferenceDataAccessor();
        ClcUrlBean referenceClcUrlBean;
        try {
            referenceClcUrlBean = referenceDataAccessor.getReferenceClcUrlBean(workflowRole);
        } catch (ReferenceDataAccessException e) {
            // Keeps the original message and cause in an unchecked exception, so callers need not
            // declare it.
            throw new ParameterUserTweaksException(e.getMessage(), e);
        }
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
        ApplicationContext applicationContext = context.getApplicationContext();
        try {
            ClcObject object = pf.getClcObjectFromUrl(referenceClcUrlBean, applicationContext);
            return object;
        } catch (Exception e) {
            throw new ParameterUserTweaksException(e.getMessage(), e);
        }
    }

    public static ClcObjectKey createKeyDefaultingToReferenceData(AlgoParameters tweakParameters, ClcObjectKeyBuilder keyBuilder, List<ClcUrlBean> defaultTo) {
        // The array is sized to the list, so an empty list gives a key with no defaults.
        keyBuilder.defaultsTo(defaultTo.toArray(new ClcUrlBean[defaultTo.size()]));
        ClcObjectKey objectKey = keyBuilder.done();
        objectKey.putAll(Collections.<ClcUrlBean>emptyList());
        String uniqueKey = objectKey.getUniqueKey();
        // The existing parameter is copied with its values replaced by the defaults and stored
        // back, so the defaults become the current values under this key.
        Parameter<ClcUrlBean> oldParameter = tweakParameters.getClcUrl(uniqueKey);
        ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
        Parameter<ClcUrlBean> newParameter = pf.copyParameter(oldParameter).values(defaultTo).finish();
        tweakParameters.putClcUrl(uniqueKey, newParameter);
        return objectKey;
    }
}
