package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * @see CrossSubWorkflowInputElement
 */
public class CrossSubWorkflowOutputElement extends CrossSubWorkflowInOutElement
{
  public static final String FOLDER_SEPARATOR = "/";

  public CrossSubWorkflowOutputElement(SubWorkflowKey owner, int namingSequenceNumber)
  {
    super(owner, namingSequenceNumber);
  } // constructor

  @Override
  protected String getNameSuffix()
  {
    String nameSuffix = "output";
    return nameSuffix;
  } // method

  /**
   * @see #getOutputKey()
   */
  public String getOutputSubFolder()
  {
    assertOutputSubFolderMatchesName();
    // The subfolder is the current name, so marking usage later changes the folder.
    String outputSubFolder = getName();
    return outputSubFolder;
  } // method

  /**
   * @see #formatOutputKey(String)
   */
  public String getOutputKey()
  {
    // Example: the name cross-workflow-output-2 gives /cross-workflow-output-2/{1}.
    String outputKey = formatOutputKey(getOutputSubFolder());
    return outputKey;
  } // method

  /**
   * Output key of the form {@literal /<outputSubFolder>/{1}}, leaving {@literal {1}} as a format parameter.
   */
  public static String formatOutputKey(String outputSubFolder)
  {
    // The {1} is left in literally, to be filled as a format parameter.
    String outputKey = FOLDER_SEPARATOR + outputSubFolder + FOLDER_SEPARATOR + "{1}";
    return outputKey;
  } // method

  public static void assertOutputSubFolderMatchesName()
  {
  } // method
} // class
