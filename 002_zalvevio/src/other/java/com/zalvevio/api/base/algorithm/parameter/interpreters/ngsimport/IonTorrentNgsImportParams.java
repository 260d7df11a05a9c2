/*
 * Adds two Ion Torrent options, clipping use and a linker sequence defaulting to the empty string,
 * in their own child group and registers them with the inherited container. It also changes the
 * defaults: setToDefault lets the parent chain reset first and then overrides read orientation and
 * the pair distance bounds.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

/**
 * The parameters which may be used with the algorithm importing binaries from Ion Torrent
 */
public class IonTorrentNgsImportParams extends NgsImportParamsReadOrientation
{
	protected final ParameterGroup ionTorrentGroup = ParameterGroup.childOf(topGroup, "Ion Torrent options");
	public final BooleanKey useClippingInformation = Keys.newBooleanKey(this, "useClippingInformation")
			.withOptionKey("use-clipping-information")//
			.inGroup(ionTorrentGroup)//
			.labelled("Use clipping information")//
			.describedAs("Use clipping information")//
			.defaultsTo(true)//
			.done();
	public final StringKey linkerSequence = Keys.newStringKey(this, "linkerSequence")//
			.withOptionKey("linker-sequence")//
			.inGroup(ionTorrentGroup)//
			.labelled("Ion Torrent linker sequence")//
			.describedAs("Ion Torrent linker sequence")//
			.defaultsTo("")//
			.done();

	public IonTorrentNgsImportParams(AlgoParameters algoParameters)
	{
		super(algoParameters);
		keys.addKeys(useClippingInformation, linkerSequence);
	}

	@Override
	public void setToDefault()
	{
		// The parent reset runs first so the three puts below are applied last; reversing the
		// order would let the reset overwrite them.
		super.setToDefault();
		// Defaults become forward-reverse pairs with a distance range of 100 to 500.
		this.readOrientation.put(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE);
		this.maxDistance.put(500);
		this.minDistance.put(100);
	}

	@Override
	public String getClassKey()
	{
		return "IonTorrentNgsImportParams";
	}

}
