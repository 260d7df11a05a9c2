/*
 * Holds the user-visible texts reported for invalid workflow designs involving the Iterate and the
 * Collect and Distribute elements. It also holds a general message for unsupported control-flow
 * structures. Most messages are concatenated from the two element-name constants, so renaming an
 * element changes every message that mentions it.
 */
package com.zalvevio.progene.base.workflow.control;

/**
 * Contains user visible messages related to workflow design problems
 */
public class WorkflowDesignMessages {

    // Iterate and Collect and Distribute
    public static final String COLLECT_AND_DISTRIBUTE_NAME = "Collect and Distribute";
    /**
     * All of these are compile-time constants, which Java inlines into the classes that use them.
     * Changing a text therefore requires recompiling those classes as well.
     */
    public static final String ITERATE_NAME = "Iterate";

    public static final String ITERATE_MISSING_DOWNSTREAM = ITERATE_NAME + " does not have downstream connections on all channels";
    public static final String TOOL_OUTPUT_TO_ITERATE = "An output of a tool cannot be connected to " + ITERATE_NAME;
    public static final String IMPORTER_TO_ITERATE = "Importers cannot be connected to " + ITERATE_NAME;
    public static final String CHANNEL_DIRECT_AND_THROUGH_ITERATE = "The same channel cannot be connected both directly and through a path containing " + ITERATE_NAME;
    public static final String ITERATE_DIRECT_AND_NESTED = "The same " + ITERATE_NAME + " cannot be connected to both directly and through nesting";
    public static final String COLLECT_SINGLE_INPUT_ONLY = "Only one input connection is allowed to " + COLLECT_AND_DISTRIBUTE_NAME;
    public static final String CHANNEL_MULTIPLE_COLLECT = "The same channel cannot be connected to multiple " + COLLECT_AND_DISTRIBUTE_NAME;
    public static final String COLLECT_WITH_THIRD_ELEMENT = COLLECT_AND_DISTRIBUTE_NAME + " cannot simultaneously be connected to another " + COLLECT_AND_DISTRIBUTE_NAME + " and a third element.";
    public static final String COLLECT_RESUMED_SINGLE_OUTPUT = COLLECT_AND_DISTRIBUTE_NAME + " must have a single output when it ends a resumed iteration.";
    public static final String ITERATE_SINGLE_CHANNEL_CONNECTION = "Only one connection is allowed to each channel of " + ITERATE_NAME;
    /**
     * This is the only message that also tells the user what to connect instead.
     */
    public static final String COLLECT_NOT_DIRECT_TO_OUTPUT = COLLECT_AND_DISTRIBUTE_NAME + " cannot be connected directly to an output. Connect the output to the element upstream of " + COLLECT_AND_DISTRIBUTE_NAME + " instead.";

    public static final String INVALID_CONTROL_STRUCTURE = "Invalid workflow design: the control flow elements are connected in an unsupported structure";
}
