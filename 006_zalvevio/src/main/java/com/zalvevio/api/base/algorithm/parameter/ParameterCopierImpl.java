/*
 * Builder that creates a changed copy of a parameter. baseOn takes every field from an existing
 * parameter, and each setter overrides one field and returns the builder for chaining. finish then
 * builds a new ParameterBean from the current fields.
 */
package com.zalvevio.api.base.algorithm.parameter;

import java.util.List;

public class ParameterCopierImpl<T> implements ParameterCopier<T> {

	private String option;
	private String shortDescription;
	private String longDescription;
	private ParameterValueDefinition<? super T> valueDefinition;
	private boolean mandatory;
	/**
	 * Set to the list getValues returns, and finish passes that list on unchanged.
	 */
	private List<T> values;
	/**
	 * There is no setter for type, so every copy keeps the type of the original parameter.
	 */
	private Class<T> type;
	private String role;

	private ParameterCopierImpl(Parameter<T> baseOn) {
		this.option = baseOn.getOption();
		this.shortDescription = baseOn.getShortDescription();
		this.longDescription = baseOn.getLongDescription();
		this.valueDefinition = baseOn.getValueDefinition();
		this.mandatory = baseOn.isMandatory();
		this.values = baseOn.getValues();
		this.type = baseOn.getType();
		this.role = baseOn.getRole();
	}

	@Override
	public ParameterCopierImpl<T> option(String option) {
		this.option = option;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> shortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> longDescription(String longDescription) {
		this.longDescription = longDescription;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> valueDefinition(ParameterValueDefinition<? super T> valueDefinition) {
		this.valueDefinition = valueDefinition;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> mandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> values(List<T> values) {
		this.values = values;
		return this;
	}

	@Override
	public ParameterCopierImpl<T> role(String role) {
		this.role = role;
		return this;
	}

	@Override
	public Parameter<T> finish() {
		ParameterBean<T> copy =
				new ParameterBean<>(option, shortDescription, longDescription, valueDefinition, mandatory, values, type);
		copy.setRole(role);
		return copy;
	}

	public static <T> ParameterCopierImpl<T> baseOn(Parameter<T> parameter) {
		return new ParameterCopierImpl<>(parameter);
	}
}
