/*
 * Orders labels by increasing stored angle; RadialLabelLayout sorts its top-right and bottom-left
 * quadrants with it.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.util.Comparator;

class AngleAscending implements Comparator<LabelInfo> {
	final RadialLabelLayout outer;

	AngleAscending(RadialLabelLayout outer) {
		this.outer = outer;
	}

	public int compare(LabelInfo l1, LabelInfo l2) {
		return l1.getAngle() <= l2.getAngle() ? -1 : 1;
	}
}
