/*
 * Orders labels by decreasing stored angle; RadialLabelLayout sorts its top-left and bottom-right
 * quadrants with it, so each quadrant starts nearest the horizontal axis.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import java.util.Comparator;

class AngleDescending implements Comparator<LabelInfo> {
	final RadialLabelLayout outer;

	AngleDescending(RadialLabelLayout outer) {
		this.outer = outer;
	}

	public int compare(LabelInfo l1, LabelInfo l2) {
		return l1.getAngle() > l2.getAngle() ? -1 : 1;
	}
}
