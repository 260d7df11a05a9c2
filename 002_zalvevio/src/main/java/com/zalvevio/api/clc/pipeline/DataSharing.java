package com.zalvevio.api.clc.pipeline;

/**
 * Tasks should implement DataSharing whenever they need to 
 * share data between multiple tasks.
 */
public interface DataSharing<DATA extends SharedData<?>> {
    /**
     * setData will always be called before the task is run. 
     * However, setData will only be called once, so in the 
     * common case where more tasks are run for the same task
     * factory, a SharedData only should be used to hold data
     * that is identical for multiple runs of the same 
     * TaskFactory.
     * 
     * @param data
     */
    void setData(DATA data);
}
