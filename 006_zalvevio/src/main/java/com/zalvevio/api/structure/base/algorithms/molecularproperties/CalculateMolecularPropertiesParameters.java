/*
 * Holds four on/off choices of which molecular properties to compute, as boolean keys in one
 * labelled group nested under a top-level group. The keys are built in field initializers, which
 * run after the superclass constructor, so they already exist when the constructor gathers them
 * into one container. Reset, the key names, the key objects and history recording all go through
 * that container. The getters expose single keys to callers that read or set one choice.
 */
package com.zalvevio.api.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class CalculateMolecularPropertiesParameters extends AlgoParametersInterpreter
{
	public static final String ID = "calculate_molecular_properties_parameters";

	private final KeyContainer keys;
	private final ParameterGroup topGroup = ParameterGroup.topLevel( "CalculateMolecularPropertiesParameters", "Parameters" );
	private final ParameterGroup propertiesGroup = ParameterGroup.childOf( topGroup, "Molecular Properties" );


	/**
	 * The only key whose default is true, so after a reset just the rule-of-five evaluation is
	 * selected.
	 */
	private final BooleanKey lipinskiRuleOfFive = Keys.newBooleanKey( this, "lipinskiRuleOfFive" )
		.withOptionKey( "lipinski-ruleoffive" )
		.labelled( "Lipinski's rule of five" )
		.describedAs( "Count hydrogen bond donors/acceptors and calculate LogP. Evaluate the number of violations to Lipinski's rule of five." )
		.defaultsTo( true )
		.inGroup( propertiesGroup )
		.done();

	private final BooleanKey logP = Keys.newBooleanKey( this, "logP" )
		.withOptionKey( "logp" ).labelled( "LogP" ).describedAs( "Calculate the partition-coefficient based on the XLOGP3-AA method. LogP is a measure of lipophilicity." )
		.defaultsTo( false ).inGroup( propertiesGroup ).done();

	private final BooleanKey elementCounts = Keys.newBooleanKey( this, "elementCounts" ).withOptionKey( "element-counts" )
		.labelled( "Element counts" )
		.describedAs( "Count the number of H, C, N, O, P, S, and other atoms." ).defaultsTo( false ).inGroup( propertiesGroup ).done();
	private final BooleanKey flexibleBonds = Keys.newBooleanKey( this, "flexibleBonds" ).withOptionKey( "flexible-bonds" )
		.labelled( "Flexible bonds" ).describedAs( "Count the number of flexible bonds." )
		.defaultsTo( false ).inGroup( propertiesGroup ).done();

	public CalculateMolecularPropertiesParameters( final AlgoParameters parameters )
	{
		super( parameters );

		// A key left out here is skipped by setToDefault, getKeys, getKeyObjects and
		// enrichHistoryEntry, which all delegate to this container.
		keys = new KeyContainer( logP, lipinskiRuleOfFive, elementCounts, flexibleBonds );
	}

	public BooleanKey getLipinskiRuleOfFive()
	{
		return lipinskiRuleOfFive;
	}

	public BooleanKey getFlexibleBonds()
	{
		return flexibleBonds;
	}

	public BooleanKey getElementCounts()
	{
		return elementCounts;
	}

	public BooleanKey getLogP()
	{
		return logP;
	}


	/**
	 * Builds a new array on each call, in the container's order: logP, rule of five, element
	 * counts, flexible bonds.
	 */
	public BooleanKey[] getDescriptorGroups()
	{
		BooleanKey[] descriptors = new BooleanKey[4];

		descriptors[0] = logP;
		descriptors[1] = lipinskiRuleOfFive;
		descriptors[2] = elementCounts;
		descriptors[3] = flexibleBonds;

		return descriptors;
	}



	@Override
	public void setToDefault()
	{
		keys.setToDefault();
	}

	/**
	 * Returns the fixed ID string, the same for every instance.
	 */
	public String getClassKey()
	{
		return ID;
	}

	public Set<String> getKeys()
	{
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return keys.getKeys();
	}

	/**
	 * The entry receives exactly the keys grouped in the constructor.
	 */
	public void enrichHistoryEntry( final HistoryEntry entry )
	{
		keys.enrichHistoryEntry( entry );
	}


}
