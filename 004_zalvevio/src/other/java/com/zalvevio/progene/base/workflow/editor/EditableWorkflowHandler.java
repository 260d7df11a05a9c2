package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

/**
 * An editable handler.
 */
@ClcObfuscationExclude
public interface EditableWorkflowHandler extends WorkflowHandler {

    /**
     * Create a copy of this handler.
     * @return a copy of this handler
     */
    @Override
    EditableWorkflowHandler createCopy();

}
