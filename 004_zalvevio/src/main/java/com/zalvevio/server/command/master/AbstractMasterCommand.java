/*
 * Base for master commands that drive child processes. The final createExecuteable builds a
 * MasterCommandOutput, attaches it to the process holder and wraps the holder in a MasterProxy,
 * then hands that proxy to the subclass's own createExecuteable. The proxy and output are kept as
 * fields, so calculateMeanChildProgress and getOutputObject work only after createExecuteable has
 * run. Averaging progress also refreshes the cumulative status text of unfinished children as a
 * side effect.
 */
package com.zalvevio.server.command.master;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;

import java.util.List;

import javax.servlet.ServletContext;

public abstract class AbstractMasterCommand extends AbstractServerCommand implements MasterCommand {

	private MasterProxy proxy;
	/**
	 * Comma-separated status descriptions of unfinished children from the last progress
	 * calculation; empty until one has run.
	 */
	private String cumulativeStatus = "";
	private MasterCommandOutput outputObject;

	@Override
	public final ClcProcess createExecuteable(CLCServerProcessHolder processHolder, CLCServerApplicationSession applicationSession, ServletContext servletContext, ServerCommandParameters serverCommandParameters) throws ServerServiceException {
		// A ServiceException while building the proxy is printed and rethrown wrapped as
		// ServerServiceException, so the subclass method is not reached.
		try{
			final ServerExecutionEnvironment constantExecutionEnvironment = serverCommandParameters.getExecutionEnvironment();
			outputObject = createOutputObject();
			// Registering this output on the holder is what lets
			// MasterProxy.applyChildProcessesOutputToMasterOutput find a MasterCommandOutput
			// later.
			processHolder.setProcessOutput(outputObject);
			proxy = new MasterProxy(processHolder, applicationSession, servletContext, processHolder, constantExecutionEnvironment, processHolder.getSharingPreferences());
		}catch(ServiceException e){
			e.printStackTrace();
			throw new ServerServiceException(e);
		}
		return createExecuteable(processHolder, applicationSession, servletContext, serverCommandParameters, proxy);
	}
	
	public abstract ClcProcess createExecuteable(CLCServerProcessHolder processHolder, CLCServerApplicationSession applicationSession, ServletContext servletContext, ServerCommandParameters serverCommandParameters, MasterProxy sessionProcessExecuteProxy) throws ServerServiceException;
	
	@Override
	protected MasterCommandOutput createOutputObject() {
		return new MasterCommandOutput();
	}
	
	public String getCumulativeStatusOfActiveChildProcesses() {
		return cumulativeStatus;
	}
	
	public int calculateMeanChildProgress(){
		return calculateMeanChildProgress(0);
	}
	
	/**
	 * Sums the children's progress and divides by the expected count when positive, otherwise by
	 * the number of children found; children at 100 and 50 with expected 4 give 150/4 = 37 by
	 * integer division, with expected 0 give 150/2 = 75. A ServiceException while reading child
	 * status is swallowed, keeping the sums gathered so far.
	 */
	public int calculateMeanChildProgress(int expectedNumberOfChildProcesses){
		int n = 0;
		int sum = 0;
		String status = "";
		String delim = "";
		try{
			List<ClcProcessReflection> childrenStatus = proxy.getChildSessionProcessesStatus();
			for(ClcProcessReflection processStatus:childrenStatus){
				sum += processStatus.getProgress();
				if(!processStatus.isDone()){
					status += delim + processStatus.getStatusDescription();
					delim = ", ";
				}
				n++;
			}
		}catch(ServiceException e){
			
		}
		cumulativeStatus = status;
		// A positive expected count treats children not yet started as zero progress, and yields 0
		// rather than -1 when no child exists.
		if(expectedNumberOfChildProcesses>0){
			return sum/expectedNumberOfChildProcesses;
		}
		if(n==0){
			// no child processes known
			return -1;
		}

		return sum/n;
	}
	
	public MasterCommandOutput getOutputObject() {
		return outputObject;
	}

}
