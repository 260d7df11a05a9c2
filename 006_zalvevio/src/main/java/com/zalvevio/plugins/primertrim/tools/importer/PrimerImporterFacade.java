/*
 * Builds a feature track of primer features from a tab-separated file against a given genome.
 * createFeatures reads the file line by line and checks each line's column count against the
 * strategy. The strategy turns the line into a primer pair, the pair's chromosome is resolved, and
 * both primers go into a per-chromosome builder held in an array indexed like the genome.
 * importPrimerFile then turns every slot, filled or empty, into a tracklet and gathers them all
 * into a track named after the file. The strategy's pair counter lives in its instance, so pair
 * ids continue from wherever that instance stopped.
 */
package com.zalvevio.plugins.primertrim.tools.importer;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * A facade with the aim or creating a FeatureTrack. Essentially it allows to import FeatureTracks with primer information.
 *
 *
 */
public class PrimerImporterFacade {

    /**
     * Factory shared by all calls, fetched once when the class is loaded.
     */
    private static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();

    /**
     * Only static method
     */
    private PrimerImporterFacade() {
    }

    /**
     * Reads the primer file and returns a feature track named after the file, with one tracklet per chromosome.
     */
    public static FeatureTrack importPrimerFile(File primerFile, Genome genome, PrimerCreatorStrategy primerStrategy) throws IOException, AlgoException {
        FeatureTrackletBuilder[] builders = createFeatures(primerFile, genome, primerStrategy);

        FeatureTracklet[] tracklets = new FeatureTracklet[builders.length];
        for (int i = 0; i < builders.length; i++) {
            FeatureTrackletBuilder ftlb = builders[i];
            // A chromosome with no primers has no builder yet. An empty builder is made for it, so
            // every chromosome of the genome still gets a tracklet at its own index.
            if (ftlb == null) {
                ftlb = TF.createFeatureTrackletBuilder(genome.chromosome(i));
            }
            tracklets[i] = ftlb.finish();
        }

        // For example, "amplicons.txt" gives the track name "amplicons".
        String trackName = FilenameUtils.getBaseName(primerFile.getName());
        FeatureTrackBuilder ftb = TF.createFeatureTrackBuilder(trackName, genome);
        addTrackletsToBuilder(tracklets, ftb);

        // The set holds "Primer", which is the feature type the strategies shown give to every
        // primer.
        return ftb.finish(CreateSet.of("Primer"));
    }

    /*
     * Adds the tracklets to the builder
     */
    private static void addTrackletsToBuilder(FeatureTracklet[] doneFtls, FeatureTrackBuilder ftb) {
        for (FeatureTracklet featureTracklet : doneFtls) {
            ftb.add(featureTracklet);
        }
    }

    /*
     * Creates a builder and reads data into it
     */
    private static FeatureTrackletBuilder[] createFeatures(File primerFile, Genome genome, PrimerCreatorStrategy primerStrategy) throws IOException, AlgoException {
        // One slot per chromosome, at the same index as genome.chromosome(i). Each slot stays null
        // until a primer falls on that chromosome.
        FeatureTrackletBuilder[] ftlbs = new FeatureTrackletBuilder[genome.size()];

        BufferedReader reader = new BufferedReader(new FileReader(primerFile));
        int lineNumber = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // String.split drops trailing empty strings, so a line that ends in empty columns
                // counts fewer tokens than its tabs suggest.
                String[] tokens = line.split("\t");
                if (emptyLine(tokens)) {
                    continue;
                }

                // Example: with a minimum of 7 and no extras allowed, a 6-column line fails here
                // and an 8-column line fails at the next check. lineNumber also counts skipped
                // blank lines, so it matches the line in the file.
                if (tokens.length < primerStrategy.getMinimumColumnCount()) {
                    throw new AlgoException("Not enough columns on line number " + lineNumber + ": " + line);
                }
                
                if (tokens.length > primerStrategy.getMinimumColumnCount() && !primerStrategy.allowExtraColumns()) {
                    throw new AlgoException("There are extra columns, which could indicate a problem, on line number " + lineNumber + ": " + line);
                }

                PrimerPair primerPair = primerStrategy.getPrimerPair(tokens);
                int findChrIndex = findChrIndex(primerPair.getChrName(), genome);

                FeatureTrackletBuilder ftl = ftlbs[findChrIndex];
                if (ftl == null) {
                    // Resolves the name again to get the Chromosome object for the new builder.
                    // findChrIndex above has already thrown if the name is unknown.
                    ftl = TF.createFeatureTrackletBuilder(findChrMatchingName(primerPair.getChrName(), genome));
                    ftlbs[findChrIndex] = ftl;
                }
                // For each pair, the forward primer is added before the reverse one, in file
                // order.
                ftl.add(primerPair.getForwardPrimer());
                ftl.add(primerPair.getReversePrimer());
            }
        } finally {
            // Closes the file whether reading ends normally or through an exception.
            reader.close();
        }

        return ftlbs;
    }

    /*
     * Ignore empty lines.
     */
    private static boolean emptyLine(String[] tokens) {
        // Only a line with no tab and nothing but whitespace counts as empty. A line made of tabs
        // alone is not skipped here.
        return tokens.length == 1 && tokens[0].trim().length() == 0;
    }

    /*
     * Finds the chromosome in the chosen reference genome matching the given name, or throws an error if none matches.
     */
    private static Chromosome findChrMatchingName(String name, Genome genome) throws AlgoException {
        Chromosome chr;
        // The lookup always uses the human species setting, whatever genome is passed in.
        chr = ImportTools.getChromosome(genome, Species.HUMAN, name);
        if (chr != null) {
            return chr;
        }
        throw new AlgoException("Unable to locate chromosome " + name + " in the reference genome");
    }

    /*
     * Finds the chromosome index or throws an error if it cannot be found.
     */
    private static int findChrIndex(String name, Genome genome) throws AlgoException {

        Chromosome chr = findChrMatchingName(name, genome);

        // Index of the matched chromosome within the genome, used to pick the builder slot.
        return genome.indexOf(chr);
    }

}
