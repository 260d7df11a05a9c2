/*
 * Describes one highlighted item: the group of symbol boxes drawn together, the box that was
 * picked, and its region. It also holds either an amino acid variant or a whole amino acid
 * sequence, depending on which constructor was used; the other field stays null.
 * AminoAcidRendererTools checks whether the variant is null to decide between variant text and
 * sequence text. Equality and hashing use the boxes, picked box, region and variant.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public class AminoAcidHighlightGroupInfo
{


	private List<AminoAcidSymbolBox> boxes;
	private AminoAcidSymbolBox thisBox;
	/**
	 * Null when the info was built from a sequence.
	 */
	protected AminoAcidVariant aminoAcidVariant;
	private Region region;
	/**
	 * Null when the info was built from a variant. It has no getter, so only subclasses and
	 * package code read it.
	 */
	protected AminoAcidSequence seq;

	/**
	 * Variant form; seq stays null.
	 */
	public AminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidVariant aminoAcidVariant, Region region)
	{
		this.boxes = boxes;
		this.aminoAcidVariant = aminoAcidVariant;
		this.region = region;
		this.thisBox = thisBox;
	}

	/**
	 * Sequence form; aminoAcidVariant stays null.
	 */
	public AminoAcidHighlightGroupInfo(List<AminoAcidSymbolBox> boxes, AminoAcidSymbolBox thisBox, AminoAcidSequence seq, Region region)
	{
		this.boxes = boxes;
		this.region = region;
		this.thisBox = thisBox;
		this.seq = seq;
	}



	public List<AminoAcidSymbolBox> getBoxes()
	{
		return boxes;
	}

	public AminoAcidVariant getAminoAcidVariant()
	{
		return aminoAcidVariant;
	}

	public Region getRegion()
	{
		return region;
	}

	public AminoAcidSymbolBox getThisBox()
	{
		return thisBox;
	}

	/**
	 * Uses the same four fields as equals; seq is not included.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aminoAcidVariant == null) ? 0 : aminoAcidVariant.hashCode());
		result = prime * result + ((boxes == null) ? 0 : boxes.hashCode());
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((thisBox == null) ? 0 : thisBox.hashCode());
		return result;
	}

	/**
	 * Requires the same runtime class, then compares the four fields, treating two nulls as equal.
	 * The boxes are compared element by element through AminoAcidSymbolBox.equals. Because seq is
	 * not compared, two infos built from different sequences but with equal boxes and region are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AminoAcidHighlightGroupInfo other = (AminoAcidHighlightGroupInfo) obj;
		if (aminoAcidVariant == null)
		{
			if (other.aminoAcidVariant != null)
				return false;
		}
		else if (!aminoAcidVariant.equals(other.aminoAcidVariant))
			return false;
		if (boxes == null)
		{
			if (other.boxes != null)
				return false;
		}
		else if (!boxes.equals(other.boxes))
			return false;
		if (region == null)
		{
			if (other.region != null)
				return false;
		}
		else if (!region.equals(other.region))
			return false;
		if (thisBox == null)
		{
			if (other.thisBox != null)
				return false;
		}
		else if (!thisBox.equals(other.thisBox))
			return false;
		return true;
	}
}
