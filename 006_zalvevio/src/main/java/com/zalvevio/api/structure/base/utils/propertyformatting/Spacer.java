/*
 * Renders a 1px grey divider row followed by an empty row of the given pixel height; the
 * formatting options are not used.
 */
package com.zalvevio.api.structure.base.utils.propertyformatting;

/**
 *
 * Fixture for creating an empty row.
 * Includes horizontal line.
 */

public class Spacer implements Property {

	private final int height;

	public Spacer(int height) {
		this.height = height;
	}
	@Override
	public String getHtml(FormattingOptions fo) {
		return "<tr style='background:#d0d0d0;'><td style='font-size:0;' height=1px></td></tr>" +
				String.format("<tr><td style='font-size:0;' height=%spx></td></tr>", height);
	}
}
