package com.zalvevio.api.clc.algorithm.parameter.keys.dynamic;

import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;

import java.util.List;

/**
 * <p>
 * A key for a dynamic token value. This is a string similar to a {@link TokenKey} which can be used in situations where
 * the values are not yet known when the key is built but can be determined later in a lightweight way.
 * The values may change later.
 * </p>
 * <p>
 * If it is possible to determine the values statically - and they do not change later - consider using a
 * {@link TokenKey} instead.
 * </p>
 * <p>
 * The values are determined by the {@link DynamicTokenKeyStrategy} of the key.
 * </p>
 */
public interface DynamicTokenKey extends StringKey {

	/**
	 * The value presented to users - for example in a UI - when no value has yet been set. i.e. before any value at all has
	 * been set and {@link #get()}/{@link #getAll()} would return <code>null</code>.
	 */
	String NO_SELECTION_VALUE = null;

	/**
	 * Check whether the allowed values for this token are known. If this method returns <code>false</code>,
	 * {@link #getValues(DynamicTokenKeyInput)} should not be called.
	 * 
	 * @return <code>true</code> if the values for this token are known, <code>false</code> if the values are unknown and a
	 *    call to {@link #getValues(DynamicTokenKeyInput)} should not be attempted.
	 */
	boolean areValuesKnown(DynamicTokenKeyInput input);
	
	/**
	 * Get the allowed values for these tokens.
	 * 
	 * @return the values. Null is not allowed.
	 * @throws DynamicTokenKeyStrategyException in case the values can not be determined for any reason
	 */
	List<String> getValues(DynamicTokenKeyInput input) throws DynamicTokenKeyStrategyException;

	/**
	 * Caption shown to users for a value; the implementation takes it from the key's user
	 * formatter.
	 */
	String getCaptionFor(String value);
	/**
	 * Description for a value; the implementation takes it from the description mapper set on the
	 * builder.
	 */
	String getDescriptionFor(String value);
	
	/**
	 * Does nothing. Can be used as a place to put a breakpoint when debugging.
	 */
	static void assertNotCheckedAtRuntime() { }
}
