/*
 * Orders db_xref strings by the reference that the first accepting qualifier recognizer extracts
 * from each one, using the raw string when no recognizer accepts it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Comparator;

public class DbXrefComparator implements
		Comparator<String> {

	@Override
	public int compare(String xref1, String xref2) {
		ClcKeyValue kv1 = new ClcKeyValue("db_xref", xref1);
		ClcKeyValue kv2 = new ClcKeyValue("db_xref", xref2);
		QualifierRecognizer qr1 = findRecognizer(kv1);
		QualifierRecognizer qr2 = findRecognizer(kv2);
		String ref1 = (qr1!=null) ? qr1.getReference(kv1) : xref1;
		String ref2 = (qr2!=null) ? qr2.getReference(kv2) : xref2;
		// Compares the extracted references lexicographically, so a recognized reference may be
		// compared against another entry's raw text.
		return ref1.compareTo(ref2);
	}
	
	private QualifierRecognizer findRecognizer(ClcKeyValue dbXref) {
		QualifierRecognizer[] qrA = QualifierRecognizer.getAllQualifierRecognizers();
		for (int i=0; i < qrA.length; i++) {
			QualifierRecognizer qr = qrA[i];
			// Recognizers are tried in the order they are returned, and the first non-null
			// reference decides.
			String ref = qr.getReference(dbXref);
			if (ref!=null)
				return qr;
		}
		return null;
	}

}
