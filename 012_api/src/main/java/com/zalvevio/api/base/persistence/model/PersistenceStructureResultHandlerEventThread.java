package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

import javax.swing.SwingUtilities;

/**
 * ResultHandler using the EventThread for handling the result or exception.
 * Note that this object is used for PersistenceContainer methods, where the
 * data type of the result has to be Object.
 */
public abstract class PersistenceStructureResultHandlerEventThread extends PersistenceStructureResultHandler {

	@Override
	public void callHandler(Object result) {
		// Both outcomes are posted to the Swing event thread, so callHandler returns before the
		// handler runs and the handler may update UI components.
		if (result instanceof PersistenceException) {
            final PersistenceException e = (PersistenceException) result;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleException(e);
				}
			});
		} else {
            // Anything that is not a PersistenceException must be a PersistenceStructure or null.
            // Other values throw ClassCastException on the calling thread, not the event thread.
            final PersistenceStructure res = (PersistenceStructure) result;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleResult(res);
				}
			});
		}
	}
}
