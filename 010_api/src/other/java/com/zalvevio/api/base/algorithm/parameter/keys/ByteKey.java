package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

/**
 * A key which holds an algorithm's byte parameters.
 *
 */
public final class ByteKey extends AbstractKey<Byte> {

	/**
	 * Mapper from a byte value to a non-negative value.
	 */
	private static final Mapper<Byte, String> NON_NEGATIVE_MAPPER = new Mapper<Byte, String>() {
		public String getMappingOf(Byte element) {
			return String.valueOf(element.intValue() & 0xff);
		}
	};

	private final Byte min, max;

	/**
	 * Creates a key wrapping a byte value.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key The key in the algorithm's AlgoParameters which this object reflects.
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue a default value
	 * @param minValue minimum allowed value
	 * @param maxValue maximum allowed value
	 */
	public ByteKey(AlgoParametersInterpreter interpreter, String key, String option, Byte defaultValue, Byte minValue, Byte maxValue) {
		super(Byte.class, interpreter, key, option, defaultValue, NON_NEGATIVE_MAPPER);
		this.min = minValue;
		this.max = maxValue;
	}

	/**
	 * Creates a key wrapping a byte value.
	 *
	 * @param interpreter the {@linkplain AlgoParametersInterpreter} on which this key will operate.
	 * @param key The key in the algorithm's AlgoParameters which this object reflects.
	 * @param option A short version of the parameter ("short form") used by the command line interface, for example "-i"
	 * @param defaultValue a default value
	 * @param minValue minimum allowed value
	 * @param maxValue maximum allowed value
	 * @param shortDescription A description of the parameter in plain text suitable for labeling a component in a user interface.
	 * The short description may also be used for error messages caused by this parameter.
	 * @param longDescription The long description of the parameter in plain text suitable for a tool tip in a user interface. A sentence is preferred.
	 * @param isMandatory True if the parameter is mandatory.
	 */
	public ByteKey(AlgoParametersInterpreter interpreter, String key, String option, Byte defaultValue, Byte minValue, Byte maxValue, String shortDescription, String longDescription, boolean isMandatory) {
		super(Byte.class, interpreter, key, option, defaultValue, shortDescription, longDescription, isMandatory, NON_NEGATIVE_MAPPER);
		this.min = minValue;
		this.max = maxValue;
	}

	public Byte get() {
		return (Byte) interpreter.getByteParameter(key).getValue();
	}

	public List<Byte> getAll() {
		return interpreter.getByteParameter(key).getValues();
	}

	public void put(Byte value) {
		check(min, value, max);
		interpreter.putByteParameter(key, pf.createByteParameter(option, shortDescription, longDescription,
			pf.createIntegerParameterValueDefinition(asInteger(min), asInteger(max)), isMandatory, value)
		);
		notifyChange();
	}

	public void putAll(List<Byte> values) {
		if (values != null) {
			for (Byte value : values) {
				check(min, value, max);
			}
		}
		interpreter.putByteParameter(key, pf.createByteParameter(option, shortDescription, longDescription, pf.createIntegerParameterValueDefinition(asInteger(min), asInteger(max)), isMandatory, values));
		notifyChange();
	}

	private Integer asInteger(Byte minOrMax) {
		return minOrMax == null ? null : minOrMax.intValue();
	}

	private void check(Byte min, Byte value, Byte max) {
		if (value == null) {
			return;
		}
		if (min != null) {
			//only restrict values if the min value was set
			if (value < min) {
				throw new IllegalArgumentException(messages[1] + value + messages[0] + min);
			}
		}
		if (max != null) {
			if (value > max) {
				throw new IllegalArgumentException(messages[1] + value + messages[2] + max);
			}
		}
	}

	private static final String[] messages = new String[] {
		//0
		decode(""),
		//1
		decode(""),
		//2
		decode("")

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
					mask = 120;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 76;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public void putString(String s) {
		put(s != null ? Byte.valueOf(s) : null);
	}

}
