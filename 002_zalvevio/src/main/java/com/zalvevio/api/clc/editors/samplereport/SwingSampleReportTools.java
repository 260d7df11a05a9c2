/*
 * Static factories for report text components that use the fonts and sizes from SwingStyling and
 * are left-aligned for stacked layouts.
 */
package com.zalvevio.api.clc.editors.samplereport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTextArea;

public class SwingSampleReportTools {

	public static JTextArea getDescription(String text) {
		JTextArea ta = new JTextArea(text);
		ta.setFont(new Font(SwingStyling.FONT, Font.PLAIN, SwingStyling.CHART_TITLE_SIZE));
		ta.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The size is capped at 800 by 400, and lines wrap at word boundaries.
		ta.setMaximumSize(new Dimension(800, 400));
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);


		return ta;
	}

	public static JLabel getHeadline(String text) {
		JLabel l = new JLabel(text);
		l.setFont(new Font(SwingStyling.FONT, Font.BOLD, SwingStyling.HEADLINE_SIZE));
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		return l;
	}


}
