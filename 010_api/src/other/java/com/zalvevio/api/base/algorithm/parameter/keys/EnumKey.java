package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.MapperTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A key which holds an algorithm's enum parameters. The enums are stored as strings, using {@link Enum#name()}.
 */
public final class EnumKey<E extends Enum<E>> extends AbstractKey<E> {

	/**
	 * Creates a key with a default value. Do not use the same
	 * key multiple times for different types of objects.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key the key used in the algorithm's AlgoParameters
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue a default value which must be different from null
	 */
	public EnumKey(AlgoParametersInterpreter interpreter, String key, String option, E defaultValue) {
		super(defaultValue.getDeclaringClass(), interpreter, key, option, defaultValue, MapperTools.<E>enumStringMapper());
	}

	/**
	 * Creates a key. Do not use the same
	 * key multiple times for different types of objects.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key the key used in the algorithm's AlgoParameters
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue a default value which must be different from null
	 * @param shortDescription A description of the parameter in plain text suitable for labeling a component in a user interface.
	 * The short description may also be used for error messages caused by this parameter.
	 * @param longDescription The long description of the parameter in plain text suitable for a tool tip in a user interface. A sentence is preferred.
	 * @param isMandatory True if the parameter is mandatory.
	 */
	public EnumKey(AlgoParametersInterpreter interpreter, String key, String option, E defaultValue, String shortDescription, String longDescription, boolean isMandatory) {
		super(defaultValue.getDeclaringClass(), interpreter, key, option, defaultValue, shortDescription, longDescription, isMandatory, MapperTools.<E>enumStringMapper());
	}


	public E get() {
		return fromName((String) interpreter.getStringParameter(key).getValue());
	}

	public List<E> getAll() {
		final List<String> names = interpreter.getStringParameter(key).getValues();
		final List<E> result = new ArrayList<E>(names.size());
		for (String s : names) {
			result.add(fromName(s));
		}
		return result;
	}

	public void put(E value) {
		interpreter.putStringParameter(key, pf.createStringParameter(option, shortDescription, longDescription, pf.createEnumParameterValueDefinition(type), isMandatory, toName(value)));
		notifyChange();
	}

	public void putAll(List<E> values) {
		final List<String> list = values == null ? null : new ArrayList<String>(values.size());
		if (values != null) {
			for (E e : values) {
				list.add(toName(e));
			}
		}
		interpreter.putStringParameter(key, pf.createStringParameter(option, shortDescription, longDescription, pf.createEnumParameterValueDefinition(type), isMandatory, list));
		notifyChange();
	}

	/**
	 * converts an enum value to a name
	 */
	private String toName(E e) {
		return e == null ? null : e.name();
	}

	/**
	 * converts a name to an enum value
	 */
	private E fromName(String name) {
		return name == null ? null : Enum.valueOf(type, name);
	}

	@Override
	public String getString() {
		return toName(get());
	}

	public void putString(String s) {
		put(fromName(s));
	}

}
