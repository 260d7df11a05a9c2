package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

/**
 * Input to the extract profiles algorithm.
 */
public interface PKSBoundedInput extends Named {
	/**
	 * @return The genome that this input applies to
	 */
	Genome getGenome();
	
	/**
	 * @param chr the chromosome
	 * @return the DoubleSource for the given chromosome.  If chr is not
	 * part of the genome, returns a constant zero data source.
	 */
	DoubleSource getDataSource(Chromosome chr);
}
