/*
 * Builds a WorkflowDescription for a workflow in one pass, and the private constructor does all of
 * the work, so the static createDescription entry points only construct a creator and return its
 * filled description. The constructor first matches every workflow element, input and output
 * against the command-line parser elements of the serialized workflow. Each match goes into either
 * an algorithm collector or an I/O collector. Parameters with defaults, ranges and options come
 * from the algorithm collectors, inputs and output folders come from the I/O collectors, and
 * creation info with per-tool plugin details comes from the workflow elements directly.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.util.ClcPluginProvider;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.export.WorkflowDescription;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.bean.InstalledWorkflowBean;
import com.zalvevio.api.clientserver.clt.CltParserElementFactory;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.EnumValue;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Class for constructing a WorkflowDescription object.
 */
public final class WorkflowInfoFileCreator {

    private final Workflow wf;
    private final ClcPluginProvider pluginLookup;
    /**
     * Filled by setupAlgoMap with one entry per element and parser-element match whose element has
     * an algo, and read only by extractParameters.
     */
    private final List<AlgoInfoCollector> algoCollectors;
    /**
     * Filled by setupAlgoMap for matches whose element has no algo, and read only by
     * extractInputOutput.
     */
    private final List<InputOutputInfoCollector> ioCollectors;
    /**
     * Created empty in the constructor, filled by the extract steps, then returned as is by
     * getDescription.
     */
    private WorkflowDescription desc;

    /**
     * Extract algo parameters from the workflow.
     */
    public static WorkflowDescription createDescription(PluginManager manager, Workflow wf) {
        ClcPluginProvider pluginLookup = manager.getClcPluginProvider();
        return createDescription(pluginLookup, wf);
    }

    /**
     * Each call builds a fresh creator, so no state is shared between two descriptions.
     */
    public static WorkflowDescription createDescription(ClcPluginProvider pluginLookup, Workflow wf) {
        WorkflowInfoFileCreator creator = new WorkflowInfoFileCreator(pluginLookup, wf);
        return creator.getDescription();
    }

    private WorkflowInfoFileCreator(ClcPluginProvider pluginLookup, Workflow wf) {
        this.pluginLookup = pluginLookup;
        this.wf = wf;
        desc = new WorkflowDescription();
        algoCollectors = new ArrayList<>();
        ioCollectors = new ArrayList<>();
        // The order matters because extractParameters and extractInputOutput iterate the collector
        // lists that setupAlgoMap fills; run before it, both would see empty lists and add
        // nothing.
        setupAlgoMap();
        extractParameters();
        extractInputOutput();
        extractPluginInfo();
    }

    private WorkflowDescription getDescription() {
        return desc;
    }

    /**
     * Records product name, short version, build revision and API version, then adds one
     * CreationTool per workflow element; external-application elements are skipped, and any other
     * element without a plugin aborts the whole description with IllegalArgumentException.
     */
    private void extractPluginInfo() {
        WorkflowDescription.CreationInfo creationInfo = new WorkflowDescription.CreationInfo(ProgramInfo.getProductName(), //
                ProgramInfo.getShortVersionString(),//
                ProgramInfo.getBuildRev(), //
                ProgramInfo.getApiVersion().toString());
        desc.setCreationInfo(creationInfo);
        // Only the workflow elements are visited here, not the workflow inputs and outputs that
        // setupAlgoMap also includes.
        for (WorkflowElement element : wf.getWorkflowElements()) {
            if (this.isExternalApp(element.getCommandId())) {
                continue;
            }
            ClcPlugin clcPlugin = pluginLookup.getClcPlugin(element);
            if (clcPlugin == null) {
                throw new IllegalArgumentException("Failed to load plugin for " + element);
            }
            WorkflowDescription.CreationTool tool = new WorkflowDescription.CreationTool(clcPlugin.getName(), //
                    element.getCommandId(),//
                    String.valueOf(element.getVersion()));
            // Plugin details are optional: when no installable descriptor is found for the
            // element's algo, the tool is still added, just without a plugin entry.
            InstallableDescriptor pluginDesc = pluginLookup.getInstallableDescriptor(pluginLookup.getAlgo(element));
            if (pluginDesc != null) {
                WorkflowDescription.Plugin pl = new WorkflowDescription.Plugin(pluginDesc.getName(),//
                        getWorkbenchPluginId(pluginDesc),
                        createVersionStringWithBeta(pluginDesc));
                tool.setPlugin(pl);
            }
            creationInfo.putTool(tool);
        }
    }

    /**
     * A version string "2.1" with beta version 3 gives "2.1 Beta 3", and a non-beta descriptor
     * gives just "2.1".
     */
    private String createVersionStringWithBeta(InstallableDescriptor pluginDesc) {
        StringBuilder vBuf = new StringBuilder();
        vBuf.append(pluginDesc.getVersionString());
        if (pluginDesc.isBeta()) {
            vBuf.append(" Beta ");
            vBuf.append(pluginDesc.getBetaVersion());
        }
        return vBuf.toString();
    }

    /**
     * On a server the descriptor's workbench plugin id is reported; in every other case its own id
     * is.
     */
    private String getWorkbenchPluginId(InstallableDescriptor pluginDesc) {
        if (ProgramInfo.isServer()) {
            return pluginDesc.getWorkbenchPluginId();
        } else {
            return pluginDesc.getId();
        }
    }

    /**
     * For OUTPUT collectors only String values are used, each cut to its folder by
     * correctOutputPath. For INPUT collectors, one Input is added per collector with every value
     * as its string form, plus the collector's prefix. Collectors of any other element type add
     * nothing.
     */
    private void extractInputOutput() {
        for (InputOutputInfoCollector ioCollector : ioCollectors) {
            List<ParameterInfoCollector> parameterCollectors = ioCollector.getParameterCollectors();
            for (ParameterInfoCollector paramCollector : parameterCollectors) {
                ElementType elementType = paramCollector.getElementType();
                if (ElementType.OUTPUT.equals(elementType)) {
                    List<Object> values = paramCollector.getValues();
                    for (Object val : values) {
                        if (val instanceof String) {
                            String outputPattern = (String) val;
                            desc.putOutputs(correctOutputPath(outputPattern));
                        }
                    }
                } else if (ElementType.INPUT.equals(elementType)) {
                    WorkflowDescription.Input input = new WorkflowDescription.Input(paramCollector.getCommandLineName(),
                            paramCollector.getType());
                    // Each value is turned into text with toString, so a null value here throws
                    // NullPointerException.
                    paramCollector.getValues().forEach(x -> input.addValues(x.toString()));
                    desc.putInput(input);
                    desc.putPrefixes(paramCollector.getPrefix());
                }
            }
        }
    }

    /**
     * Cuts an output pattern down to its folder, always starting with '/': "" and "out.txt" both
     * give "/". For "a/b/c.txt", endIdx is 3; the prepend gives "/a/b/c.txt" with endIdx 4, and
     * substring(0, 4) returns "/a/b". A null path throws NullPointerException.
     */
    public static String correctOutputPath(String path) {
        String outputPattern = path;
        if (outputPattern.length() > 0) {
            int endIdx = outputPattern.lastIndexOf('/', outputPattern.length());
            if (endIdx == -1) {
                return "/";
            } else if (endIdx == 0) {
                // the only '/' is the leading one
                return outputPattern;
            }
            // prepend a '/' to relative paths
            if (outputPattern.charAt(0) != '/') {
                outputPattern = "/" + outputPattern;
                // The prepend shifts every character right by one, so endIdx moves too in order to
                // keep pointing at the same '/'.
                endIdx++;
            }
            outputPattern = outputPattern.substring(0, endIdx);
            return outputPattern;
        } else {
            return "/";
        }
    }

    /**
     * Adds one Parameter for each parameter collector of every algorithm collector, taking name
     * and type from the collector and the long description from its bean. Integer types also get
     * min and max, and enum types get their option values; all other types get neither.
     */
    private void extractParameters() {
        for (AlgoInfoCollector algoInfoCollector : algoCollectors) {
            List<ParameterInfoCollector> collectors = algoInfoCollector.getParameterCollectors();
            for (ParameterInfoCollector parameterInfoCollector : collectors) {
                AlgoParameterBean bean = parameterInfoCollector.getBean();
                // A bean without a long description gets an empty description rather than null.
                String longDescription = Objects.toString(bean.getLongDescription(), "");
                WorkflowDescription.Parameter parameter = new WorkflowDescription.Parameter(parameterInfoCollector.getCommandLineName(),
                        parameterInfoCollector.getType(), longDescription);
                List<Object> values = parameterInfoCollector.getValues();
                // A null or empty value list leaves the parameter with no defaults.
                if (values != null && !values.isEmpty()) {
                    for (Object o : values) {
                        parameter.addDefault(o.toString());
                    }
                }

                AlgoParameterValueType valueType = bean.getValueType();
                if (valueType instanceof ValueTypeInteger) {
                    ValueTypeInteger integerType = (ValueTypeInteger) valueType;
                    Integer min = integerType.getMin();
                    Integer max = integerType.getMax();
                    // An unbounded side stays null, and is not turned into a string.
                    parameter.setMinValue(min==null?null:min.toString());
                    parameter.setMaxValue(max==null?null:max.toString());
                } else if (valueType instanceof ValueTypeEnum) {
                    ValueTypeEnum enumType = (ValueTypeEnum) valueType;
                    for (EnumValue enumValue : enumType.getValues()) {
                        parameter.addOptions(enumValue.getValue());
                    }
                }
                desc.addParameter(parameter);
            }
        }
    }

    /**
     * Serializes the workflow, asks the CLT factory for its parser elements, then pairs every
     * element, workflow input and workflow output with each parser element whose bean id equals
     * the element's unique id. An element with no matching parser element gets no collector, and
     * an element with several matches gets one collector per match.
     */
    private void setupAlgoMap() {
        WorkflowSerializer serializer = new WorkflowSerializer();
        InstalledWorkflowBean wfBean = serializer.serialize(wf);
        List<WorkflowParserElements> parserElements = new CltParserElementFactory().createParserElements(wfBean);

        List<WorkflowElement> allElements = new ArrayList<>();

        allElements.addAll(wf.getWorkflowElements());
        allElements.addAll(wf.getWorkflowInputs());
        allElements.addAll(wf.getWorkflowOutputs());

        for (WorkflowElement workflowElement : allElements) {
            final Algo algo = getAlgoFromId(workflowElement);

            String classKey = workflowElement.getUniqueId();
            for (WorkflowParserElements parserElement : parserElements) {
                String workflowBeanId = parserElement.getWorkflowBeanId();
                if (classKey.equals(workflowBeanId)) {

                    if (algo == null) {
                        // Must be a special I/O element.
                        InputOutputInfoCollector infoCollector = new InputOutputInfoCollector(parserElement, workflowElement);
                        this.ioCollectors.add(infoCollector);
                    } else {
                        AlgoInfoCollector algoInfoCollector = new AlgoInfoCollector(algo, parserElement, workflowElement);
                        this.algoCollectors.add(algoInfoCollector);
                    }
                }
            }
        }
    }

    /**
     * A null or empty id counts as not external; otherwise any id that begins with the
     * ExternalAppWfAlgo class name counts.
     */
    private boolean isExternalApp(final String commandId) {
        if (Null.isEmpty(commandId)) {
            return false;
        }
        return commandId.startsWith("com.zalvevio.plugins.actions.extapp.ExternalAppWfAlgo");
    }

    /**
     * A null result is what setupAlgoMap uses to send an element to the I/O collectors instead of
     * the algorithm collectors.
     */
    private final Algo getAlgoFromId(WorkflowElement elm) {
        return pluginLookup.getAlgo(elm);
    }

}
