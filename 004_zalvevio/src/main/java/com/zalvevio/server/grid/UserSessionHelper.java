/*
 * Watches the server processes of a fixed list of user sessions until every one has finished,
 * polling ProcessService and optionally persisting their status on each pass.
 * waitForProcessesTermination runs the loop on the calling thread and registers a JVM shutdown
 * hook that sets stopRequested and interrupts that thread. The loop then aborts the processes,
 * waits for them to end and closes logging. The hook blocks on terminationLatch, so shutdown waits
 * until that latch reaches zero. The other public methods gather outputs or reflections, or remove
 * terminated processes, for each session, printing and skipping ServiceException failures.
 */
package com.zalvevio.server.grid;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContext;

final class UserSessionHelper {
	
	private final List<UserSession> sessions;
	private final ServletContext servletContext;
	private final Set<String> processIds;
	private final List<CLCServerApplicationSession> applicationSessions;
	private final CountDownLatch terminationLatch;
	/**
	 * Volatile because the shutdown hook thread sets it while the monitoring thread reads it.
	 */
	private volatile boolean stopRequested;
	public UserSessionHelper(List<UserSession> sessions, ServletContext servletContext, CountDownLatch terminationLatch) {
		this.sessions = sessions;
		this.servletContext = servletContext;
		this.terminationLatch = terminationLatch;
        // processIds is the filter allProcessesDone uses to pick this helper's processes out of
        // the returned reflections.
        this.processIds = new HashSet<>(sessions.size());
        this.applicationSessions = new ArrayList<>(sessions.size());
        for (UserSession session : sessions) {
			this.processIds.add(session.processId);
			this.applicationSessions.add(session.applicationSession);
			}
		}
    public void waitForProcessesTermination(boolean deleteProcesses, boolean persistProcessInfo, String workingdirectory) throws Exception {
        monitorUntilTerminated(this.processIds, deleteProcesses, persistProcessInfo, workingdirectory);
    }
    private void monitorUntilTerminated(Set<String> processIds, boolean removeProcesses, boolean persistProcessInfo, String workingdirectory) throws Exception{
		// The hook captures the current thread so it can interrupt the 3000 ms sleep below.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(Thread.currentThread()));
        boolean allDone = false;
        while (!this.stopRequested) {
            allDone = this.allProcessesDone(processIds, removeProcesses, persistProcessInfo, workingdirectory);
            if (allDone){
            	break;
            	}
            try {
                Thread.sleep(3000);
            	}
            catch (InterruptedException ex) {
            	// An interrupt, normally from the shutdown hook, ends polling at once; the
            	// stopRequested check below then decides whether to abort.
            	break;
                }
        	}
    	// on shutdown, abort the still running processes and wait until they have ended
    	if (this.stopRequested && !allDone) {
            for (UserSession session : this.sessions) {
                final ClcProcessReflection process = ProcessService.getInstance().getSessionProcess(session.processId, this.servletContext, session.applicationSession);
                ProcessService.getInstance().doAbort(process.getProcessID(), this.servletContext, session.applicationSession );
            	}
            do {
                Thread.sleep(100);
            	} while (!allProcessesDone(processIds, removeProcesses, persistProcessInfo, workingdirectory));
        	}
        // Logging is closed on every normal exit path of the loop.
        LogFactory.close();
        }
    /**
     * Each call fetches fresh reflections and, when persistProcessInfo is set, writes them to the
     * status file even if nothing changed. Only processes whose ID is in processIds count. For
     * example, with A done and B running, allDone ends false. A session whose lookup failed is
     * missing from the list and so does not hold allDone false.
     */
    private boolean allProcessesDone(Set<String> processIds, boolean removeProcesses, boolean persistProcessInfo, String workingdirectory) throws Exception {
        boolean allDone = true;
        final List<ClcProcessReflection> processes = this.getProcessReflections();
        if ( persistProcessInfo ){
			JobResultPersister.serializeProcessStatus(processes, workingdirectory);
			}
        for ( ClcProcessReflection process : processes) {
            if (processIds.contains(process.getProcessID())) {
                final boolean exceptionThrown;
                final List processExceptions;
				// exceptionThrown is set from isDone(). The throw below therefore needs a finished
				// process with recorded exceptions, and removeProcesses must be true.
				exceptionThrown = ( process.isDone() );
				allDone = ( allDone && exceptionThrown );
                processExceptions = process.getProcessExceptions();	
                if (processExceptions != null && processExceptions.size() > 0 && removeProcesses && exceptionThrown) {
                    throw new Exception("The process " + process.getDescription() + " failed");
                	}
            	}
        	}
        return allDone;
    	}
    public List<ClcProcessReflection> getProcessReflections() {
        final List<ClcProcessReflection> processes = new ArrayList<>();
        for ( UserSession session : this.sessions) {
        	// A failed lookup is printed and skipped, so the result can be shorter than sessions.
        	try {
        		processes.add(ProcessService.getInstance().getSessionProcess(session.processId, this.servletContext, session.applicationSession));
        		}
        	catch (ServiceException ex) {
        		ex.printStackTrace();
            	}
        	}
        return processes;
    	}
    public List<ServerCommandOutput> getProcessOutputs() {
        final List<ServerCommandOutput> titles = new ArrayList<>();
        for (UserSession session : this.sessions){
            try {
                final ServerCommandOutput output = ProcessService.getInstance().getProcessOutput(session.processId, this.servletContext, session.applicationSession);
                titles.add(output);
                } 
            catch (ServiceException ex) {
                ex.printStackTrace();
            	}
        	}
    	return titles;
    	}
    public void removeTerminatedProcesses() {
    	for (UserSession session : this.sessions) {
    		try {
    			ProcessService.getInstance().doRemoveTerminatedProcess(session.processId, servletContext, session.applicationSession);
    			}
    		catch (ServiceException ex) {
    			ex.printStackTrace();
    			}
    		}
    	}
	private final class ShutdownHook extends Thread {
		private final Thread thread;
		ShutdownHook(Thread thread) {
			super();
			this.thread = thread;
			}	
		@Override
		public void run() {
			// Setting the flag before interrupting ensures the loop sees stopRequested when the
			// sleep is broken.
			stopRequested = true;
			this.thread.interrupt();
			try {
				// Blocking here keeps this hook, and so JVM shutdown, running until
				// terminationLatch is counted down. An interrupt ends the wait early.
				terminationLatch.await();
				}
			catch (InterruptedException ex) {}
			}
		}
	}
