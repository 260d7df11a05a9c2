/*
 * Builds WorkflowBeanCoherent views of installed workflows by joining each workflow element bean
 * with its qualification report commons, its reference data, its parameter validations and the
 * roles and names it gives its parameters. The public createFrom methods find the report for the
 * installed command id and pass each plugin to the private create. That method groups the
 * reference data by element and calls the per-element create for every input, inner element and
 * output. An optional provider is consulted only for orphaned external parameters, and a flag
 * decides whether a ServiceException drops the element or aborts the build.
 */
package com.zalvevio.api.clientserver.workflow;

import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.admin.workflow.WorkflowDependenciesReport;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternalOrphane;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowBeanCoherentFactory {



    /**
     * Returns a reference to the installed command for a given command id and version. The factory
     * calls it only for orphaned element parameters, and a null provider skips that step entirely.
     */
    public static interface InstalledServerCommandReferenceProvider {
        public ServerCommandReference getReferenceToInstalled(String commandId, Double commandVersion) throws CommandNotFoundException, ServiceException;
    }

    /**
     * Uses the report that the dependencies report keeps under the plugin's new template command
     * id. When there is no such entry the view is still built, and every element gets null report
     * commons.
     */
    public static WorkflowBeanCoherent createFrom(WorkflowDependenciesReport dependenciesReport, InstalledWorkflowPlugin installedWorkflowPlugin, InstalledServerCommandReferenceProvider referenceProvider, Boolean leaveOutElementsWithProviderException) throws CommandNotFoundException, ServiceException {
        Map<String, QualificationReportWorkflow> reportsByCommandId = dependenciesReport.getWorkflowDependenciezReport();
        String installedCommandId = installedWorkflowPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId();
        QualificationReportWorkflow qualificationReportWorkflow = reportsByCommandId.get(installedCommandId);
        return create(installedWorkflowPlugin,qualificationReportWorkflow,referenceProvider, leaveOutElementsWithProviderException);
    }


    /**
     * Passes no provider, so orphaned element parameters keep their own parameter beans, and any
     * ServiceException caught in the element loop is rethrown.
     */
    public static Map<String,WorkflowBeanCoherent> createFrom(InstalledWorkflows installedWorkflows) throws CommandNotFoundException, ServiceException {
        return createFrom(installedWorkflows, null, Boolean.valueOf(false));
    }


    public static Map<String,WorkflowBeanCoherent> createFrom(InstalledWorkflows installedWorkflows, InstalledServerCommandReferenceProvider referenceProvider, Boolean leaveOutElementsWithProviderException) throws CommandNotFoundException, ServiceException {

        // Keyed by the plugin descriptor id rather than the command id. When two plugins share a
        // descriptor id, only the later one is kept. An exception thrown for any one plugin
        // discards the whole map.
        Map<String, WorkflowBeanCoherent> result = new HashMap<String,WorkflowBeanCoherent>();

        Map<String, QualificationReportWorkflow> reportsByCommandId = installedWorkflows.getDependenciesReport().getWorkflowDependenciezReport();

        for(InstalledWorkflowPlugin installedWorkflowPlugin : installedWorkflows.getInstalledWorkflowPlugins()) {
            String installedCommandId = installedWorkflowPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId();
            String installedPluginId = installedWorkflowPlugin.getWorkflowPluginDescriptor().getId();
            QualificationReportWorkflow qualificationReportWorkflow = reportsByCommandId.get(installedCommandId);
            result.put(installedPluginId,create(installedWorkflowPlugin,qualificationReportWorkflow, referenceProvider, leaveOutElementsWithProviderException));
        }

        return result;
    }


    private static WorkflowBeanCoherent create(InstalledWorkflowPlugin installedWorkflowPlugin, QualificationReportWorkflow qualificationReportWorkflow, InstalledServerCommandReferenceProvider referenceProvider, Boolean leaveOutElementsWithProviderException) throws CommandNotFoundException, ServiceException {
        ArrayList<WorkflowBeanCoherentElement> workflowEditableElements = new ArrayList<WorkflowBeanCoherentElement>();
        InstalledTemplateCommand installedWorkflowCommand = installedWorkflowPlugin.getInstalledWorkflowCommand();
        ServerCommandReference commandReference = installedWorkflowCommand.getNewTemplateCommand();
        String name = commandReference.getName();

        // The cast requires workflow command parameters; any other parameter type throws
        // ClassCastException here.
        WorkflowCommandParameters commandParameters = (WorkflowCommandParameters) commandReference.getCommandParameters();
        WorkflowBean workflowBean = commandParameters.getWorkflowBean();

        // Groups the installed bean's reference data by element id, keeping their order; reference
        // data with element ids A, A and B yields A mapped to [first, second] and B mapped to
        // [third]. A bean that is not an InstalledWorkflowBean contributes nothing, so every
        // element then gets an empty list.
        Map<String,List<WorkflowReferenceData>> wfElementBeanIdRefDataMap = new HashMap<String, List<WorkflowReferenceData>>();

        if(workflowBean instanceof InstalledWorkflowBean) {
            InstalledWorkflowBean installedBean = (InstalledWorkflowBean)  workflowBean;
            for(WorkflowReferenceData referenceData : installedBean.getReferenceData()) {
                String workflowEditableElelemntId = referenceData.getElementId();
                if(!wfElementBeanIdRefDataMap.containsKey(workflowEditableElelemntId)) {
                    wfElementBeanIdRefDataMap.put(workflowEditableElelemntId,new ArrayList<WorkflowReferenceData>());
                }
                wfElementBeanIdRefDataMap.get(workflowEditableElelemntId).add(referenceData);
            }
        }

        // Adds inputs first, then inner elements, then outputs. The resulting element list keeps
        // this order, minus any element dropped below.
        Collection<WorkflowElementBean> workflowElementBeans = new ArrayList<WorkflowElementBean>();

        workflowElementBeans.addAll(workflowBean.getWorkflowInputs());
        workflowElementBeans.addAll(workflowBean.getWorkflowElements());
        workflowElementBeans.addAll(workflowBean.getWorkflowOutputs());
        //TODO speed up by sorting workflowEditableElements and refEl. this way we can walk through them simultaneously

        for(WorkflowElementBean elementBean : workflowElementBeans ) {
            List<WorkflowReferenceData> refData = wfElementBeanIdRefDataMap.containsKey(elementBean.getId()) ? wfElementBeanIdRefDataMap.get(elementBean.getId()) : new ArrayList<WorkflowReferenceData>();
            // Null when the workflow has no qualification report or the report has no commons for
            // this element id.
            WorkflowReportCommons reportCommons =  qualificationReportWorkflow == null ? null : qualificationReportWorkflow.getWorkflowBeanIdCommonsMap().get(elementBean.getId());
            // Only ServiceException is handled here. With the flag true the element is omitted;
            // otherwise the exception leaves this method and no view is built for the plugin. The
            // flag is unboxed only inside this catch, so a null flag throws NullPointerException
            // there.
            try {
                WorkflowBeanCoherentElement create = create(elementBean, reportCommons, refData, referenceProvider);
                workflowEditableElements.add(create);
            } catch(ServiceException e) {
                if(leaveOutElementsWithProviderException){
                    //Instead of propagating the exception we effectively skip this element
                } else {
                    //Propagate this exception
                    throw e;
                }
            }
        }
        return new WorkflowBeanCoherent(installedWorkflowCommand,name,workflowEditableElements);


    }

    private static WorkflowBeanCoherentElement create(WorkflowElementBean workflowElementBean, WorkflowReportCommons workflowReportCommons, List<WorkflowReferenceData> workflowReferenceData, InstalledServerCommandReferenceProvider referenceProvider) throws CommandNotFoundException, ServiceException {

        ArrayList<WorkflowBeanCoherentElementParameter> workflowEditableElementParameters = new ArrayList<WorkflowBeanCoherentElementParameter>();

        //TODO optimize by sorting lists. Write to internal map in report on creation. Order that one in the same way. We can then walk through them simultaneously
        //TODO we need to check if we can assume a template element refer to only the same command id and only different command version

        Map<String, WorkflowReferenceData> parameterRefMap = new HashMap<String,WorkflowReferenceData>();
        // Indexes reference data by key id; when two entries share a key id, the later one wins.
        for(WorkflowReferenceData referenceData : workflowReferenceData) {
            parameterRefMap.put(referenceData.getKeyId(),referenceData);
        }
        // Every element bean must carry external parameters, or this cast throws
        // ClassCastException. This local variable keeps pointing at the original parameters even
        // after the orphan branch replaces them on the bean.
        WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal) workflowElementBean.getParameters();
        ServerCommandReference commandReference = externalParameters.getWorkflowCommandReference();
        ServerCommandParameters commandParameters = commandReference.getCommandParameters();

        // When there are no commons, a newly constructed QualificationReport is tested below. Only
        // a report that is a QualificationReportAlgo yields validations.
        QualificationReport qualificationReport = workflowReportCommons == null ? new QualificationReport() : workflowReportCommons.getQualificationReport();

        Map<String,List<AlgoParameterValidationBean>> validationMap = new HashMap<String, List<AlgoParameterValidationBean>>();

        // Files each validation under every key id it names, so a validation over keys p1 and p2
        // appears in both lists. Each list keeps the order of the report's validations.
        if(qualificationReport instanceof QualificationReportAlgo) {
            QualificationReportAlgo algoQualificationReport = (QualificationReportAlgo) qualificationReport;
            Collection<AlgoParameterValidationBean> validations = algoQualificationReport.getParameterValidationResult().getValidations();
            for(AlgoParameterValidationBean validation: validations) {
                for(String key : validation.getKeyIDs()) {
                    if(!validationMap.containsKey(key)) {
                        validationMap.put(key, new ArrayList<AlgoParameterValidationBean>());
                    }
                    validationMap.get(key).add(validation);
                }
            }
        }




        // Elements whose command parameters are not algo parameters end up with an empty parameter
        // list.
        if(commandParameters instanceof ServerCommandAlgoParameters) {
            ServerCommandAlgoParameters algoParams = (ServerCommandAlgoParameters) commandParameters;
            Map<String,WorkflowRole> editables = workflowElementBean.getParameterByRole(); //aka editables

            Map<String, AlgoParameterBean> algoParameterBeans = algoParams.getAlgoBeanParameters();

            // Orphaned parameters are replaced by the installed command's parameter beans, fetched
            // by the element command's id and version, and the element's own values are copied
            // onto them key by key. Every key of the installed map must also exist in the
            // element's map; otherwise the get below returns null and getValues throws
            // NullPointerException. A provider failure propagates to the element loop, where the
            // flag decides what happens.
            if(externalParameters instanceof WorkflowElementBeanParameterExternalOrphane && referenceProvider != null) {
                //We attempt to retrieve an installed version, if this fails or not present, we bail out on the orphan parameters =>
                //The clcserver should also not in the qualification report, report this as a current command, but instead non active workflow

                ServerCommandReference installedCmdRef = referenceProvider.getReferenceToInstalled(commandReference.getId(), commandReference.getVersion());
                // The installed command must also use algo parameters; otherwise this cast throws
                // ClassCastException.
                ServerCommandAlgoParameters installedAlgoParams = (ServerCommandAlgoParameters) installedCmdRef.getCommandParameters();
                //HACK!!!
                Map<String, AlgoParameterBean> algoBeanParametersInstalled = installedAlgoParams.getAlgoBeanParameters();
                for(Map.Entry<String, AlgoParameterBean> installedEntry : algoBeanParametersInstalled.entrySet()) {
                    String key = installedEntry.getKey();
                    List<? extends Object> values = algoParameterBeans.get(key).getValues();
                    // Writes onto the bean objects the provider returned, so anything else that
                    // holds those beans sees the copied values too.
                    installedEntry.getValue().setValues(values);
                }
                algoParameterBeans = algoBeanParametersInstalled; //return this map instead

                // Changes the element bean in place: its parameters become a plain external object
                // holding the element's original command reference. The bean is then no longer an
                // orphan, so a later pass over it skips this branch.
                WorkflowElementBeanParameterExternal updatedParams = new WorkflowElementBeanParameterExternal();
                updatedParams.setWorkflowCommandReference(commandReference);
                workflowElementBean.setParameters(updatedParams);
            }


            // Builds one parameter view per algo parameter, in the map's iteration order. The
            // role, name, reference data and validations are looked up by parameter id and are
            // null when the element has none for it.
            for(Map.Entry<String, AlgoParameterBean> entry : algoParameterBeans.entrySet()) {
                String parameterId = entry.getKey();

                WorkflowRole workflowRole = editables.get(parameterId);
                String parameterNameOverrule = workflowElementBean.getParameterNames().get(parameterId);
                WorkflowReferenceData refData = parameterRefMap.get(parameterId);
                List<AlgoParameterValidationBean> validations = validationMap.get(parameterId);

                WorkflowBeanCoherentElementParameter parameter = new WorkflowBeanCoherentElementParameter(entry,workflowRole,parameterNameOverrule,refData,validations);
                workflowEditableElementParameters.add(parameter);
            }
        }

        return new WorkflowBeanCoherentElement(workflowReportCommons,workflowEditableElementParameters,workflowElementBean);
    }

}
