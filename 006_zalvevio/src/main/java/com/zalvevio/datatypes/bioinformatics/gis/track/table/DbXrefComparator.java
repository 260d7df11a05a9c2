/*
 * Orders db_xref values by their extracted reference rather than the raw text. Each value is
 * wrapped as a db_xref key-value, and the first recognizer that yields a reference supplies the
 * comparison key.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Comparator;

public class DbXrefComparator implements Comparator<String> {
	
	@Override
	public int compare(String aValue, String bValue) {
		
		ClcKeyValue a = new ClcKeyValue("db_xref", aValue );
		ClcKeyValue b = new ClcKeyValue("db_xref", bValue );
		QualifierRecognizer arec = checkForDbXref(a);
		QualifierRecognizer brec = checkForDbXref(b);
		
		String aRef = (arec != null) ? arec.getReference(a) : aValue;
		String bRef = (brec!= null) ? brec.getReference(b) : bValue;
		
		return aRef.compareTo(bRef);
	}
	
	/**
	 * Returns the first recognizer, in registry order, whose getReference is non-null; null makes
	 * compare fall back to the raw value.
	 */
	private QualifierRecognizer checkForDbXref(ClcKeyValue keyValue) {
		for (QualifierRecognizer qr : QualifierRecognizer.getAllQualifierRecognizers()) {
			String ref = qr.getReference(keyValue);
			if (ref != null) {
				return qr;
			}
		}
		return null;
	}

}
