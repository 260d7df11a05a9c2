package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;

/**
 * Utility methods for working with amino acid symbols.
 */
public class AminoAcidSymbolTools {

	/**
	 * Null means the variant defines no symbols, and empty means it defines none on that side;
	 * callers must tell these apart.
	 */
	private static final byte[] NULL_SYMBOLS = null;
	/**
	 * One shared zero-length array; having no elements, it cannot be changed by callers.
	 */
	private static final byte[] EMPTY_SYMBOLS = new byte[0];

	private AminoAcidSymbolTools() {
	}

	/**
	 * Get the reference symbols of the amino acid variant. Returns null if no symbols are defined, and an empty array if symbols are defined as such (insertion/duplication/frameshift).
	 * 
	 * @see AminoAcidVariant#getSequenceAlteration()
	 * @param aav
	 *            amino acid variant
	 * @return symbols
	 */
	public static byte[] getReferenceSymbols(final AminoAcidVariant aav) {
		return (byte[]) aav.getSequenceAlteration().accept(ReferenceSymbolsVisitor.INSTANCE);
	}

	private static class ReferenceSymbolsVisitor implements AminoAcidSequenceAlterationVisitor<byte[]> {

		/**
		 * Stateless, so a single shared instance serves every call.
		 */
		static final ReferenceSymbolsVisitor INSTANCE = new ReferenceSymbolsVisitor();

		public byte[] visit(final AminoAcidDeletion aas) {
			// Returns the variant's own array; it is not copied here.
			return aas.getDeletedReferenceSymbols();
		}

		public byte[] visit(final AminoAcidUnknown aas) {
			// Unknown and synonymous variants define no symbols on either side, so both visitors
			// return null.
			return NULL_SYMBOLS;
		}

		public byte[] visit(final AminoAcidSynonymous aas) {
			return NULL_SYMBOLS;
		}

		public byte[] visit(final AminoAcidReplacement aas) {
			return aas.getReferenceSymbols();
		}

		public byte[] visit(final AminoAcidInsertion aas) {
			// Insertions, duplications and frameshifts have no reference symbols, so they return
			// empty rather than null.
			return EMPTY_SYMBOLS;
		}

		public byte[] visit(final AminoAcidDuplication aas) {
			return EMPTY_SYMBOLS;
		}

		public byte[] visit(final AminoAcidFrameshift aas) {
			return EMPTY_SYMBOLS;
		}
	}

	/**
	 * Get the alternative symbols of the amino acid variant. Returns null if no symbols are defined, and an empty array if symbols are defined as such (deletion/frameshift).
	 * 
	 * @see AminoAcidVariant#getSequenceAlteration()
	 * @param aav
	 *            amino acid variant
	 * @return symbols
	 */
	public static byte[] getAlternativeSymbols(final AminoAcidVariant aav) {
		return (byte[]) aav.getSequenceAlteration().accept(AlternativeSymbolsVisitor.INSTANCE);
	}

	private static class AlternativeSymbolsVisitor implements AminoAcidSequenceAlterationVisitor<byte[]> {

		static final AlternativeSymbolsVisitor INSTANCE = new AlternativeSymbolsVisitor();

		public byte[] visit(final AminoAcidDeletion aas) {
			// A deletion leaves nothing in its place, so the alternative side is empty.
			return EMPTY_SYMBOLS;
		}

		public byte[] visit(final AminoAcidUnknown aas) {
			return NULL_SYMBOLS;
		}

		public byte[] visit(final AminoAcidSynonymous aas) {
			return NULL_SYMBOLS;
		}

		public byte[] visit(final AminoAcidReplacement aas) {
			return aas.getAlternativeSymbols();
		}

		public byte[] visit(final AminoAcidInsertion aas) {
			return aas.getInsertedSymbols();
		}

		public byte[] visit(final AminoAcidDuplication aas) {
			return aas.getDuplicatedSymbols();
		}

		public byte[] visit(final AminoAcidFrameshift aas) {
			// Frameshifts are empty on both sides, never null.
			return EMPTY_SYMBOLS;
		}
	}
}
