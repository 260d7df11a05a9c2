/*
 * Orders segment ids by splitting each presentation into runs of letters or of digits and
 * comparing the two ids run by run, with digit runs by numeric value and letter runs as text.
 */
package com.zalvevio.api.genomics.base.immune.references;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;

public enum SegmentIdComparator implements Comparator<SegmentId> {
	
	INSTANCE;

	private static final Pattern GROUP_OF_NUMBERS_OR_GROUP_OF_CHARACTERS = Pattern.compile("[a-zA-Z]+|\\d+"); // alternation

	@Override
	public int compare(SegmentId o1, SegmentId o2) {
		
		String presentation1 = o1.getPresentation();
		Matcher m1 = GROUP_OF_NUMBERS_OR_GROUP_OF_CHARACTERS.matcher(presentation1);
		
		String presentation2 = o2.getPresentation();
		Matcher m2 = GROUP_OF_NUMBERS_OR_GROUP_OF_CHARACTERS.matcher(presentation2);

		// For example, TRBV9 against TRBV10 gives equal TRBV runs, then 9 against 10 by value, so
		// TRBV9 sorts first. Characters such as '*' belong to no run and are skipped. The loop
		// stops once either id runs out of runs.
		while (m1.find() && m2.find()) {
			String o1group = m1.group();
			String o2group = m2.group();
			
			boolean isParsable1 = NumberUtils.isCreatable(o1group);
			boolean isParsable2 = NumberUtils.isCreatable(o2group);
			
			if (isParsable1 != isParsable2) {
				return isParsable1 ? -1 : 1; //Promote numbers so that the order is 6, 7, 8, 9, 10 etc. rather than 10, 6, 7, 8, 9
				
			}
			if (isParsable1 && isParsable2) {
				int number1 = NumberUtils.createInteger(o1group);
				int number2 = NumberUtils.createInteger(o2group);
				if (number1 != number2) return number1 - number2;
				//Do nothing otherwise
			}
			if (!isParsable1 && !isParsable2) {
				if (!o1group.equals(o2group)) {
					return o1group.compareTo(o2group);
				}
			}
			
		}

		if (m1.groupCount() != m2.groupCount()) {
			return m1.groupCount() - m2.groupCount();
		}

		// When every paired run matched, plain string order decides, so for example A1 sorts
		// before A1B.
		return presentation1.compareTo(presentation2);
	}

}
