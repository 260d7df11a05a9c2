/*
 * Declares a builder that creates section and data-item builders; done() returns the finished
 * SampleReport.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

public interface SampleReportBuilder {

	SectionBuilder createSectionBuilder(String id, String category);

	DataItemsBuilder createDataItemsBuilder();

	SampleReport done();

}
