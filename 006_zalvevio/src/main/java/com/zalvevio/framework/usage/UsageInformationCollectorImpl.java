/*
 * Turns workbench actions into usage events and hands them to a UsageInformationSender. Startups
 * and uncaught exceptions are always reported. Workflows, algorithms, importers and plugins are
 * reported only when they pass a vendor check. That check tests class names against a package
 * prefix list, workflow organization and author information, or plugin vendor id and name. Single
 * events are wrapped in one-element lists, so the sender always receives batches.
 */
package com.zalvevio.framework.usage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.usage.event.AlgoScheduledEvent;
import com.zalvevio.framework.usage.event.OpenCopyOfWorkflowEvent;
import com.zalvevio.framework.usage.event.PluginEvent;
import com.zalvevio.framework.usage.event.UncaughtExceptionEvent;
import com.zalvevio.framework.usage.event.UsageInformationEvent;
import com.zalvevio.framework.usage.event.WorkbenchStartedEvent;
import com.zalvevio.framework.usage.event.WorkflowInformation;
import com.zalvevio.framework.usage.event.WorkflowScheduledEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class UsageInformationCollectorImpl implements UsageInformationCollector {
    private static final String QIAGEN_NAME = "QIAGEN";
    private static final String ZALVEVIO_ID = "zalvevio";

    /**
     * Matched by plain startsWith on a class or organization name. For example, "com.zalvevio.x.Foo"
     * matches.
     */
    private static final List<String> QIAGEN_PACKAGE_PREFIXES =
            CreateList.of("com.zalvevio", "com.ppfold.");

    private final UsageInformationSender sender;

    public UsageInformationCollectorImpl(UsageInformationSender sender) {
        this.sender = sender;
    }

    @Override
    public void workbenchStarted() {
        sendUsageInformation(WorkbenchStartedEvent.create());
    }

    public void openCopyOfWorkflowInvoked(Workflow workflow) {
        if (isQiagenWorkflow(workflow)) {
            sendUsageInformation(OpenCopyOfWorkflowEvent.create(workflow));
        }
    }

    /**
     * Builds one batch: the workflow event first, then one event per algorithm that passes the
     * class-name check, so every batch holds at least one event.
     */
    public void workflowScheduled(Workflow workflow, List<Algo> algos, boolean batchMode, String executionEnv) {
        final List<UsageInformationEvent> events = new ArrayList<>();
        WorkflowInformation workflowInformation;
        if (isQiagenWorkflow(workflow)) {
            workflowInformation = WorkflowInformation.createNamedWorkflowInformation(workflow);
        } else {
            // Workflows that fail the check are reported without their name, yet their matching
            // algorithms still get events, each tied to this anonymous workflow information.
            workflowInformation = WorkflowInformation.createAnynomousWorkflowInformation();
        }
        events.add(WorkflowScheduledEvent.create(workflowInformation, batchMode, executionEnv));
        for (Algo algo : algos) {
            if (isQiagenAlgo(algo)) {
                events.add(AlgoScheduledEvent.createAlgoInWorkflowEvent(algo, workflowInformation, batchMode, executionEnv));
            }
        }
        sendUsageInformation(events);
    }

    /**
     * Returns false when the organization id is null; the author information is only tested when
     * the id is non-null and matches neither the package prefixes nor the name prefix.
     */
    private static boolean isQiagenWorkflow(Workflow workflow) {
        com.zalvevio.api.free.workbench.WorkflowInformation information = WorkbenchManager.getSharedInstance().getWorkflowManager().getWorkflowInformation(workflow);
        String organizationId = information.getOrganizationInformation();
        String organizationName = information.getAuthorInformation();
        return organizationId != null &&
                (isQiagenPackage(organizationId)
                        || organizationId.startsWith(QIAGEN_NAME)
                        || organizationName.startsWith(QIAGEN_NAME));
    }

    /**
     * True when the vendor id starts with the id prefix or the vendor name starts with the name
     * prefix; a null descriptor, id or name only makes that test false.
     */
    private static boolean isQiagenPlugin(InstallableDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }
        String vendorId = descriptor.getVendorId();
        String vendorName = descriptor.getVendorName();

        // Some plugins may not have vendor name
        return (vendorId != null && vendorId.startsWith(ZALVEVIO_ID)) || (vendorName != null && vendorName.startsWith(QIAGEN_NAME));
    }

    /**
     * Takes Object so algorithms, algorithm actions and importers share one test on their runtime
     * class; anonymous and local classes have no canonical name, so they never count.
     */
    private static boolean isQiagenAlgo(Object algo) {
        if (algo == null || algo.getClass().getCanonicalName() == null) {
            return false;
        }
        return isQiagenPackage(algo.getClass().getCanonicalName());
    }

    public void algoScheduled(Algo algo, boolean batchMode, String executionEnv) {
        if (isQiagenAlgo(algo)) {
            // Algorithms whose class key is exactly "generic_workflow" produce no single-algorithm
            // event even when their class matches.
            if (!Objects.equals(algo.getClassKey(), "generic_workflow")) {
                sendUsageInformation(AlgoScheduledEvent.createSingleAlgoEvent(algo, batchMode, executionEnv));
            }
        }
    }

    /**
     * Events from algorithm actions always carry batch mode false and the environment label
     * "Workbench", as importer events below do.
     */
    public void algoScheduled(AlgorithmAction algorithmAction) {
        if (isQiagenAlgo(algorithmAction)) {
            sendUsageInformation(AlgoScheduledEvent.createSingleAlgoEvent(algorithmAction, false, "Workbench"));
        }
    }

    @Override
    public void importerScheduled(ImportPlugin importPlugin) {
        if (isQiagenAlgo(importPlugin)) {
            sendUsageInformation(AlgoScheduledEvent.createSingleImportEvent(importPlugin, false, "Workbench"));
        }
    }

    @Override
    public void pluginInstalled(InstallableDescriptor descriptor, BasicDescriptor.INSTALLABLE_TYPES type) {
        if (isQiagenPlugin(descriptor)) {
            sendUsageInformation(PluginEvent.createInstallationEvent(descriptor, type));
        }
    }

    @Override
    public void pluginUninstalled(InstallableDescriptor descriptor, BasicDescriptor.INSTALLABLE_TYPES type) {
        if (isQiagenPlugin(descriptor)) {
            sendUsageInformation(PluginEvent.createUninstallationEvent(descriptor, type));
        }
    }

    /**
     * Sent for every exception with no vendor filter, as with workbenchStarted.
     */
    @Override
    public void uncaughtException(Throwable ex) {
        sendUsageInformation(UncaughtExceptionEvent.create(ex));
    }

    private void sendUsageInformation(UsageInformationEvent event) {
        // Arrays.asList gives a fixed-size list holding just this event.
        sendUsageInformation(Arrays.asList(event));
    }

    private void sendUsageInformation(List<UsageInformationEvent> events) {
        sender.sendUsageInformation(events);
    }

    /**
     * packageName must be non-null: the bound method reference evaluates it at once and throws
     * NullPointerException before any prefix is tested.
     */
    public static boolean isQiagenPackage(String packageName) {
        return QIAGEN_PACKAGE_PREFIXES.stream().anyMatch(packageName::startsWith);
    }
}
