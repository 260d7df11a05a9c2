/*
 * Describes reference sequences for read mapping. They can be iterated as objects, map chromosomes
 * to symbol sources, may define a genome, and support cleanup. In Reads, getReferenceFiles
 * supplies the index files given to the paired-distance facade, and appendTo adds the references
 * to the mapper command line.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;

import java.util.List;

public interface References extends Cleanupable, Mapper<Chromosome, SymbolSource>, Iterable<ClcObject> {
	boolean definesGenome();
	Genome getGenome();
	String getSizeDescription();
	/**
	 * Builds index files, and it may be interrupted or fail with AlgoException.
	 */
	void prepareIndexes(ApplicationContext applicationContext, Activity activity, OutputHandler outputHandler, Algo algo) throws InterruptedException, AlgoException;
	List<FileUtil.TemporaryFileManager> getReferenceFiles();
	void appendTo(ReadMapperCommandLine commandLine);
}
