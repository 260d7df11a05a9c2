/*
 * Adapts a WorkflowHandlerBean to the WorkflowHandler interface. The bean stores the connected
 * type and the multiplicity as strings, and the getters turn them into enums on each read, with
 * defaults for empty values. createCopy wraps a bean built by the copy constructor. Two handlers
 * are equal when their types lists, in order, and their ids match.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.util.List;

/**
 * The base implementation of the {@link WorkflowHandler} interface
 */
final class BaseWorkflowHandler implements WorkflowHandler {

    /**
     * The enums are converted on every call, so the bean is the only place this state is stored.
     */
    private final WorkflowHandlerBean handlerBean;

    /**
     * Creates an handler from the supplied bean
     *
     * @param handlerBean the handler bean to use
     */
    BaseWorkflowHandler(WorkflowHandlerBean handlerBean) {
        this.handlerBean = handlerBean;
    }

    @Override
    public ConnectedType getConnectedType() {
        String s = handlerBean.getConnectedType();
        // An empty value maps to INPUT; any other value must match a ConnectedType constant name
        // exactly, or valueOf throws IllegalArgumentException.
        return Null.isEmpty(s) ? ConnectedType.INPUT : ConnectedType.valueOf(s);
    }

    @Override
    public WorkflowHandler createCopy() {
        WorkflowHandlerBean newHandlerBean = new WorkflowHandlerBean(handlerBean);
        return new BaseWorkflowHandler(newHandlerBean);
    }

    @Override
    public Multiplicity getMultiplicity() {
        String s = handlerBean.getMultiplicity();
        // An empty value maps to AT_LEAST_ONE; any other value must exactly name a Multiplicity
        // constant.
        return Null.isEmpty(s) ? Multiplicity.AT_LEAST_ONE : Multiplicity.valueOf(s);
    }

    @Override
    public void setMultiplicity(Multiplicity multiplicity) {
        // getMultiplicity reads this value back with valueOf, so the round trip relies on toString
        // returning the constant name.
        handlerBean.setMultiplicity(multiplicity.toString());
    }

    @Override
    public boolean isModifying() {
        return handlerBean.isModifying();
    }

    @Override
    public String getDescription() {
        return handlerBean.getDescription();
    }

    @Override
    public String getName() {
        return handlerBean.getName();
    }

    @Override
    public String getClassKey() {
        return handlerBean.getId();
    }

    @Override
    public List<String> getTypes() {
        return handlerBean.getTypes();
    }

    @Override
    public void setTypes(List<String> types) {
        handlerBean.setTypes(types);
    }

    /**
     * Returns a string based on the bean
     */
    @Override
    public String toString() {
        return handlerBean.toString();
    }

    /**
     * Two handlers are equal if they have identical types (same order) and the same id
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseWorkflowHandler)) {
            return false;
        }
        BaseWorkflowHandler h = (BaseWorkflowHandler) o;
        // Order in the list matters: types ["a","b"] and ["b","a"] make handlers unequal even when
        // the ids match.
        return getTypes().equals(h.getTypes()) && getClassKey().equals(h.getClassKey());
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares.
        return 42 + getTypes().hashCode() * 31 + getClassKey().hashCode();
    }
}
