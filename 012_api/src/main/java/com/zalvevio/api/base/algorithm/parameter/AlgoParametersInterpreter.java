package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is intended to access parameters where the keys are unique within the context of an algorithm.
 */
public abstract class AlgoParametersInterpreter {
	// Separator between the class key and the local key of a unique key.
	private static final String UNIQUE_KEY_SEP = ": ";

	/**
	 * Get a unique key for a class and key.
	 * @param classKey
	 * @param localKey
	 * @return
	 */
	public static String getUniqueKey(final String classKey, final String localKey) {
		// The class key comes first and ": " joins the two parts, e.g. class key "algo" and local
		// key "width" give "algo: width".
		return classKey + UNIQUE_KEY_SEP + localKey;
	}

	/**
	 * Get the class key part of the unique key for an algo parameter interpreter.
	 * @param uniqueKey A key previously obtained by <tt>getUniqueKey</tt>
	 * @return The class key part of the uniqueKey or null if the value cannot be determined.
	 */
	public static String getClassKey(final String uniqueKey) {
		// Splits at the last separator, so a class key may contain ": " but a local key may not:
		// "a: b: c" yields class key "a: b". Without any separator there is no class key and null
		// is returned.
		final int index = uniqueKey.lastIndexOf(UNIQUE_KEY_SEP);
		return index < 0 ? null : uniqueKey.substring(0, index);
	}

	/**
	 * Get the local key part of the unique key for an algo parameter interpreter.
	 * @param uniqueKey A key previously obtained by <tt>getUniqueKey</tt>
	 * @return The local part of the uniqueKey or the uniqueKey unchanged if  if the value cannot be determined.
	 */
	public static String getLocalKey(final String uniqueKey) {
		// Same split as getClassKey. A key without a separator is returned whole, so plain local
		// keys pass through unchanged.
		final int index = uniqueKey.lastIndexOf(UNIQUE_KEY_SEP);
		return index < 0 ? uniqueKey : uniqueKey.substring(index + UNIQUE_KEY_SEP.length());
	}

	/**
	 * Get unique key for a parameter.
	 * Use the class key for the the supplied parameters.
	 * @param interpreter
	 * @param localKey
	 * @return
	 */
	public static String getUniqueKey(final AlgoParametersInterpreter interpreter, final String localKey) {
		// Uses the class key of the given interpreter, not of any caller.
		return interpreter.getUniqueKey(localKey);
	}

	/**
	 * Shared by all interpreters and fetched once at class initialisation. It is null if the
	 * factory implementation could not be loaded.
	 */
	protected static final ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
	private final AlgoParameters algoParameters;

	public AlgoParametersInterpreter(final AlgoParameters parameters) {
		// A non-null store is required, so the delegating methods below never check it again.
		Null.check(parameters);
		algoParameters = parameters;
	}

	public final AlgoParameters getAlgoParameters() {
		return algoParameters;
	}

	/**
	 * Every typed put and get goes through this method. Keys stored in the shared AlgoParameters
	 * are therefore prefixed with getClassKey(), so interpreters with different class keys can use
	 * the same store without clashing.
	 */
	public final String getUniqueKey(final String localKey) {
		return getUniqueKey(getClassKey(), localKey);
	}

	/**
	 * The typed accessors take local keys only. Passing a key that is already unique would add the
	 * prefix a second time.
	 */
	public final void putStringParameter(final String key, final Parameter<String> value) {
		algoParameters.putStringParameter(getUniqueKey(key), value);
	}

	public final void putIntegerParameter(final String key, final Parameter<Integer> value) {
		algoParameters.putIntegerParameter(getUniqueKey(key), value);
	}

	public final void putLongParameter(final String key, final Parameter<Long> value) {
		algoParameters.putLongParameter(getUniqueKey(key), value);
	}

	public final void putClcUrl(final String key, final Parameter<ClcUrlBean> value) {
		algoParameters.putClcUrl(getUniqueKey(key), value);
	}

	public final void putByteParameter(final String key, final Parameter<Byte> value) {
		algoParameters.putByteParameter(getUniqueKey(key), value);
	}

	public final void putDoubleParameter(final String key, final Parameter<Double> value) {
		algoParameters.putDoubleParameter(getUniqueKey(key), value);
	}

	public final void putBooleanParameter(final String key, final Parameter<Boolean> value) {
		algoParameters.putBooleanParameter(getUniqueKey(key), value);
	}

	public final Parameter<ClcUrlBean> getClcUrl(final String key) {
		return algoParameters.getClcUrl(getUniqueKey(key));
	}

	public final Parameter<Double> getDoubleParameter(final String key) {
		return algoParameters.getDoubleParameter(getUniqueKey(key));
	}

	public final Parameter<Byte> getByteParameter(final String key) {
		return algoParameters.getByteParameter(getUniqueKey(key));
	}

	public final Parameter<Boolean> getBooleanParameter(final String key) {
		return algoParameters.getBooleanParameter(getUniqueKey(key));
	}

	public final Parameter<String> getStringParameter(final String key) {
		return algoParameters.getStringParameter(getUniqueKey(key));
	}

	public final Parameter<Integer> getIntegerParameter(final String key) {
		return algoParameters.getIntegerParameter(getUniqueKey(key));
	}

	public final Parameter<Long> getLongParameter(final String key) {
		return algoParameters.getLongParameter(getUniqueKey(key));
	}

	/**
	 * Set all parameters to their default value
	 */
	public abstract void setToDefault();

	/**
	 * Get the parameter keys, should return all the keys which can be retrieved using this AlgoParametersInterpreter on
	 * the defined AlgoParameters. However, returning additional keys should be relatively harmless.
	 * @return The current keys. This collection is not safe for later modification.
	 */
	public Set<String> getKeys() {
		// The empty default means enrichHistoryEntryWithAllParameters records nothing unless a
		// subclass overrides this.
		return CreateSet.of();
	}

	/**
	 * Validate a set of input objects. This is directed towards enforcing quality of service or contract during
	 * development. In most cases, validation on the input should happen up front in a point where better error
	 * handling is possible, e.g. a wizard page. This method may assume that the input conforms to the declared
	 * contract of the Algorithm. For this reason, this method can be used to obtain more input validation until a
	 * solid test coverage has been established.
	 *
	 * @param inputObjects The input objects
	 * @throws AlgoException Any failure to validate is communicated by throwing an algorithm exception.
	 */
	public void validate(@SuppressWarnings("unused") final KnownEndIterator<?extends ClcObject> inputObjects) throws
		AlgoException {
		// Default is no-op
	}

	/**
	 * Get the key objects to validate. The default implementation returns an empty list.
	 *
	 * @return The key objects to validate.
	 */
	public Collection<Key<?>> getKeyObjects() {
		// With this default, validateKeys checks nothing and history enrichment falls through to
		// AlgoParameters for every key.
		return Collections.emptyList();
	}

	/**
	 * Validate the current parameter set.
	 *
	 * @param validationHandler Handler for validation errors.
	 * @throws InterruptedException When the activity is cancelled.
	 */
	public final void validate(final ParameterValidationHandler validationHandler,
		final ApplicationContext applicationContext,
		Activity activity) throws InterruptedException {
		// Key-level checks run before the custom checks in validateInner, and both report to the
		// same handler.
		validateKeys(validationHandler, applicationContext);
		validateInner(validationHandler, applicationContext, activity);
	}

	/**
	 * Create a key checker.
	 *
	 * @param applicationContext Application context.
	 * @return A key checker.
	 */
	public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
		// Every key counts as enabled. The keys and input passed to validate are ignored, and the
		// whole interpreter is validated instead.
		return new CachingKeyChecker(algoParameters) {
			@Override
			public boolean isEnabled(final Key<?> key, final AlgoInputSelection input, final Activity activity) throws
					InterruptedException {
				return true;
			}

			@Override
			public void validate(final Collection<? extends Key<?>> keys, final AlgoInputSelection input,
					final ParameterValidationHandler handler, final Activity activity) throws InterruptedException {
				AlgoParametersInterpreter.this.validate(handler, applicationContext, activity);
			}
		};
	}

	/**
	 * Default implementation just validates all key objects.
	 *
	 * @param validatorHandler Validator handler for erros.
	 */
	protected void validateKeys(final ParameterValidationHandler validatorHandler,
		final ApplicationContext applicationContext) {
		// Keys are validated in the order getKeyObjects returns them.
		for (final Key<?> key : getKeyObjects()) {
			key.validateCurrent(validatorHandler, applicationContext);
		}
	}

	/**
	 * Validate custom inner.
	 * @param validatorHandler
	 */
	protected void validateInner(final ParameterValidationHandler validatorHandler,
		final ApplicationContext applicationContext,
		final Activity activity) throws InterruptedException {
		// Default is no-op
	}

	/**
	 * Get the class key for the interpreter - used internally in this framework. The class key should change when the
	 * intended meaning of keys changes so other can check this for compatibility reasons.
	 * @return
	 */
	public abstract String getClassKey();

	/**
	 * Enrich a history entry with a named key from the interpreter.
	 * @see #enrichHistoryEntryWithParameters(HistoryEntry, List, ApplicationContext)
	 */
	protected final void enrichHistoryEntryWithParameter(final HistoryEntry entry, final String key,
															final ApplicationContext applicationContext) {
		// Only the one key is enriched, using the same key-object-first rules as the list form.
		enrichHistoryEntryWithParameters(entry, Collections.singletonList(key), applicationContext);
	}

	/**
	 * Enrich a history entry with parameters from the current AlgoParameters instance identified by the keys. Since
	 * History should be part of the defined result of an algorithm history should be enriched with meaningful
	 * facts about the algorithm such as parameter and input object information. However, it is not always clear from the
	 * defined call how detailed history should be. Note that changing between different approaches must be considered a
	 * backwards compatibility break if this information becomes available during querying history.
	 * <p/>
	 * Keys matching a key object are enriched by that key object; all other keys are enriched through the
	 * AlgoParameters using their unique key.
	 *
	 * @param entry The repeat enabling history entry, the one that can be used for creating an Algorithm for
	 *        re-running.
	 * @param keys The keys of parameters to enrich from, i.e. "algo_width"
	 * @param applicationContext The application context.
	 */
	protected final void enrichHistoryEntryWithParameters(final HistoryEntry entry, final List<String> keys,
			final ApplicationContext applicationContext) {
		// First go through key explicitly implemented
		final Set<String> resolvedAsKeyObjects = new HashSet<>();
		// Key objects take precedence. A key handled here is skipped in the second loop, so it is
		// not also written through AlgoParameters. Key objects whose key is not requested are
		// ignored.
		final Collection<Key<?>> keyObjects = getKeyObjects();
		for (final Key<?> keyObject: keyObjects) {
			if (keys.contains(keyObject.getKey())) {
				keyObject.enrichHistoryEntry(entry);
				resolvedAsKeyObjects.add(keyObject.getKey());
			}
		}
		// Requested keys with no matching key object are looked up under their unique key. A key
		// listed twice is enriched twice here.
		for (final String key : keys) {
			if (!resolvedAsKeyObjects.contains(key)) {
				algoParameters.enrichHistoryEntry(entry, getUniqueKey(key), applicationContext);
			}
		}
	}

	/**
	 * Enrich a history entry with all parameters from this parameter interpreter.
	 *
	 * @param entry The history entry to enrich with parameters.
	 * @param applicationContext The application context in which the enriching occurs.
	 */
	public final void enrichHistoryEntryWithAllParameters(final HistoryEntry entry,
			final ApplicationContext applicationContext) {
		// The key set is copied into a list because the enrichment method takes a List. Entries
		// follow the set's iteration order.
		enrichHistoryEntryWithParameters(entry, new ArrayList<>(getKeys()), applicationContext);
	}
}
