/*
 * Builds and starts the migration executors for workflows and their elements. Each factory method
 * creates executors, calls start on them at once, and returns them so the caller can inspect
 * emptiness, messages and errors before applying. For an algorithm or output element, an upgrade
 * yields four executors in a fixed order: the version bump, the handler migration, the parameter
 * migration, and one that reports migrations marked as impossible. Input elements get a single
 * parameter executor, and the workflow-level methods cover dangling parameter connections and the
 * workflow API version.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowApiVersioned;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.migration.handler.DescriptionHandlerMigration;
import com.zalvevio.api.clc.migration.handler.MultiplicityHandlerMigration;
import com.zalvevio.api.clc.migration.handler.NameHandlerMigration;
import com.zalvevio.api.clc.migration.handler.TypeHandlerMigration;
import com.zalvevio.api.clc.migration.handler.WorkflowHandlerMigration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class Migrations {

    public Collection<? extends MigrationApplicable> migrationsForAlgoElement(Workflow workflow,
            WorkflowElement element, MigrationInformationProvider provider) {
        List<MigrationExecutable> executors = new ArrayList<MigrationExecutable>();

        double newVersion = provider.getNewVersion();
        double oldVersion = element.getVersion();
        // Only an upgrade creates executors. With an equal or lower new version the list stays
        // empty and is returned as is.
        if (newVersion > oldVersion) {
            // ElementVersionMigration never reports itself empty, so the version update is always
            // offered when upgrading.
            executors.add(new ElementVersionMigration(element, newVersion));

            executors.add(handlerMigration(workflow, element, provider));
            executors.add(createParameterExecutable(element, provider));
            // NoMigrationExecutor records an error for each NoMigration on the path, so the caller
            // can see that the element cannot be migrated.
            executors.add(createFailingExecutable(element, newVersion));
        }

        for (MigrationExecutable migrationExecutable : executors) {
            migrationExecutable.start();
        }
        return executors;
    }

    public Collection<? extends MigrationApplicable> migrationsForOutputElement(Workflow workflow,
            WorkflowElement outputElement, MigrationInformationProvider provider) {
        // Output elements use the same executors as algorithm elements.
        return migrationsForAlgoElement(workflow, outputElement, provider);
    }

    public Collection<? extends MigrationApplicable> migrationsForInputElement(Workflow workflow,
            WorkflowElement inputElement, MigrationInformationProvider provider) {

        double newVersion = provider.getNewVersion();
        InputElementAlgoParameterMigrationExecutor executor = new InputElementAlgoParameterMigrationExecutor(inputElement,
                newVersion, provider);

        // Unlike algorithm elements, input elements get an executor even when the new version is
        // not higher. The executor compares the versions itself and does nothing on a downgrade.
        Collection<MigrationExecutable> executors = Collections.<MigrationExecutable>singletonList(executor);
        for (MigrationExecutable migrationExecutable : executors) {
            migrationExecutable.start();
        }
        return executors;
    }

    public Collection<? extends MigrationApplicable> migrationsFor(Workflow workflow,
            Map<WorkflowElement, MigrationInformationProvider> provider) {
        List<MigrationExecutable> executors = CreateList.<MigrationExecutable>of(workflowConnectionMigration(workflow,
                provider));

        executors.forEach(e -> e.start());
        // Executors that turned out empty are dropped here, while the element methods return all
        // of theirs.
        return executors.stream().filter(e -> !e.isEmpty()).collect(Collectors.toList());
    }

    public <T extends WorkflowApiVersioned> MigrationApplicable workflowApiMigration(double targetApiVersion, T object) {
        // Both versions pass through WorkflowTool.adjustVersion before the executor looks up its
        // migration path.
        double from = WorkflowTool.adjustVersion(object.getWorkflowApiVersion());
        double to = WorkflowTool.adjustVersion(targetApiVersion);
        MigrationExecutable ex = new WorkflowApiMigrationExecutor<T>(from, to, object);
        ex.start();
        // Returns null when no API migration changed anything, so callers must check for null.
        return ex.isEmpty() ? null : ex;
    }

    public MigrationExecutable workflowConnectionMigration(Workflow workflow,
            Map<WorkflowElement, MigrationInformationProvider> informationProvider) {
        return new WorkflowConnectionMigrationExecutor(workflow, informationProvider);
    }

    WorkflowHandlerMigrationExecutor handlerMigration(Workflow workflow, WorkflowElement source,
            MigrationInformationProvider informationProvider) {
        WorkflowHandlerMigrationExecutor handlerMigration = (WorkflowHandlerMigrationExecutor) createHandlerExecutable(
                workflow, source, informationProvider);
        double fromVersion = source.getVersion();
        double toVersion = informationProvider.getNewVersion();
        // Called before the four handler migrations are registered; all four cover the same from
        // and to versions.
        WorkflowHandlerMigration.ensureChannelReferenceEquality();
        handlerMigration.addMigration(new TypeHandlerMigration(fromVersion, toVersion));
        handlerMigration.addMigration(new MultiplicityHandlerMigration(fromVersion, toVersion));
        handlerMigration.addMigration(new NameHandlerMigration(fromVersion, toVersion));
        handlerMigration.addMigration(new DescriptionHandlerMigration(fromVersion, toVersion));
        return handlerMigration;
    }

    public MigrationExecutable createParameterExecutable(WorkflowElement source, MigrationInformationProvider provider) {
        return new AlgoParameterMigrationExecutor(source, provider.getNewVersion(), provider);
    }

    private MigrationExecutable createHandlerExecutable(Workflow workflow, WorkflowElement source,
            MigrationInformationProvider provider) {
        // The handlers are copied into sets, so a handler reached through several connections
        // appears only once.
        Set<WorkflowHandler> inputs = new HashSet<WorkflowHandler>(getInputReferences(workflow, source));
        Set<WorkflowHandler> outputs = new HashSet<WorkflowHandler>(getOutputReferences(workflow, source));
        return new WorkflowHandlerMigrationExecutor(source, provider.getNewVersion(), inputs, provider.getInputHandlers(),
                outputs, provider.getOutputHandlers(), workflow);
    }

    public MigrationExecutable createFailingExecutable(WorkflowElement source, double to) {
        return new NoMigrationExecutor(source, to);
    }

    /**
     * Maps each connection starting at source to its output reference and drops the null results.
     */
    private List<WorkflowHandler> getOutputReferences(final Workflow workflow, final WorkflowElement source) {
        return IterableTools
                .getMappedAndNullFilteredList(WorkflowTool.findConnectionForSource(workflow, source),
                        new Mapper<WorkflowConnection, WorkflowHandler>() {
                            @Override
                            public WorkflowHandler getMappingOf(WorkflowConnection source) {
                                return source.getOutputReference() == null ? null : source.getOutputReference();

                            }
                        });
    }

    /**
     * Maps each connection ending at source to its input reference and drops the null results.
     */
    private List<WorkflowHandler> getInputReferences(final Workflow workflow, final WorkflowElement source) {
        return IterableTools.getMappedAndNullFilteredList(WorkflowTool.findConnectionForTarget(workflow, source),
                new Mapper<WorkflowConnection, WorkflowHandler>() {
                    @Override
                    public WorkflowHandler getMappingOf(WorkflowConnection source) {
                        return source.getInputReference() == null ? null : source.getInputReference();

                    }
                });
    }

    /**
     * Only sets the element's new version on apply. doStart does nothing and checkEmpty is always
     * false, so it is never filtered out as empty.
     */
    private final class ElementVersionMigration extends AbstractElementMigrationExecutor {
        private ElementVersionMigration(WorkflowElement source, double to) {
            super(source, to);
        }

        @Override
        protected boolean checkEmpty() {
            return false;
        }

        @Override
        public void innerApply() {
            element.setVersion(to);
        }

        @Override
        protected void doStart() {
        }
    }
}
