/*
 * Creates highlight group infos, with one overload for the variant form and one for the sequence
 * form.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public interface AminoAcidHighlightGroupInfoFactory
{
	/**
	 * Variant form; the returned info's sequence is null.
	 */
	AminoAcidHighlightGroupInfo createAminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidVariant aminoAcidVariant, Region region);
	AminoAcidHighlightGroupInfo createAminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidSequence seq, Region region);
}
