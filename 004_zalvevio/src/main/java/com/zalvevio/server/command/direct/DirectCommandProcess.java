/*
 * Runs one direct-command invocation as its own thread and reports progress, status and results
 * back through the process holder. The constructor snapshots the command's class key, version and
 * name. run passes these, the parameters and the inner DirectMon to DirectCommandExecuter;
 * DirectMon receives progress and status callbacks and exposes a stop flag. Whatever happens, run
 * ends by serializing the return value into the DirectCommandOutput held by the holder, setting
 * progress to 1.0 and stopping the monitor. Stop requests raise the flag and wait briefly for the
 * thread to finish.
 */
package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ClcMonitorProcess;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;

public class DirectCommandProcess extends ClcMonitorProcess {

	private CLCServerProcessHolder processHolder;
	private DirectCommandParameters parameters;
	private CLCServerApplicationSession session;
	private String classKey;
	private double version;
	private String commandName;
	private DirectMon monitor;
	private ServletContext servletContext;
	private ExceptionSerializer exceptionSerializer;

	public DirectCommandProcess(CLCServerApplicationSession session,
			ServletContext servletContext, ApplicationContext context,
			DirectCommandParameters parameters, CLCServerProcessHolder processHolder,
			ServerCommand command) {
		super(context);
		// Values are copied now, so a later change to the command's reference does not alter this
		// run.
		this.classKey=command.getClassKey();
		this.version=command.getVersion();
		this.commandName=command.getName();
		this.parameters=parameters;
		this.processHolder=processHolder;
		this.session=session;
		this.servletContext=servletContext;
		super.setDescription(commandName);
		this.monitor=new DirectMon();
		exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getClassLoader());

		// For a method named "compute" the thread is named "DirectCommand#compute".
		setName("DirectCommand#"+parameters.getMethodName());
	}
	@Override
	public void doStop() {
		try{
			requestStop();
		}finally{
			// Placed in finally so the monitor is stopped even if requestStop throws.
			super.stopMonitorProcess();
		}
	}

	@Override
	public void doStop(CLCServerApplicationSession session) {
		try{
			requestStop();
		}finally{
			// This variant also passes the session to the superclass stop before stopping the
			// monitor.
			super.doStop(session);
			super.stopMonitorProcess();
		}
	}
	private void requestStop() {
		try {
			// Stopping is cooperative: the flag only takes effect if the running code polls
			// getShouldStop, and join waits at most three seconds before stopping proceeds anyway.
			monitor.setShouldStop(true);
			this.join(3000); //Wait for 3 seconds
		} catch (InterruptedException e) {
			//If process is interrupted we just continue.
		}
	}
	@Override
	public int getProgress(){
		// Returns -1 until the first progress callback arrives.
		return monitor.getProgress();
	}
	@Override
	public String getStatusDescription(){
		String des=super.getControlDescription();
		if(des!=null && !des.isEmpty()){ //A description set through the control takes precedence
			return des;
		}
		return monitor.getStatusDescription();
	}

	@Override
	public void run() {
		super.run();
		// Relies on DirectCommandMaster having put a DirectCommandOutput into the holder before
		// this process was created.
		DirectCommandOutput outputHolder = (DirectCommandOutput) processHolder.getProcessOutput();
		Object returnObject=null;
		try{
			setStatusDescription("running");
			DirectCommandExecuter executer = new DirectCommandExecuter(session,servletContext, monitor, processHolder);
			returnObject = executer.execute(parameters, classKey, version, commandName);
		}catch(InvocationTargetException ex){
			// The invoked method itself threw, so its cause is converted to a serializable
			// ThinException that keeps the original class name and is stored as the method's
			// result exception, not as a process failure.
			setStatusDescription("Done");
			//Exception thrown by Method 
			Throwable ite = ex.getTargetException();
			ThinException exception = exceptionSerializer.createSerializableException(ite);
			exception.setExceptionClassName(ite.getClass().getName());
			outputHolder.setMethodException(exception);
		}catch(Exception ex){
			// Any other failure is recorded on the holder as a process exception.
			processHolder.addException(ex);
			super.setStatusDescription("stopped by exception: "+ex.getMessage());
		}finally{
			// Serialization runs even after an exception, when returnObject is still null; the
			// preferred policy object is used only for its class.
			SerializedBeanXML returnSerializer = parameters.getPreferredReturnSerializationPolizy();
			try {
				BeanSerializer serializer = new BeanSerializer(BaseImplementationProvider.getClassLoader());
				outputHolder.setMethodReturnValue(serializer.createFrom(returnSerializer.getClass(), returnObject));
			}catch (Exception ex) {
				processHolder.addException(ex);
			} finally {
				// Reached on every path, so each run ends with progress 1.0, status "Done" and the
				// monitor stopped.
				getProgressMeasurer().setProgress(1.0);
				setStatusDescription("Done");
				super.stopMonitorProcess();
			}
		}
	}


	private class DirectMon extends DirectControllable{
		/**
		 * -1 marks that no progress has been reported yet.
		 */
		private Integer progress=-1;
		private Boolean shouldStop=false;
		private String statusDescription="";

		public DirectMon(){
		}
		@Override
		public void onProgress(Integer progress) {
			this.progress = progress;
		}
		@Override
		public void onStatusDescription(String statusDescription) {
			this.statusDescription = statusDescription;
		}
		@Override
		public Boolean getShouldStop() {
			return shouldStop;
		}
		public void setShouldStop(Boolean shouldStop){
			this.shouldStop=shouldStop;
		}
		public Integer getProgress() {
			return progress;
		}
		public String getStatusDescription(){
			return statusDescription;
		}
	}
}
