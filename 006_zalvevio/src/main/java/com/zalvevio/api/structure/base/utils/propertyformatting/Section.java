package com.zalvevio.api.structure.base.utils.propertyformatting;

/**
 * Fixture for creating an enclosing table row for a group of Properties.
 * Includes horizontal line and heading.
 */
public class Section implements Property {

	private final String heading;

	public Section(String heading) {
		this.heading = heading;
	}

	@Override
	public String getHtml(FormattingOptions fo) {
		// Renders four rows: a 9px gap, the heading, a 1px black rule and a 2px gap. fo is
		// ignored.
		return "<tr><td style='font-size:0;' height=9px></td></tr><tr><td>" + heading + "</td></tr>" +
				"<tr style='background:#000;'><td style='font-size:0;' height=1px></td></tr>" +
				String.format("<tr><td style='font-size:0;' height=%spx></td></tr>", 2);
	}
}
