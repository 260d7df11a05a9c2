/*
 * Collects objects posted by an algorithm that modifies its inputs. When posting ends it saves
 * each collected object that has a parent, and a failed save is logged while the remaining objects
 * are still saved.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;

final class InputModifyingDataHandler extends CollectionDataHandler<ClcObject> {
	@Override
	public void endPosting() {
		for (ClcObject each:getCollected()) {
			try {
				if (each.getParent() != null) {
					each.save();
				}
			} catch (PersistenceException e) {
				ClcLogger.Workflow.error("Failed to persiste object from a inputmodifying algo",e);
			}
		}
	}
}
