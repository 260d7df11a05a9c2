/*
 * Splits a workflow into sub-workflows along its control structures and writes them into a zip:
 * one serialized .wml entry per sub-workflow under "subworkflows/", followed by a
 * "subworkflows/SubWorkflows.xml" descriptor marshalled with JAXB. The descriptor is built from
 * the same graph. It lists each sub-workflow's identifier and path, one dependency per
 * cross-sub-workflow connection, and the inputs and outputs that tie original workflow elements to
 * sub-workflow elements. Identifiers and entry paths both come from the sub-workflow key name, so
 * the descriptor's paths match the entries actually written. The entry filter recognises the
 * entries this exporter produces by their common name prefix.
 */
package com.zalvevio.progene.base.workflow.control.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnectionNested;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.AbstractInstallableWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.workflow.base.ControlEnd;
import com.zalvevio.api.workflow.base.ControlStart;
import com.zalvevio.api.workflow.base.Dependency;
import com.zalvevio.api.workflow.base.Input;
import com.zalvevio.api.workflow.base.Output;
import com.zalvevio.api.workflow.base.SubWorkflowsDescriptor;
import com.zalvevio.progene.base.workflow.control.split.ControlException;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;

public class SubWorkflowsExporter {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Workflow, SubWorkflowsExporter.class);

    /**
     * Holds no state, so one shared instance is handed to every caller of getEntryFilter.
     */
    private static final SubWorkflowEntryFilter entryFilter = new SubWorkflowEntryFilter();

    public static boolean isExportable(Workflow workflow) {
        return false;
    }

    /**
     * Builds the graph once and passes that same graph to both writers, so the .wml entries and
     * the descriptor describe one set of sub-workflows. Entries are added to target, but the
     * stream is neither finished nor closed here; the caller keeps ownership of it.
     * WorkflowExportException is unchecked, so it can escape here alongside IOException.
     */
    public static void export(final ZipOutputStream target, final Workflow workflow) throws WorkflowExportException, IOException {
        final SubWorkflowBuilder2 builder = new SubWorkflowBuilder2();
        final SubWorkflowGraph graph;
        try {
            graph = builder.createGraph(workflow);
        } catch (ControlException ex) {
            // Splitting failures are rewrapped with the ControlException's message, and the
            // original is kept as the cause.
            throw new WorkflowExportException("Failed to split workflow by control structures: " + ex
                    .getMessage(), ex);
        }

        // Write out subworkflows.
        writeSubWorkflows(target, graph);

        // Write descriptor.
        writeDescriptor(target, graph);
    }

    /**
     * Each graph node becomes one zip entry named by getWmlPath. putNextEntry and closeEntry
     * bracket the serializer so its bytes land only in that entry. Two nodes whose keys share a
     * name would produce the same entry name, which ZipOutputStream rejects with a ZipException.
     */
    private static void writeSubWorkflows(final ZipOutputStream target, final SubWorkflowGraph graph) throws IOException {
        final Collection<SubWorkflow> subWorkflows = graph.getNodes();
        // One serializer instance is reused for every sub-workflow in the loop.
        final WorkflowSerializer ser = new WorkflowSerializer();
        for (SubWorkflow subWorkflow : subWorkflows) {
            logger.debug("Exporting " + subWorkflow + "...");

            String path = getWmlPath(subWorkflow);
            ZipEntry entry = new ZipEntry(path);
            target.putNextEntry(entry);

            // The sub-workflow's Workflow is wrapped in the installable adapter below so that the
            // serializer can accept it.
            ser.serialize(new SubInstallerWorkflow(subWorkflow), target);

            target.closeEntry();
            logger.debug("Exported " + subWorkflow);
        }
    }

    /**
     * The fixed entry name shares the "subworkflows" prefix with the .wml entries, so the entry
     * filter matches the descriptor as well.
     */
    private static void writeDescriptor(final ZipOutputStream target, final SubWorkflowGraph graph) throws IOException {
        ZipEntry entry = new ZipEntry("subworkflows/SubWorkflows.xml");
        target.putNextEntry(entry);
        marshalDescriptor(target, graph);
        target.closeEntry();
    }

    /**
     * Public, so the descriptor can be written to any stream, not only a zip entry. JAXBException
     * is rethrown as the unchecked WorkflowExportException, so this method declares no checked
     * exception. A new JAXBContext is created on each call.
     */
    public static void marshalDescriptor(final OutputStream target, final SubWorkflowGraph graph) {
        SubWorkflowsDescriptor descriptor = createDescriptor(graph);
        try {
            JAXBContext ctx = JAXBContext.newInstance(SubWorkflowsDescriptor.class);
            Marshaller marshaller = ctx.createMarshaller();
            // Formatted output only adds indentation and line breaks; the marshalled content stays
            // the same.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(descriptor, target);
        } catch (JAXBException ex) {
            throw new WorkflowExportException("Failed to marshal descriptor", ex);
        }
    }

    /**
     * Each of the four steps fills its own section of the descriptor and reads only the graph, so
     * no step depends on the result of another.
     */
    public static SubWorkflowsDescriptor createDescriptor(final SubWorkflowGraph graph) {
        SubWorkflowsDescriptor descr = new SubWorkflowsDescriptor();
        addSubWorkflows(descr, graph);
        addDependencies(descr, graph);
        addInputs(descr, graph);
        addOutputs(descr, graph);
        return descr;
    }

    /**
     * Accepts any zip entry whose name begins with "subworkflows", which covers every .wml entry
     * and the descriptor that export writes.
     */
    public static Predicate<ZipEntry> getEntryFilter() {
        return entryFilter;
    }

    /**
     * Builds the list in the graph's node iteration order, then sets it as the descriptor's
     * sub-workflow list in a single call.
     */
    private static void addSubWorkflows(final SubWorkflowsDescriptor descr, final SubWorkflowGraph graph) {
        final Collection<SubWorkflow> subWorkflows = graph.getNodes();
        // Sized to the node count because exactly one descriptor entry is made per node.
        final List<com.zalvevio.api.workflow.base.SubWorkflow> descrSubWorkflows = new ArrayList<>(subWorkflows.size());
        for (SubWorkflow subWorkflow : subWorkflows) {
            descrSubWorkflows.add(toDescriptorSubWorkflow(subWorkflow));
        }
        descr.getSubWorkflows().setSubWorkflow(descrSubWorkflows);
    }

    /**
     * Identifier and wmlPath both derive from the key name, so the path is always "subworkflows/"
     * + identifier + ".wml". For example, a key named "loop1" gets identifier "loop1" and path
     * "subworkflows/loop1.wml", which is the same name writeSubWorkflows uses for the entry.
     */
    private static com.zalvevio.api.workflow.base.SubWorkflow toDescriptorSubWorkflow(final SubWorkflow subWorkflow) {
        final com.zalvevio.api.workflow.base.SubWorkflow descrSubWorkflow = new com.zalvevio.api.workflow.base.SubWorkflow();
        descrSubWorkflow.setIdentifier(getIdentifier(subWorkflow));
        descrSubWorkflow.setWmlPath(getWmlPath(subWorkflow));
        return descrSubWorkflow;
    }

    /**
     * Only CrossSubWorkflowConnection edges become dependencies. Edges from original inputs and to
     * original outputs are handled by addInputs and addOutputs instead.
     */
    private static void addDependencies(final SubWorkflowsDescriptor descr, final SubWorkflowGraph graph) {
        final Collection<SubWorkflowConnection> edges = graph.getEdges();
        final List<Dependency> descrDependencies = new ArrayList<>();
        for (SubWorkflowConnection edge : edges) {
            if (edge instanceof CrossSubWorkflowConnection) {
                descrDependencies.add(toDependency((CrossSubWorkflowConnection)edge));
            }
        }
        descr.getDependencies().setDependency(descrDependencies);
    }

    /**
     * Fills the upstream side from the source's owner and output element name, and the downstream
     * side from the target's owner and input element name. Control-end and control-start details
     * are attached when the source ends or the target begins a control structure. Priority and
     * nesting level are set only when the connection provides them.
     */
    private static Dependency toDependency(final CrossSubWorkflowConnection connection) {
        final Dependency dependency = new Dependency();
        final ConnectionSourceWithOwner source = connection.getSource();
        // The upstream identifier is taken from the source's owner key before the source's type is
        // inspected.
        dependency.setUpstreamSubWorkflowIdentifier(getKeyName(source.getOwner()));
        if (source instanceof OutputElementConnectionSource) {
            dependency.setUpstreamOutputElementName(((OutputElementConnectionSource)source).getOutputElementName());
            // Tested only once the source is known to be an output-element source, so any
            // end-control information is recorded next to the element name.
            if (source instanceof OutputElementEndControlConnectionSource) {
                final OutputElementEndControlConnectionSource endControlSource = (OutputElementEndControlConnectionSource)source;
                dependency.setUpstreamControlEnd(toControlEnd(endControlSource.getInfo()));
            }
            final ConnectionTargetWithOwner target = connection.getTarget();
            dependency.setDownstreamSubWorkflowIdentifier(getKeyName(target.getOwner()));
            if (target instanceof InputElementConnectionTarget) {
                final InputElementConnectionTarget inputElementTarget = (InputElementConnectionTarget)target;
                dependency.setDownstreamInputElementName(inputElementTarget.getInputElementName());
                if (target instanceof InputElementBeginControlConnectionTarget) {
                    final InputElementBeginControlConnectionTarget beginControlTarget = (InputElementBeginControlConnectionTarget)target;
                    dependency.setDownstreamControlStart(toControlStart(beginControlTarget.getInfo()));
                }
                // A null priority leaves the dependency's priority unset; no default value is
                // written.
                final Integer prio = connection.getPriority();
                try {
                    if (prio != null) {
                        dependency.setPriority(prio);
                    }
                } catch (ControlException ex) {
                    throw toUnchecked(ex);
                }
                try {
                    // Only nested connections carry a nesting level, so for all other connections
                    // that field stays unset.
                    if (connection instanceof CrossSubWorkflowConnectionNested) {
                        final CrossSubWorkflowConnectionNested nestedConn = (CrossSubWorkflowConnectionNested)connection;
                        dependency.setNestingLevel(nestedConn.getNestingLevel());
                    }
                } catch (ControlException ex) {
                    throw toUnchecked(ex);
                }
            } else {
                throw new UnsupportedOperationException("FIXME");
            }
        } else {
            throw new UnsupportedOperationException("FIXME");
        }
        return dependency;
    }

    /**
     * Only COLLECT adds a marker to the ControlEnd; any other output operation type yields an
     * empty ControlEnd. As with any enum switch, a null type throws NullPointerException.
     */
    private static ControlEnd toControlEnd(final ControlWorkflowOutputInfo info) {
        final OutputOperationType opType = info.getType();
        final ControlEnd end = new ControlEnd();
        try {
            switch (opType) {
                case COLLECT: {
                    final ControlEnd.Collect collect = new ControlEnd.Collect();
                    end.setCollect(collect);
                    break;
                }
                default:
                    break;
            }
        } catch (ControlException ex) {
            throw toUnchecked(ex);
        }
        return end;
    }

    /**
     * Only ITERATE fills in an Iteration, with its failure mode translated by toFailureMode; every
     * other input type yields an empty ControlStart. The cast assumes that ITERATE info is always
     * an IterateControlWorkflowInputInfo; if it were not, a ClassCastException would result.
     */
    private static ControlStart toControlStart(final ControlWorkflowInputInfo info) {
        final InputOperationType opType = info.getType();
        final ControlStart start = new ControlStart();
        switch (opType) {
            case ITERATE: {
                final IterateControlWorkflowInputInfo iterateInfo = (IterateControlWorkflowInputInfo)info;
                final IterateFailureMode discoveredFailureMode = iterateInfo.getFailureMode(); // Should be OnAnyFailure or OnAllFailures.
                final ControlStart.Iteration iteration = new ControlStart.Iteration();
                final ControlStart.Iteration.FailureMode exportedFailureMode = toFailureMode(discoveredFailureMode);
                iteration.setFailureMode(exportedFailureMode);
                start.setIteration(iteration);
                break;
            }
            default:
                break;
        }
        return start;
    }

    /**
     * Maps the two supported failure modes one-to-one onto the descriptor's enum. Any other value
     * throws IllegalArgumentException naming that value, and null throws NullPointerException from
     * the switch.
     */
    private static ControlStart.Iteration.FailureMode toFailureMode(final IterateFailureMode modeIn) {
        final ControlStart.Iteration.FailureMode modeOut;
        try {
            switch (modeIn) {
                case FAIL_ON_ANY_FAILURE:
                    modeOut = ControlStart.Iteration.FailureMode.FAIL_ON_ANY_FAILURE;
                    break;
                case FAIL_ON_ALL_FAILURES:
                    modeOut = ControlStart.Iteration.FailureMode.FAIL_ON_ALL_FAILURES;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected failure-mode " + modeIn);
            }
        } catch (ControlException ex) {
            throw toUnchecked(ex);
        }
        return modeOut;
    }

    /**
     * Works in two passes over the graph. Pass one emits an Input for each edge from an original
     * workflow input into a sub-workflow, and records every (owner, input element name) pair that
     * any edge targets. Pass two auto-exports each sub-workflow input whose pair was never
     * recorded. Example: sub-workflow "A" has inputs "x" and "y", and "x" is fed by a dependency.
     * Then only "y" is auto-exported.
     */
    private static void addInputs(final SubWorkflowsDescriptor descr, final SubWorkflowGraph graph) {
        // Holds pairs of owner key and input element name for every input element targeted by at
        // least one edge of any kind.
        final Set<Pair<SubWorkflowKey, String>> exportedInputs = new HashSet<>();
        final Collection<SubWorkflowConnection> edges = graph.getEdges();
        final List<Input> descrInputs = new ArrayList<>();

        // Step 1: Look for InputToSubWorkflowConnections.
        for (SubWorkflowConnection edge : edges) {
            if (edge instanceof InputToSubWorkflowConnection) {
                final InputToSubWorkflowConnection conn = (InputToSubWorkflowConnection)edge;
                final OriginalWorkflowInputElement origInputElement = conn.getSource();
                final ConnectionTargetWithOwner target = conn.getTarget();
                final Input input = new Input();
                try {
                    input.setOriginalElementName(origInputElement.getName());
                    input.setOriginalElementUniqueId(origInputElement.getUniqueId());
                    // The sub-workflow identifier is set before the target's type is checked, and
                    // it comes from the target's owner key.
                    input.setSubWorkflowIdentifier(getKeyName(target.getOwner()));
                    if (target instanceof InputElementConnectionTarget) {
                        final InputElementConnectionTarget inputElementTarget = (InputElementConnectionTarget)target;
                        input.setSubWorkflowElementName(inputElementTarget.getInputElementName());
                        if (target instanceof InputElementBeginControlConnectionTarget) {
                            final InputElementBeginControlConnectionTarget beginControlTarget = (InputElementBeginControlConnectionTarget)target;
                            input.setControlStart(toControlStart(beginControlTarget.getInfo()));
                        }
                        // Priority is copied only for input-element targets, and only when it is
                        // non-null.
                        final Integer prio = conn.getPriority();
                        if (prio != null) {
                            input.setPriority(prio);                    
                        }
                    } else {
                        throw new UnsupportedOperationException("FIXME");
                    }
                } catch (ControlException ex) {
                    throw toUnchecked(ex);
                }
                descrInputs.add(input);
            }
            // This runs for every edge, not just InputToSubWorkflowConnection. Inputs fed by
            // another sub-workflow are therefore marked too, and pass two does not auto-export
            // them.
            ConnectionTarget target = edge.getTarget();
            if (target instanceof InputElementConnectionTarget) {
                final InputElementConnectionTarget inputElementTarget = (InputElementConnectionTarget)target;
                final Pair<SubWorkflowKey, String> exportedInput = Pair.of(inputElementTarget.getOwner(), inputElementTarget.getInputElementName());
                exportedInputs.add(exportedInput);
            }
        }

        // Step 2: Search for workflow inputs that are unconnected, and export them automatically.
        final Collection<SubWorkflow> subWorkflows = graph.getNodes();
        for (SubWorkflow subWorkflow : subWorkflows) {
            final SubWorkflowKey subWorkflowKey = subWorkflow.getKey();
            final Workflow workflow = subWorkflow.getWorkflow();
            for (WorkflowElement element : workflow.getWorkflowInputs()) {
                final String name = element.getName();
                final Pair<SubWorkflowKey, String> exportedInput = Pair.of(subWorkflowKey, name);
                // The lookup compares the sub-workflow key and the element name only; the unique
                // id plays no part here.
                if (!exportedInputs.contains(exportedInput)) {
                    // Input is not connected, export automatically.
                    final Input input = new Input();
                    // Auto-exported inputs use the sub-workflow element's own name and unique id
                    // as the "original" ones. They get no control start and no priority.
                    input.setOriginalElementName(name);
                    input.setOriginalElementUniqueId(element.getUniqueId());
                    input.setSubWorkflowIdentifier(getKeyName(subWorkflowKey));
                    input.setSubWorkflowElementName(name);
                    descrInputs.add(input);
                }
            }
        }

        descr.getInputs().setInput(descrInputs);
    }

    /**
     * Mirrors addInputs but keeps two sets. exportedOutputs holds (owner, unique id, name) of the
     * original element for each OutputFromSubWorkflowConnection. connectedOutputs holds (owner,
     * output element name) for every edge whose source is an output element. In pass two, an
     * output is auto-exported only when it matches neither set.
     */
    private static void addOutputs(final SubWorkflowsDescriptor descr, final SubWorkflowGraph graph) {
        final Set<Triple<SubWorkflowKey, String, String>> exportedOutputs = new HashSet<>();
        final Set<Pair<SubWorkflowKey, String>> connectedOutputs = new HashSet<>();
        final Collection<SubWorkflowConnection> edges = graph.getEdges();
        final List<Output> descrOutputs = new ArrayList<>();

        // Step 1: Look for OutputFromSubWorkflowConnections.
        for (SubWorkflowConnection edge : edges) {
            if (edge instanceof OutputFromSubWorkflowConnection) {
                final OutputFromSubWorkflowConnection conn = (OutputFromSubWorkflowConnection)edge;
                final ConnectionSourceWithOwner source = conn.getSource();
                final OriginalWorkflowOutputElement origOutputElement = conn.getTarget();
                final Output output = new Output();
                try {
                    // The identifier is taken from the source's owner key, which is the same key
                    // that goes into both tracking sets.
                    output.setSubWorkflowIdentifier(getKeyName(source.getOwner()));
                    if (source instanceof OutputElementConnectionSource) {
                        final OutputElementConnectionSource outputElementSource = (OutputElementConnectionSource)source;
                        output.setSubWorkflowElementName(outputElementSource.getOutputElementName());
                    } else {
                        throw new UnsupportedOperationException("FIXME");
                    }
                } catch (ControlException ex) {
                    throw toUnchecked(ex);
                }
                output.setOriginalElementName(origOutputElement.getName());
                output.setOriginalElementUniqueId(origOutputElement.getUniqueId());
                // The triple stores the original output element's unique id and name. Pass two
                // compares these against the sub-workflow element's own unique id and name, so the
                // triple matches only where the two coincide.
                final Triple<SubWorkflowKey, String, String> exportedOutput = Triple.of(source.getOwner(), origOutputElement.getUniqueId(), origOutputElement.getName());
                exportedOutputs.add(exportedOutput);
                // Control-end information is attached only when the source ends a control
                // structure; other outputs carry none.
                if (source instanceof OutputElementEndControlConnectionSource) {
                    final OutputElementEndControlConnectionSource endControlSource = (OutputElementEndControlConnectionSource)source;
                    output.setControlEnd(toControlEnd(endControlSource.getInfo()));
                }
                descrOutputs.add(output);
            }
            
            // Take note of all elements that are part of connections.
            ConnectionSource source = edge.getSource();
            // Every edge kind counts here, including cross-sub-workflow dependencies. An output
            // that feeds another sub-workflow is therefore not auto-exported as a workflow output.
            if (source instanceof OutputElementConnectionSource) {
                final OutputElementConnectionSource outputSource = (OutputElementConnectionSource)source;
                final Pair<SubWorkflowKey, String> connectedOutput = Pair.of(outputSource.getOwner(), outputSource.getOutputElementName());
                connectedOutputs.add(connectedOutput);
            }
        }

        // Step 2: Any unconnected output element is automatically exported
        final Collection<SubWorkflow> subWorkflows = graph.getNodes();
        for (SubWorkflow subWorkflow : subWorkflows) {
            final SubWorkflowKey subWorkflowKey = subWorkflow.getKey();
            final Workflow workflow = subWorkflow.getWorkflow();
            for (WorkflowElement element : workflow.getWorkflowOutputs()) {
                final String name = element.getName();
                final String uid = element.getUniqueId();
                try {
                    // Example: output "r" of sub-workflow "B" that feeds a dependency is in
                    // connectedOutputs. It is skipped even though no Output was emitted for it in
                    // pass one.
                    final boolean exported = exportedOutputs.contains(Triple.of(subWorkflowKey, uid, name));
                    final boolean connected = connectedOutputs.contains(Pair.of(subWorkflowKey, name));
                    if (!exported && !connected) {
                        // Output is not connected, export automatically.
                        final Output output = new Output();
                        // As with inputs, the element's own name and unique id are used on both
                        // sides, and no control end is set.
                        output.setOriginalElementName(name);
                        output.setOriginalElementUniqueId(element.getUniqueId());
                        output.setSubWorkflowIdentifier(getKeyName(subWorkflowKey));
                        output.setSubWorkflowElementName(name);
                        descrOutputs.add(output);
                    }
                } catch (ControlException ex) {
                    throw toUnchecked(ex);
                }
            }
        }

        descr.getOutputs().setOutput(descrOutputs);
    }

    /**
     * For example, a sub-workflow whose key name is "branch2" is stored at
     * "subworkflows/branch2.wml".
     */
    private static String getWmlPath(final SubWorkflow subWorkflow) {
        return "subworkflows/" + getIdentifier(subWorkflow) + ".wml";
    }

    /**
     * Package-private; the identifier is exactly the key name, with no prefix or escaping.
     */
    static String getIdentifier(final SubWorkflow subWorkflow) {
        return getKeyName(subWorkflow.getKey());
    }

    static String getKeyName(final SubWorkflowKey key) {
        return key.getName();
    }

    /**
     * Returns the same exception object it is given, so callers rethrow the original
     * ControlException unchanged.
     */
    private static ControlException toUnchecked(final ControlException ex) {
        return ex;
    }

    private static class SubWorkflowEntryFilter implements Predicate<ZipEntry> {

        @Override
        public boolean test(ZipEntry t) {
            return t.getName().startsWith("subworkflows");
        }
    }

    /**
     * Adapts a sub-workflow's Workflow to AbstractInstallableWorkflow so that WorkflowSerializer
     * can write it. It reports no icon and an empty reference-data list, and createCopy throws
     * UnsupportedOperationException.
     */
    private static class SubInstallerWorkflow extends AbstractInstallableWorkflow {

        public SubInstallerWorkflow(SubWorkflow sw) {
            super(sw.getWorkflow());
        }

        public Icon getIcon() {
            return null;
        }

        @Override
        public List<WorkflowReferenceData> getReferenceData() {
            return Collections.emptyList();
        }

        @Override
        public Workflow createCopy() {
            throw new UnsupportedOperationException();
        }

    }

}
