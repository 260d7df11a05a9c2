/*
 * Builds the user-facing text for amino acid tracks. A visitor gives each kind of sequence
 * alteration a label. statusInformation and tooltipText turn a highlight group info into a
 * one-line status or a longer tooltip, using the variant form when a variant is present and the
 * sequence form otherwise. The last two helpers build annotation text for a whole protein
 * sequence.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.AnnotationRendererTools;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AminoAcidRendererTools
{
	/**
	 * Shared by the visitor and by the sequence branch of statusInformation.
	 */
	private static	Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();
	/**
	 * Limit passed to appendAnnotations when a variant's annotations are listed in a tooltip.
	 */
	public static final int MAX_ANNOTATION_VALUES_TO_PRINT = 10;

	public static String getVariantString(AminoAcidVariant aav)
	{
		// Dispatches on the kind of alteration, so each kind gets its own label.
		return (String)aav.getSequenceAlteration().accept( VariantStringVisitor.INSTANCE );
	}


	/**
	 * Kinds that carry symbols list their one-letter names after the label. For example, a
	 * replacement with reference A and alternative V gives "Replacement: A > V". Unknown,
	 * synonymous and frameshift give the label alone.
	 */
	private static class VariantStringVisitor implements AminoAcidSequenceAlterationVisitor<String>
	{
		final static VariantStringVisitor INSTANCE = new VariantStringVisitor();

		@Override
		public String visit(AminoAcidDeletion aminoAcidDeletion)
		{
			return "Deletion: "+new String(proteinAlphabet.getCharNames(aminoAcidDeletion.getDeletedReferenceSymbols()));
		}

		@Override
		public String visit(AminoAcidUnknown aminoAcidUnknown)
		{
			return "Unknown";
		}

		@Override
		public String visit(AminoAcidSynonymous aminoAcidSynonymous)
		{
			return "Synonymous";
		}

		@Override
		public String visit(AminoAcidReplacement aminoAcidReplacement)
		{
			return "Replacement: "+new String(proteinAlphabet.getCharNames(
					aminoAcidReplacement.getReferenceSymbols()))+" > "+
					new String(proteinAlphabet.getCharNames(aminoAcidReplacement.getAlternativeSymbols()));
		}

		@Override
		public String visit(AminoAcidInsertion aminoAcidInsertion)
		{
			return "Insertion: "+new String(proteinAlphabet.getCharNames(aminoAcidInsertion.getInsertedSymbols()));
		}

		@Override
		public String visit(AminoAcidDuplication aminoAcidDuplication)
		{
			return "Duplication: "+new String(proteinAlphabet.getCharNames(aminoAcidDuplication.getDuplicatedSymbols()));
		}

		@Override
		public String visit(AminoAcidFrameshift aminoAcidFrameshift)
		{
			return "Frameshift";
		}

	}

	/**
	 * The variant form names the amino acid in the picked box, then the whole change. The sequence
	 * form gives the long name, the position and the protein id.
	 */
	public static String statusInformation(AminoAcidHighlightGroupInfo v)
	{
		AminoAcidVariant aminoAcidVariant = v.getAminoAcidVariant();
		if(aminoAcidVariant != null)
		{
			Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();
			// The symbol byte of the picked box, not of the whole group.
			byte symbol = v.getThisBox().getSymbol().getSymbol();
			String aaName;
			// 127 marks a deleted amino acid
			if(symbol == 127)
			{
				aaName = "Deletion";
			}
			else
			{
				aaName = proteinAlphabet.getSymbol(symbol).getLongName();
			}
			// The variant is wrapped in a one-element list.
			return aaName +" at amino acid change: "+AminoAcidVariantTools.toUserString(Arrays.asList(aminoAcidVariant));
		}
		else
		{
			AminoAcidSymbolData symbol = v.getThisBox().getSymbol();
			Symbol proteinSymbol = proteinAlphabet.getSymbol(symbol.getSymbol());
			return proteinSymbol.getLongName() + " at position "+symbol.getIndex()+" of protein "+symbol.getProteinId();
		}
	}

	/**
	 * With a variant: a label line, a change line, then annotations with at most 10 values each.
	 * Without one, it is the same as the status text.
	 */
	public static String tooltipText(AminoAcidHighlightGroupInfo v)
	{
		AminoAcidVariant aminoAcidVariant = v.getAminoAcidVariant();
		if(aminoAcidVariant!=null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getVariantString(aminoAcidVariant));
			sb.append(Platform.getLineSeparator());
			sb.append("  Amino acid change: "+AminoAcidVariantTools.toUserString(aminoAcidVariant));
			sb.append(Platform.getLineSeparator());
			AnnotationRendererTools.appendAnnotations(aminoAcidVariant, sb, MAX_ANNOTATION_VALUES_TO_PRINT);
			return sb.toString();
		}
		else
		{
			return statusInformation(v);
		}
	}

	/**
	 * Two fixed entries: the protein id, and the reference residues turned into a string with the
	 * protein alphabet.
	 */
	public static List<ClcKeyValue> getBuiltinAnnotations(AminoAcidSequence seq)
	{
		LinkedList<ClcKeyValue> list = new LinkedList<ClcKeyValue>();
		list.add(new ClcKeyValue("protein_id", seq.getProteinId()));
		list.add(new ClcKeyValue("sequence", AlphabetTools.convertToString(seq.getReference(),AlphabetTools.getProteinAlphabet())));
		return list;
	}

	public static String getAsFeatureTooltipText(AminoAcidSequence seq)
	{
		// A header line, then the built-in entries, then the sequence's own annotations, in that
		// order.
		String tooltipText = "Amino acid transcription\n" +
				FeatureTools.getAnnotationText(getBuiltinAnnotations(seq).iterator()) +
				FeatureTools.getAnnotationText(seq.getAnnotationIterator());
		return tooltipText;
	}

}
