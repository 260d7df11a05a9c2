/*
 * Defines the settings for a fold-change graph track run: a mandatory control graph track and an
 * optional logarithm base that defaults to base 2. Each setting is built as a key bound to this
 * interpreter and placed in its own child group under one top-level group. A key container then
 * gathers both keys, and listing keys and resetting to defaults are both handed to that container.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.util.Collection;
import java.util.Set;

public class CreateFoldChangeGraphTrackParameters extends AlgoParametersInterpreter
{

	/**
	 * The label passed to each constant is kept in the public field and is also what toString
	 * returns.
	 */
	public enum LnTypes
	{
		LOG2("Log 2"), LOG10("Log 10"), LN("Natural logarithm");
		public final String name;

		private LnTypes(String name)
		{
			this.name = name;
		}

		/**
		 * Returns the label rather than the constant name, so LOG2 prints as "Log 2" wherever the
		 * enum is shown as text.
		 */
		public String toString()
		{
			return name;
		}

	}

	/**
	 * The two groups below are children of this one, so the control track and the logarithm base
	 * appear under one heading.
	 */
	private final ParameterGroup topGroup = ParameterGroup.topLevel("fold-change-group", "Control Track");
	private final ParameterGroup controlTrackGroup = ParameterGroup.childOf(topGroup, "Select a control track");
	private final ParameterGroup logarithmGroup = ParameterGroup.childOf(topGroup, "Select a logarithm base");

	public final EnumKey<LnTypes> logarithmType = Keys.newEnumKey(this, "lnType", LnTypes.class).withOptionKey("ln-type").defaultsTo(LnTypes.LOG2).labelled("Base of logarithm").describedAs("Select logarithm base").optional().inGroup(logarithmGroup).done();

	public final ClcObjectKey controlTrack = Keys.newTrackKey(new TypeTrackSpec("Control track", GraphTrack.class), this, "control-track").withOptionKey("control-track").labelled("Control graph track").describedAs("Control graph track").mandatory().inGroup(controlTrackGroup).done();

	public CreateFoldChangeGraphTrackParameters(AlgoParameters parameters)
	{
		super(parameters);
	}

	/**
	 * This field must stay below controlTrack and logarithmType, because instance initialisers run
	 * in textual order. If it were moved above them, the container would be built while both keys
	 * are still null.
	 */
	private KeyContainer keys = new KeyContainer(controlTrack, logarithmType);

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
		return "CreateFoldChangeGraphTrackParameters";
	}

}
