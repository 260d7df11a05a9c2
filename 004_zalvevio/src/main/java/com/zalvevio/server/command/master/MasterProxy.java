/*
 * Gives a master process access to its child processes through a server facade built for the
 * master's session. The constructor creates a DirectServerContext with a
 * ServerApiContextFactoryMaster and keeps its local facade. Each child operation reads the child
 * ids from the process holder and queries or stops every child through that facade. Child results
 * flow back into the holder: exceptions into its exception list, outputs into the
 * MasterCommandOutput it carries. executeOverride runs a command through a separate facade built
 * with a caller-supplied execution environment.
 */
package com.zalvevio.server.command.master;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.command.context.ServerApiContextFactoryMaster;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.services.local.LocalServerFacadeMaster;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

public class MasterProxy{

	/**
	 * Process holder of the master; source of child ids and the sink for recorded exceptions.
	 */
	private CLCServerProcessHolder handler;
	/**
	 * Facade taken from the context built in the constructor; every child query and stop goes
	 * through it.
	 */
	private CLCServerFacade localFacade;
	private CLCServerApplicationSession session;
	private ServletContext context;
	private DirectServerContext localContext;

	public MasterProxy(CLCServerProcessHolder eventHandler, CLCServerApplicationSession session, ServletContext context, CLCServerProcessHolder clcServerProcessHolder, ServerExecutionEnvironment constantExecutionEnvironment, SharingPreferences sharingPreferences) throws ServiceException{
		this.handler = eventHandler;
		this.session = session;
		this.context = context;
		// The holder is passed into the context factory, tying the created facade to this master
		// process.
		ServerApiContextFactoryMaster apifactory = new ServerApiContextFactoryMaster(session, context, this.handler, constantExecutionEnvironment, sharingPreferences);
		localContext = apifactory.createContext();
		localFacade = localContext.getLocalServerFacade();
	}

	public ServletContext getServletContext() {
		return context;
	}

	public CLCServerFacade getFacade() {
		return localFacade;
	}
	
	public final DirectServerContext getApiContext() {
		return localContext;
	}
	
	/**
	 * Stops every child whatever its state; a failure for one child is recorded on the holder and
	 * the loop moves on to the rest.
	 */
	public void doStopAllChildProcess() {
		Set<String> childProcessIds = handler.getChildProcessIds();
		for (String childProcessId : childProcessIds) {
			try{
				getFacade().doStopProcess(childProcessId);
			}catch (ServiceException e) {
				handler.addException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queries each child first and stops only those not done; a failure in either the query or the
	 * stop is recorded and does not end the loop.
	 */
	public void doStopAllNonCompletedChildProcesses() {
		Set<String> childProcessIds = handler.getChildProcessIds();
		for (String childProcessId : childProcessIds) {
			try{
				ClcProcessReflection childStatus = getFacade().getSessionProcess(childProcessId);
				if(!childStatus.isDone()){
					getFacade().doStopProcess(childProcessId);
				}
			}catch (ServiceException e) {
				handler.addException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns one reflection per child id in the holder set's iteration order, or an empty list
	 * when the holder has no id set; the first ServiceException from the facade aborts the whole
	 * call.
	 */
	public List<ClcProcessReflection> getChildSessionProcessesStatus() throws ServiceException{
		List<ClcProcessReflection> status = new ArrayList<ClcProcessReflection>();
		Set<String> childProcessIds = handler.getChildProcessIds();
		if(childProcessIds!=null){
			Iterator<String> iter = childProcessIds.iterator();
			while(iter.hasNext()){
				String refId = iter.next();
				ClcProcessReflection sessionProcess = getFacade().getSessionProcess(refId);
				status.add(sessionProcess);
			}	
		}
		return status;
	}

	/**
	 * A child whose process is no longer found is skipped instead of failing the call, so the list
	 * may be shorter than the id set; other ServiceExceptions still propagate.
	 */
	public List<ServerCommandOutput> getChildSessionProcessesOutput() throws ServiceException{
		List<ServerCommandOutput> stati = new ArrayList<ServerCommandOutput>();
		Set<String> childProcessIds = handler.getChildProcessIds();
		if(childProcessIds!=null){
			Iterator<String> iter = childProcessIds.iterator();
			while(iter.hasNext()){
				String refId = iter.next();
				try{
					ServerCommandOutput output = getFacade().getProcessOutput(refId); 
					stati.add(output);
				}catch(ProcessNotFoundException e) {
					//ignore
				}
			}	
		}
		return stati;
	}
	
	//copies the child processes output objects to the children list of parent
	@SafeVarargs
	public final void applyChildProcessesOutputToMasterOutput(Class<? extends ServerCommandOutput>... outputTypesThatShouldNotBeApplied) throws ServiceException{
		// The holder's output must be a MasterCommandOutput, as AbstractMasterCommand installs;
		// otherwise the call fails before any child output is read.
		ServerCommandOutput processOutput = handler.getProcessOutput();
		MasterCommandOutput out;
		if(processOutput instanceof MasterCommandOutput){
			out = (MasterCommandOutput)processOutput;
		}else{
			throw new ServiceException("The ServerCommandOutput from a Master command must be of type DefaultMasterOutput to apply child process output.");
		}
		List<ServerCommandOutput> children = getChildSessionProcessesOutput();
		for(ServerCommandOutput child:children){
			//ignore control objects
			if(matchesNoneOf(outputTypesThatShouldNotBeApplied, child) || hasProcessExceptions(child)){
				if(out.getChildProcessesOutput() == null){
					out.setChildProcessesOutput(new ArrayList<ServerCommandOutput>());
				}
				out.getChildProcessesOutput().add(child);
			}
		}
	}

	/**
	 * A null output, null status or null exception list all count as having no exceptions.
	 */
	private boolean hasProcessExceptions(ServerCommandOutput output) {
		//Outputs with exceptions are applied regardless of their type
		boolean processExceptionsExist = false;
		if(output != null && output.getProcessStatus() != null && output.getProcessStatus().getProcessExceptions() != null){
			processExceptionsExist = !output.getProcessStatus().getProcessExceptions().isEmpty();
		}
		return processExceptionsExist;
	}

	/**
	 * A child counts as matched when an excluded class equals the child's runtime class or is a
	 * subclass of it; with an empty array every child matches none and is applied.
	 */
	private boolean matchesNoneOf(Class<? extends ServerCommandOutput>[] outputTypesThatShouldNotBeApplied, ServerCommandOutput child) {
		for(int i=0;i< outputTypesThatShouldNotBeApplied.length; i++){
			if(child.getClass().isAssignableFrom(outputTypesThatShouldNotBeApplied[i])){
				return false;
				
			}
		}
		return true;
	}

	public void addException(Throwable e) {
		handler.addException(e);
	}

	/**
	 * Blocks until every child reports done, waiting for the children one after another; an
	 * interrupt ends the wait with InterruptedException.
	 */
	public void waitForChildProcessTermination() throws ServiceException, InterruptedException {
		Set<String> childProcessIds = handler.getChildProcessIds();
		if(childProcessIds!=null){
			Iterator<String> iter = childProcessIds.iterator();
			while(iter.hasNext()){
				String refId = iter.next();
				ClcProcessReflection sessionProcess = getFacade().getSessionProcess(refId);
				// Each re-query is followed by a 500 ms sleep, even when that query finds the
				// child done.
				while(!sessionProcess.isDone()){
					sessionProcess = getFacade().getSessionProcess(refId);
					Thread.sleep(500);
				}
			}	
		}
	}

	/**
	 * Appends each child's process exceptions to the holder's own list; children with a null list
	 * are skipped, and repeated calls add the same exceptions again.
	 */
	public final void applyChildProcessesErrorsToMaster() throws ServiceException {
		Set<String> childProcessIds = handler.getChildProcessIds();
		if(childProcessIds!=null){
			Iterator<String> iter = childProcessIds.iterator();
			while(iter.hasNext()){
				String refId = iter.next();
				ClcProcessReflection sessionProcess = getFacade().getSessionProcess(refId);
				List<ThinException> processExceptions = sessionProcess.getProcessExceptions(); 
				if(processExceptions!=null){
					handler.getExceptions().addAll(processExceptions);
				}
			}	
		}
	}

	/**
	 * Builds a new LocalServerFacadeMaster on each call with the given environment and sharing
	 * preferences instead of the constructor's, and returns the string that facade's execute
	 * yields.
	 */
	public String executeOverride(ServerCommandReference serverAlgoReference, ServerExecutionEnvironment executionEnvironment, SharingPreferences sharingPreferences) throws ServiceException {
		return new LocalServerFacadeMaster(session, context, handler, executionEnvironment, sharingPreferences).getLocalServerFacade().execute(serverAlgoReference);
	}
}
