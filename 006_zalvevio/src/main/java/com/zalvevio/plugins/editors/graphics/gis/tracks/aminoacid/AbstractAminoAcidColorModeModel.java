/*
 * Picks the fill and text colors for one amino acid symbol byte, using the mode that a subclass
 * returns from colorMode(). Fill colors in the group, polarity and rasmol modes come from per-mode
 * tables in the protein alphabet's "color" annotation. The gray mode uses fixed colors. The text
 * color is then derived from the fill color's brightness, so it stays readable on any mode.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.awt.Color;

public abstract class AbstractAminoAcidColorModeModel extends AbstractTrackSessionViewModel implements AminoAcidColorModeModel
{

	/**
	 * Light gray for the gray mode; not the same as Color.GRAY (128,128,128), which marks deleted
	 * symbols or symbols with no color entry.
	 */
	private final static Color GRAY = new Color(230, 230, 230);
	private final static Alphabet PROTEIN_ALPHABET = AlphabetTools.getProteinAlphabet();


	@Override
	public final String getId()
	{
		return "AminoAcidColorModeModel";
	}


	@Override
	public Properties getProperties()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public EffectOfChange getEffectOfChange(Property<?> property)
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Color getColor(byte symbol)
	{
		// 127 marks a deleted amino acid
		if (symbol == 127 )
		{
			return Color.GRAY;
		}
		// Looked up for every symbol, but only the gray branch reads it.
		Symbol proteinSymbol = PROTEIN_ALPHABET.getSymbol(symbol);
		// Holds one color table per mode, each indexed by the symbol byte.
		ArrayAnnotationData colorData = (ArrayAnnotationData)PROTEIN_ALPHABET.getAnnotation("color");
		switch (colorMode())
		{
			case GROUP:
				// A symbol without an entry in the table falls back to Color.GRAY; the polarity
				// and rasmol branches below do the same.
				Color color = (Color)colorData.getAnnotation("group", symbol);
				if(color==null)
				{
					return Color.GRAY;
				}
				return color;
			case POLARITY:
				 color = (Color)colorData.getAnnotation("polarity", symbol);
				 if(color==null)
				 {
					 return Color.GRAY;
				 }
				 return color;
			case RASMOL:
				 color = (Color)colorData.getAnnotation("rasmol", symbol);
				 if(color==null)
				 {
					 return Color.GRAY;
				 }
				 return color;
			// The gray mode, and any mode not listed above: the '*' symbol is drawn white and
			// every other symbol light gray.
			case GRAY:
			default:
				if ( proteinSymbol.getCharName() == '*')
				{
					return Color.WHITE;
				}
				return GRAY;
		}
	}


	@Override
	public Color getStartTextColor(byte symbol)
	{
		// Ignores the symbol: green in the colored modes, and a darker green on the light gray
		// background.
		switch (colorMode())
		{
			case GROUP:
			case POLARITY:
			case RASMOL:
				return Color.GREEN;
			case GRAY:
			default:
				return Color.GREEN.darker();
		}
	}


	@Override
	public Color getTextColor(byte symbol)
	{
		Color color = getColor(symbol);
		// Integer mean of the three channels. Color.GRAY gives 384/3 = 128, which is not below
		// 110, so the text is black. Pure blue (0,0,255) gives 85, so the text is white.
		if( (color.getBlue() + color.getRed() + color.getGreen()) / 3 < 110)
		{
			return Color.WHITE;
		}
		else
		{
			return Color.BLACK;
		}
	}
}
