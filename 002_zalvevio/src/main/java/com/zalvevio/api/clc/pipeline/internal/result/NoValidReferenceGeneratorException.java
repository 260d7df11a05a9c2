/*
 * A checked exception that createThinResult in PipelineResultTransformer throws when none of its
 * registered reference factories accepts the value.
 */
package com.zalvevio.api.clc.pipeline.internal.result;

public class NoValidReferenceGeneratorException extends Exception {
	private static final long serialVersionUID = -3927544258271502804L;

	public NoValidReferenceGeneratorException(String message) {
        super(message);
    }
	public NoValidReferenceGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}

}
