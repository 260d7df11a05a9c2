/*
 * Creates a ForwardingSectionBuilder for each factory input, with every instance sharing the one
 * forwarding input given at construction.
 */
package com.zalvevio.api.clc.report.combine;

public class ForwardingSectionBuilderFactory implements SectionBuilderFactory {
	
	private final ForwardingSectionBuilderInput forwardingInput;
	
	public ForwardingSectionBuilderFactory(ForwardingSectionBuilderInput forwardingInput) {
		this.forwardingInput = forwardingInput;
	}
	
	@Override
	public SectionBuilder createInstance(SectionBuilderFactoryInput input) {
		return new ForwardingSectionBuilder(input, forwardingInput);
	}

}
