/*
 * Tells which help applies to an algorithm in the workflow guide. It is either one of two shared
 * markers, GUIDE and ACTION, or a help set name and help ID built by of. The markers do not
 * override equals, so they compare by identity, and toString gives their name. The package-private
 * constructor keeps all subclasses inside this package.
 */
package com.zalvevio.api.clc.workflow.guide.help;

public abstract class WorkflowGuideAlgoHelp {
	
	WorkflowGuideAlgoHelp() {}
	
	public static final WorkflowGuideAlgoHelp GUIDE =
		new StatelessWorkflowGuideAlgoHelp("GUIDE");
	
	public static final WorkflowGuideAlgoHelp ACTION =
		new StatelessWorkflowGuideAlgoHelp("ACTION");
	
	private static class StatelessWorkflowGuideAlgoHelp extends WorkflowGuideAlgoHelp {
		
		private final String string;
		
		public StatelessWorkflowGuideAlgoHelp(String string) {
			this.string = string;
		}

		@Override
		public String toString() {
			return string;
		}
		
	}
	
	public static class GivenWorkflowGuideAlgoHelp extends WorkflowGuideAlgoHelp {
		
		private final String helpSetName;
	
		private final String helpId;

		public GivenWorkflowGuideAlgoHelp(String helpSetName, String helpId) {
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
	
	public static WorkflowGuideAlgoHelp of(String helpSetName, String helpId) {
		return new GivenWorkflowGuideAlgoHelp(helpSetName, helpId);
	}
	
}
