package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

/**
 * An abstract implementation of {@link WorkflowInputProvider} that provides subclasses
 * with simple methods to override.
 *
 *
 * @param <T> model class
 */
public abstract class AbstractWorkflowInputProvider<T> implements WorkflowInputProvider<T> {
    /**
     * Final, so subclasses cannot change the precedence: configured values win, and only a missing
     * or empty configured list (per Null.isEmpty) falls back to getDataFromInput. An empty
     * configured list is treated the same as none.
     */
    @Override
    public final List<T> getWorkflowInputForElement(WorkflowElement element) {
        List<T> configuredValues = getConfiguredValuesFor(element);

        if (Null.isEmpty(configuredValues)) {
            return getDataFromInput();
        } else {
            return configuredValues;
        }
    }

    /**
     * Method as specified in WorkflowInputProvider, after it was ascertained
     * that there was not a user-configured value for an element.
     * <p/>
     * That is, subclasses may simply pretend they have no knowledge on how to
     * deal with user-configured values.
     *
     * @return the value, never {@code null}.
     */
    protected abstract List<T> getDataFromInput();

    /**
     * Returns any user-configured values for the specified element. In the
     * simple case, this method could be extremely simple, like:
     *
     * <pre>
     *     return Null.safe(element.getProperties(), "foo");
     * </pre>
     *
     * @param element input element
     * @return user configured value, {@code null} to fall back to {@link #getDataFromInput()}
     */
    protected abstract List<T> getConfiguredValuesFor(WorkflowElement element);
}
