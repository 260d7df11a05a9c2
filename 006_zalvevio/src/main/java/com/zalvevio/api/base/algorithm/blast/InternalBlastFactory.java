/*
 * Supplies the single BLAST factory that the plugin class loader provides. The instance is looked
 * up by class name once, when this class is initialized, and subclasses build BLAST databases
 * through makeBlastDb.
 */
package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

public abstract class InternalBlastFactory extends BlastFactory {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, InternalBlastFactory.class);

	/**
	 * If loading fails, the error is logged and the instance stays null, so every getInstance call
	 * then returns null.
	 */
	private static final InternalBlastFactory INSTANCE = createInstance();

	private static InternalBlastFactory createInstance() {
		try {
			// The class is loaded with its static initialization run and is built through its
			// no-argument constructor. Only ReflectiveOperationException is caught, so a failed
			// cast is not handled here.
			Class<?> cls = Class.forName("com.zalvevio.plugins.blast.DefaultBlastFactory", true, ApplicationContext.PLUGIN_CLASS_LOADER);
			return (InternalBlastFactory) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Could not initialize 'com.zalvevio.plugins.blast.DefaultBlastFactory'", e);
		}
		return null;
	}

	public static InternalBlastFactory getInstance() {
		return INSTANCE;
	}

	public InternalBlastFactory() {
	}

	public abstract BlastDb makeBlastDb(ApplicationContext applicationContext, File inputFile, File outputFile, boolean isNucleotide, String sourceId, String title, boolean isOverwrite) throws IOException, InterruptedException;
}
