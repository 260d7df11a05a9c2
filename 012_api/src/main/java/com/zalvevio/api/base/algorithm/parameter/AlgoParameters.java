package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The parameters for an algorithm
 */
public final class AlgoParameters {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, AlgoParameters.class);

	/**
	 * Holds at most one Parameter per key. A put with an existing key replaces the old entry once
	 * its checks pass.
	 */
	private final HashMap<String, Parameter<?>> map;

	/**
	 * Initiates a new instance with no parameters
	 *
	 */
	public AlgoParameters() {
		this.map = new HashMap<>();
	}

	/**
	 * Gets the object stored for the specified key
	 *
	 * @param key
	 *            the key so search in
	 */
	private final Object get(String key) {
		Object o = map.get(key);
		return o;
	}

	/**
	 * Checks run in this order: key, option, short description, value definition, option rules,
	 * uniqueness. The first failing check throws and nothing is stored.
	 */
	private final void put(String key, Parameter<?> value) {
		if (key == null) {
			throw new IllegalArgumentException("Parameter key cannot be null");
		}

		Parameter<?> value2 = value;

		if (value2.getOption() == null) {
			throw new IllegalArgumentException("Option cannot be null");
		}

		if (value2.getShortDescription() == null) {
			throw new IllegalArgumentException("Short description cannot be null");
		}

		if (value2.getValueDefinition() == null) {
			throw new IllegalArgumentException("ParameterValueDefinition cannot be null");
		}

		checkOption(value2.getOption());
		checkUniqueness(key, value2);
		map.put(key, value);
	}

	/**
	 * A single upper-case letter is reserved, and five names are blocked outright. Every character
	 * must be a letter, a digit, '?', '.' or '-'. For example, "min-length" passes and
	 * "min_length" fails on '_'. An empty option passes every check.
	 */
	private void checkOption(String option) {

		if (option.length() == 1 && Character.isUpperCase(option.charAt(0))) {
			throw new IllegalArgumentException("Upper case options of length 1 are reserved");
		}

		if (option.equals("d") || option.equals("i") || option.equals("input") || option.equals("destination") || option.equals("log")) {
			throw new IllegalArgumentException(
					"The algorithm is trying to override the option \"-d\", \"-i\", or \"--log\", which is not allowed!");
		}

		for (int i = 0; i < option.length(); i++) {
			try {
				ensureLegalOptionCharacter(option.charAt(i));
			} catch (IllegalArgumentException e) {
				// The message names the whole option. The single-character exception is not
				// chained.
				throw new IllegalArgumentException("The character '" + option.charAt(i) + "' in option \"" + option + "\" is not allowed");
			}
		}
	}

	private void ensureLegalOptionCharacter(char option) {
		if (!Character.isLetterOrDigit(option) && !isAllowedPunctuation(option)) {
			throw new IllegalArgumentException(String.valueOf(option));
		}
	}

	private static boolean isAllowedPunctuation(char c) {
		String allowedPunctuation = "?.-";

		return allowedPunctuation.indexOf(c) != -1;
	}

	/*
	 * Ensure, that if multiple parameters exist with the same key, that they
	 * are all have the same metadata. If they do not, then log an error.
	 */
	private void checkUniqueness(String key_to_be_added, Parameter<?> value) {
		Set<Entry<String, Parameter<?>>> set = map.entrySet();
		Iterator<Entry<String, Parameter<?>>> iter = set.iterator();
		while (iter.hasNext()) {
			Parameter<?> val = null;
			String key = null;
			Entry<String, Parameter<?>> entry = iter.next();
			val = entry.getValue();
			key = entry.getKey();
			if (key_to_be_added.equals(key) && val instanceof Parameter && !checkMetadataEquality(value, val)) {
				LOGGER.error("************ A different parameter with key \"" + key + "\" already exist **************");
			}
		}
	}

	/**
	 * Only option and short description are compared. Value definition and value are ignored.
	 */
	private boolean checkMetadataEquality(Parameter<?> value, Parameter<?> val) {
		if (!value.getOption().equals(val.getOption())) {
			return false;
		}
		if (!value.getShortDescription().equals(val.getShortDescription())) {
			return false;
		}

		return true;
	}

	/**
	 * Adds new entries to this AlgoParameters object based on the specified map
	 * instance.
	 *
	 * @param map
	 *            the map containing new entries
	 */
	public final void restoreFromMap(Map<String, Parameter<?>> map) {
		// Entries overwrite existing keys without any of put's checks: authenticity, option rules
		// and uniqueness are all skipped.
		HashMap<String, Parameter<?>> cleaned = removeNonParameterEntries(map);
		this.map.putAll(cleaned);
	}

	private HashMap<String, Parameter<?>> removeNonParameterEntries(Map<String, Parameter<?>> map) {
		HashMap<String, Parameter<?>> m = new HashMap<String, Parameter<?>>();
		Set<Entry<String, Parameter<?>>> es = map.entrySet();
		Iterator<Entry<String, Parameter<?>>> iter = es.iterator();
		while (iter.hasNext()) {
			Entry<String, Parameter<?>> entry = iter.next();
			// Null values fail instanceof and are dropped, so no key is restored with a null
			// value.
			if (entry.getValue() instanceof Parameter) {
				m.put(entry.getKey(), entry.getValue());
			}
		}
		return m;
	}

	public void removeParameter(String uniqueKey) {
		map.remove(uniqueKey);
	}

	/**
	 * Returns a <b>shallow clone</b> of the internal map
	 *
	 * @return a copy of the backing map
	 */
	public final HashMap<String, Parameter<?>> asMap() {
		// The map is new, but the Parameter objects are shared with this instance.
		return new HashMap<String, Parameter<?>>(map);
	}

	/**
	 * Returns a new map with the entries of the internal map for the given keys
	 *
	 * @return the entries found for the given keys
	 */
	public final HashMap<String, Parameter<?>> asMapForKeys(Set<String> keys) {
		// Requested keys that are absent are skipped silently instead of failing.
		HashMap<String, Parameter<?>> m = new HashMap<String, Parameter<?>>();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (map.containsKey(key)) {
				m.put(key, map.get(key));
			}
		}
		return m;
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public final void putClcUrl(String key, Parameter<ClcUrlBean> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Gets the ClcUrl stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<ClcUrlBean> getClcUrl(String key) {
		return getParameter(key, ClcUrlBean.class);
	}

	/**
	 * The clone has its own map but shares every Parameter object with the original.
	 */
	public final AlgoParameters createClone() {
		AlgoParameters newInstance = new AlgoParameters();
		newInstance.restoreFromMap(this.asMap());
		return newInstance;
	}

	private void checkForNull(String key) {
		if (!map.containsKey(key)) {
			throw new IllegalStateException("No entry found for key: \"" + key
					+ "\". Check that the default parameters for your algo sets a value for this key. And check that you have overridden Algo.getInterpreter(..).");
		}
	}

	public final void putStringParameter(String key, Parameter<String> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	private <T> void checkAuthenticity(Parameter<T> value) {
		// Only a class whose simple name is exactly "ParameterBean" passes. Any other Parameter
		// implementation or subclass is rejected, whatever its package.
		if (!"ParameterBean".equals(value.getClass().getSimpleName())) {
			String notAuthenticString = ParameterMessageTools.getNotAuthenticString(Parameter.class, ParameterFactory.class);
			throw new IllegalArgumentException(notAuthenticString);
		}
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public final void putIntegerParameter(String key, Parameter<Integer> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public void putLongParameter(String key, Parameter<Long> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public final void putByteParameter(String key, Parameter<Byte> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public final void putDoubleParameter(String key, Parameter<Double> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Puts the specified key/value pair
	 *
	 * @param key
	 *            the key to use
	 * @param value
	 *            the value to put in
	 */
	public final void putBooleanParameter(String key, Parameter<Boolean> value) {
		checkAuthenticity(value);
		this.put(key, value);
	}

	/**
	 * Type matching uses equals on the class, so a parameter whose type is a subclass of aClass is
	 * rejected.
	 */
	private final <T> Parameter<T> getParameter(String key, Class<T> aClass) {
		@SuppressWarnings("unchecked")
		Parameter<T> value = (Parameter<T>) get(key);
		// Must run before value.getType(). For a missing key, value is null and would otherwise
		// throw NullPointerException instead of the descriptive IllegalStateException.
		checkForNull(key);

		if (!aClass.equals(value.getType())) {
			throw new IllegalArgumentException("The type of the parameter with key: \"" + key + "\" is not " + aClass.getName());
		}

		return value;
	}

	/**
	 * Gets the double stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<Double> getDoubleParameter(String key) {
		return getParameter(key, Double.class);
	}

	/**
	 * Gets the byte stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<Byte> getByteParameter(String key) {
		return getParameter(key, Byte.class);
	}

	/**
	 * Gets the boolean stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<Boolean> getBooleanParameter(String key) {
		return getParameter(key, Boolean.class);
	}

	/**
	 * Gets the String stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<String> getStringParameter(String key) {
		return getParameter(key, String.class);
	}

	/**
	 * Gets the integer stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */
	public final Parameter<Integer> getIntegerParameter(String key) {
		return getParameter(key, Integer.class);
	}

	/**
	 * Gets the long stored for the specified key
	 *
	 * @param key
	 *            the key to look up
	 */

	public Parameter<Long> getLongParameter(String key) {
		return getParameter(key, Long.class);
	}

	/**
	 * Checks both directions. Every default key must be present with a Parameter of the same
	 * runtime class as the default's, and no key may appear that the defaults lack.
	 */
	public final static void checkParameters(Algo algorithm, AlgoParameters parameters) {
		AlgoParameters defaultParameters = algorithm.createNewDefaultParameterObject();
		Map<String, Parameter<?>> defaultMap = defaultParameters.asMap();
		HashMap<String, Parameter<?>> parameterMap = parameters.asMap();

		Iterator<Entry<String, Parameter<?>>> iter = defaultMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Parameter<?>> param = iter.next();
			Parameter<?> value = param.getValue();
			String key = param.getKey();
			Object parameterValue = parameterMap.get(key);
			if (value == null) {
				throw new IllegalArgumentException("The value of parameter " + key + " is null!");
			}
			if (parameterValue == null) {
				throw new IllegalArgumentException("Parameter " + key + " is missing.");
			}
			// This compares the Parameter objects' runtime classes. The parameter's value type is
			// not compared here.
			Class<?> aClass = value.getClass();
			if (!aClass.isInstance(parameterValue)) {
				throw new IllegalArgumentException(
						"Parameter (" + key + " = " + parameterValue + ") is not an instance of " + aClass.getName() + " as it should be!");
			}
		}

		Iterator<String> iter2 = parameterMap.keySet().iterator();
		while (iter2.hasNext()) {
			String key = (String) iter2.next();
			if (!defaultMap.containsKey(key)) {
				throw new IllegalArgumentException(
						"Parameter " + key + " was not expected i.e. not defined in default parameters " + "for algorithm " + algorithm.getName() + ".");
			}
		}
	}

	@Override
	public String toString() {
		// Entry order follows the HashMap, so it is not stable between instances.
		return this.asMap().toString();
	}

	void enrichHistoryEntry(HistoryEntry entry, String key, ApplicationContext applicationContext) {
		// A missing key passes null on to AlgoHistoryTools.
		Object value = get(key);
		AlgoHistoryTools.enrichEntryWithParameters(entry, value, key, applicationContext);
	}
}
