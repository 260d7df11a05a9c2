/*
 * Holds the user-facing message texts for control-flow validation failures as public string
 * constants. They are built from two element labels so that each message names the element that
 * starts an iteration and the element that ends it in the same way. Every value is a literal or a
 * concatenation of constants, so each field is a compile-time constant and is copied into the code
 * that reads it. Changing a label therefore needs the classes that depend on it to be recompiled.
 * The class keeps no state and has no methods.
 */
package com.zalvevio.progene.base.workflow.control.validate;

/**
 * Contains constants for error messages used in ControlWorkflowValidator.
 * 
 */
public class ControlWorkflowValidatorErrors {

	/**
	 * Label for the element that starts an iteration; most messages below embed it, so renaming it
	 * changes all of them.
	 */
	public static final String START_ELEMENT = "Iterate";

	/**
	 * Label for the element that ends an iteration, embedded in the collect-related messages
	 * below.
	 */
	public static final String END_ELEMENT = "Collect and Distribute";

	/**
	 * Only a prefix and not a full message, meant to have more text appended to it.
	 */
	public static final String ALGO_TO_BEGIN_ITERATE_PREFIX = "The output of ";

	public static final String VALID_ALGO_TO_INVALID_TANDEM_ITERATE = "The output of the tool can only be connected to a single-channel "
			+ START_ELEMENT;

	public static final String VALID_ALGO_TO_INVALID_NESTED_ITERATE = "The output of the tool can only be connected to a single "
			+ START_ELEMENT + "; nesting is not allowed.";
	
	public static final String VALID_ALGO_TO_INVALID_DISTRIBUTE = "The output of the tool cannot be connected to an " + START_ELEMENT + " followed by a multi-channel " +
			"Distribute";

	public static final String ALGO_MUST_ITERATE = "The tool must be connected to an " + START_ELEMENT;

	public static final String TANDEM_NOT_ALL_CONNECTED = START_ELEMENT + " does not have downstream connections on all channels";

	public static final String INVALID_ALGO_IN_ITERATE = "The tool is not allowed in iterations";

	public static final String TO_SAME_CHANNEL_ALSO_VIA_ITERATE = "The same channel cannot be connected both directly and through a path containing " + START_ELEMENT;

	public static final String TO_MULTIPLE_LEVELS_IN_NESTING = "The same " + START_ELEMENT + " cannot be connected to both directly and through nesting";
	
	public static final String MULTIPLE_TO_SAME_END_ITERATE = "Only one input connection is allowed to " + END_ELEMENT;
	
	public static final String SAME_CHANNEL_TO_MULTIPLE_END_ITERATE = "The same channel cannot be connected to multiple " + END_ELEMENT;
	
	public static final String END_ITERATE_TO_END_ITERATE_AND_MORE = END_ELEMENT + " cannot simultaneously be connected to another " + END_ELEMENT + " and a third element.";

	public static final String DISTRIBUTE_IN_SERIAL_ITERATE = END_ELEMENT + " must have a single output when it ends a resumed iteration.";

	public static final String MULTIPLE_CONNECTIONS_TO_BEGIN_ITERATE = "Only one connection is allowed to each channel of " + START_ELEMENT;
	
	public static final String MULTIPLE_UPSTREAM_DEFINED_ITERATES = "Only one tool is allowed to define iterations per workflow";
	
	public static final String MULTIPLE_TOP_LEVEL_ITERATES_WHEN_UPSTREAM_DEFINED = "Separate iterating paths cannot be added when there is a tool defining iterations";

	/**
	 * Joined from four pieces, with a space kept at the end of each sentence, giving two sentences
	 * that each name the end element.
	 */
	public static final String COLLECT_TO_OUTPUT = END_ELEMENT+
		" cannot be connected directly to an output. " +
		"Connect the output to the element upstream of "+
		END_ELEMENT+ " instead.";
	
	public static final String PRECONFIGURED_INPUT_TO_BEGIN_ITERATE = "Input element connecting to " + START_ELEMENT + " cannot be preconfigured";

	public static final String PRECONFIGURED_ROLE_INPUT_TO_BEGIN_ITERATE = "Input element connecting to " + START_ELEMENT + " cannot have a workflow role";
	
	/**
	 * Generic text that names neither element label.
	 */
	public static final String UNEXPECTED_ERROR = "Invalid workflow design: the " +
	"control flow elements are connected in an unsupported structure";
}
