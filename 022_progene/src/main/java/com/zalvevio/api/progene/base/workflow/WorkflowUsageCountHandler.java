/*
 * Callback that the output handlers call to register each saved or posted object for usage
 * counting.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;

interface WorkflowUsageCountHandler {
    void registerObject(ClcObject clcObject);
}
