/*
 * Creates the SeqDbTools for each database family: SwissProtTools, the plain GenbankTools, or
 * PdbStructureTools for structures. Each call builds a new instance bound to the given
 * ApplicationContext.
 */
package com.zalvevio.search;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;

/**
 * Factory class to create SeqDbTools
 *
 */
public class SeqDbToolsFactoryImpl extends SeqDbToolsFactory
{
	public static final int UNOBFUSCATED = 0;
	
	/**
	 * Get the SwissProt tools
	 * @return the SwissProt tools
	 */
	@Override
	public SeqDbTools getSwissProtTools(ApplicationContext context)
	{
		return new SwissProtTools(context);
	}
	
	@Override
	public SeqDbTools getGenBankTools(ApplicationContext context) 
	{
		return new GenbankTools(context);
	}

	@Override
	public SeqDbTools getGenBankStructureTools(ApplicationContext context) 
	{
		// Structure searches reuse the GenBank search flow, and the subclass replaces only summary
		// parsing and entry download.
		return new PdbStructureTools(context);
	}
		
}
