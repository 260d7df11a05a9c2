package com.zalvevio.api.clc.pipeline;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;

/**
 * The executable task of the pipeline.
 * 
 *
 * @param <PARAMETERS>
 * @param <INPUT>
 * @param <PARTRESULT>
 */

public interface Task<PARAMETERS, INPUT, PARTRESULT> {
    /**
     * Do the computation. Push any created results into the resultchannel.
     * 
     * @param group The group of the task, shared with the parameters and all tasks in the group
     * @param parameters Global parameters shared with all tasks of the same group
     * @param input Individual input, specific to the task
     * @param resultChannel The channel to push the results of the task through
     * @param resources Any resources that the task is free to use when running. The Task must not release any assigned resources by itself.
     * @param context Standard AppliationContext, for access to objects whenever needed.
     * @throws Exception An exception will cause the pipeline to be cancelled
     */
    

    void run(String group, PARAMETERS parameters, INPUT input,
        TaskResultChannel<PARTRESULT> resultChannel,
        AssignedResources resources,
        ApplicationContext context,
        Activity measurer) throws Exception;
}
