package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;
import java.util.List;

/**
 * Provides access to counts for a given sample on a chromosome for a region
 */
public interface CnvSampleCoverageInfo extends Cleanupable {
	
	/**
	 * Get sample case and control baseline coverage - the control coverage is 
	 * scaled to case
	 * 
	 * @param chr chromosome
	 * @param region region
	 * @return coverage
	 * @throws AlgoException exception
	 */
	Pair<double[], double[]> getScaledRegionAndBaseLineCoverage(Chromosome chr, Region region) throws AlgoException;
	
	/**
	 * Signals a new mapping of case sample is coming up.
	 */
	void startingNewMapping();
	
	/**
	 * The mapping info at the given index
	 * @param i index of the mapping
	 * @return the mapping info
	 */
	CnvSampleCoverageInfoTrsIndex.MappingInfo getInfo(int i);
	
	/**
	 * @return The case mapping info
	 */
	CnvSampleCoverageInfoTrsIndex.MappingInfo getCaseMappingInfo();

	/**
	 * Get an iterator for iterating over all the mapping information
	 * @return the iterator
	 */
	public Iterator<CnvSampleCoverageInfoTrsIndex.MappingInfo> getMappingInfoIterator();
	
	/**
	 * @return the total number of sample mappings available
	 */
	int getNumberOfInfos();
	
	/**
	 * sets the coverage scale associated with the case mapping
	 * 
	 * @param f scale
	 */
	void setCaseCoverageScale(double f);
	
	/**
	 * InterruptedException and AlgoException are both checked, so every caller must handle or
	 * declare them.
	 */
	public void buildBaseline(Activity activity) throws InterruptedException, AlgoException;
	
	/**
	 * @return the name of the case sample
	 */
	public String getCaseName();

	public List<CnvSampleCoverageInfoTrsIndex.MappingInfo> getControlMappingInfos();
}
