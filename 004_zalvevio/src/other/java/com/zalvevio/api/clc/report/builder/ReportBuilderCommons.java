package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Collection;

/**
 * Duplicate-identifier check shared by the report builder and composite builders.
 */
class ReportBuilderCommons {
	/**
	 * Checks that a new element may be added to the list of elements or
	 * the builder.
	 * 
	 * @param elements Elements
	 * @param element Element to be added
	 * @throws ReportBuilderDuplicateIdentifierException If the element has an ID that was already in the list.
	 */
	public static void checkNewElement(Collection<ReportElement> elements, ReportElement element) {
		// Check against reusing the same identifier
		ReportElementIdentifier il = element.getIdentifier();
		
		// Elements without an identifier are never checked and may be added any number of times.
		if (il == null) return;

		// Linear scan, so adding n identified elements costs up to n(n-1)/2 comparisons; 100
		// elements means up to 4950.
		for (ReportElement el : elements) {
			ReportElementIdentifier ilCandidate = el.getIdentifier();

			// Identifiers are compared with equals, so two distinct but equal identifier objects
			// count as duplicates.
			if (ilCandidate != null && ilCandidate.equals(il)) {
				throw new ReportBuilderDuplicateIdentifierException(
						"Multiple report elements with identifier " + il);
			}
		}
	}
}
