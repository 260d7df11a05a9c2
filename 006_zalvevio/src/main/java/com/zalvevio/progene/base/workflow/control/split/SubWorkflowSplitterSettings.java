/*
 * Immutable splitter settings made through a fluent Builder whose setters return the builder for
 * chaining and whose finish copies the current values into a new settings object.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class SubWorkflowSplitterSettings {
	
	/**
	 * Built at class initialization with the builder defaults, which are STRICT validation and no
	 * support for externally set parameters.
	 */
	public static final SubWorkflowSplitterSettings DEFAULT = newBuilder().finish();
	
	private final SubWorkflowSplitterValidationMode validationMode;
	private final boolean supportExternallySetParameters;
	
	private SubWorkflowSplitterSettings(SubWorkflowSplitterValidationMode validationMode, boolean supportExternallySetParameters) {
		this.validationMode = validationMode;
		this.supportExternallySetParameters = supportExternallySetParameters;
	}
	
	public SubWorkflowSplitterValidationMode getValidationMode() {
		return validationMode;
	}
	
	public boolean isSupportExternallySetParameters() {
		return supportExternallySetParameters;
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private SubWorkflowSplitterValidationMode validationMode = SubWorkflowSplitterValidationMode.getDefault();
		private boolean supportExternallySetParameters = false;
		
		public Builder setValidationMode(SubWorkflowSplitterValidationMode validationMode) {
			this.validationMode = validationMode;
			return this;
		}

		public Builder setSupportExternallySetParameters(boolean supportExternallySetParameters) {
			this.supportExternallySetParameters = supportExternallySetParameters;
			return this;
		}
		
		/**
		 * Each call creates a new object from the present values, so a builder can be reused and
		 * later setter calls never change settings already finished.
		 */
		public SubWorkflowSplitterSettings finish() {
			return new SubWorkflowSplitterSettings(validationMode, supportExternallySetParameters);
		}
		
	}
	
}
