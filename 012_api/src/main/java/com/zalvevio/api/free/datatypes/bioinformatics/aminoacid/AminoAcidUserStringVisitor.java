/*
 * Builds short text labels for amino acid changes, with one visit method per alteration kind. Each
 * method reads the alteration's reference and alternative symbol bytes and its start, adds
 * ADD_TO_AAPOS to get the printed position, and turns every symbol byte into a name through
 * shortAaName. A visitor holds only the immutable one-letter/three-letter choice, so a single
 * instance can serve any number of alterations. Whenever the first affected name and position read
 * "Met1", the label is cut short to "Met1?".
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

/**
 * The AminoAcidUserStringVisitor is responsible for building a nice String representation of an AminoAcidSequenceAlteration.
 */
public class AminoAcidUserStringVisitor implements AminoAcidSequenceAlterationVisitor<String> {
	
	private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();
	public static final String UNKNOWN = "?";
	public static final String SAME = "=";
	/**
	 * Added to an alteration's start to get the first position shown in the label; the end
	 * positions below are derived from the same start.
	 */
	private static final int ADD_TO_AAPOS = 1;
	private final boolean useOneLetterCodon;

	/**
	 * Create a new AminoAcidUserStringVisitor that uses 3 letter amino acid codes.
	 */
	public AminoAcidUserStringVisitor() {
		this(false);
	}
	
	/**
	 * Create a new AminoAcidUserStringVisitor
	 * @param useOneLetterCodon true if shortened 1 letter codon representation should be used, false if default 3 letter codon codea should be used
	 */
	public AminoAcidUserStringVisitor(boolean useOneLetterCodon) {
		super();
		this.useOneLetterCodon = useOneLetterCodon;
	}

	@Override
	public String visit(AminoAcidDeletion aminoAcidDeletion) {
		byte[] aaOld = aminoAcidDeletion.getDeletedReferenceSymbols();
		int aaPos = aminoAcidDeletion.getStart();
		String prefix;
		// The check below compares against the three-letter form, so it matches only when
		// useOneLetterCodon is false.
		String firstDeleted = shortAaName(aaOld[0]) + (aaPos+ADD_TO_AAPOS);
		if("Met1".equals(firstDeleted)) {
			return "Met1" + UNKNOWN;
		}
		if(aaOld.length == 1) {
			prefix = firstDeleted;
		} else {
			// The last deleted position is start + length, which equals the first shown position +
			// length - 1. For example, start 4 with three deleted residues Ala..Gly gives
			// "Ala5_Gly7del".
			prefix = firstDeleted + "_" + shortAaName(aaOld[aaOld.length-1]) + (aaPos+aaOld.length);
		}
		return prefix + "del";
	}

	@Override
	public String visit(AminoAcidUnknown aminoAcidUnknown) {
		return UNKNOWN;
	}

	@Override
	public String visit(AminoAcidSynonymous aminoAcidSynonymous) {
		return SAME;
	}

	@Override
	public String visit(AminoAcidReplacement aminoAcidReplacement) {
		byte[] aaNew = aminoAcidReplacement.getAlternativeSymbols();
		byte[] aaOld = aminoAcidReplacement.getReferenceSymbols();
		int aaPos = aminoAcidReplacement.getStart();
		String prefix;
		String firstDeleted = shortAaName(aaOld[0]) + (aaPos+ADD_TO_AAPOS);
		if("Met1".equals(firstDeleted)) {
			return "Met1" + UNKNOWN;
		}
		// A one-for-one swap gets the compact form, such as "Ala5Val". Anything else falls through
		// to the "delins" form, which lists every alternative residue.
		if(aaOld.length == 1 && aaNew.length == 1) {
			return firstDeleted + shortAaName(aaNew[0]);
		}
		if(aaOld.length == 1) {
			prefix = firstDeleted;
		} else {
			prefix = firstDeleted + "_" + shortAaName(aaOld[aaOld.length-1]) + (aaPos+aaOld.length);
		}
		StringBuilder insertion = new StringBuilder();
		for(byte b: aaNew) {
			insertion.append(shortAaName(b));
		}
		return prefix + "delins" + insertion;
	}

	@Override
	public String visit(AminoAcidInsertion aminoAcidInsertion) {
		byte[] aaNew = aminoAcidInsertion.getInsertedSymbols();
		int aaPos = aminoAcidInsertion.getStart();
		String beforeInsert = shortAaName(aminoAcidInsertion.getLastReferenceSymbolBeforeInsertion()) + (aaPos+ADD_TO_AAPOS);
		// The insertion lies between the two reference residues shown at start+1 and start+2, for
		// example "Lys3_Leu4insGly" for start 2.
		String afterInsert = shortAaName(aminoAcidInsertion.getFirstReferenceSymbolAfterInsertion()) + (aaPos+ADD_TO_AAPOS+ADD_TO_AAPOS);
		StringBuilder insertion = new StringBuilder();
		for(byte b: aaNew) {
			insertion.append(shortAaName(b));
		}
		return beforeInsert + "_" + afterInsert + "ins" + insertion;
	}

	@Override
	public String visit(AminoAcidDuplication aminoAcidDuplication) {
		byte[] aaNew = aminoAcidDuplication.getDuplicatedSymbols();
		int firstAaRefPosition = aminoAcidDuplication.getFirstRefAaPosition();
		byte firstDuplicated = aaNew[0];
		int firstDuplicatedPos = firstAaRefPosition + ADD_TO_AAPOS;
		byte lastDuplicated = aaNew[aaNew.length-1];
		int repeatCount = aminoAcidDuplication.getRepeatCount();
		// The duplicated symbols hold repeatCount copies of the reference stretch, so dividing
		// gives the stretch length. For example, 6 symbols with repeatCount 2 give length 3; with
		// firstAaRefPosition 9 the label becomes "X10_Y12[3]". A repeat count of zero makes this
		// division throw.
		int lengthInReference = aaNew.length/repeatCount;
		int lastDuplicatedPos = firstAaRefPosition + ADD_TO_AAPOS + lengthInReference - 1; // Subtract 1, because last pos is included in top length
		StringBuilder sb = new StringBuilder();
		if(firstDuplicatedPos != lastDuplicatedPos) {
			String forFirst = shortAaName(firstDuplicated) + firstDuplicatedPos;
			String forLast = shortAaName(lastDuplicated) + lastDuplicatedPos;
			sb.append(forFirst).append("_").append(forLast);
		} else {
			sb.append(shortAaName(firstDuplicated)).append(firstDuplicatedPos);
		}
		// A single repeat is written as "dup". Otherwise the bracket shows the total number of
		// copies.
		if(repeatCount != 1) {
			sb.append("[").append(repeatCount+1).append("]"); // Add one, because you should also get a notation for the duplicated
		} else {
			sb.append("dup");
		}
		return sb.toString();
	}

	@Override
	public String visit(AminoAcidFrameshift aminoAcidFrameshift) {
		int aaPos = aminoAcidFrameshift.getStart();
		String prefix = shortAaName(aminoAcidFrameshift.getLastReferenceSymbolBefore()) + (aaPos+ADD_TO_AAPOS);
		if("Met1".equals(prefix)) {
			return "Met1" + UNKNOWN;
		}
		// Without a known stop position, only "fs" follows the prefix. With one, the label reads
		// like "Arg5Serfs*12".
		if(aminoAcidFrameshift.getPositionOfStop() == null) {
			return prefix + "fs";
		} else {
			return prefix + shortAaName(aminoAcidFrameshift.getFirstSymbolAfter()) + "fs*" + (aminoAcidFrameshift.getPositionOfStop());	// The stop position is used as given, without adding 1
		}
	}

	/**
	 * The stop symbol stays "*" in both naming modes. Every other byte is looked up in the protein
	 * alphabet and shown as either its one-letter name or its short name.
	 */
	private String shortAaName(byte symbolIndex) {
		Symbol symbol = PROTEIN.getSymbol(symbolIndex);
		if(symbol.getCharName()=='*') {
			return "*";
		} else {
			return useOneLetterCodon?Character.toString(symbol.getCharName()):symbol.getShortName();
		}
	}
}
