/*
 * Job listener that, when a job reports an empty error list, removes the first persistence
 * location from its parent through a StructureRemoval.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.util.List;

public class PersistenceErrorListener extends JobListenerAdapter {

	private final PersistenceLocatable locations;

	public PersistenceErrorListener(PersistenceLocatable locations) {
		this.locations = locations;
	}

	@Override
	public void onErrors(List<Throwable> errors) {
		boolean enabled = ThreadedJobLauncher.enabled;
		PersistenceStructure[] locs = locations.retrievePersistenceLocations();
		// Any reported error leaves the persistence locations untouched.
		if (!errors.isEmpty()) {
			return;
		}
		// the length check is skipped while the launcher flag is set
		if (!enabled && locs.length <= 0) {
			return;
		}
		locs[0].getParent().remove(new StructureRemoval(locs[0]), locs[0], null);
	}

}
