/*
 * Colors single residues by scheme tables. Position lookups come through a BasicIndexer or
 * straight on a Sequence. An indexer position is mapped to a sequence index and divided by the
 * step. Index -1 stands for a gap. Protein sequences use the protein tables. Other sequences use
 * the nucleotide tables, which complement the symbol on the negative strand. Subclasses fill the
 * tables in setColors. Symbols past the end of a table, or with no table at all, get the matching
 * "other" color.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.Color;

public abstract class AbstractColorSchemeInfoProviderModel extends AbstractInfoProviderModel implements SequenceColorInfoProviderModel {

	private final String name;
	/**
	 * Used only to complement nucleotide symbols on the negative strand, so it must be set before
	 * such lookups.
	 */
	protected Alphabet alphabet;

	/**
	 * Indexed by symbol index. A null array sends every symbol to the "other" color.
	 */
	protected Color[] nucFgColors;
	protected Color nucFgOtherColor = null;
	protected Color[] protFgColors;
	protected Color protFgOtherColor = null;
	protected Color fgGapColor = null;

	protected Color[] nucBgColors;
	protected Color nucBgOtherColor = null;
	protected Color[] protBgColors;
	protected Color protBgOtherColor = null;
	protected Color bgGapColor = null;

	public AbstractColorSchemeInfoProviderModel(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	/**
	 * Subclasses fill the color arrays and the other and gap colors here.
	 */
	protected abstract void setColors();
	
	/**
	 * Subclasses can return false so the indexer lookups give null for a sequence.
	 */
	protected boolean showForSequence(Sequence sequence) {
		return true;
	}

	@Override
	public final Color getFgColor(BasicIndexer data, int sequencePosition, boolean isOnPositiveStrand) {
		Color retCol;
		Sequence s;
		int seqPos;

		s = data.getSequence();
		if (!showForSequence(s))
			return null;
		
		// A negative indexer result is treated as a gap and passed on as -1.
		seqPos = data.getSequencePosition(sequencePosition);
		if (seqPos < 0) {
			retCol = getFgColor(s, -1, isOnPositiveStrand);
		} else {
			// Step-scaled positions are divided down: with step 3, position 7 becomes sequence
			// index 2.
			seqPos = seqPos / data.getStep();
			retCol = getFgColor(s, seqPos, isOnPositiveStrand);
		}
		return retCol;
	}
	
	public final Color getFgColor(Sequence sequence, int sequencePosition) {
		return getFgColor(sequence, sequencePosition, true);
	}

	public final Color getFgColor(Sequence sequence, int sequencePosition, boolean isOnPositiveStrand) {
		byte symIndex;
		Color fg;
		// -1 is the gap sentinel that the color lookups below check for.
		if (sequencePosition < 0)
			symIndex = -1;
		else
			symIndex = sequence.getSymbolIndexAt(sequencePosition);
		// Any alphabet type other than protein takes the nucleotide path.
		if (sequence.getAlphabetType() == AlphabetTools.PROTEINTYPE)
			fg = getProtFgColor(symIndex, isOnPositiveStrand);
		else
			fg = getNucFgColor(symIndex, isOnPositiveStrand);
		return fg;
	}

	@Override
	public Color getBgColor(BasicIndexer data, int sequencePosition, boolean isOnPositiveStrand) {
		Color retCol;
		Sequence s;
		int seqPos;

		s = data.getSequence();
		if (!showForSequence(s))
			return null;
		
		// Same mapping as the foreground path: a negative result is a gap, and others are divided
		// by the step.
		seqPos = data.getSequencePosition(sequencePosition);
		if (seqPos < 0) {
			retCol = getBgColor(s, -1, isOnPositiveStrand);
		} else {
			seqPos = seqPos / data.getStep();
			retCol = getBgColor(s, seqPos, isOnPositiveStrand);
		}
		return retCol;
	}
	
	public Color getBgColor(Sequence sequence, int sequencePosition) {
		return getBgColor(sequence, sequencePosition, true);
	}
	
	public Color getBgColor(Sequence sequence, int sequencePosition, boolean isOnPositiveStrand) {
		byte symIndex;
		Color bg;
		if (sequencePosition < 0)
			symIndex = -1;
		else
			symIndex = sequence.getSymbolIndexAt(sequencePosition);
		if (sequence.getAlphabetType() == AlphabetTools.PROTEINTYPE)
			bg = getProtBgColor(symIndex, isOnPositiveStrand);
		else
			bg = getNucBgColor(symIndex, isOnPositiveStrand);
		return bg;
	}

	private Color getProtFgColor(byte symIndex, boolean positiveStrand) {
		if (symIndex == -1)
			return fgGapColor;
		else if (protFgColors != null && symIndex <protFgColors.length)
			return protFgColors[symIndex];
		else
			return protFgOtherColor;
	}
	
	private Color getProtBgColor(byte symIndex, boolean positiveStrand) {
		if (symIndex == -1)
			return bgGapColor;
		else if (protBgColors != null && symIndex <protBgColors.length)
			return protBgColors[symIndex];
		else
			return protBgOtherColor;
	}

	private Color getNucFgColor(byte symIndex, boolean positiveStrand) {
		if (symIndex == -1)
			return fgGapColor;
		// On the negative strand the symbol is complemented first, so the table is read for the
		// base on the other strand.
		if (!positiveStrand) {
			symIndex = alphabet.getComplement(symIndex);
		}
		if (nucFgColors != null && symIndex < nucFgColors.length)
			return nucFgColors[symIndex];
		else
			return nucFgOtherColor;
	}
	
	private Color getNucBgColor(byte symIndex, boolean positiveStrand) {
		if (symIndex == -1)
			return bgGapColor;
		if (!positiveStrand) {
			symIndex = alphabet.getComplement(symIndex);
		}
		if (nucBgColors != null && symIndex < nucBgColors.length)
			return nucBgColors[symIndex];
		else
			return nucBgOtherColor;
	}
	
}
