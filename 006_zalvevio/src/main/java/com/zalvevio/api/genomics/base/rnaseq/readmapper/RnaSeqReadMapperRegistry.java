/*
 * Static, process-wide table of read mapper registrants keyed by implementation class name, so
 * registering a second instance of the same class replaces the first.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RnaSeqReadMapperRegistry {

	private final static Map<String, RnaSeqReadMapperRegistrant> REGISTRANTS = new HashMap<>();

	public static void register(RnaSeqReadMapperRegistrant registrant) {
		REGISTRANTS.put(registrant.getClass().getName(), registrant);
	}

	public static void deregister(RnaSeqReadMapperRegistrant registrant) {
		REGISTRANTS.remove(registrant.getClass().getName());
	}

	public static Collection<? extends RnaSeqReadMapperRegistrant> getRegistrants() {
		// The view is unmodifiable but reflects later register and deregister calls, and HashMap
		// gives no iteration order.
		return Collections.unmodifiableCollection(REGISTRANTS.values());
	}
}
