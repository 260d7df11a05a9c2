/*
 * Wraps a workflow handler bean, turning its stored strings for connected type and multiplicity
 * into typed values and passing name, description, types and id through. Empty stored strings fall
 * back to defaults instead of being parsed. Handlers are compared by their type list and class
 * key, the bean id, so separately created wrappers over matching beans are interchangeable in
 * collections.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

import java.util.List;

/**
 * @see WorkflowHandler
 */
public final class BaseWorkflowHandler implements WorkflowHandler {

    /**
     * Returned whenever the bean holds no connected type, so callers always receive a value rather
     * than a parse of an empty string.
     */
    public static final ConnectedType CONNECTED_TYPE_FALLBACK = ConnectedType.getDefault();

    private final WorkflowHandlerBean handlerBean;

    public BaseWorkflowHandler(final WorkflowHandlerBean handlerBean) {
	this.handlerBean = handlerBean;
    }

    @Override
    public ConnectedType getConnectedType() {
	final String cT = handlerBean.getConnectedType();
	// Only non-empty strings reach getFromString; any value it cannot recognise is left to that
	// method.
	return Null.isEmpty(cT) ? CONNECTED_TYPE_FALLBACK : ConnectedType.getFromString(cT);
    }

    /**
     * The bean will be cloned.
     */
    @Override
    public WorkflowHandler createCopy() {
	return new BaseWorkflowHandler(new WorkflowHandlerBean(handlerBean));
    }

    @Override
    public Multiplicity getMultiplicity() {
	final String multiplicity = handlerBean.getMultiplicity();
	// Mirrors the connected-type lookup, using Multiplicity.getDefault for an empty stored value.
	return Null.isEmpty(multiplicity) ? Multiplicity.getDefault() : Multiplicity.getFromString(multiplicity);
    }

    @Override
    public void setMultiplicity(final Multiplicity multiplicity) {
	// Stored as its string form so getMultiplicity can parse it back; a null multiplicity throws
	// here.
	handlerBean.setMultiplicity(multiplicity.getAsString());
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
    public void setDescription(final String description) {
	handlerBean.setDescription(description);
    }

    @Override
    public String getName() {
	return handlerBean.getName();
    }

    @Override
    public void setName(final String name) {
	handlerBean.setName(name);
    }

    @Override
    public String getClassKey() {
	// The class key is the bean id, which equals and hashCode combine with the type list.
	return handlerBean.getId();
    }

    @Override
    public List<String> getTypes() {
	return handlerBean.getTypes();
    }

    @Override
    public void setTypes(final List<String> types) {
	handlerBean.setTypes(types);
    }

    @Override
    public String toString() {
	return handlerBean.toString();
    }

    @Override
    public boolean equals(final Object obj) {
	if (!(obj instanceof BaseWorkflowHandler)) {
	    return false;
	}
	final BaseWorkflowHandler handler = (BaseWorkflowHandler)obj;
	// Name, description, multiplicity and the other fields do not take part, so handlers differing
	// only in those are equal.
	return getTypes().equals(handler.getTypes()) && getClassKey().equals(handler.getClassKey());
    }

    @Override
    public int hashCode() {
	// Uses the same two fields as equals; for a types hash of 1 and class key hash of 2 this gives
	// 42 + 31 + 2 = 75.
	return 42 + getTypes().hashCode() * 31 + getClassKey().hashCode();
    }

}
