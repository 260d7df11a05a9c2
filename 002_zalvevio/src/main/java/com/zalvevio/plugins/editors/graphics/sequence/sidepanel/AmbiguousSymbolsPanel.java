/*
 * Builds a collapsible side-panel section whose checkboxes decide whether ambiguous residues act
 * as wildcards in the search term, in the sequence, or both, plus a negative-strand option that
 * exists only for complementable alphabets. Checkbox clicks are not sent to the model as they
 * happen: callers copy states into the AdvancedSequenceSearchModel with saveToModel and refresh
 * the boxes from it with loadFromModel. Only the expanded state reaches the model at once, through
 * the listener on the title component's "open" property. getView hands out that title component,
 * which wraps the whole layout.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.AdvancedSequenceSearchModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class AmbiguousSymbolsPanel {
	private final AdvancedSequenceSearchModel      model;
	private final FlippingTitleComponent titleComponent;

	private final JLabel                 label;
	/**
	 * Null when the alphabet is not complementable, so every use below checks for null first.
	 */
	private final JCheckBox              negativeStrandBox;
	private final JCheckBox              searchTermBox;
	private final JCheckBox              sequenceBox;

	AmbiguousSymbolsPanel(final AdvancedSequenceSearchModel model, Alphabet alphabet) {
		// A complementable alphabet is taken to be nucleotide, which decides both whether the
		// strand box exists and which residue examples the tooltips show.
		final boolean alphabetIsNucleotide = alphabet.isComplementable();

		this.model = model;

		if(alphabetIsNucleotide) {
			negativeStrandBox = new JCheckBox("Include negative strand");
			negativeStrandBox.setFocusable(false);
		} else {
			negativeStrandBox = null;
		}
		label = new JLabel("Treat ambiguous residues as wildcards");
		searchTermBox = new JCheckBox("in search term");
		searchTermBox.setFocusable(false);
		// Describes matching where an ambiguous term residue accepts the residues it covers, e.g.
		// term R matches sequence A, G and R, while an unambiguous term A still matches only A.
		searchTermBox.setToolTipText(
			"<html>Match sequence residues that are included in the search term residues:<ul>" +
				(alphabetIsNucleotide ? 
						"<li>Search term residue <b>N</b> matches all sequence residues." +
						"<li>Search term residue <b>R</b> matches sequence residues <b>A</b>, <b>G</b>, and <b>R</b>." +
						"<li>Search term residue <b>A</b> matches sequence residue <b>A</b>."
				: "<li>Search term residue <b>X</b> matches all sequence residues." +
						"<li>Search term residue <b>B</b> matches sequence residues <b>D</b>, <b>N</b>, and <b>B</b>." +
						"<li>Search term residue <b>D</b> matches sequence residue <b>D</b>."
				) +
			"</ul></html>"
		);
		sequenceBox = new JCheckBox("in sequence");
		sequenceBox.setFocusable(false);
		// Describes the opposite direction, where a sequence residue matches if it covers the term
		// residue, e.g. term A matches sequence A, R, M, W, D, H, V and N.
		sequenceBox.setToolTipText(
			"<html>Match sequence residues that include the search term residues:<ul>" +
				(alphabetIsNucleotide ?
						"<li>Search term residue <b>N</b> matches sequence residue <b>N</b>." +
						"<li>Search term residue <b>R</b> matches sequence residues <b>R</b>, <b>D</b>, <b>V</b>, and <b>N</b>." +
						"<li>Search term residue <b>A</b> matches sequence residues <b>A</b>, <b>R</b>, <b>M</b>, <b>W</b>, <b>D</b>, <b>H</b>, <b>V</b>, and <b>N</b>."
				:	"<li>Search term residue <b>X</b> matches sequence residue <b>X</b>." +
						"<li>Search term residue <b>B</b> matches sequence residues <b>B</b> and <b>X</b>." +
						"<li>Search term residue <b>D</b> matches sequence residues <b>D</b>, <b>B</b>, and <b>X</b>."
				) +
			"</ul></html>"
		);

		final StandardLayout standardLayout = new StandardLayout();
		// The strand box goes on top when present; the indent of 1 below places the two wildcard
		// boxes under the label they complete.
		if(negativeStrandBox!=null) standardLayout.addComp(negativeStrandBox);
		standardLayout.addComp(label);
		standardLayout.addCompWithIndent(searchTermBox, 1);
		standardLayout.addCompWithIndent(sequenceBox, 1);
		titleComponent = new FlippingTitleComponent(model.getTitle(), standardLayout, 0);
		titleComponent.setFocusable(false);
		// Expansion is written to the model immediately, unlike the checkbox states, which wait
		// for saveToModel.
		titleComponent.addPropertyChangeListener(
			"open",
			new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					// The cast requires the "open" property to carry a Boolean new value.
					model.setExpanded((Boolean)evt.getNewValue());
				}
			}
		);
	}
	
	public JComponent getView() {
		return titleComponent;
	}

	/**
	 * Also disables the title component itself, not only the controls inside it.
	 */
	public void setControlsEnabled(final boolean b) {
		titleComponent.setEnabled(b);
		label.setEnabled(b);
		sequenceBox.setEnabled(b);
		searchTermBox.setEnabled(b);
		if(negativeStrandBox!=null) negativeStrandBox.setEnabled(b);
	}
	
	void saveToModel() {
		// Argument order is search-term box, sequence box, strand box; without a strand box the
		// third value is always false.
		model.set(
			searchTermBox.isSelected(),
			sequenceBox.isSelected(),
			negativeStrandBox!=null && negativeStrandBox.isSelected()
		);
	}
	
	void loadFromModel() {
		titleComponent.setOpen(model.getExpanded());
		// The search-term box maps to includeLessAmbiguousSymbols and the sequence box to
		// includeMoreAmbiguousSymbols, mirroring the order saveToModel writes them.
		searchTermBox.setSelected(model.includeLessAmbiguousSymbols());
		sequenceBox.setSelected(model.includeMoreAmbiguousSymbols());
		if(negativeStrandBox!=null) negativeStrandBox.setSelected(model.includeNegativeStrand());
	}

}
