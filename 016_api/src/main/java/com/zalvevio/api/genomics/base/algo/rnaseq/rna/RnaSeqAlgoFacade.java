package com.zalvevio.api.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class defines a simple factory for instantiating RnaSeqAlgo's.
 */
public abstract class RnaSeqAlgoFacade {
	
	/**
	 * Built once at class initialization. A failed load leaves it null for good, so getInstance
	 * then always returns null.
	 */
	private final static RnaSeqAlgoFacade INSTANCE = createInstance();

    private static RnaSeqAlgoFacade createInstance() {
        try {
            // The single-argument forName loads through this class's own loader, unlike
            // ReadMappingAlgoFacade, which uses the thread context loader.
            Class<?> cls = Class.forName( "com.zalvevio.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacadeImpl" );
            return (RnaSeqAlgoFacade) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
        	ClcLogger.Core.error( "Problem instantiating 'com.zalvevio.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacadeImpl'", e);
            return null;
        } 
    }
    
	/**
	 * Returns the single instance of the facade.
	 *
	 * @return the singleton facade
	 */
	public static final RnaSeqAlgoFacade getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates and returns an RnaSeqAlgo.
	 *
	 * @param context the current application context.
	 *
	 * @return the RnaSeqAlgo instance.
	 */
	public Algo createRnaSeqAlgo(ApplicationContext context) {
		// With default settings, no chromosomes are indexed separately.
		return createRnaSeqAlgo(context, new RnaSeqSettings());
	}

	/**
	 * Creates and returns an RnaSeqAlgo.
	 *
	 * @param context the current application context.
	 * @param settings advanced settings.
	 *
	 * @return the RnaSeqAlgo instance.
	 */
	public abstract Algo createRnaSeqAlgo(ApplicationContext context, RnaSeqSettings settings);

	/**
	 * Advanced settings for an RnaSeqAlgo.
	 */
	public static class RnaSeqSettings {
		private Set<Chromosome> indexSeparatelyChromosomes;

		public RnaSeqSettings() {
			// Starts as an immutable empty set. indexSeparately replaces it with a copy and never
			// adds to it.
			indexSeparatelyChromosomes = Collections.emptySet();
		}

		/**
		 * Sets the references that are to be indexed separately.
		 * A null or empty collection leaves the current setting unchanged.
		 * @param separateIndexChromosomes the references to index separately
		 */
		public void indexSeparately(Collection<Chromosome> separateIndexChromosomes) {
			// Because null and empty are ignored, the setting can never be reset to empty. It can
			// only be replaced by another non-empty collection.
			if (!Null.isEmpty(separateIndexChromosomes)) {
				indexSeparatelyChromosomes = new HashSet<Chromosome>(separateIndexChromosomes);
			}
		}

		public Collection<Chromosome> getSeparateIndexChromosomes() {
			// Views returned earlier keep showing the old set after indexSeparately replaces the
			// field.
			return Collections.unmodifiableSet(indexSeparatelyChromosomes);
		}
	}
}
