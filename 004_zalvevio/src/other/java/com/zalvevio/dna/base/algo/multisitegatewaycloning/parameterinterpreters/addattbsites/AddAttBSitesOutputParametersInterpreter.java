/*
 * Holds a single optional output setting, whether a primer list is created, which defaults to true
 * and sits in the output options group. The getter and setter read and write the key directly, and
 * setToDefault brings it back to true through the container.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class AddAttBSitesOutputParametersInterpreter extends AlgoParametersInterpreter
{

	// ###################Start of the Create primer list###################
	private final BooleanKey keyCreatePrimerList = Keys.newBooleanKey(this, "create-primer-list").withOptionKey("create-primer-list").labelled("Create primer list").describedAs("Create sequence list of primers").optional().defaultsTo(true).inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

	/**
	 * The container is what getKeys, getKeyObjects and setToDefault work on, so any new key must
	 * be added here as well to be reported and reset.
	 */
	private final KeyContainer container = new KeyContainer(keyCreatePrimerList);

	public AddAttBSitesOutputParametersInterpreter(AlgoParameters parameters)
	{
		super(parameters);
	}

	public String getClassKey()
	{
		return "AddAttbSitesOutput";
	}

	public boolean getCreatePrimerList()
	{
		// Returns the stored flag, which is true again after setToDefault.
		return keyCreatePrimerList.get();
	}

	public void setCreatePrimerList(boolean p)
	{
		keyCreatePrimerList.put(p);
	}

	public Set<String> getKeys()
	{
		return container.getKeySet();
	}

	@Override
	public void setToDefault()
	{
		container.setToDefault();
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return container.getKeys();
	}

}
