/*
 * Extends the base import parameters with a pairedEndReads boolean in a "Paired read information"
 * group. Two protected hooks let subclasses hide that group or make paired reads the default. The
 * key is added to the shared container in the constructor.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

public class NgsImportParamsPaired extends NgsImportParamsInterpreter
{

	/**
	 * The hook runs while this class's fields are initialized, which is before any subclass field
	 * initializer. An override must therefore not read subclass fields.
	 */
	protected final ParameterGroup pairedReadGroup = getGroupOrHidden(ParameterGroup.childOf(topGroup, "Paired read information"));
			
	/**
	 * The default comes from the isPairedEndTrueByDefault hook, false here, and is evaluated once
	 * during construction.
	 */
	public final BooleanKey pairedEndReads = Keys.newBooleanKey( this, "pairedEndReads" )
		.withOptionKey( "paired-reads" )
		.defaultsTo( isPairedEndTrueByDefault() )
		.labelled("Paired reads")
		.describedAs("Paired-end reads")
		.inGroup( pairedReadGroup) 
		.done();

	


	public NgsImportParamsPaired( AlgoParameters algoParameters )
	{
		this(algoParameters,null);
	}
	
	public NgsImportParamsPaired( AlgoParameters algoParameters, ClcFileFilter fileFilter)
	{
		super( algoParameters, fileFilter);
		keys.addKeys(pairedEndReads);
	}

	@Override
	public String getClassKey()
	{
		return NgsImportParamsPaired.class.getSimpleName();
	}

	protected ParameterGroup getGroupOrHidden(ParameterGroup group)
	{
		return group;
	}
	
	protected boolean isPairedEndTrueByDefault(){
		return false;
	}
	
	

}
