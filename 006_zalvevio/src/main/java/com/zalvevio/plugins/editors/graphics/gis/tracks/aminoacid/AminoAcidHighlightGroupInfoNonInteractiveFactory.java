/*
 * Factory that builds the plain AminoAcidHighlightGroupInfo from its arguments and adds nothing
 * else.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public class AminoAcidHighlightGroupInfoNonInteractiveFactory implements AminoAcidHighlightGroupInfoFactory
{

	@Override
	public AminoAcidHighlightGroupInfo createAminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidVariant aminoAcidVariant, Region region)
	{
		// The variant stays set and the sequence stays null.
		return new AminoAcidHighlightGroupInfo(boxes, thisBox, aminoAcidVariant, region);
	}

	@Override
	public AminoAcidHighlightGroupInfo createAminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidSequence seq, Region region)
	{
		// The sequence stays set and the variant stays null.
		return new AminoAcidHighlightGroupInfo(boxes,thisBox,seq,region);
	}
}
