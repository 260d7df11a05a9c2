package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;

import java.util.List;

/**
 * The list of reference for read mapping algorithms.
 */
public interface  References extends Cleanupable, Mapper<Chromosome, SymbolSource>, Iterable<ClcObject> {

    /**
     * Tests if genome annotations are available.
     * @return true, if genome annotations are available, false otherwise.
     */
    boolean definesGenome();

	/**
	 * Returns the genome the reference sequences belongs too.
	 *
	 * @return the genome of the reference sequences.
	 */
	Genome getGenome();

	/**
	 * Return a string description of the size of references.
	 * @return a string description of the size of the references.
	 */
	String getSizeDescription();

	/**
	 * Prepares the map and reads mapper indexes.
	 *
     * @param context the application context.
	 * @param activity to update progress and respect stop requests
	 * @param log to report information to, warning, or errors.
	 * @throws InterruptedException if interrupted.
	 * @throws AlgoException if unable to prepare indexes.
	 */
	void prepareIndexes(ApplicationContext context, Activity activity, MessageHandler log) throws InterruptedException, AlgoException;

	/**
	 * List all reference sequence files.
	 * @return a list of reference sequence files.
	 */
	List<FileUtil.TemporaryFileManager> getReferenceFiles();

	/**
	 * Appends reference and indexes to command line.
	 * @param cmdLine to append reference and indexes to.
	 */
	@SuppressWarnings("AbstractMethodOverridesAbstractMethod")
	void appendTo(ReadMapperCommandLine cmdLine);
}
