package com.zalvevio.client.thin.interpretation;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.qualification.WorkflowRoleCommons;

/**
 * Reads the role summary ({@link WorkflowRoleCommons}) of a workflow's qualification. The roles are
 * ordered CREATOR, ENDUSER, NONE: each kind of parameter problem is recorded under the earliest
 * role that has to solve it, NONE when there is no such problem; the highest role is the latest
 * role any parameter is left to.
 */
public class QualificationInterpreter {

    private QualificationInterpreter() {
    }

    /**
     * Whether the parameters are valid as far as the given role is concerned: every missing,
     * invalid or inconsistent parameter is left to a later role. Without a summary no problem is
     * known.
     */
    public static boolean parametersAreValidForRole(WorkflowRoleCommons commons, WorkflowRole role) {
        if (commons == null) {
            return true;
        }
        return laterThan(commons.getLowestCommonDenominatorMissingParameters(), role)
                && laterThan(commons.getLowestCommonDenominatorInvalidParameters(), role)
                && laterThan(commons.getLowestCommonDenominatorInconsistentParameters(), role);
    }

    /**
     * Whether some parameter is left to the given role or a later one, so that the role has
     * parameters to set.
     */
    public static boolean hasEditableParams(WorkflowRoleCommons commons, WorkflowRole role) {
        if (commons == null || role == null || commons.getHighestCommonDenominatorParameters() == null) {
            return false;
        }
        return commons.getHighestCommonDenominatorParameters().ordinal() >= role.ordinal();
    }

    /**
     * The roles of the parameters are shown to the workflow's creator, who assigns them.
     */
    public static boolean parameterRoleVisibleTo(WorkflowRole role) {
        return role == WorkflowRole.CREATOR;
    }

    private static boolean laterThan(WorkflowRole problemRole, WorkflowRole role) {
        return problemRole == null || role == null || problemRole.ordinal() > role.ordinal();
    }
}
