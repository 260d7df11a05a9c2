/*
 * Imports GFF3 features in two phases. First, GffReader parses the whole file, using
 * KnownChromosomeFilter to filter chromosomes and ChromosomeInfoAdapter to supply chromosome
 * lengths and circularity. Then the parsed features go to the ChromosomeCallback one chromosome at
 * a time. After the features, lines skipped for unknown chromosomes are replayed to the callback,
 * and the parse problems collected in the ParseResult are posted as status messages. The
 * ParseResult is registered with a TemporaryObjectManager, whose disposeAll runs in the finally
 * block.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**

GFF3 format

1. [mandatory] sequence. Can refer to a sequence ID in the file below, if ##FASTA section exists.
2. [mandatory] source
3. [mandatory] type. SOFA identifiers and terms
4. [mandatory] start (1-based)
5. [mandatory] end (1-based)
6. [mandatory] score. Float or .
7. [mandatory] strand. + or - or . or ?
8. [mandatory] phase for CDS. integer
9. [mandatory] attributes

Attributes: tag=value;... See spec for predefined attributes.

Gene and RNA names can be told apart by the suffixes " (Gene)" and " (RNA)".

*/
public final class Gff3Importer {

    public static final String GENE_SUFFIX = " (Gene)";
    public static final String RNA_SUFFIX = " (RNA)";

    public static void importFeatures(
            File file, ChromosomeCallback callback,
            Activity activity, AlgoMessenger messenger)
            throws IOException, InterruptedException, ChromosomeRangeViolationException, AlgoException {
        KnownChromosomeFilter chromosomeFilter = new KnownChromosomeFilter(callback);
        GffReader.ChromosomeSource chromInfo = new ChromosomeInfoAdapter(callback);
        // Parsing takes 0.8 of the caller's progress and delivery takes 0.2. Within delivery, the
        // chromosome loop takes 0.9, and the remainder is filled by setting write to 1.0 at the
        // end.
        Activity parse = activity.getChildActivity(0.8);
        Activity write = activity.getChildActivity(0.2);
        TemporaryObjectManager manager = new TemporaryObjectManager();
        try {
            ParseResult parseResult = new GffReader(file, chromosomeFilter, chromInfo).parse(parse);
            // Registering the result before any callback runs lets the finally block's disposeAll
            // release it even if a handler or messenger call throws.
            manager.registerCleanupable(parseResult);
            parse.setProgress(1.0);
            activity.setCurrentActivity("Collecting features");
            MapOfCounts skippedCounts = parseResult.getSkippedCounts();
            int chrProgress = 0;
            Activity writeChrom = write.getChildActivity(0.9d);
            int numChroms = parseResult.getChromosomes().size();
            for (String spaceName : parseResult.getChromosomes()) {
                for (Feature feature : parseResult.getFeatures(spaceName)) {
                    callback.handleFeature(spaceName, feature);
                }
                // Progress counts finished chromosomes: with 4 chromosomes it reads 1/4, 2/4, 3/4
                // and 4/4 of the 0.9 share.
                writeChrom.setProgress(++chrProgress, numChroms);
            }
            // Each entry maps a chromosome name to the number of lines skipped for it. The raw
            // casts below expect String keys and Integer values.
            for (Iterator iterator = skippedCounts.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String space = (String) entry.getKey();
                // One entry is built per chromosome and passed unchanged for every skipped line of
                // that chromosome.
                FormatReaderSkippedEntry skippedEntry = new FormatReaderSkippedEntry(
                        null, -1, file.getName(),
                        "Unknown chromosome: " + space, null);
                int count = (Integer) entry.getValue();
                // A count of 3 for chrX yields three skippedLine calls, each carrying "Unknown
                // chromosome: chrX".
                for (int i=0 ; i<count ; i++) {
                    callback.skippedLine(skippedEntry);
                }
            }
            if (parseResult.hasSkippedFastaSequences()) {
                messenger.postStatus("One or more FASTA sequences in the GFF3 file were skipped.");
            }
            reportProblem(messenger,
                    parseResult.getNonIntegerScoreProblem(),
                    "non-integer scores ignored");
            reportProblem(messenger,
                    parseResult.getNonIntegerPhaseProblem(),
                    "non-integer phases ignored");
            reportProblem(messenger,
                    parseResult.getPhaseRangeProblem(),
                    "phases not between 0 and 2 ignored");
            reportProblem(messenger,
                    parseResult.getCdsWithoutPhaseProblem(),
                    "CDS features imported without phase");
            reportProblem(messenger,
                    parseResult.getAttributeNoEqualsProblem(),
                    "attributes with no = sign ignored");
            reportProblem(messenger,
                    parseResult.getAttributeNoTagProblem(),
                    "attributes with no tag ignored");
            reportProblem(messenger,
                    parseResult.getMultipleNameProblem(),
                    "features with multiple name tags or values. All but first name ignored");
            reportProblem(messenger,
                    parseResult.getMultipleCircularProblem(),
                    "features with multiple Is_circular tags or values. All values are ignored");
            reportProblem(messenger,
                    parseResult.getNonBooleanCircularProblem(),
                    "non-boolean Is_circular values ignored");
            write.setProgress(1.0);
            // On the success path the result is disposed here, and the finally call then covers
            // the paths where an exception left it registered.
            manager.disposeCleanupable(parseResult);
        } finally {
            manager.disposeAll();
        }
    }

    public static boolean isGeneName(String type) {
        return GffReader.isGeneName(type);
    }

    public static boolean isRnaName(String type) {
        return GffReader.isRnaName(type);
    }

    /**
     * Turns one problem report into at most one status message, so a file without problems adds no
     * messages.
     */
    private static void reportProblem(
            AlgoMessenger messenger, ParseResult.ProblemReport problem, String description) {
        if (problem.hasProblem()) {
            messenger.postStatus(problem.getCount() + " " + description
                    + ". First occurrence in line " + problem.getFirstLine() + ": " + problem.getExample());
        }
    }

}
