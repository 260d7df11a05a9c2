/*
 * Swing panel that shows the read-group description of a nucleotide sequence list as a vertical
 * stack of labels, one label per line from ReadGroupInfoDescriber. ReadGroupWidget creates the
 * panel and calls update to refill it.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ReadGroupInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final Font font;

	public ReadGroupInfoPanel(final Font font) {
		this.font = font;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	public void update(final NucleotideSequenceList list) {
		// Clears the previous labels first, so repeated updates replace the old lines rather than
		// adding to them.
		removeAll();
		final List<String> lines = ReadGroupInfoDescriber.getLines(list);
		for (final String line : lines) {
			add(createJLabel(line));
		}
	}

	private Component createJLabel(final String text) {
		final JLabel label = new JLabel(text);
		label.setFont(font);
		return label;
	}
}
