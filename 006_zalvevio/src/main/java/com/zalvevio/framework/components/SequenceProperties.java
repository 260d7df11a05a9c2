/*
 * Builds a read-only form of a sequence's properties as label and value rows in a StandardLayout.
 * The rows cover type with icon, name, length, source, description, keywords, comments and the
 * database modification date. The constructor builds the panel once from the given sequence, and
 * getView returns that same panel. Longer free text goes into wrapping text areas styled to look
 * like labels; the other values use plain labels.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class SequenceProperties {

	private Sequence seq;
	private JLabel dummyLabel = new JLabel();
	private StandardLayout panel;
	
	public SequenceProperties(Sequence sequence) {
		this.seq = sequence;
		this.init();
	}
	
	public JComponent getView() {
		return this.panel;
	}
	
	private void init() {
		// The panel must exist before any createTextArea call, because each text area copies the
		// panel's background.
		this.panel = new StandardLayout(true);
		this.panel.setLayout(new GridBagLayout());
		JLabel nameLabel = createLabel("Name:");
		JLabel nameCont = new JLabel(this.seq.getName());
		JLabel lengthLabel = createLabel("Length:");
		JLabel lengthCont = new JLabel("" + this.seq.getLength());
		JLabel sourceLabel = createLabel("Source:");
		String text = SeqInputOutputTools.getGbSourceFieldText(this.seq);
		JTextArea commonCont = createTextArea(text);
		JLabel typeLabel = createLabel("Type:");
		JPanel typePanel = new JPanel();
		typePanel.setLayout(new FlowLayout());
		JLabel typeIcon = new JLabel();
		String alphaType = this.seq.getAlphabetType();
		// The icon is chosen case-insensitively for dna, rna or protein. Any other type shows only
		// its name next to an empty icon label.
		if (alphaType.equalsIgnoreCase("dna")) {
			typeIcon.setIcon(IconLoader.loadIcon("clcobjects/dna_16_n_p.png"));
		}
		if (alphaType.equalsIgnoreCase("rna")) {
			typeIcon.setIcon(IconLoader.loadIcon("clcobjects/rna_16x.png"));
		}
		if (alphaType.equalsIgnoreCase("protein")) {
			typeIcon.setIcon(IconLoader.loadIcon("clcobjects/protein_16_n_p.png"));
		}
		typePanel.add(typeIcon);
		typePanel.add(new JLabel(alphaType));
		JLabel descLabel = createLabel("Description:");
		String description = this.seq.getDescription();
		JTextArea descCont = createTextArea(description);
		JLabel keywordsLabel = createLabel("Keywords:");
		JLabel keywordsCont = new JLabel();
		// Null keywords leave the label empty; otherwise their toString text is shown.
		if (this.seq.getKeywords() != null) {
			keywordsCont.setText(this.seq.getKeywords().toString());
		}
		JLabel commentsLabel = createLabel("Comments:");
		JTextArea commentsCont = createTextArea(this.seq.getComments());
		JLabel modifyLabel = createLabel("Modification date from database:");
		JLabel modifyCont = new JLabel(this.seq.getModificationDate());
		// Rows appear in the order they are added here, so type comes first even though it is
		// built later. FILL_ACROSS is used for the multi-line text areas and FILL_TO_FIT for the
		// single labels.
		this.panel.addComps(typeLabel, typePanel, StandardLayout.FILL_TO_FIT);
		this.panel.addComps(nameLabel, nameCont, StandardLayout.FILL_TO_FIT);
		this.panel.addComps(lengthLabel, lengthCont, StandardLayout.FILL_TO_FIT);
		this.panel.addComps(sourceLabel, commonCont, StandardLayout.FILL_ACROSS);
		this.panel.addComps(descLabel, descCont, StandardLayout.FILL_ACROSS);
		this.panel.addComps(keywordsLabel, keywordsCont, StandardLayout.FILL_TO_FIT);
		this.panel.addComps(commentsLabel, commentsCont, StandardLayout.FILL_ACROSS);
		this.panel.addComps(modifyLabel, modifyCont, StandardLayout.FILL_TO_FIT);
	}

	/**
	 * Takes a plain label's font and the panel background and disables editing, so the area reads
	 * like a label but still wraps long text at word boundaries.
	 */
	private JTextArea createTextArea(String s) {
		JTextArea t = new JTextArea(s);
		t.setFont(this.dummyLabel.getFont());
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setEditable(false);
		t.setBackground(panel.getBackground());
		return t;
	}

	private JLabel createLabel(String s) {
		JLabel l = new JLabel(s);
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		return l;
	}
}
