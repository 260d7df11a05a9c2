/*
 * Adds nothing to WorkflowConfiguration; its instances carry only the inherited plugin list.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow;

import java.io.Serializable;

public class WorkflowConfiguration09 extends WorkflowConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public WorkflowConfiguration09() {
    }
}
