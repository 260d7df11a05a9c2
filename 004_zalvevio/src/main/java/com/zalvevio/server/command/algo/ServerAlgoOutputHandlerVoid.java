/*
 * Discards algorithm results: posted object lists are only logged, and single objects are held
 * solely so cleanUp can touch their usage counters. Messages and status still take the base
 * handler's path.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.util.ArrayList;
import java.util.List;

public class ServerAlgoOutputHandlerVoid
extends ServerAlgoOutputHandler 
implements OutputDataHandler<ClcObject> {

	/**
	 * Only non-null objects are added, and the list is never cleared.
	 */
	private List<ClcObject> pendingObjects = new ArrayList<ClcObject>();
	
	public ServerAlgoOutputHandlerVoid(
			CLCServerProcessHolder processHolder, 
			Activity activity, 
			ServerCommandAlgoParameters cmdParams, 
			AlgoLog log, 
			CLCServerApplicationSession session) throws ServiceException, PersistenceException, AuthenticationFailureException {
		super(processHolder, activity, cmdParams, log, session);
	}

	@Override
	public void postOutputObjects(List<? extends ClcObject> objects, Algo source, OutputPostingInfo info) throws AlgoException,	InterruptedException {
		// Only the source's class key is logged; the objects themselves are not stored.
		ServerLoggers.serverLogger.info("Output objects ignored from " + source.getClassKey());
	}

	@Override
	public void postOutputObject(ClcObject outputObject) {
		if (outputObject != null) {
			this.pendingObjects.add(outputObject);
			ServerLoggers.serverLogger.info("Output object ignored");
		}
	}

	public void startPosting() {
		// Nothing to do
	}
	
	public void endPosting() {
		// Nothing to do
	}

	@Override
	public void cleanUp() {
		// Each held object gets one increaseUsage followed at once by decreaseUsage, and since the
		// list is kept, calling cleanUp again repeats this.
		for (ClcObject object: this.pendingObjects) {
			object.increaseUsage();
			object.decreaseUsage();
		}
	}
}
