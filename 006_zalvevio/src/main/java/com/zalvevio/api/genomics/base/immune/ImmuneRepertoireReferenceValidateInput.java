/*
 * Immutable input for reference-segment validation, created through Builder. The builder takes the
 * segments either directly or through parameters plus an application context, and finish freezes
 * them with an errors target. Directly given segments win, and then parameters and context are
 * never read or checked.
 */
package com.zalvevio.api.genomics.base.immune;

import com.zalvevio.api.base.math.misc.NullTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

public class ImmuneRepertoireReferenceValidateInput {
	
	private final NucleotideSequenceList referenceSegments;
	private final Target<String> errorsTarget;
	
	private ImmuneRepertoireReferenceValidateInput(
			NucleotideSequenceList referenceSegments, 
			Target<String> errorsTarget) {

		this.referenceSegments = referenceSegments;
		this.errorsTarget = errorsTarget;
	}
	
	public NucleotideSequenceList getReferenceSegments() {
		return referenceSegments;
	}
	
	public Target<String> getErrorsTarget() {
		return errorsTarget;
	}
	
	public static Builder begin() {
		return new Builder();
	}
	
	public static class Builder {
		
		private ImmuneRepertoireReferenceParameters parameters;
		private ApplicationContext applicationContext;
		private NucleotideSequenceList referenceSegments;
		/**
		 * Starts as the NullTarget instance, so the input has a target even when the caller never
		 * sets one.
		 */
		private Target<String> errorsTarget = NullTarget.nullInstance();
		
		public Builder parameters(ImmuneRepertoireReferenceParameters parameters) {
			this.parameters = parameters;
			return this;
		}
		
		public Builder applicationContext(ApplicationContext applicationContext) {
			this.applicationContext = applicationContext;
			return this;
		}

		public Builder referenceSegments(NucleotideSequenceList referenceSegments) {
			this.referenceSegments = referenceSegments;
			return this;
		}
		
		public Builder errorsTarget(Target<String> errorsTarget) {
			this.errorsTarget = errorsTarget;
			return this;
		}
		
		public ImmuneRepertoireReferenceValidateInput finish() throws IllegalStateException {

			// Parameters are checked before the context, so when both are missing the message
			// names the parameters.
			if (referenceSegments == null) {
				if (parameters == null) {
					throw new IllegalStateException("Missing parameters");
				}
				if (applicationContext == null) {
					throw new IllegalStateException("Missing application context");
				}
				// The fetched list is stored in the builder field, so a second finish call reuses
				// it instead of asking the parameters again.
				referenceSegments = parameters.getReferenceSegments(applicationContext);
			}

			return new ImmuneRepertoireReferenceValidateInput(referenceSegments, errorsTarget);
		}
		
	}

}
