/*
 * Immutable input for validating an immune repertoire run: the parameters, the application context
 * and a target for error messages. Builder.finish requires both parameters and context and checks
 * parameters first. Unlike ImmuneRepertoireReferenceValidateInput, nothing is resolved at build
 * time, so the reference segments must be fetched later from getParameters with the stored
 * context.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.math.misc.NullTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;

public class ImmuneRepertoireValidateInput {
	
	private final ImmuneRepertoireParameters parameters;
	private final ApplicationContext applicationContext;
	private final Target<String> errorsTarget;
	
	private ImmuneRepertoireValidateInput(
			ImmuneRepertoireParameters parameters,
			ApplicationContext applicationContext,
			Target<String> errorsTarget) {
		
		this.parameters = parameters;
		this.applicationContext = applicationContext;
		this.errorsTarget = errorsTarget;
	}
	
	public ImmuneRepertoireParameters getParameters() {
		return parameters;
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	public Target<String> getErrorsTarget() {
		return errorsTarget;
	}

	
	public static Builder begin() {
		return new Builder();
	}
	
	public static class Builder {
		
		private ImmuneRepertoireParameters parameters;
		private ApplicationContext applicationContext;
		/**
		 * Starts as the NullTarget instance, so error messages have a destination when the caller
		 * never sets a target.
		 */
		private Target<String> errorsTarget = NullTarget.nullInstance();
		
		public Builder parameters(ImmuneRepertoireParameters parameters) {
			this.parameters = parameters;
			return this;
		}
		
		public Builder applicationContext(ApplicationContext applicationContext) {
			this.applicationContext = applicationContext;
			return this;
		}
		
		public Builder errorsTarget(Target<String> errorsTarget) {
			this.errorsTarget = errorsTarget;
			return this;
		}
		
		/**
		 * Each call builds a fresh input from the builder's current fields without resetting them.
		 */
		public ImmuneRepertoireValidateInput finish() throws IllegalStateException {

			if (parameters == null) {
				throw new IllegalStateException("Missing parameters");
			}
			if (applicationContext == null) {
				throw new IllegalStateException("Missing application context");
			}

			return new ImmuneRepertoireValidateInput(parameters, applicationContext, errorsTarget);
		}
	}
}
