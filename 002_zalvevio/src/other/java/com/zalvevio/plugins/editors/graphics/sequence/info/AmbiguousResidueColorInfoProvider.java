/*
 * Builds foreground and background colour tables for the full protein and full DNA alphabets,
 * filling only the entries of non-standard symbols. A symbol is coloured when it, or any symbol on
 * its chain of synonyms, is a special symbol, or when the chain ends at a symbol whose index is at
 * or beyond the alphabet's core size. createClone takes the alphabet from the editor and fills the
 * tables, and showForSequence uses that alphabet to show colours only for sequences of the same
 * kind, protein or not.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorPickInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SpecialSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;

/**
 * A simple provider that colors a non-A/G/C/T residue in a given color
 *
 */
public class AmbiguousResidueColorInfoProvider extends AbstractColorPickInfoProvider {

	public static final String ID="AmbiguousResidueColorInfoProvider";

	public AmbiguousResidueColorInfoProvider(WorkbenchManager manager) {
		super(manager, "Nonstandard residues");

	}

	@Override
	public String getToolTipText() {
		return "<html>For nucleotide sequences this will color the residues <br>" +
				" that are not C, G, A, T or U. For amino acids only B, Z, " +
				"<br> and X are colored as non-standard residues.";
	}

	public InfoProvider createClone(SequenceTypeEditor me) {
		AmbiguousResidueColorInfoProvider clone = new AmbiguousResidueColorInfoProvider(getManager());

		// The alphabet is stored for showForSequence; setColors fills the tables for both
		// alphabets regardless of it.
		clone.setAlphabet(me.getAlphabet());
		clone.setColors();
		return clone;
	}

	private void fillColors(Alphabet me, Color[] fore, Color[] back)
	{
		// Runs over the full symbol range (sizeFull), covering symbols beyond the core size.
		for(byte i=0; i<fore.length; i++)
		{
			Symbol s = me.getSymbol(i);
			// Special symbols are colored; synonyms are followed to their base symbol
			while(true)
			{
				// A special symbol is coloured, and the loop then carries on through its synonym.
				if(s instanceof SpecialSymbol)
				{
					fore[i] = getFgColor();
					back[i]= getBgColor();
				}
				else if(!(s instanceof SynonymousSymbol))
				{
					break;
				}
				s = ((SynonymousSymbol)s).getSynonym();
			}
			// An index at or beyond size() lies outside the core alphabet, so the symbol counts as
			// non-standard; entries never assigned stay null.
			if(me.getSymbolIndex(s)>=me.size())
			{
				fore[i] = getFgColor();
				back[i]= getBgColor();
			}
		}
	}

	protected void setColors()
	{

		// Get the protein alphabet
		Alphabet pro = AlphabetTools.getProteinAlphabet();
		// Get the DNA alphabet
		Alphabet nuc = AlphabetTools.getDnaAlphabet();

		// Create the color arrays
		protFgColors = new Color[pro.sizeFull()];
		protBgColors = new Color[pro.sizeFull()];
		nucFgColors = new Color[nuc.sizeFull()];
		nucBgColors = new Color[nuc.sizeFull()];

		fillColors(pro, protFgColors, protBgColors);
		fillColors(nuc, nucFgColors, nucBgColors);

	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected boolean showForSequence(Sequence s) {
		// True when the sequence and the stored alphabet are both protein or both non-protein.
		return (s.getAlphabetType()==AlphabetTools.PROTEINTYPE)==((alphabet.getType()==AlphabetTools.PROTEINTYPE));
	}



}
