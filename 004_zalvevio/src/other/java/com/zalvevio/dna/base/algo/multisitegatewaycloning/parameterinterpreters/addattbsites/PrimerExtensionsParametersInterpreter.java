/*
 * Holds two optional integer parameters, the number of extra nucleotides for the forward primer
 * and for the reverse primer, each defaulting to 20. Getters and setters read and write the keys
 * directly. setToDefault brings both back to 20 through the container.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

/**
 * Parameter interpreter for primer extensions.
 * 
 */
public class PrimerExtensionsParametersInterpreter extends AlgoParametersInterpreter
{

	// The keys.
	private final IntegerKey keyForwardPrimerExtension = Keys.newIntegerKey(this, "fwd").withOptionKey("fwd-primer-ext").labelled("Forward primer extension").describedAs("Number of extra nucleotides in forward primer").optional().defaultsTo(20).minMax(0, null).done();
	/**
	 * minMax(0, null) gives both keys a lower bound of 0 and passes no upper bound.
	 */
	private final IntegerKey keyReversePrimerExtension = Keys.newIntegerKey(this, "rev").withOptionKey("rev-primer-ext").labelled("Reverse primer extension").describedAs("Number of extra nucleotides in reverse primer").optional().defaultsTo(20).minMax(0, null).done();
	// The key container
	private final KeyContainer container = new KeyContainer(keyForwardPrimerExtension, keyReversePrimerExtension);

	public PrimerExtensionsParametersInterpreter(AlgoParameters parameters)
	{
		super(parameters);
	}

	public int getForwardPrimerExtension()
	{
		return keyForwardPrimerExtension.get();
	}

	public int getReversePrimerExtension()
	{
		return keyReversePrimerExtension.get();
	}

	public void setForwardPrimerExtension(int ext)
	{
		keyForwardPrimerExtension.put(ext);
	}

	public void setReversePrimerExtension(int ext)
	{
		keyReversePrimerExtension.put(ext);
	}

	@Override
	public void setToDefault()
	{
		// Resets both extensions to 20 through the container, which is why both keys must be
		// listed in it.
		container.setToDefault();
	}

	public Set<String> getKeys()
	{
		return container.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return container.getKeys();
	}


	public String getClassKey()
	{
		return "AddAttBSitesPrimerExtensions";
	}

}
