/*
 * Provides the default match color model for a track through one shared instance. The model is an
 * anonymous class. It takes its read colors from a DefaultMatchColorModel built with the
 * full-color scheme. It takes its symbol colors from a nucleotide color table.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AbstractMatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.awt.Color;

public class MatchColorRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<MatchColorModel>
{
	public static final MatchColorRegistryEntry instance = new MatchColorRegistryEntry();
	/**
	 * This DNA alphabet is shared by every model built here. Symbols are mapped through its
	 * getSynonym before they index the color table.
	 */
	private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

	private MatchColorRegistryEntry()
	{
	}

	@Override
	public MatchColorModel createDefaultViewModel(TrackType<?> trackType)
	{
		return new AbstractMatchColorModel()
		{
			// Each model gets its own color array from NucleotideColors.createDefaultColors,
			// indexed by a symbol's synonym.
			private final Color[] colors = NucleotideColors.createDefaultColors();
			// getColorScheme reads no instance state, so calling it from a field initializer still
			// yields COLOR_FULL.
			private final MatchColorModel defaultModel = new DefaultMatchColorModel(getColorScheme());

			@Override
			public Color getReadColor(MatchColorModel.ReadTypeEnum rte)
			{
				return defaultModel.getReadColor(rte);
			}

			@Override
			public Color getDimReadColor(MatchColorModel.ReadTypeEnum rte)
			{
				return defaultModel.getDimReadColor(rte);
			}

			@Override
			public Color getSymbolColor(Byte symbol)
			{
					// The symbol is mapped to its DNA synonym first, so symbols with the same
					// synonym get the same color.
					return colors[dnaAlphabet.getSynonym(symbol)];
			}

			@Override
			public Color getSemiTransparentSymbolColor(Byte symbol)
			{
					// Uses the same lookup as getSymbolColor, then passes the color through
					// ColorTools.getMoreTransparent.
					return ColorTools.getMoreTransparent(colors[dnaAlphabet.getSynonym(symbol)]);
			}

			private MatchColorModel.ReadRenderingColorSchemeEnum getColorScheme()
			{
				return MatchColorModel.ReadRenderingColorSchemeEnum.COLOR_FULL;
			}
		};
	}

	@Override
	public Widget createBoundWidget(TrackType<?> trackType, MatchColorModel viewModel, BindingManager bindingManager)
	{
		return null;
	}
}
