/*
 * Tells which help applies to a workflow in the workflow guide. It is either one of two shared
 * markers, GUIDE and TEMPLATE_WORKFLOW, or a help set name and help ID built by of. The markers do
 * not override equals, so they compare by identity, and toString gives their name.
 */
package com.zalvevio.api.clc.workflow.guide.help;

public abstract class WorkflowGuideWorkflowHelp {
	
	WorkflowGuideWorkflowHelp() {}
	
	public static final WorkflowGuideWorkflowHelp GUIDE =
		new StatelessWorkflowGuideWorkflowHelp("GUIDE");
	
	public static final WorkflowGuideWorkflowHelp TEMPLATE_WORKFLOW =
		new StatelessWorkflowGuideWorkflowHelp("TEMPLATE_WORKFLOW");
	
	private static class StatelessWorkflowGuideWorkflowHelp extends WorkflowGuideWorkflowHelp {
		
		private final String string;
		
		public StatelessWorkflowGuideWorkflowHelp(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
		
	}
	
	public static class GivenWorkflowGuideWorkflowHelp extends WorkflowGuideWorkflowHelp {
		
		private final String helpSetName;
	
		private final String helpId;

		public GivenWorkflowGuideWorkflowHelp(String helpSetName, String helpId) {
			this.helpSetName = helpSetName;
			this.helpId = helpId;
		}

		public String getHelpSetName() {
			return helpSetName;
		}

		public String getHelpId() {
			return helpId;
		}
		
	}
	
	/**
	 * The result is typed as the base class, so callers must cast to
	 * GivenWorkflowGuideWorkflowHelp to reach getHelpSetName and getHelpId.
	 */
	public static WorkflowGuideWorkflowHelp of(String helpSetName, String helpId) {
		return new GivenWorkflowGuideWorkflowHelp(helpSetName, helpId);
	}
	
}
