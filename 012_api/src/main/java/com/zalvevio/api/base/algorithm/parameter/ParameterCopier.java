package com.zalvevio.api.base.algorithm.parameter;

import java.util.List;

/**
 * This interface allows the copying of parameter values into a new parameter instance.
 * Will be handy in the case where several parameters share the same ParameterValueDefinition object.
 *
 * @param <T> The inner parameter value type.
 */
public interface ParameterCopier<T> {

	/**
	 * Sets a new option.
	 *
	 * @param option the option to set
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> option(String option);

	/**
	 * Sets a new short description.
	 *
	 * @param shortDescription the short description to set
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> shortDescription(String shortDescription);

	/**
	 * Sets a new long description.
	 *
	 * @param longDescription the long description to set
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> longDescription(String longDescription);

	/**
	 * Sets a new valueDefinition.
	 *
	 * @param valueDefinition the valueDefinition to set
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> valueDefinition(ParameterValueDefinition<? super T> valueDefinition);

	/**
	 * Sets the parameter as mandatory.
	 *
	 * @param mandatory true if mandatory, otherwise false.
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> mandatory(boolean mandatory);

	/**
	 * Sets a new value(s).
	 *
	 * @param value the value (or values).
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> values(List<T> value);

	/**
	 * Sets a new role.
	 *
	 * @param role the role to set
	 * @return the updated ParamterCopier to allow chaining
	 */
	ParameterCopier<T> role(String role);

	/**
	 * Use to finish the copying operation and get a new Parameter object.
	 *
	 * @return the new Parameter object
	 */
	Parameter<T> finish();
}
