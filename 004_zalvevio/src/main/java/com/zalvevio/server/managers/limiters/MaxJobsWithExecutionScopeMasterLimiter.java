package com.zalvevio.server.managers.limiters;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.server.managers.NodeWithResources;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.tools.ServerProcessTools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * if the execution scope of a job is set to master, only one such job can run at a time
 *
 */
public class MaxJobsWithExecutionScopeMasterLimiter implements ExecutionLimiter {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Pipeline, MaxJobsWithExecutionScopeMasterLimiter.class);
	/**
	 * Keyed by process id. It holds at most one entry, because an entry is only added while the
	 * map is empty.
	 */
	private final Map<String,CLCServerProcessHolder> runningHolders = new HashMap<String,CLCServerProcessHolder>(); 

	@Override
	public boolean commandPreFlightCheck(QueuedProcess pendingProcess) {
		return true;
	}

	@Override
	public boolean commandPreFlightCheck(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		// Master processes are exempt. Only non-master processes with execution scope master
		// compete for the single slot. The slot is global, since nodeProperties is never
		// consulted.
		if (!queuedProcess.getClcServerProcessHolder().isMasterProcess() && ServerProcessTools.hasExecutionScopeMaster(queuedProcess)) {
			// this type of object has execution scope set to master
			if (runningHolders.size()<1) {
				// nobody currently runs this
				return true;
			} else {
				return false;
			}
		} else {
			// either this is a master process or the process has execution scope set to not master
			return true;
		}
	}

	@Override
	public boolean registerResources(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		if (!queuedProcess.getClcServerProcessHolder().isMasterProcess() && ServerProcessTools.hasExecutionScopeMaster(queuedProcess)) {
			// this type of object has execution scope set to master
			if (runningHolders.size()<1) {
				// nobody currently runs this
				logger.trace("Registered command '{}' as having execution scope set to master", queuedProcess.getClcServerProcessHolder().getProcessId());
				runningHolders.put(queuedProcess.getClcServerProcessHolder().getProcessId(), queuedProcess.getClcServerProcessHolder()); 
				return true;
			} else {
				return false;
			}
		} else {
			// either this is a master process or the process has execution scope set to not master
			return true;
		}
	}

	@Override
	public synchronized void releaseResources(CLCServerProcessHolder holder, NodeWithResources nodeWithResources) {
		// Called for finished processes of every kind. Ids not registered here are ignored, which
		// frees the slot only for its owner.
		if (runningHolders.remove(holder.getProcessId())!= null) {
			logger.trace("Removed process with execution scope set to master");
		}
	}

	@Override
	public synchronized boolean hasResourcesChanged() {
		// no resources ever change in this limiter
		return false;
	}

}
