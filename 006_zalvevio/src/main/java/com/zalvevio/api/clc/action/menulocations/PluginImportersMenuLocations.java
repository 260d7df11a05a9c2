/*
 * Importer menu positions spaced five apart, giving 5, 10 and 15, with room between them.
 */
package com.zalvevio.api.clc.action.menulocations;

public class PluginImportersMenuLocations
{

	
	public static final int GENE_PSEUDOGENE_LOCATION = 5;
	public static final int IMMUNE_REF_LOCATION = GENE_PSEUDOGENE_LOCATION + 5;	
	public static final int KNOWN_FUSION_LOCATION = IMMUNE_REF_LOCATION + 5;	


}
