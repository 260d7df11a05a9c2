package com.zalvevio.server.command.master;

import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.services.remote.LocalRemoteCommon;
import com.zalvevio.server.services.remote.LocalRemoteProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.ws.BindingProvider;

/**
 * <code>ChildProcessRegisterExecutionProxy</code>
 * 
 * Proxy for the LocalRemoteCommon that saves the ids of the child processes it starts
 * in the process holder and gives access to those child processes.
 */
public class ChildProcessRegisterExecutionProxy implements LocalRemoteCommon{
	private LocalRemoteCommon remoteProxy;
	private CLCServerProcessHolder processHolder;
	private ServerExecutionEnvironment environment; 
	private static final String[] MESSAGES = { decode(""), decode("") };
	
	/**
	 * XOR-decodes an encoded message with a repeating five value key.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 82;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 46;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Creates a new instance of ChildProcessRegisterExecutionProxy
	 * @param processHolder
	 * @param session
	 * @param context
	 * @param environment
	 * @throws ServiceException
	 */
	public ChildProcessRegisterExecutionProxy(CLCServerProcessHolder processHolder, CLCServerApplicationSession session, ServletContext context, ServerExecutionEnvironment environment) throws ServiceException {
		this.processHolder = processHolder;
		this.remoteProxy =  LocalRemoteProxy.createProxy(session, context);		
		this.environment = environment;
	}
	
	public String execute(final ServerCommandReference cmdRef,ServerExecutionEnvironment environment) throws ServiceException {
		ServerCommandOutput output = this.processHolder.getProcessOutput();
		if(!(output instanceof MasterCommandOutput)) {
			throw new ServiceException(MESSAGES[1]);
		}		
		
		cmdRef.getCommandParameters().setExecutionEnvironment(environment);
		final String processId = this.remoteProxy.execute(cmdRef);
		this.processHolder.addChildProcessId(processId);	
		return processId;
	}
	
	@Override
	public String execute(ServerCommandReference ref) throws ServiceException {
		return execute(ref, environment);
	}
	
	@Override
	public ServerCommandOutput getProcessOutput(String processId) throws ServiceException {
		return this.remoteProxy.getProcessOutput(processId);
	}
	@Override
	public ServerCommandReference[] getServerCommandRefs() throws ServiceException {
		return this.remoteProxy.getServerCommandRefs();
	}
	@Override
	public UserProcesses getSessionProcesses() throws ServiceException {
		return this.remoteProxy.getSessionProcesses();
	}
	
	/**
	 * Stops all child processes
	 */
	public void doStopAllChildProcess() {
		for(String processId : this.processHolder.getChildProcessIds()) {
			try {
				this.remoteProxy.doStopProcess(processId);
			} catch (ServiceException e) {
				this.processHolder.addException(e);
				e.printStackTrace();
			}		
		} 	
	}
	
	/**
	 * Returns a list of the child process status
	 * @return List
	 * @throws ServiceException If we cannot retrieve the child process status
	 */
	public List<ClcProcessReflection> getChildSessionProcessesStatus() throws ServiceException{
		final List<ClcProcessReflection> childProcessStatus = new ArrayList<ClcProcessReflection>();
		final Set<String> childProcessIds = this.processHolder.getChildProcessIds();
		if(childProcessIds != null) {
			for(String processId : childProcessIds) {
				final ClcProcessReflection processReflect = this.remoteProxy.getSessionProcess(processId);
				childProcessStatus.add(processReflect);
			}
		}
		return childProcessStatus;
	}
	
	
	/**
	 * Returns a list of ChildProcess ServerCommandOutput
	 * @return List
	 * @throws ServiceException If we cannot retrieve the childProcess ServerCommandOutput
	 */
	public List<ServerCommandOutput> getChildSessionProcessesOutput() throws ServiceException{
		final List<ServerCommandOutput> output = new ArrayList<ServerCommandOutput>();
		final Set<String> childProcessIds = this.processHolder.getChildProcessIds();
		if(childProcessIds != null) {
			for(String processId : childProcessIds) {
				try {
					output.add(this.remoteProxy.getProcessOutput(processId));
				} catch (ProcessNotFoundException e) {
					/* processes can disappear; such child processes are skipped */
				}
			}
		}
		return output;
	}
	
	/**
	 * Adds the ServerCommandOutput entities of the child processes to the MasterCommandOutput.
	 * An output is added if it is not of any of the excluded types, or if its process reported exceptions.
	 * @param excluded ServerCommandOutput classes that must be avoided in the copying
	 * @throws ServiceException If this process output is not a MasterCommandOutput
	 */
	public void applyChildProcessesOutputToMasterOutput(final Class<? extends ServerCommandOutput> ... excluded) throws ServiceException {
		ServerCommandOutput output = this.processHolder.getProcessOutput();
		if(!(output instanceof MasterCommandOutput)) {
			throw new ServiceException(MESSAGES[0]);
		}
		
		MasterCommandOutput masterOutput = (MasterCommandOutput)output;
		for(ServerCommandOutput childOutput : getChildSessionProcessesOutput()) {
			final boolean successful = isSuccessful(childOutput);
					
			if(isNotOfAnyType(excluded, childOutput) || successful) {
				List<ServerCommandOutput> allChildOutput = masterOutput.getChildProcessesOutput();	
				if(allChildOutput == null)  {
					masterOutput.setChildProcessesOutput(new ArrayList<ServerCommandOutput>()); 
				}
				masterOutput.getChildProcessesOutput().add(childOutput);
			}
		}
	}
	
	/**
	 * Checks the process status of the childProcess output
	 * @param childOutput the ServerCommandOutput of the childProcess
	 * @return true if the childProcess reported any process exceptions, else false
	 */
	private boolean isSuccessful(ServerCommandOutput childOutput) {					
		boolean returnValue = true;
		
		if(childOutput == null) {
			returnValue = false;
		} else if(childOutput.getProcessStatus() == null) {
			returnValue = false;
		} else if(childOutput.getProcessStatus().getProcessExceptions() == null) {
			returnValue = false;
		} else if(childOutput.getProcessStatus().getProcessExceptions().isEmpty() == true) {
			returnValue = false;	
		}
		return returnValue;
	}
	
	/**
	 * Is the active childOuput not of the any of the following types 
	 * @param excluded ServerCommandOutput classes that can be excluded 
	 * @param childOutput the ServerCommandOutput of the childProcess
	 * @return true if it is not else false
	 */
	private boolean isNotOfAnyType(final Class<? extends ServerCommandOutput> [] excluded,final ServerCommandOutput childOutput) {					
		boolean returnValue = true; 
		for(Class<? extends ServerCommandOutput> excludedOutput : excluded) {
			if(childOutput.getClass().isAssignableFrom(excludedOutput) == true){
				returnValue = false;	
				break;
			}
		}	
		return returnValue;
	}
	
	@Override
	public void logout() {
		this.remoteProxy.logout();
	}
	
	
	@Override
	public void login() throws ServiceException {
		this.remoteProxy.login();		
	}
	
	@Override
	public void doStopProcess(String processId) throws ServiceException {
		this.remoteProxy.doStopProcess(processId);		
	}
	
	@Override
	public BindingProvider getBindingProvider() {		
		return this.remoteProxy.getBindingProvider();
	}
	
	@Override
	public ThinBinaryData generateSystemInformationArchive(SystemInformationQuery query) throws ServiceException {
		return this.remoteProxy.generateSystemInformationArchive(query);
	}
	
	@Override
	public List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException {		
		return this.remoteProxy.getInstalledPlugins();
	}
	
	@Override
	public ServerInformation getServerInformation() throws ServiceException {
		return this.remoteProxy.getServerInformation();
	}
	
	@Override
	public IndexServerStatus getIndexServerStatus() throws ServiceException {
		return this.remoteProxy.getIndexServerStatus();
	}
	
	@Override
	public List<DiagnosticsReport> generateSystemDiagnosticsReport(DiagnosticsCheckType checkType) throws ServiceException {
		return this.remoteProxy.generateSystemDiagnosticsReport(checkType);
	}
	
	@Override
	public ClcProcessReflection getSessionProcess(String processId)	throws ServiceException {
		return this.remoteProxy.getSessionProcess(processId);
	}
	
	/**
	 * Adds an exception to the process holder
	 * @param e the Exception
	 */
	public void addException(final Exception e) {
		this.processHolder.addException(e);
	}
	
	/**
	 * Sets the last posted message of the process holder
	 * @param s the message
	 */
	public void setLastPostedMessage(final String s) {
		this.processHolder.setLastPostedMessage(s);
	}


	@Override
	public void doRemoveTerminatedProcess(String processId) throws ServiceException {
		this.remoteProxy.doRemoveTerminatedProcess(processId);
	}
}
