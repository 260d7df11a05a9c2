package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

/**
 * A key which holds an algorithm's boolean parameters.
 */
public final class BooleanKey extends AbstractKey<Boolean> {

	private static final Mapper<Boolean, String> YES_NO_MAPPER = new Mapper<Boolean, String>() {
		@Override
		public String getMappingOf(Boolean element) {
			return element ? messages[0] : messages[1];
		}
		private static final String[] messages = new String[] {
			//0
			decode(""),
			//1
			decode("")
		};
	};

	/**
	 * Reverses the XOR encoding of a stored message.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 45;
					break;
				default:
					mask = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates a key wrapping a boolean. The boolean should not be used as a multi-value boolean.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key The key in the algorithm's AlgoParameters which this object reflects.
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue the default value
	 */
	public BooleanKey(AlgoParametersInterpreter interpreter, String key, String option, Boolean defaultValue) {
		super(Boolean.class, interpreter, key, option, defaultValue, YES_NO_MAPPER);
	}

	/**
	 * Creates a key wrapping a boolean. The boolean should not be used as a multi-value boolean.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key The key in the algorithm's AlgoParameters which this object reflects.
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue the default value
	 * @param shortDescription A description of the parameter in plain text suitable for labeling a component in a user interface.
	 * The short description may also be used for error messages caused by this parameter.
	 * @param longDescription The long description of the parameter in plain text suitable for a tool tip in a user interface. A sentence is preferred.
	 * @param isMandatory True if the parameter is mandatory.
	 */
	public BooleanKey(AlgoParametersInterpreter interpreter, String key, String option, Boolean defaultValue, String shortDescription, String longDescription, boolean isMandatory) {
		super(Boolean.class, interpreter, key, option, defaultValue, shortDescription, longDescription, isMandatory, YES_NO_MAPPER);
	}

	public Boolean get() {
		return (Boolean) interpreter.getBooleanParameter(key).getValue();
	}

	public List<Boolean> getAll() {
		return interpreter.getBooleanParameter(key).getValues();
	}

	public void put(Boolean value) {

		interpreter.putBooleanParameter(
			key, pf.createBooleanParameter(option, shortDescription, longDescription, pf.createBooleanParameterValueDefinition(), isMandatory, value)
		);
		notifyChange();

	}

	public void putAll(List<Boolean> values) {

		interpreter.putBooleanParameter(
			key, pf.createBooleanParameter(option, shortDescription, longDescription, pf.createBooleanParameterValueDefinition(), isMandatory, values)
		);
		notifyChange();

	}

	@Override
	public void putString(String s) {
		put(s != null ? Boolean.valueOf(s) : null);
	}


}
