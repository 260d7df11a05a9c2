/*
 * User-facing messages for invalid control flow in split sub-workflows. All are built from the two
 * display names, so renaming an element changes every message.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class SubWorkflowErrors {

  public static final String END_ELEMENT = "Collect and Distribute";
  public static final String START_ELEMENT = "Iterate";

  /**
   * Reads "Collect and Distribute must be preceded by an upstream Iterate".
   */
  public static final String END_WITHOUT_START = END_ELEMENT + " must be preceded by an upstream " + START_ELEMENT;

  /**
   * A prefix; the text naming the location follows it.
   */
  public static final String ESCAPE_NESTING_PREFIX = "Different nestings at ";

  public static final String SHARED_END_CONTROL = END_ELEMENT + " must match exactly one " + START_ELEMENT;

  /**
   * Fragments with leading spaces and a comma, so they can be concatenated around element names
   * into one sentence.
   */
  public static final String SHARED_BODY_PART_1 = " must either be directly below ";
  public static final String SHARED_BODY_PART_2 = ", or in a separate path";

  public static final String SHARED_NESTED_BEGIN_CONTROL =
          "Multiple upstream iterating paths cannot be connected to " + START_ELEMENT+".";

  public static final String START_OF_CONTROL_TO_END_OF_CONTROL = START_ELEMENT+" cannot be connected directly to "+END_ELEMENT+".";

  public static final String INPUT_TO_END_OF_CONTROL = "An input cannot be connected directly to "+END_ELEMENT+".";


  public static final String BACKCHECK_CONTROL_TO_CONTROL =
          "A resumed inner iteration cannot be connected to a path from a collected outer iteration.";

  public static final String BACKCHECK_ELEMENT_TO_CONTROL =
          "A resumed iteration cannot be connected to both the collected path and the iterating path.";

  /**
   * Ends in ": " so details can be appended directly.
   */
  public static final String BEGIN_END_CONTROL_NESTING_MISMATCH="Mismatch detected in the nesting levels for control flow elements: ";

  public static final String NESTED_OUTER_CONNECTS_TO_BODY_OF_INNER =
          "An outer "+START_ELEMENT+" cannot be directly connected to an inner iterating path.";

}
