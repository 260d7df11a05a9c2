/*
 * Creates DockingTask instances under the key docking_task_factory and builds the data they share:
 * createSharedData constructs a DockingSharedData and calls calculate on the parameters before
 * returning it, so the grid force field exists before any task reads it.
 */
package com.zalvevio.structure.base.algorithms.docking.pipeline;

import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.AbstractTaskFactory;
import com.zalvevio.api.clc.pipeline.SharedData;
import com.zalvevio.api.clc.pipeline.Task;
import com.zalvevio.structure.base.algorithms.docking.DockingResult;
import com.zalvevio.structure.base.algorithms.docking.DockingTask2;

import java.util.HashMap;

public class DockingTaskFactory
        extends
        AbstractTaskFactory<HashMap<String, Parameter<?>>, DockingTask2, DockingResult> {

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "docking_task_factory";
    }

    @Override
    public Task<HashMap<String, Parameter<?>>, DockingTask2, DockingResult> createTask() {
        return new DockingTask();
    }

    @Override
    public String getName() {
        return "Docking Task Factory";
    }

    @Override
    public SharedData<HashMap<String, Parameter<?>>> createSharedData(
            ApplicationContext context, HashMap<String, Parameter<?>> params,
            String fileName) {
        // fileName is not used; the shared data depends only on the context and the parameter map.
        SharedData<HashMap<String, Parameter<?>>> shared = new DockingTask.DockingSharedData(
                context);
        shared.calculate(params);
        return shared;
    }

}
