/*
 * Shows a list's paired-end description as a vertical stack of labels in one fixed font, one label
 * per line from PairedEndInfoDescriber.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PairedEndInfoPanel extends JPanel {

	// Class variables
	private static final long serialVersionUID = 1L;

	// Fields
	private final Font font;

	// Constructors
	public PairedEndInfoPanel(Font font) {
		this.font = font;
		// PAGE_AXIS stacks the labels top to bottom in the order they are added.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	// Methods
	public void update(NucleotideSequenceList list) {
		// Existing labels are removed first, so each call rebuilds the panel from the current list
		// instead of appending to it.
		removeAll();
		List<String> lines = PairedEndInfoDescriber.getLines(list);

		for (String line : lines) {
			add(createJLabel(line));
		}
	}

	private Component createJLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		return label;
	}

	/**
	 * Produces the same text as PairedEndInfoDescriber.formatDistance, for example "Minimum
	 * distance: 50, Maximum distance: 300" for 50 and 300.
	 */
	public static String formatDistance(NucleotideSequenceList list) {
		int minDistance = PairedSequenceListTools.getMinDistance(list);
		int maxDistance = PairedSequenceListTools.getMaxDistance(list);
		return MessageFormat.format("Minimum distance: {0}, Maximum distance: {1}", minDistance, maxDistance);
	}
	
	/**
	 * Yields a "Read orientation: ..." line matching the describer's version, with the orientation
	 * shown through its toString.
	 */
	public static String formatReadOrientation(NucleotideSequenceList list) {
		PairedSequenceListTools.ReadOrientation readOrientation = PairedSequenceListTools.getReadOrientation(list);
		return MessageFormat.format("Read orientation: {0}", readOrientation);
	}

}
