/*
 * Registry entry that gives every track type the same default amino acid color model, set to the
 * DEFAULT color mode.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class AminoAcidColorModeModelNonInteractiveRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<AminoAcidColorModeModel>
{
	/**
	 * Shared instance. The constructor is protected, so subclasses can still be created.
	 */
	public final static AminoAcidColorModeModelNonInteractiveRegistryEntry INSTANCE = new AminoAcidColorModeModelNonInteractiveRegistryEntry();

	protected AminoAcidColorModeModelNonInteractiveRegistryEntry()
	{
	}

	@Override
	public AminoAcidColorModeModel createDefaultViewModel(TrackType<?> trackType)
	{
		// A new model on each call; trackType is not read.
		return new DefaultAminoAcidColorModeModel(AminoAcidColorModeModel.ColorMode.DEFAULT);
	}
}
