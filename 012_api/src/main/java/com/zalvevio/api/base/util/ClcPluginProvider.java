package com.zalvevio.api.base.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * A repository of {@link ClcPlugin} instances.
 */
public interface ClcPluginProvider {

	/**
	 * Gets a workflow element's {@link ClcPlugin}.
	 * Note: {@link ClcPlugin} objects get associated with {@link WorkflowElement} objects.
	 * 
	 * @param we the workflowElement to get the {@link ClcPlugin} for.
	 * @return the {@link ClcPlugin} associated with the workflowElement.
	 */
	ClcPlugin getClcPlugin(WorkflowElement we);

	/**
	 * Gets an Algo object's {@link ClcPlugin}.
	 * Note: {@link ClcPlugin} objects get associated with {@link Algo} objects.
	 * 
	 * @param algo the algo to get the {@link ClcPlugin} for.
	 * @return the {@link ClcPlugin} associated with the algo.
	 */
	ClcPlugin getClcPlugin(Algo algo);

	/**
	 * Gets a workflow element's {@link Algo}.
	 * Note: {@link Algo} objects get associated with {@link WorkflowElement} objects.
	 * 
	 * @param we the workflowElement to get the {@link Algo} for.
	 * @return the {@link Algo} associated with the workflowElement.
	 */
	public Algo getAlgo(WorkflowElement we);

	/**
	 * Gets an Algo object's {@link InstallableDescriptor}
	 * 
	 * @param algo the algo to get the {@link InstallableDescriptor} for.
	 * @return the {@link InstallableDescriptor} associated with the algo.
	 */
	public InstallableDescriptor getInstallableDescriptor(Algo algo);

}
