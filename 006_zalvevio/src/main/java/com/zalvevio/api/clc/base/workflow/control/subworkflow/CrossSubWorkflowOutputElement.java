package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowOutputElement extends CrossSubWorkflowInOutElement {
	
	public static final String FOLDER_SEPARATOR = "/";
	
	public CrossSubWorkflowOutputElement(SubWorkflowKey owner, int namingSequenceNumber) {
		super(owner, namingSequenceNumber);
	}
	
	
	@Override
	protected String getNameSuffix() {
		return "output";
	}
	
	/**
	 * Format:
	 * <ul>
	 *   <li>Top format without folder: "cross-workflow-output-6"</li>
	 *   <li>Other top formats would be: "/cross-workflow-output-6"
	 *		and "/cross-workflow-output-6/{1}"</li>
	 *	 <li>Other format: /control-test/cross-workflow-output-6{4}{5}/{1}</li>
	 * </ul>
	 * It would seem to be useful to put the nested subworkflows under
	 * a folder with unique name, e.g. "{n}{m}" where n and m is the nesting
	 * level. But that's overkill and it makes the naming viewed from the top
	 * finally not necessarily match the name of the intermediate subworkflow.
	 * It's not every single subworkflow that is at fault of duplicate
	 * naming but some. On the other hand it should be unique that the subworkflows
	 * following a cross-subworkflow don't have the same name
	 * 
	 * @return Instructions for where to put the outputs for the paralleled subworkflow,
	 * suitable as hint to {@link com.zalvevio.api.base.workflowenvironment.TreeEnvironment} .
	 */
	public String getOutputSubFolder() {
		assertOutputSubFolderMatchesName(); // Bad: has to be named for folder
		// The folder is the element name itself, so marking the element later changes the folder.
		return getName();
	}
	
	
	public String getOutputKey() {
		String subfolder = getOutputSubFolder();
		return formatOutputKey(subfolder);
	}
	

	/**
	 * Use this if you have output key and need to create the input for the next
	 * workflow.
	 * @param outputSubFolder
	 */
	public static String formatOutputKey(String outputSubFolder) {
		// For example, "cross-workflow-output-6" gives "/cross-workflow-output-6/{1}".
		return FOLDER_SEPARATOR + outputSubFolder + FOLDER_SEPARATOR + "{1}";
	}
	
	
	/**
	 * Placeholder check; currently does nothing.
	 */
	public static void assertOutputSubFolderMatchesName() {
	}
	

}
