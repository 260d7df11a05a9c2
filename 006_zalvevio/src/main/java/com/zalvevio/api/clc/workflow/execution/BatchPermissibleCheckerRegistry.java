/*
 * Static registry of batch checkers shared across the process; the linked set keeps registration
 * order, and a second register of an equal checker leaves one entry.
 */
package com.zalvevio.api.clc.workflow.execution;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class BatchPermissibleCheckerRegistry {

	private static final Set<BatchPermissibleChecker> CHECKERS = new LinkedHashSet<>();

	public static Set<BatchPermissibleChecker> getCheckers() {
		// Returns a read-only view, so changes go only through register and deregister.
		return Collections.unmodifiableSet(CHECKERS);
	}

	public static void register(BatchPermissibleChecker checker) {
		CHECKERS.add(checker);
	}

	public static void deregister(BatchPermissibleChecker checker) {
		CHECKERS.remove(checker);
	}
}
