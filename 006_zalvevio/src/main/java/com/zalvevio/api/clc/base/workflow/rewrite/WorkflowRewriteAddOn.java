package com.zalvevio.api.clc.base.workflow.rewrite;

/**
 * Additional rewrite information that {@link WorkflowRewriteContributor}s can ask for. The {@link WorkflowRewriteHandler}
 * will be asked for instances of this i.e. {@link WorkflowRewriteHandler#getAddOn(Class)}.
 */
public interface WorkflowRewriteAddOn {

}
