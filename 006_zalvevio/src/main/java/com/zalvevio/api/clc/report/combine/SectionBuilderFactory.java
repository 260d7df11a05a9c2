package com.zalvevio.api.clc.report.combine;

/**
 * Creates a SectionBuilder from the options in a SectionBuilderFactoryInput.
 */
public interface SectionBuilderFactory {
	
	SectionBuilder createInstance(SectionBuilderFactoryInput input);
	
}
