/*
 * Runs a persistence model's index rebuild as a background process that can be stopped but not
 * suspended. run calls rebuildIndex with the shared progress activity and this process, then logs
 * the element count and elapsed milliseconds. A PersistenceException goes to the handler
 * registered for its class and is then logged, while an interruption ends the run quietly. The
 * status text and percentage both come from the same activity.
 */
package com.zalvevio.api.base.persistence;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Date;

import org.slf4j.Logger;

public class RebuildIndexProcess extends ClcProcess {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, RebuildIndexProcess.class);

	private PersistenceModel pm;
	protected Activity progressMeasurer;

	private ApplicationContext applicationContext;

	public RebuildIndexProcess(ApplicationContext applicationContext, PersistenceModel pm, Activity progressMeasurer) {
		super(applicationContext);
		this.pm = pm;
		this.applicationContext = applicationContext;
		this.progressMeasurer = progressMeasurer;
	}

	@Override
	public String getStatusDescription() {
		return progressMeasurer.getCurrentActivity();
	}

	@Override
	public String getDescToolTip() {
		return "<html>An index is needed if you wish to search for data. <br> You can stop the process and rebuild the index later. <br> Right-click the location and choose: Location -> Rebuild Index </html>";
	}

	@Override
	public String getDescription() {
		return "Reindexing " + pm.getName();
	}

	@Override
	public int getProgress() {
		// A NaN fraction is reported as -1; otherwise the fraction is scaled and truncated, so
		// 0.375 becomes 37.
		if (Double.isNaN(progressMeasurer.getProgress()))
			return -1;
		return (int) (progressMeasurer.getProgress() * 100);
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	@Override
	public boolean isSuspendable() {
		return false;
	}

	@Override
	public void run() {
		try {
			long start = new Date().getTime();
			int indexed = pm.rebuildIndex(progressMeasurer, this);
			long end = new Date().getTime();
			LOGGER.info(pm.getName() + " has been indexed. " + indexed + " elements indexed in " + (end - start) + " milliseconds.");
		} catch (PersistenceException e) {
			applicationContext.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
			LOGGER.error("Problem while indexing", e);
		} catch (@SuppressWarnings("unused") InterruptedException e) {
		} finally {
			// Runs on success, failure or interruption alike, so both this process and the
			// progress activity are always stopped.
			doStop();
		}
	}

	@Override
	public void cleanup() {}

	@Override
	public void doStop() {
		super.doStop();
		progressMeasurer.stopProcess();
	}

}
