/*
 * Collects the ClcObjects posted to one algorithm output channel during a posting round, along
 * with the OutputInfo supplied with them, so subclasses can act on them. startPosting must run
 * before anything is posted, because it creates the list and clears the info. Subclasses read the
 * collected objects through a read-only view. They ask isForwardObjects whether the info marks
 * them as forwarded, and pass each object to the history handler together with the data list given
 * at construction.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

abstract class AbstractWorkflowOutputDataHandler implements
		OutputDataHandler<ClcObject> {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, AbstractWorkflowOutputDataHandler.class);

	private List<ClcObject> clcObjects;
	private OutputInfo outputInfo;
	private final WorkflowHistoryHandler historyHandler;
	protected final WorkflowUsageCountHandler workflowUsageCountHandler;
	/**
	 * List handed to the history handler with every object passed to handleHistory.
	 */
	private final List<ClcObject> data;

	AbstractWorkflowOutputDataHandler(WorkflowUsageCountHandler workflowUsageCountHandler,
			WorkflowHistoryHandler historyHandler, List<ClcObject> data) {
		this.workflowUsageCountHandler = workflowUsageCountHandler;
		this.historyHandler = historyHandler;
		this.data = data;
	}

	public final void startPosting() {
		clcObjects = CreateList.of();
		outputInfo = null;
	}

	protected final void handleHistory(ClcObject clcObject) {
		historyHandler.handleHistory(clcObject, data);
	}

	public final void postOutputObject(final ClcObject clcObject) {
		clcObjects.add(clcObject);
	}

	public void postOutputObjects(Collection<? extends ClcObject> clcObjects, OutputInfo info) {
		// A second call keeps both batches of objects but only the latest info, and logs a
		// warning.
		this.clcObjects.addAll(clcObjects); //In case someone calls this.
		if (outputInfo != null) {
			LOGGER.warn("When supplying output info it was only expected that postOutputObjects was called once");
		}
		this.outputInfo = info;
	}

	protected final List<ClcObject> getClcObjects() {
		return Collections.unmodifiableList(clcObjects);
	}

	/**
	 * Returns false when no info was supplied, for example when only postOutputObject was called.
	 */
	protected boolean isForwardObjects() {
		OutputInfo outputInfo = getOutputInfo();
		if (outputInfo == null)
			return false;
		return outputInfo.isForwarded();
	}

	protected OutputInfo getOutputInfo() {
		return outputInfo;
	}
}
