package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.client.thin.model.command.query.CommandQueryWorkflow;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;

/**
 *
 * Utility class for creating Workflow command queries.
 * In default mode, all workflows visible to the user, regardless of whether they
 * can be executed is included in the query.
 * In addition, command references are returned with the query results. This makes it possible
 * to render e.g. a list of workflows in the same manner as the workbench would. 
 */
public class Workflows4Workbench
{
    /**
     * 
     * @return A new, default instance of {@link CommandQueryWorkflow}
     */
    public static CommandQueryWorkflow create()
    {
        CommandQueryWorkflow retval = new CommandQueryWorkflow();
        retval.setIncludeCommandReferencesInResult(true);
        // Sets the threshold at the disqualified level. A higher level would filter out workflows
        // by their execution qualification.
        retval.setQualificationThresHold(QualificationClassification.LEVEL_00_DISQUALIFIED);
        return retval;
    }
}
