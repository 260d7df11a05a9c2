/*
 * Renders a section heading as HTML table rows: a 9px spacer, the heading text, a 1px black rule
 * and a 2px spacer. String.format fills in the height of the last row.
 */
package com.zalvevio.api.structure.base.utils.propertyformatting;

public class Section implements Property {
	private final String heading;
	public Section(String heading) {
		this.heading = heading;
	}

	@Override
	public String getHtml(FormattingOptions formattingContext) {
		return "<tr><td style='font-size:0;' height=9px></td></tr>"
				+ "<tr><td>" + heading + "</td></tr>"
				+ "<tr style='background:#000;'><td style='font-size:0;' height=1px></td></tr>"
				+ String.format("<tr><td style='font-size:0;' height=%spx></td></tr>", 2);
	}
}
