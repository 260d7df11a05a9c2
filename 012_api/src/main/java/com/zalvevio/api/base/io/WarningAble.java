package com.zalvevio.api.base.io;

import java.util.Collections;
import java.util.List;

/** 
 * An interface which provides the ability to attach some warnings to the results.
 * If warnings are not supported, better to return
 * an empty list and not a null.
 * Smarter clients can then check and ask the user for a fix.
 */
public interface WarningAble {

	/**
	 * @return The warnings produced by the results of the tool. The warnings
	 * are to a large degree free text.
	 */
	List<String> getWarnings();

	/**
	 * This method queries for any logs produced during the operation of this operator.
	 * This method will only return logs produced by the core logic of the operator and not any thrown exceptions.
	 * These are returned by {@link WarningAble#getWarnings()}.
	 *
	 * @return a list of logs that should be reported to the user in some fashion.
	 */
	default List<String> getLogs() {
		// The default is an immutable empty list, so implementers without logs need not override
		// it and callers must not add to the result.
		return Collections.emptyList();
	}
}
