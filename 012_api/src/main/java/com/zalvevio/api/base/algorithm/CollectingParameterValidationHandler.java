/*
 * Records parameter validation results as beans, one per post call. Each bean holds the validation
 * type, the message text and the unique keys of the parameters involved. The four public post
 * methods differ only in the type they pass to post. validations() packs everything gathered so
 * far into one beans object. The backing list is a plain ArrayList with no synchronization.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;

import java.util.ArrayList;
import java.util.Collection;

public class CollectingParameterValidationHandler implements ParameterValidationHandler {

    private final Collection<AlgoParameterValidationBean> validations = new ArrayList<AlgoParameterValidationBean>();

    public void postInconsistentParameters(String validation, Key<?>... keys) {
        post(validation, ParameterValidationType.Inconsistency, keys);
    }

    public void postInvalidParameter(String message, Key<?> key) {
        post(message, ParameterValidationType.Invalid, key);
    }

    /**
     * A missing parameter carries an empty message; the Missing type alone says what went wrong.
     */
    public void postMissingParameter(Key<?> key) {
        post("", ParameterValidationType.Missing, key);
    }

    public void postWarning(String validation, Key<?>... keys) {
        post(validation, ParameterValidationType.Warning, keys);
    }

    private void post(String validation, ParameterValidationType type, Key<?>... keys) {
        AlgoParameterValidationBean bean = new AlgoParameterValidationBean();
        // Each key is mapped to its getUniqueKey() through TO_UNIQUE_KEY, and the mapped list is
        // passed through CreateSet.from to form the key IDs.
        bean.setKeyIDs(CreateSet.from(IterableTools.getMappedList(IterableTools.asIterable(keys, new Key<?>[0]), TO_UNIQUE_KEY)));
        bean.setValidationType(type);
        bean.setValidation(validation);
        validations.add(bean);
    }

    public AlgoParameterValidationBeans validations() {
        AlgoParameterValidationBeans validationBeans = new AlgoParameterValidationBeans();
        validationBeans.setValidations(validations);
        return validationBeans;
    }

    /**
     * Stateless mapper shared by every instance.
     */
    public static final Mapper<Key<?>, String> TO_UNIQUE_KEY = new Mapper<Key<?>, String>() {
        public String getMappingOf(Key<?> source) {
            return source.getUniqueKey();
        }
    };
}
