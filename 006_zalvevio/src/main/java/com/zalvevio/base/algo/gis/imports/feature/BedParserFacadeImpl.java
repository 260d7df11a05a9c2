/*
 * Connects the public BED parsing entry point to the internal BED parser. parse wraps the caller's
 * callback in a delegating callback and runs the parser over the file. The wrapper forwards every
 * callback method unchanged except the circularity check. It answers that one itself by looking up
 * chromosomes in the given genome, and it caches each lookup by name for the life of one parse
 * call.
 */
package com.zalvevio.base.algo.gis.imports.feature;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.base.algo.gis.imports.BedParserFacade;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FeatureParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.base.algo.gis.imports.feature.bed.BedParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BedParserFacadeImpl implements BedParserFacade {

    @Override
    public void parse(File file, FeatureParserCallback callback, Genome genome, Activity activity, AlgoMessenger algoPoster) throws IOException, InterruptedException, ChromosomeRangeViolationException {
        // A new wrapper is built for each call, so the chromosome cache never carries over between
        // files or genomes.
        FeatureParserCallbackInternal internalCallback = new DelegatingFeatureCallback(callback, genome);
        BedParser.parse(file, internalCallback, activity, algoPoster);
    }
    
    private static class DelegatingFeatureCallback implements FeatureParserCallbackInternal {

        final FeatureParserCallback callback;
        final Genome genome;
        /**
         * Holds genome lookups keyed by chromosome name. A null result is stored too, so a name
         * that resolves to nothing is looked up only once.
         */
        final Map<String,Chromosome> name2Chromosome = new HashMap<String,Chromosome>();
        
        public DelegatingFeatureCallback(FeatureParserCallback callback, Genome genome) {
            this.callback = callback;
            this.genome = genome;
        }
        
        /**
         * Forwarded as is, so any range violation raised by the outer callback propagates up to
         * the parser.
         */
        @Override
        public void handleFeature(String sequenceName, Feature feature) throws ChromosomeRangeViolationException {
            callback.handleFeature(sequenceName, feature);
        }

        @Override
        public void skippedLine(FormatReaderSkippedEntry skippedEntry) {
            callback.skippedLine(skippedEntry);
        }

        @Override
        public void log(final String infoMessage) {
            callback.log(infoMessage);
        }

        @Override
        public boolean isKnownChromosome(String chromosomeName) {
            return callback.isKnownChromosome(chromosomeName);
        }

        @Override
        public byte[] getReferenceSymbols(String chromosomeName, int start, int end) throws ChromosomeRangeViolationException {
            return callback.getReferenceSymbols(chromosomeName, start, end);
        }

        @Override
        public Integer getChromosomeLength(String chromosomeName) {
            return callback.getChromosomeLength(chromosomeName);
        }

        /**
         * Unknown chromosomes, where the lookup yields null, are treated as linear.
         */
        @Override
        public boolean isCircular(String chromosomeName) {
            Chromosome chromosome = getChromosome(chromosomeName);
            if ( chromosome == null )
                return false;
            return chromosome.isCircular();
        }

        /**
         * Resolves a name through ImportTools against the genome with the human species setting,
         * once per name. Later calls read the cached entry, null included.
         */
        Chromosome getChromosome(String chromosomeName) {
            if ( !name2Chromosome.containsKey(chromosomeName) )
                name2Chromosome.put(chromosomeName, ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName));
            return name2Chromosome.get(chromosomeName);
        }
    }
}
