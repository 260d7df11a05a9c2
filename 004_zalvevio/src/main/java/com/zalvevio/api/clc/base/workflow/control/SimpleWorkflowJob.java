/*
 * Minimal job contract: run, cancel, register completion listeners and read the collected
 * failures.
 */
package com.zalvevio.api.clc.base.workflow.control;

import java.util.Collection;

public interface SimpleWorkflowJob {

    public void execute();

    public void cancel();

    public void addListener(SimpleWorkflowJobListener listener);

    public Collection<Throwable> getFailures();

}
