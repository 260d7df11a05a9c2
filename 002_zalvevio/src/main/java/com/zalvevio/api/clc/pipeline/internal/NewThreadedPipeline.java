package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.Join;
import com.zalvevio.api.clc.pipeline.Pipeline;
import com.zalvevio.api.clc.pipeline.Split;
import com.zalvevio.api.clc.pipeline.TaskFactory;
import com.zalvevio.api.clc.pipeline.internal.builder.PipelineBuilder;

import org.slf4j.Logger;

/**
 * A pipeline that only uses threads, and does not distribute the computation to 
 * different computers on the network.
 * 
 * The two generic specifications PARAMETERS and INPUT should be serializable, 
 * even though the Pipeline can be run as a "local" thread for split, dispatching 
 * and joining. 
 *
 * @param <PARAMETERS>
 * @param <INPUT>
 * @param <PARTRESULT>
 * @param <RESULT>
 */
public class NewThreadedPipeline<PARAMETERS, INPUT, PARTRESULT, RESULT> extends GenericPipeline<PARAMETERS, INPUT, PARTRESULT, RESULT> {
	
	/**
	 * Builder for a pipeline that runs tasks only as local threads; the activity passed in becomes
	 * the pipeline's activity.
	 */
	public static class Builder<PARAMETERS, INPUT, PARTRESULT, RESULT> extends PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> {
		
        private Activity childActivity;

        public Builder(Activity childActivity) {
            this.childActivity = childActivity;
        }				

		@Override
		public Pipeline<RESULT> build(ApplicationContext context) {
			// A new executor facade is made on each build, so every built pipeline has its own
			// queues and counters. A Pipeline may be used only once, so call build again for each
			// run.
			ThreadedExecutorFacade pipelineEngineImpl = new ThreadedExecutorFacade(this, context);
			// Builds a GenericPipeline directly from the split, task factory and join set on this
			// builder.
			return new GenericPipeline<PARAMETERS, INPUT, PARTRESULT, RESULT>(
					this.getSplit(),
					this.getTaskFactory(),
					this.getJoin(),
					pipelineEngineImpl,
					childActivity
					);

		}
	}
	
	
	/**
	 * Registered under GenericPipeline's class; TaskRunner logs through this logger.
	 */
	static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Pipeline, GenericPipeline.class);

	/**
	 * The pipeline is implemented by having three threads running at the same
	 * time:
	 * 
	 * <ol>
	 * <li>One thread running the Split.performSplit() method, pushing task data
	 * to data queue.</li>
	 * <li>A couple of threads executing the Task.run(), and obtaining results
	 * that they push to the result queue.</li>
	 * <li>The pipeline method executeAll() runs in the original thread and runs
	 * the join over the results just as the results are pushed into the result
	 * queue</li>
	 * </ol>
	 * 
	 * @param split
	 *            The splitting. Must not be run concurrently from several
	 *            plugins.
	 * @param taskFactory
	 *            Class that contains all information about the task, except for
	 *            the actual run() method. The input, output, group, parameter
	 *            and measurement classes must be provided by the TaskFactory,
	 *            but the parameter and measurement classes are inherited from
	 *            the Pipeline Builder. The class should be implement
	 *            lazy-loading mechanism so that is transportable over network.
	 * @param join
	 *            A join object that must implement the Join interface. All
	 *            objects that are results of the split-task-join must be
	 *            fulfilling the SuperGroup design pattern, so the join is sure
	 *            of what group it is adding results to. (And if any task are
	 *            running concurrently.
	 * @param activity
	 *            An Activity, InternalActivity or AbstractActivity object. If
	 *            it is an Activity or InternalActivity object, the calling
	 *            function must create sub-activities directly from the
	 *            provided Activity.
	 */
	public NewThreadedPipeline(Split<PARAMETERS, INPUT> split, Class<? extends TaskFactory<PARAMETERS, INPUT, PARTRESULT>> taskFactoryClass, Join<PARTRESULT, RESULT> join, String identification, PipelineExecutorFacade<PARAMETERS, INPUT, PARTRESULT> pipelineManager, Activity activity) {
		// All split, task and join handling is inherited from GenericPipeline.
		super(split, taskFactoryClass, join, pipelineManager, activity);

		
	}

}
