/*
 * Builds a read-only Swing form describing one Sequence, pairing bold captions with its name,
 * length, source, alphabet type with an icon, description, keywords, comments and modification
 * date. The constructor builds everything at once, and getComponent returns the resulting
 * StandardLayout panel; the form does not follow later changes to the sequence.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.baseimplementation.importplugins.FlatFileFormats;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SequenceInfoPanel {

	private Sequence sequence;

	/**
	 * Never shown; it only supplies the default label font that is copied into the text areas so
	 * they match the labels.
	 */
	private JLabel referenceLabel = new JLabel();

	private StandardLayout layout;

	public SequenceInfoPanel(Sequence sequence) {
		this.sequence = sequence;
		buildLayout();
	}

	public JComponent getComponent() {
		return layout;
	}

	/**
	 * The layout must be created first because createTextArea reads its background color.
	 */
	private void buildLayout() {
		layout = new StandardLayout(true);
		layout.setLayout(new GridBagLayout());

		JLabel nameLabel = createLabel("Name:");
		JLabel nameTF = new JLabel(sequence.getName());

		JLabel lengthLabel = createLabel("Length:");
		JLabel lengthTF = new JLabel(sequence.getLength() + "");

		JLabel sourceLabel = createLabel("Source:");
		JTextArea sourceTF = createTextArea(FlatFileFormats.formatSourceSection(sequence));

		JLabel typeLabel = createLabel("Type:");
		JPanel typePanel = new JPanel();
		typePanel.setLayout(new FlowLayout());
		JLabel iconLabel = new JLabel();
		// Matched case-insensitively; a type other than dna, rna or protein gets no icon, but its
		// text is still shown beside the empty icon label.
		String alphabetType = sequence.getAlphabetType();
		if (alphabetType.equalsIgnoreCase("dna")) { //$NON-NLS-1$
			iconLabel.setIcon(IconLoader.loadIcon("clcobjects/dna_16_n_p.png")); //$NON-NLS-1$
		}
		if (alphabetType.equalsIgnoreCase("rna")) { //$NON-NLS-1$
			iconLabel.setIcon(IconLoader.loadIcon("clcobjects/rna_16x.png")); //$NON-NLS-1$
		}
		if (alphabetType.equalsIgnoreCase("protein")) { //$NON-NLS-1$
			iconLabel.setIcon(IconLoader.loadIcon("clcobjects/protein_16_n_p.png")); //$NON-NLS-1$
		}
		typePanel.add(iconLabel);
		typePanel.add(new JLabel(alphabetType));

		JLabel descriptionLabel = createLabel("Description:");
		JTextArea descriptionTF = createTextArea(sequence.getDescription());

		JLabel keywordsLabel = createLabel("Keywords:");
		JLabel keywordsTF = new JLabel();
		// With no keywords the label stays empty rather than showing "null".
		if (sequence.getKeywords() != null) {
			keywordsTF.setText(sequence.getKeywords().toString());
		}

		JLabel commentsLabel = createLabel("Comments:");
		JTextArea commentsTF = createTextArea(sequence.getComments());

		JLabel modificationDateLabel = createLabel("Modification date from database:");
		JLabel modificationDateTF = new JLabel(sequence.getModificationDate());

		// Rows appear in the order of these calls, so Type comes first even though its caption is
		// built after Name and Length; the multi-line text areas use FILL_ACROSS and the
		// single-line values use FILL_TO_FIT.
		layout.addComps(typeLabel, typePanel, StandardLayout.FILL_TO_FIT);
		layout.addComps(nameLabel, nameTF, StandardLayout.FILL_TO_FIT);
		layout.addComps(lengthLabel, lengthTF, StandardLayout.FILL_TO_FIT);
		layout.addComps(sourceLabel, sourceTF, StandardLayout.FILL_ACROSS);
		layout.addComps(descriptionLabel, descriptionTF, StandardLayout.FILL_ACROSS);
		layout.addComps(keywordsLabel, keywordsTF, StandardLayout.FILL_TO_FIT);
		layout.addComps(commentsLabel, commentsTF, StandardLayout.FILL_ACROSS);
		layout.addComps(modificationDateLabel, modificationDateTF, StandardLayout.FILL_TO_FIT);

	}

	/**
	 * Makes a wrapping, non-editable text area whose font and background match a label and the
	 * panel, so long text reads like static text that breaks at word boundaries.
	 */
	private JTextArea createTextArea(String txt) {
		JTextArea txtArea = new JTextArea(txt);
		txtArea.setFont(referenceLabel.getFont());
		txtArea.setLineWrap(true);
		txtArea.setWrapStyleWord(true);
		txtArea.setEditable(false);
		txtArea.setBackground(layout.getBackground());
		return txtArea;
	}

	/**
	 * Captions use a bold version of the default label font.
	 */
	private JLabel createLabel(String str) {
		JLabel label = new JLabel(str);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		return label;
	}

}
