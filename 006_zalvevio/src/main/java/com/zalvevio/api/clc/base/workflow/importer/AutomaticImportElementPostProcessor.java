package com.zalvevio.api.clc.base.workflow.importer;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteAddOn;

/**
 * A post processor for automatically imported workflow elements.
 * <p>This is code that revives the additional properties on the
 * {@linkplain WorkflowElement workflow element}.
 * </p>
 */
public interface AutomaticImportElementPostProcessor extends WorkflowRewriteAddOn {

    /**
     * Class specific code for reviving an imported workflow element.
     * @param elem
     *          the workflow element
     */
    void postProcess(WorkflowElement elem);

}
