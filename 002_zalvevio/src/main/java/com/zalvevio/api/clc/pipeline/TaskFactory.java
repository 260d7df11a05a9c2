package com.zalvevio.api.clc.pipeline;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.serialization.SerializationStrategy;

/**
 * The interface TaskFactory is responsible for holding meta-data for a Task.
 * It allows for the pipeline engine to peek into the requirements of the Task,
 * and construct new Task objects when necessary.
 * 
 * TaskFactory objects are always created by using default constructors. Thus,
 * data can not be injected, but only obtained directly inside the TaskFactory
 * object.
 * 
 * TaskFactory instances transparent through serialization and deserialization value by value.
 *
 * @param <PARAMETERS> The generic type of the parameters used by the task, shared through a group
 * @param <INPUT> The generic type of the individual input for each task
 * @param <RESULT> The generic type of the results pushed by the task
 */
public interface TaskFactory<PARAMETERS, INPUT, RESULT> extends ClcPlugin {
    /**
     * Returns the resource requirement needed by the task instances
     * created by the task factory.
     * 
     * All tasks created by the execution engine will have the same level of 
     * resource requirements. 
     */
    ResourceRequirement getResourceRequirements();
    
    /**
     * @return Returns a fresh instance of Task.
     */
    Task<PARAMETERS, INPUT, RESULT> createTask();
    
    /**
     * @return Returns a serialization strategy for TaskFactory instances
     */
    SerializationStrategy getSerializationStrategy();
    
    /**
     * Some tasks may once in their lifetime needs to compute data that might
     * be sensibly shared between tasks. Preferable, they are sent to the 
     * task through a parameter group.
     * 
     * @param context
     * @return
     */
    SharedData<PARAMETERS> createSharedData(ApplicationContext context, PARAMETERS parameters, String group);
    
    /**
     * Factories are created through default constructors, so the name must come from the class
     * itself and cannot be injected.
     */
    String getName();
    
    /**
     * AbstractTaskFactory returns true here, so its subclasses must override this to opt out of
     * over-commit.
     */
    boolean allowOverCommit();
}
