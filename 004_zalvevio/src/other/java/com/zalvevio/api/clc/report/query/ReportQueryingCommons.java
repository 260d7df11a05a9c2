package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Scans a collection for the one element whose non-null identifier equals the given one. It
 * returns null when none matches and throws ReportQueryingException when several do, the same
 * single-match rule that ReportQuerying applies to report elements.
 */
class ReportQueryingCommons {
	
	public static<T extends ReportIdentifiable> T tryFind(Collection<T> within, ReportIdentifierBase with) throws IllegalArgumentException, ReportQueryingException {
		if (with == null) {
			throw new IllegalArgumentException("The identifier cannot be null");
		}
		
		Collection<T> matches = new ArrayList<>();
		
		for (T element : within) {
			ReportIdentifierBase id = element.getIdentifier();
			if (id != null && with.equals(id)) {
				matches.add(element);
			}
		}
		
		if(matches.size()>1)
		{ 
			throw new ReportQueryingException("Multiple with identifier " + with + ": " + matches);
		} 
		
		return matches.size() == 1 ? matches.iterator().next() : null;
		
	}
	
}
