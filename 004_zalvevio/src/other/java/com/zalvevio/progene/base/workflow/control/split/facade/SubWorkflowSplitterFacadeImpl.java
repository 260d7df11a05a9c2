/*
 * Turns a workflow into a graph of sub-workflows after adding automatic importers to it.
 * addImportersAndSplit serializes the workflow into a bean and prepares an import plan from the
 * environment's import handler. It then passes the plan's split strategy and splitter to a
 * SubWorkflowBuilder2 with validation switched on, and returns the graph that builder creates. An
 * optional overriding metadata source loader is kept in a field, changes how the import
 * transformer is built, and stays in effect for every later call until cleared.
 */
package com.zalvevio.progene.base.workflow.control.split.facade;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.control.ImportTransformerException;
import com.zalvevio.api.clc.base.workflow.control.split.SubWorkflowSplitterFacade;
import com.zalvevio.api.clc.base.workflow.control.split.SubWorkflowSplitterFacadeException;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.progene.base.workflow.control.AutomaticImportPlan;
import com.zalvevio.progene.base.workflow.control.AutomaticImportTransformer;
import com.zalvevio.progene.base.workflow.control.ConnectionInjector;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterFacadeImpl;
import com.zalvevio.progene.base.workflow.control.split.ControlException;
import com.zalvevio.progene.base.workflow.control.split.SplitOptions;
import com.zalvevio.progene.base.workflow.control.split.SplitSettings;
import com.zalvevio.progene.base.workflow.control.split.SplitStrategy;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder2;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.NamedObjectMetadata;

@ClcObfuscationExclude
public class SubWorkflowSplitterFacadeImpl implements SubWorkflowSplitterFacade {
    /**
     * Null unless set; when non-null, it is passed to each AutomaticImportTransformer built by
     * addImportersAndSplit.
     */
    private MetadataSourceLoader<? extends NamedObjectMetadata> overridingMetadataValueSourceLoader;

    @Override
    public ImportAndSplitResult addImportersAndSplit(Workflow workflowO, ImportAndSplitEnvironment environment) throws SubWorkflowSplitterFacadeException {
        InstalledWorkflowBean workflow = new WorkflowSerializer().serialize(workflowO);
        AutomaticImportTransformer importTransformer;
        if (overridingMetadataValueSourceLoader != null) {
            importTransformer = new AutomaticImportTransformer(environment.getAutomaticImportHandler(), overridingMetadataValueSourceLoader);
        } else {
            importTransformer = new AutomaticImportTransformer(environment.getAutomaticImportHandler());
        }
        AutomaticImportPlan importPlan;
        try {
            // The same bean object is then wrapped in a BaseWorkflow for splitting, so the split
            // sees the bean as it stands after prepareImport.
            importPlan = importTransformer.prepareImport(workflow);
        } catch (ImportTransformerException e) {
            throw new SubWorkflowSplitterFacadeException("Failed to add importers", e);
        }
        BaseWorkflow wrappedWorkflow = new BaseWorkflow(workflow);

        // The plan supplies both the split strategy and, through getSplitter, the source of
        // execution numbers, so import and split stay tied to one plan.
        SplitStrategy strategy = ConnectionInjector.fromImportResult(importPlan);
        SplitSettings settings = new SplitSettings();
        settings.setAlgoParametersAccessor(environment.getAlgoParametersAccessor());
        settings.setStrategy(strategy);
        settings.setExecutionNumberSource(importPlan.getSplitter());

        SubWorkflowBuilder2 splitter = new SubWorkflowBuilder2(settings);

        IterateUnitsSplitterFacadeImpl.assertIterateUnitsSetAsExternalParameters();

        SplitOptions options = SplitOptions.builder().validate(true).build();
        splitter.setValidationPolicy(options);

        SubWorkflowGraph graph;
        try {
            // ImportTransformerException and ControlException are each wrapped in a
            // SubWorkflowSplitterFacadeException with its own message, so callers handle one
            // exception type for both steps.
            graph = splitter.createGraph(wrappedWorkflow);
        } catch (ControlException e) {
            throw new SubWorkflowSplitterFacadeException("Failed to split workflow", e);
        }

        return new ImportAndSplitResultImpl(graph);
    }

    public void setOverridingMetadataValueSourceLoader(MetadataSourceLoader<? extends NamedObjectMetadata> overridingMetadataValueSourceLoader) {
        this.overridingMetadataValueSourceLoader = overridingMetadataValueSourceLoader;
    }

    /**
     * Resets the field to null, so later calls build the transformer from the import handler
     * alone.
     */
    public void clearOverridingMetadataValueSourceLoader() {
        setOverridingMetadataValueSourceLoader(null);
    }

    /**
     * Holds the graph in a final field and returns it unchanged.
     */
    private static class ImportAndSplitResultImpl implements ImportAndSplitResult {
        private final SubWorkflowGraph graph;

        public ImportAndSplitResultImpl(SubWorkflowGraph graph) {
            this.graph = graph;
        }

        @Override
        public SubWorkflowGraph getSubWorkflowGraph() {
            return graph;
        }
    }
}
