/*
 * Holds the single window-size setting for the GC content track run. It is an optional integer
 * bounded to 1 through 1001, defaulting to 25, and shown in its own parameter group. The key
 * container wraps only that key, both for listing keys and for resetting them to defaults.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class CreateGcContentsGraphTrackParameters extends AlgoParametersInterpreter
{

	/**
	 * A group named "Parameters" is created with one child titled "Window size", and that child
	 * holds the key below.
	 */
	private final ParameterGroup windowSizeGroup = ParameterGroup.singleChildOf("gc-content-group", "Parameters", "Window size");

	public final IntegerKey windowSize = Keys.newIntegerKey(this, "windowSize")
			.withOptionKey("window-size")
			.defaultsTo(25)
			.minMax(1, 1001)
			.labelled("Window size")
			.describedAs("Size of window around central base in which to calculate GC contents. Must be odd.")
			.optional()
			.inGroup(windowSizeGroup)
			.done();

	/**
	 * This field is declared after windowSize so that the key is already initialised when the
	 * container is built.
	 */
	private KeyContainer keys = new KeyContainer(windowSize);

	public CreateGcContentsGraphTrackParameters(AlgoParameters algoParameters)
	{
		super(algoParameters);
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return keys.getKeys();
	}

	public Set<String> getKeys()
	{
		return keys.getKeySet();
	}

	@Override
	public void setToDefault()
	{
		keys.setToDefault();
	}

	public String getClassKey()
	{
		return "CreateGcContentsGraphTrackParameters";
	}

}
