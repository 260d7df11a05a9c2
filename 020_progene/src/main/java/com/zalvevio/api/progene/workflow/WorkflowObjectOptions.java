/*
 * Gives access to a collection of ClcUrlBean entries for workflow objects.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

import java.util.Collection;

public interface WorkflowObjectOptions {

    public Collection<ClcUrlBean> getClcUrls();
}
