/*
 * Exposes two mandatory string parameters, a configuration name and a configuration type, which
 * together pick one GatewayCloningSpec out of ConfigurationRegistry. Both keys take their defaults
 * from the registry's first configuration, which is read once when the object is built.
 * setConfiguration copies a spec's name and type into the keys. getSelectedConfiguration turns
 * them back into a spec through the registry on every call, so the two keys must name a registered
 * pair for the lookup to find one.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.ConfigurationRegistry;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.GatewayCloningSpec;

import java.util.Collection;
import java.util.Set;

public class SelectConfigurationParametersInterpreter extends AlgoParametersInterpreter
{

	/**
	 * Kept so that setToDefault reapplies the same spec the key defaults were taken from, rather
	 * than looking in the registry again.
	 */
	private final GatewayCloningSpec config;
	private final StringKey keyName;
	private final StringKey keyType;
	private final KeyContainer container;

	public SelectConfigurationParametersInterpreter(AlgoParameters parameters)
	{
		super(parameters);
		// The first registered configuration provides the defaults
		config = ConfigurationRegistry.INSTANCE.getConfigurations().get(0);
		keyName = Keys.newStringKey(this, "configuration-name").withOptionKey("name").describedAs("Configuration").labelled("Configuration").mandatory().defaultsTo(config.getName()).done();
		keyType = Keys.newStringKey(this, "configuration-type").withOptionKey("type").describedAs("Configuration type").labelled("Configuration type").mandatory().defaultsTo(config.getType()).done();
		container = new KeyContainer(keyName, keyType);
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return container.getKeys();
	}

	@Override
	public void setToDefault()
	{
		setConfiguration(config);
	}

	public void setConfiguration(GatewayCloningSpec orig)
	{
		keyName.put(orig.getName());
		keyType.put(orig.getType());
	}

	public GatewayCloningSpec getSelectedConfiguration()
	{
		// The registry is asked with the type first and the name second. For example, after
		// setConfiguration(spec) this returns whatever the registry holds for that spec's type and
		// name.
		return ConfigurationRegistry.INSTANCE.getConfiguration(keyType.get(), keyName.get());
	}

	public Set<String> getKeys()
	{
		return container.getKeySet();
	}

	public String getClassKey()
	{
		return "SelectConfigurationParametersInterpreter";
	}
}
