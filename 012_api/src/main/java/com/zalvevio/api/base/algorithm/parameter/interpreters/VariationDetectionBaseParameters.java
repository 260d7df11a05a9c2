/*
 * Declares a contract for variation detection parameters: boolean keys for creating a table and a
 * track, a genetic code key, and a hook that adds details to a history entry using the application
 * context.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

public interface VariationDetectionBaseParameters {

	public void enrichHistoryEntry(HistoryEntry historyEntry, ApplicationContext context);

	public Key<Boolean> getCreateTableKey();

	public GeneticCodeKey getGeneticCodeKey();

	public Key<Boolean> getCreateTrackKey();

}
