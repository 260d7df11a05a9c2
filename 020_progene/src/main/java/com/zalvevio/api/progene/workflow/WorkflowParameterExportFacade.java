/*
 * Abstract entry point for exporting workflow parameters. Its single instance is an implementation
 * class loaded by name through the plugin class loader during class initialization. Subclasses
 * provide exporter lookup and registration, factories for PDF, spreadsheet, tab-delimited, CSV and
 * XML exporters (each with or without a target file), parameter tables for display and parameter
 * key listing for an element. If loading fails, the error is logged and getInstance returns null
 * for the rest of the run.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;
import java.util.List;

import javax.swing.JTable;

public abstract class WorkflowParameterExportFacade {

    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.execution.export.WorkflowParameterExportFacadeImpl";
    /**
     * Created once when this class is initialized, so a failure is not retried later.
     */
    private static final WorkflowParameterExportFacade INSTANCE = createInstance();

    @SuppressWarnings("unchecked")
    private static WorkflowParameterExportFacade createInstance() {
        try {
            // Loads and initializes the class in the plugin class loader and calls its no-argument
            // constructor; an implementation without one fails here.
            return ((Class<? extends WorkflowParameterExportFacade>) Class
                    .forName(IMPLEMENTATION, true, ApplicationContext.PLUGIN_CLASS_LOADER))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are caught, so this logs and falls back to a null instance.
            ClcLogger.Core.error("Problem instantiating '" + IMPLEMENTATION
                    + "'", e);
            return null;
        }
    }

    /**
     * Returns null when the implementation could not be created, so callers must handle a missing
     * facade.
     */
    public static WorkflowParameterExportFacade getInstance() {
        return INSTANCE;
    }

    public abstract ClcObjectKey createInputObjectKey(
            AlgoInputSelection selection);

    public abstract WorkflowParameterExporter getExporter(String string);

    public abstract void registerWorkflowParameterExporter(WorkflowParameterExporter exporter);

    public abstract void unregisterWorkflowParameterExporter(WorkflowParameterExporter exporter);

    public abstract List<WorkflowParameterExporter> getRegisteredWorkflowParameterExporter();

    public abstract WorkflowParameterExporter pdfExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter pdfExporter(
            WorkbenchManager manager, File file);

    public abstract List<JTable> getParametersAsTables(
            ParameterisedWorkflow workflow, WorkbenchManager manager);

    public abstract WorkflowParameterExporter xlsxExporter(
            WorkbenchManager manager, File file);

    public abstract WorkflowParameterExporter xlsxExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter xlsExporter(
            WorkbenchManager manager, File file);

    public abstract WorkflowParameterExporter xlsExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter tabDelimitedExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter tabDelimitedExporter(
            WorkbenchManager manager, File file);

    public abstract WorkflowParameterExporter csvExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter csvExporter(
            WorkbenchManager manager, File file);

    public abstract WorkflowParameterExporter xmlExporter(
            WorkbenchManager manager);

    public abstract WorkflowParameterExporter xmlExporter(
            WorkbenchManager manager, File file);

    public abstract List<Key<?>> getParameters(WorkflowElement element, WorkflowParametersRetrieval retrieval, WorkbenchManager manager);
}
