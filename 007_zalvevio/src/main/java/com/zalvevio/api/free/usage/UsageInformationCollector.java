package com.zalvevio.api.free.usage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;

import java.util.List;

/**
 * Interface for capturing usage information.
 * Log as little information as possible and do your best to anonymize the data.
 */
public interface UsageInformationCollector {
	
	/**
	 * Workflow execution environment. Use this strings instead of local constants.
	 */
	public static String WB_EXECUTION_ENV = "Workbench";

	/**
	 * Notify usage information collector that the Workbench has started.
	 */
	public void workbenchStarted();
	
	/**
	 * When user selects "Open Without Finishing" in the Workflow toolbar
	 * 
	 * @param	workflowCopy - an instance of a Workflow that represents currently executing Workflow as it is at the moment the user selects the "Open Without Finishing" toolbar button
	 */
	public void openCopyOfWorkflowInvoked(Workflow workflowCopy);	
	
	/**
	 * Workflow scheduled.
	 * @param workflow
	 * @param algos
	 * @param isAnalysis - true if the workflow is scheduled from the Analysis dialog
	 * @param executionEnv execution environment. 
	 * 		 Please use only the constants in this interface as execution environment parameter
	 * 
	 */
	public void workflowScheduled(Workflow workflow,List<Algo> algos,boolean isAnalysis,String executionEnv);



	/**
	 * Algo scheduled.
	 * 
	 * @param algorithm
	 * @param isAnalysis - true if the algo is scheduled from the Analysis dialog
	 * @param executionEnv execution environment. 
	 * 		 Please use only the constants in this interface as execution environment parameter
	 */
	public void algoScheduled(Algo algorithm,boolean isAnalysis, String executionEnv);
	
	
	/**
	 * Algorithm action scheduled.
	 * 
	 * @param algorithmAction
	 */
	public void algoScheduled(AlgorithmAction algorithmAction);
	
	
	/**
	 * Import plugin scheduled.
	 * @param importPlugin
	 */
	public void importerScheduled(ImportPlugin importPlugin);
	
	
	/**
	 * Plugin installed.
	 * @param installableDescriptor
	 * @param type
	 */
	public void pluginInstalled(InstallableDescriptor installableDescriptor,
			BasicDescriptor.INSTALLABLE_TYPES type);
	
	
	/**
	 * Plugin uninstalled.
	 * @param installableDescriptor
	 * @param type
	 */
	public void pluginUninstalled(InstallableDescriptor installableDescriptor,
			BasicDescriptor.INSTALLABLE_TYPES type);


	/**
	 * Notification of uncaught exception
	 * @param completeException   the complete exception. The UsageInformationCollector must make a 
	 * 							  meaning of this if anonymization is required	
	 */
	public void uncaughtException(Throwable completeException);

}
