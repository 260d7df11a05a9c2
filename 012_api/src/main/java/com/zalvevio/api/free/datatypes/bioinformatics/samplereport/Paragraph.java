/*
 * Describes a report paragraph by id, presenter class key and presenter parameters; for a given
 * SampleReport it builds an ItemQuery whose execute yields SelectedDataItems.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.SelectedDataItems;

public interface Paragraph {
	String getId();
	ItemQuery<SelectedDataItems> getQuery(SampleReport report);
	String getPresenterClassKey();
	Paragraph createObject();
	boolean sameContentsAs(Paragraph paragraph);
	PresenterParameters getParameters();
}
