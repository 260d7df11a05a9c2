/*
 * Rates how ready a workflow command is to run and produces a QualificationReportWorkflow. It
 * first walks the workflow's internal elements and asks the server command manager to qualify each
 * element's referenced command. Algorithm reports become role commons, which are merged into one
 * workflow-wide summary, and each element's report and commons are stored by element id. It then
 * picks level 04, 05 or 06 from whether a source list and a destination URL are set and exist, and
 * the lowest child report caps that level. Any exception on this path marks the workflow
 * disqualified and keeps the exception in the report.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;
import com.zalvevio.client.thin.model.qualification.WorkflowRoleCommons;
import com.zalvevio.server.command.ServerModelQualifier;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 
 * Hierarchical qualification of workflows
 * 
 */
public class WorkflowCommandQualifier extends ServerModelQualifier 
{
    /**
     * Explanation attached to the report built for each internal element that lacks external
     * parameters; it is decoded once when the class loads.
     */
    private static final String nonExecutionExplanation = decode("");

    /*
     * Decodes an encoded string literal.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                // Same XOR-by-position scheme as the command master's decoder, but with its own
                // five keys.
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public WorkflowCommandQualifier()
    {

    }

    @Override
    public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandReference)
    {
        QualificationReportWorkflow result = new QualificationReportWorkflow();
        qualifyWorkflowReport(commandReference, result, session);
        return result;
    }

    /*
     * @param result This parameter will be set with the results of this qualification.
     */
    private void qualifyWorkflowReport(ServerCommandReference r, QualificationReportWorkflow result, CLCServerApplicationSession session) 
    {
        try
        {
            // A reference whose parameters are not WorkflowCommandParameters throws
            // ClassCastException here, and the catch below turns that into a disqualified report.
            WorkflowCommandParameters c = (WorkflowCommandParameters) r.getCommandParameters();

            // Must run before setOverallQualification, which reads the child reports this call
            // adds.
            qualifyWorkflowElements(c, result, session); 

            // Level 04:
            List serverWorkflowSource = c.getServerWorkflowSource();
            ClcUrlParameter serverWorkflowDestination = c.getServerWorkflowDestination();
            QualificationClassification level = QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS;
            // Levels 05 and 06 are considered only when at least one source is listed and the
            // destination has a non-empty URL; otherwise the requested level stays at 04.
            if ((serverWorkflowSource != null) && (!serverWorkflowSource.isEmpty())
                    && ((serverWorkflowDestination != null) && (serverWorkflowDestination.getClcUrl() != null) && !serverWorkflowDestination.getClcUrl().isEmpty()))
            {
                {
                    // sourceAndDestinationExists is inherited from ServerModelQualifier: true
                    // lifts the level to 06 and false leaves it at 05.
                    if (sourceAndDestinationExists(c, session))
                    {
                        level = QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION;
                    }
                    else
                    {
                        level = QualificationClassification.LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION;
                    }
                }
            }
            setOverallQualification(result, level);
        }
        catch (Exception ex)
        {
            // Evaluation failed: record the exception and disqualify.
            result.setQualificationEvaluationException(new ThinException(ex));
            // Element reports added before the failure stay in the child list, but the overall
            // level is forced to LEVEL_00.
            result.setExecutionQualification(QualificationClassification.LEVEL_00_DISQUALIFIED);
        }
    }


    private void setOverallQualification(QualificationReportWorkflow result, QualificationClassification level) 
    {
        // Find the lowest child classification:
        int lowestChildDenominator = QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION.ordinal();
        // With no child reports, the minimum stays at LEVEL_06's ordinal.
        for (QualificationReport qualificationReport : result.getChildQualificationReports()) 
        {
            QualificationClassification classification = qualificationReport.getExecutionQualification();
            int childLevel = classification.ordinal();
            if (childLevel < lowestChildDenominator)
            {
                lowestChildDenominator = classification.ordinal();
            }
        }
        int highestPossibleClassification = QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS.ordinal();
        // The requested level is used when all children reach level 04 or it does not exceed the lowest child;
        // otherwise the lowest child classification is used.
        if ((lowestChildDenominator >= highestPossibleClassification) || (level.ordinal() <= lowestChildDenominator))
        {
            result.setExecutionQualification(level);
        }
        else
        {
            // values() indexed by ordinal maps the stored minimum back to its constant.
            result.setExecutionQualification(QualificationClassification.values()[lowestChildDenominator]);
        }
    }


    /*
     *  Qualifies the internal workflow elements and records a report and role commons for each of them
     *  in the qualification result, keyed by element id.
     *  
     *  The merged role commons of all elements are set as the workflow parameter commons.
     */
    private void qualifyWorkflowElements(WorkflowCommandParameters commandParameters, QualificationReportWorkflow result, CLCServerApplicationSession session) 
    {
        // A null workflow bean throws here, and the exception ends in the caller's catch, which
        // disqualifies the workflow.
        Collection<WorkflowElementBean> workflowElements =  commandParameters.getWorkflowBean().getWorkflowElements();
        WorkflowRoleCommons workflowParameterCommons = new WorkflowRoleCommons();
        // With no element collection, no child reports are added and the workflow commons stay a
        // fresh WorkflowRoleCommons.
        if (workflowElements != null)
        {
            for (WorkflowElementBean workflowElementBean : workflowElements) 
            {
                QualificationReport serverCommandQualification = null;
                // This default is kept when the manager's report is not an algorithm report, so
                // such an element merges and stores fresh commons.
                WorkflowRoleCommons workflowRoleCommons = new WorkflowRoleCommons();
                // Non-internal elements get no report and no map entry, and they take no part in
                // the merge.
                if (!workflowElementBean.isInternal())
                {
                    continue;
                }
                WorkflowElementBeanParameter parameters = workflowElementBean.getParameters();
                if (parameters instanceof WorkflowElementBeanParameterExternal)
                {
                    WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal) parameters;
                    ServerCommandReference workflowCommandReference = externalParameters.getWorkflowCommandReference();
                    ServerCommandManagerImpl cmdManager = ServerCommandManagerImpl.getInstance();
                    // The manager may return any QualificationReport type, but only algorithm
                    // reports carry the parameter validations that computeRoleCommons reads.
                    serverCommandQualification = cmdManager.qualify(session, workflowCommandReference);
                    if (serverCommandQualification instanceof QualificationReportAlgo)
                    {
                        workflowRoleCommons = computeRoleCommons((QualificationReportAlgo) serverCommandQualification, workflowElementBean);
                    }
                }
                else
                {
                    // Elements without external parameters are disqualified.
                    serverCommandQualification = new QualificationReport();
                    // The element's own command id, name and version identify this report, because
                    // there is no command reference to qualify.
                    serverCommandQualification.setQualifiedCommand(new ServerCommandIdentifier(workflowElementBean.getCommandId(), workflowElementBean.getName(), workflowElementBean.getVersion()));
                    serverCommandQualification.setExecutionQualification(QualificationClassification.LEVEL_00_DISQUALIFIED);
                    serverCommandQualification.setNonExecutionQualificationExplanation(nonExecutionExplanation);
                }

                mergeRoleCommons(workflowParameterCommons, workflowRoleCommons);

                // Each internal element adds exactly one child report, which
                // setOverallQualification later uses to cap the workflow level.
                result.getChildQualificationReports().add(serverCommandQualification);

                WorkflowReportCommons workflowCommons = new WorkflowReportCommons();
                workflowCommons.setQualificationReport(serverCommandQualification);
                workflowCommons.setWorkflowRoleCommons(workflowRoleCommons);
                // Keyed by element id, so two elements with the same id keep only the later entry
                // in the map, while both reports stay in the child list.
                result.getWorkflowBeanIdCommonsMap().put(workflowElementBean.getId(), workflowCommons);
            }
        }
        result.setWorkflowParameterCommons(workflowParameterCommons);
    }



    /*
     *  Merge the results from a child command qualification into the workflow common. Qualification results are merged into
     *  workflowParameterCommons field according to  their rolw types.
     */
    private void mergeRoleCommons(WorkflowRoleCommons workflowParameterCommons, WorkflowRoleCommons qualificationOutput) 
    {
        // The highest-parameters role keeps the larger ordinal, while the invalid and missing
        // roles keep the smaller. For example, a running highest of ordinal 1 meeting a child's 3
        // becomes 3, and a running missing of 2 meeting a child's 0 becomes 0.
        int highestCommonDenominatorParameters = workflowParameterCommons.getHighestCommonDenominatorParameters().ordinal();
        boolean found = qualificationOutput.getHighestCommonDenominatorParameters().ordinal() > highestCommonDenominatorParameters;
        if (found)
        {
            workflowParameterCommons.setHighestCommonDenominatorParameters(qualificationOutput.getHighestCommonDenominatorParameters());
        }

        int lowestCommonDenominatorInvalidParameters = workflowParameterCommons.getLowestCommonDenominatorInvalidParameters().ordinal();
        if (qualificationOutput.getLowestCommonDenominatorInvalidParameters().ordinal() < lowestCommonDenominatorInvalidParameters)
        {
            workflowParameterCommons.setLowestCommonDenominatorInvalidParameters(qualificationOutput.getLowestCommonDenominatorInvalidParameters());
        }

        int lowestCommonDenominatorMissingParameters = workflowParameterCommons.getLowestCommonDenominatorMissingParameters().ordinal();
        if (qualificationOutput.getLowestCommonDenominatorMissingParameters().ordinal() < lowestCommonDenominatorMissingParameters)
        {
            workflowParameterCommons.setLowestCommonDenominatorMissingParameters(qualificationOutput.getLowestCommonDenominatorMissingParameters());
        }
    }



    /*
     *  Computes the role commons for an algoritm representet by its qualification report
     */
    private WorkflowRoleCommons computeRoleCommons(QualificationReportAlgo qualificationReportAlgo, WorkflowElementBean workflowElementBean)
    {
        WorkflowRoleCommons result = new WorkflowRoleCommons();

        // The missing role starts at NONE, but an evaluation exception in the algorithm report
        // starts it at CREATOR before any validation lowers it.
        WorkflowRole valineDenominatorMissingParameters = WorkflowRole.NONE;
        if (qualificationReportAlgo.getQualificationEvaluationException() != null)
        {
            valineDenominatorMissingParameters = WorkflowRole.CREATOR;
        }
        WorkflowRole valineDenominatorInvalidParameters = WorkflowRole.NONE;
        WorkflowRole valineDenominatorInconsistentParameters = WorkflowRole.NONE;

        Map<String, WorkflowRole> parameterByRole = workflowElementBean.getParameterByRole();
        // A null validation result or null role map throws here, and the exception propagates to
        // qualifyWorkflowReport's catch.
        List<AlgoParameterValidationBean> validations = qualificationReportAlgo.getParameterValidationResult().getValidations();
        for (AlgoParameterValidationBean algoParameterValidationBean : validations) 
        {
            List<String> keyIDs = algoParameterValidationBean.getKeyIDs();
            for (String keyId : keyIDs) 
            {
                // Each key of a validation updates the running role for that validation's type;
                // other validation types are ignored.
                switch (algoParameterValidationBean.getValidationType())
                {
                    case Inconsistency:
                        valineDenominatorInconsistentParameters = lowerRoleOf(valineDenominatorInconsistentParameters, parameterByRole, keyId);
                        break;
                    case Invalid:
                        valineDenominatorInvalidParameters = lowerRoleOf(valineDenominatorInvalidParameters, parameterByRole, keyId);
                        break;
                    case Missing:
                        valineDenominatorMissingParameters = lowerRoleOf(valineDenominatorMissingParameters, parameterByRole, keyId);
                        break;
                    default:
                        break;
                }
            }
        }

        // Find the highest parameter role.
        WorkflowRole highestParameterRole = WorkflowRole.CREATOR;
        // Starting at CREATOR means an element with an empty role map reports CREATOR; otherwise
        // the role with the largest ordinal wins, and CREATOR counts as a candidate too.
        for (WorkflowRole role : parameterByRole.values()) 
        {
            if (role.ordinal() > highestParameterRole.ordinal())
            {
                highestParameterRole = role;
            }
        }

        result.setHighestCommonDenominatorParameters(highestParameterRole);
        result.setLowestCommonDenominatorMissingParameters(valineDenominatorMissingParameters);
        result.setLowestCommonDenominatorInvalidParameters(valineDenominatorInvalidParameters);
        result.setLowestCommonDenominatorInconsistentParameters(valineDenominatorInconsistentParameters);

        return result;
    }



    /*
     * Returns the lower of the given role and the role of a workflow element parameter, handling parameters without a role as creator parameters
     */
    private WorkflowRole lowerRoleOf(WorkflowRole qualificationRole, Map<String, WorkflowRole> parameterByRole, String keyId)
    {
        WorkflowRole paremeterRole = parameterByRole.get(keyId);
        // An unmapped key returns CREATOR outright and discards the running role. For example,
        // keys a (mapped) then b (unmapped) leave CREATOR whatever a contributed, while b then a
        // gives the lower of CREATOR and a's role.
        if (paremeterRole == null)
        {
            // If no role assigned to a parameter: Default to Creator.
            return WorkflowRole.CREATOR;
        }
        // The lower ordinal wins, and on a tie the running role is kept.
        return paremeterRole.ordinal() < qualificationRole.ordinal() ? paremeterRole : qualificationRole;
    }

}
