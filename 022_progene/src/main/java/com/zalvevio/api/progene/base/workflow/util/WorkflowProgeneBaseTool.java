package com.zalvevio.api.progene.base.workflow.util;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;

public class WorkflowProgeneBaseTool {

    /**
     * Get the first type in the collection provided by the
     * WorkflowHandler.
     *
     * @param ch
     *              The WorkflowHandler
     * @return
     *              The first channel type in the list.
     */
    public static String firstType(WorkflowHandler ch) {
        // Which type counts as first follows the order of the collection getTypes returns.
        return Null.firstFromList(ch.getTypes());
    }

}
