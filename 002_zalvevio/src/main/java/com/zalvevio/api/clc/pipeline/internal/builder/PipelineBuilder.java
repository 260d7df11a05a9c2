/*
 * Holds the split, task factory class and join for a pipeline under construction and leaves
 * building to a subclass. Callers start at addSplit and move through staged builder classes, each
 * exposing only the next step, so all three parts are set in order before build is reachable;
 * addTask and addJoin are package-private so they are reached only through those stages.
 */
package com.zalvevio.api.clc.pipeline.internal.builder;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.Join;
import com.zalvevio.api.clc.pipeline.Pipeline;
import com.zalvevio.api.clc.pipeline.Split;
import com.zalvevio.api.clc.pipeline.TaskFactory;

public abstract class PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    private Split<PARAMETERS, INPUT> split;

    /**
     * Only the class is kept; no factory instance is created here.
     */
    private Class<? extends TaskFactory<PARAMETERS, INPUT, PARTRESULT>> taskFactory;

    private Join<PARTRESULT, RESULT> join;

    public PipelineBuilderWithSplitter<PARAMETERS, INPUT, PARTRESULT, RESULT>
    addSplit(Split<PARAMETERS, INPUT> split) {
        this.split = split;
        return new PipelineBuilderWithSplitter<PARAMETERS, INPUT, PARTRESULT, RESULT>(this);
    }

    void addTask(Class<? extends TaskFactory<PARAMETERS, INPUT, PARTRESULT>> taskClass) {
        this.taskFactory = taskClass;
    }

    void addJoin(Join<PARTRESULT, RESULT> join) {
        this.join = join;
    }

    public Join<PARTRESULT, RESULT> getJoin() {
        return join;
    }

    public Split<PARAMETERS, INPUT> getSplit() {
        return split;
    }

    public Class<? extends TaskFactory<PARAMETERS, INPUT, PARTRESULT>> getTaskFactory() {
        return taskFactory;
    }

    /*
    * Builds a pipeline from the configured split, task factory and join.
    * */
    public abstract Pipeline<RESULT> build(ApplicationContext context);
}
