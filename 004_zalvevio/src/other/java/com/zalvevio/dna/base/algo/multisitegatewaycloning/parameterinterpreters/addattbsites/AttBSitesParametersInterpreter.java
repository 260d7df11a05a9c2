/*
 * Stores the ids of the left and right recombination sites as two mandatory string parameters,
 * defaulting to B1a and B2a. The setters take RecombinationSite objects but keep only each site's
 * key string. The getters hand back those ids, so callers must turn an id into a site themselves.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.RecombinationSite;

import java.util.Collection;
import java.util.Set;

public class AttBSitesParametersInterpreter extends AlgoParametersInterpreter
{

	// The keys used by this class
	private final StringKey keyLeftAttSite = Keys.newStringKey(this, "Left AttB site").withOptionKey("leftattsite").labelled("left att site").describedAs("left att site").defaultsTo("B1a").mandatory().done();
	private final StringKey keyRightAttSite = Keys.newStringKey(this, "Right AttB site").withOptionKey("rightattsite").labelled("id of right att site").describedAs("id of right att site").defaultsTo("B2a").mandatory().done();

	// The key container
	private final KeyContainer container = new KeyContainer(keyLeftAttSite, keyRightAttSite);

	public AttBSitesParametersInterpreter(AlgoParameters parameters)
	{
		super(parameters);
	}

	public void setLeftAttSite(RecombinationSite site)
	{
		// A null site is stored as an empty string, not as the B1a default, so getLeftAttSiteId
		// then returns an empty id.
		keyLeftAttSite.put(site == null ? "" : site.key);
	}

	public void setRightAttSite(RecombinationSite site)
	{
		// A null site is handled as on the left side and gives an empty id, not B2a.
		keyRightAttSite.put(site == null ? "" : site.key);
	}

	public String getLeftAttSiteId()
	{
		return keyLeftAttSite.get();
	}

	public String getRightAttSiteId()
	{
		return keyRightAttSite.get();
	}

	/**
	 * Set default
	 */
	@Override
	public void setToDefault()
	{
		container.setToDefault();
	}

	/**
	 * Handle keys
	 */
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
		return "gatewaycloning.AttBSitesParametersInterpreters3";
	}
}
