/*
 * Searches the SRA through NCBI esearch and efetch requests and turns the answers into records,
 * FASTQ imports and metadata tables. search runs an esearch with history and passes the WebEnv,
 * QueryKey and hit count to an SraSearchResult; attachDetails then fetches runinfo rows and native
 * experiment packages for the current page and joins them by experiment accession. The import
 * methods read FASTQ text from a stream into sequence lists under a read group built from the
 * record, report progress, and add a problem message when the imported count differs from the
 * run's spot count. parseRunSpec and formatRunSpec convert between records and a
 * semicolon-separated accession string, while buildMetadataTable merges in BioSample attributes
 * fetched in a second search-and-fetch round. All XML responses are parsed with builders from
 * getDocumentBuilder.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.search.ncbi.NcbiDatabase;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.clc.search.ncbi.NcbiTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.LineReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.genomics.base.sra.search.SraExperiment;
import com.zalvevio.genomics.base.sra.search.SraQueryException;
import com.zalvevio.genomics.base.sra.search.SraRecord;
import com.zalvevio.genomics.base.sra.search.SraRun;
import com.zalvevio.genomics.base.sra.search.SraSearchException;
import com.zalvevio.genomics.base.sra.search.SraSearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities for searching and downloading data from the SRA.
 */
public final class SraDownloader {

    /**
     * Lazily built, configured parser factory shared by all calls; volatile so the double-checked
     * locking in getDocumentBuilder never hands another thread a half-published reference.
     */
    private static volatile DocumentBuilderFactory factory;
    /**
     * Monitor for the second, synchronized check in getDocumentBuilder.
     */
    private static final Object FACTORY_LOCK = new Object();

    /**
     * Result of one FASTQ import: the main list, plus for paired imports an optional list of reads
     * that found no mate.
     */
    static final class ImportResult implements Cleanupable {

        /**
         * Single-read list, or the paired list for a paired import; never null as built by the
         * import methods.
         */
        private final SequenceList first;
        /**
         * Unpaired leftovers of a paired import, or null when there were none or the import was
         * single-ended.
         */
        private final SequenceList second;

        private ImportResult(SequenceList first, SequenceList second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Used by importSingleReads, and by importPairedReads when no read was left unpaired.
         */
        static ImportResult of(SequenceList first) {
            return new ImportResult(first, null);
        }

        /**
         * Used by importPairedReads when the unpaired builder collected at least one read.
         */
        static ImportResult of(SequenceList first, SequenceList second) {
            return new ImportResult(first, second);
        }

        SequenceList getFirst() {
            return first;
        }

        /**
         * Wrapped so callers must handle the single-list case rather than meet a null.
         */
        Optional<SequenceList> getSecond() {
            return Optional.ofNullable(second);
        }

        /**
         * Raises and then lowers the usage count of each held list, skipping the second when it is
         * absent; the net count afterwards is the same as before.
         */
        @Override
        public void cleanup() {
            first.increaseUsage();
            first.decreaseUsage();
            if (second != null) {
                second.increaseUsage();
                second.decreaseUsage();
            }
        }
    }

    /**
     * Search for reads using any query understood by the SRA.
     *
     * @param query   Anything from accession numbers to names of species, or more complex queries.
     * @param retmax  The maximum number of hits to fetch.
     * @param apiNote A descriptive string sent along with the query to the NCBI server.
     * @return The result of the search.
     * @throws SraSearchException If the input is empty or the response cannot be read.
     * @throws SraQueryException If nothing was found.
     * @throws NcbiQueryException If the query to NCBI fails.
     */
    public static SraSearchResult search(String query, int retmax, String apiNote)
            throws SraSearchException, SraQueryException, NcbiQueryException {
        // Rejected before any network call, so an empty query never reaches NCBI.
        if (Null.isEmpty(query)) {
            throw new SraSearchException("No input given.");
        }
        // Allows one retry: the loop body runs at most twice, with retries at 1 and then at 0.
        int retries = 1;
        while (retries >= 0) {
            // Built fresh on each attempt so a retry sends a complete new esearch request;
            // useHistory asks NCBI to keep the hit list on the server so later efetch calls can
            // page through it by WebEnv and QueryKey.
            NcbiQueryBuilder builder = new NcbiQueryBuilder(NcbiTool.ESEARCH, NcbiDatabase.SRA, apiNote)
                                           .useHistory()
                                           .param("term", query);
            try (InputStream response = builder.finish()) {
                // The stream is closed by the try-with-resources whether parsing succeeds, a retry
                // is taken, or an exception leaves the block.
                Document document = getDocumentBuilder().parse(response);
                Node esearchResult = document.getElementsByTagName("eSearchResult").item(0);
                if (esearchResult.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IOException("Response from NCBI does not match expected result");
                }
                Element result = (Element) esearchResult;
                Node webEnvNode = result.getElementsByTagName("WebEnv").item(0);
                Node queryKeyNode = result.getElementsByTagName("QueryKey").item(0);
                Node countNode = result.getElementsByTagName("Count").item(0);
                // All three values are needed to build the result; if any is absent the first
                // attempt logs and retries, and the second logs the whole response and fails.
                if (!Null.notNull(queryKeyNode, webEnvNode, countNode)) {
                    if (retries > 0) {
                        Logger.clcInfo("(SRA Search) Non-standard NCBI response. Retrying.");
                        retries--;
                        // continue still goes through the try-with-resources, so the first
                        // response stream is closed before the new request is sent.
                        continue;
                    } else {
                        Logger.clcError(documentToString(document));
                        // Thrown inside the try, so the catch below turns it into an
                        // SraSearchException carrying this message.
                        throw new IOException(
                                "NCBI Server returned non-standard result - please try again");
                    }
                }
                String queryKey = queryKeyNode.getTextContent();
                String webEnv = webEnvNode.getTextContent();
                String countString = countNode.getTextContent();
                // A count of zero throws SraQueryException, which the catch below does not
                // intercept, so callers see it as its own type.
                if (Long.parseLong(countString) < 1) {
                    throw new SraQueryException("No results found.");
                } else {
                    // The page size passed on is retmax, so each later efetch page holds at most
                    // retmax entries; the total hit count comes from Count.
                    SraSearchResult searchResult = new SraSearchResult(webEnv, queryKey, retmax,
                                                                          Long.parseLong(countString), apiNote);
                    // Called before returning so the caller gets a result that has already been
                    // initialized.
                    searchResult.initialize();
                    return searchResult;
                }
            } catch (IOException | SAXException e) {
                // Parser and network errors, including the non-standard-response IOException
                // thrown above, all surface as SraSearchException with the original as cause.
                throw new SraSearchException(e.getMessage(), e);
            }
        }
        // Ultra-defensive programming. If there are problems producing the SraSearchResult object
        // things will have thrown exceptions.
        throw new SraSearchException("NCBI Server returned non-standard result");
    }

    /**
     * Attach details to a list of SRA accession numbers. This is most useful for getting more
     * information about the records for display to the user.
     *
     * @param result The result of a search to get more details about.
     * @param apiNote A descriptive string sent along with the queries to the NCBI server.
     * @throws SraSearchException If the responses cannot be read.
     * @throws NcbiQueryException If a query to NCBI fails.
     */
    public static final void attachDetails(SraSearchResult result, String apiNote) throws SraSearchException, NcbiQueryException {
        // Both fetches use the page window and history keys of the same result, so runs and
        // experiments describe the same slice of hits.
        try {
            List<SraRun> runs = fetchRunInfo(result, apiNote);
            Map<String, SraExperiment> experiments = fetchExperiments(result, apiNote);
            List<SraRecord> records = new ArrayList<>();
            for (SraRun run : runs) {
                // Records follow the order of the runinfo rows; a run whose experiment accession
                // has no entry in the map gets a null experiment.
                records.add(new SraRecord(experiments.get(run.getExperimentAccession()), run));
            }
            result.setRecords(records);
        } catch (IOException e) {
            // Only the message is kept here, without the underlying exception as cause.
            throw new SraSearchException(e.getMessage());
        }
    }

    private static final List<SraRun> fetchRunInfo(SraSearchResult result, String apiNote) throws IOException, SraSearchException, NcbiQueryException {
        // retstart is page times page size, so page 2 with a page size of 20 asks for hits from
        // index 40 to 59.
        NcbiQueryBuilder builder = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.SRA, apiNote)
                                       .param("rettype", "runinfo")
                                       .param("retmax", result.getPageSize())
                                       .param("retstart", result.getPage() * result.getPageSize())
                                       .param("query_key", result.getQueryKey())
                                       .param("WebEnv", result.getWebEnv());
        try (InputStream response = builder.finish()) {
            Document document = getDocumentBuilder().parse(response);
            // Runs before any rows are read, so an NCBI error document becomes an
            // SraSearchException instead of an empty run list.
            checkForErrors(document);
            NodeList rows = document.getElementsByTagName("Row");
            List<SraRun> runs = new ArrayList<>();
            for (int i = 0; i < rows.getLength(); i++) {
                // Each Row element of the runinfo response becomes one SraRun, in document order.
                runs.add(SraRun.fromElement((Element) rows.item(i)));
            }
            response.close();
            return runs;
        } catch (SAXException e) {
            throw new SraSearchException(e);
        }
    }

    /**
     * Same window and history keys as fetchRunInfo, but rettype native returns EXPERIMENT_PACKAGE
     * elements instead of runinfo rows.
     */
    private static final Map<String, SraExperiment> fetchExperiments(SraSearchResult result, String apiNote) throws IOException, SraSearchException, NcbiQueryException {
        NcbiQueryBuilder builder = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.SRA, apiNote)
                                       .param("rettype", "native")
                                       .param("retmax", result.getPageSize())
                                       .param("retstart", result.getPage() * result.getPageSize())
                                       .param("query_key", result.getQueryKey())
                                       .param("WebEnv", result.getWebEnv());
        try (InputStream response = builder.finish()) {
            Document document = getDocumentBuilder().parse(response);
            checkForErrors(document);
            NodeList nodes = document.getElementsByTagName("EXPERIMENT_PACKAGE");
            Map<String, SraExperiment> experiments = new HashMap<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                SraExperiment experiment = SraExperiment.fromElement((Element) nodes.item(i));
                // Keyed by experiment accession so attachDetails can look up the experiment of
                // each run; a repeated accession keeps the later package.
                experiments.put(experiment.getAccession(), experiment);
            }
            return experiments;
        } catch (SAXException e) {
            throw new SraSearchException(e);
        }
    }

    /**
     * Reads FASTQ records one at a time until the reader yields null, adding each to a builder
     * whose read group carries the record's platform and run accession, then finishes it into a
     * list named after namePrefix.
     */
    static ImportResult importSingleReads(InputStream input, String namePrefix, Activity progress,
                                                 List<String> problems, SraRecord record,
                                                 boolean importFail, boolean ignoreNames)
            throws SraDownloadException {

        // Spot count from the metadata, used both as the progress total and to flag a mismatch
        // once the stream ends.
        long expectedReads = record.getRun().getSpotCount();
        SequenceListBuilder workingBuilder = createSequenceListBuilder(record);

        // The working builder stays registered until it is finished, so if reading throws, the
        // disposeAll in the finally block disposes it.
        TemporaryObjectManager tempMngr = new TemporaryObjectManager();
        tempMngr.registerCleanupable(workingBuilder);
        // Every read is decoded with Sanger quality scores; no other encoding is tried.
        IlluminaNgsImportParams.QualityScoreType scoreType = IlluminaNgsImportParams.QualityScoreType.SANGER;
        // Mutable counter that getSingleSequence updates; it is separate from processed, which
        // counts records.
        SingleLong processedLength = new SingleLong(0L);
        long processed = 0L;
        ImportResult result;
        try (final FastqLineReader br = new FastqLineReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            while (true) {
                // Returns null at the end of input; ignoreNames and importFail are handed straight
                // to the FASTQ reader here.
                BasicSequence sequence = FastQImport.getSingleSequence(br, namePrefix, ignoreNames,
                        importFail, false, scoreType, false, processedLength);
                if (sequence == null) {
                    progress.setProgress(1.0d);
                    // A shortfall or excess is only reported as a problem, never thrown; for
                    // example 999 reads against a spot count of 1000 adds one message.
                    if (processed != expectedReads) {
                        problems.add(String.format("%d spots were imported but %d spots were expected based on the metadata.", processed, expectedReads));
                    }
                    NucleotideSequenceList sequenceList = (NucleotideSequenceList) workingBuilder.finish();
                    // Deregistered after finish so the disposeAll in the finally block leaves the
                    // finished list's builder alone.
                    tempMngr.deregisterCleanupable(workingBuilder);
                    sequenceList.setName(namePrefix);
                    result = ImportResult.of(sequenceList);
                    break;
                }
                workingBuilder.addSequence(sequence);
                processed++;
                // True when processed is one less than a multiple of 65536, e.g. 65535 or 131071,
                // so progress is posted about once every 65536 reads instead of after each read.
                if ((processed & 0xffff) == 0xffff) {
                    progress.setProgress(processed, expectedReads);
                }
            }
        } catch (IOException | ParseException | InterruptedException e) {
            // Read, parse and interrupt failures all become SraDownloadException; the finally
            // block still disposes whatever is registered.
            throw new SraDownloadException(e);
        } finally {
            tempMngr.disposeAll();
        }
        return result;

    }

    /**
     * Builds a fresh builder whose read group has a random UUID id, the experiment's platform and
     * the run accession as sample.
     */
    private static SequenceListBuilder createSequenceListBuilder(SraRecord record) {
        ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        // FASTQ gives no read-group id, so a random UUID keeps the group distinct from any other
        // import.
        readGroupBuilder.setId(UUID.randomUUID().toString());
        readGroupBuilder.setPlatform(record.getExperiment().getPlatform());
        readGroupBuilder.setSample(record.getRun().getAccession());
        ReadGroup readGroup = readGroupBuilder.finish();

        SequenceListBuilder workingBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        workingBuilder.setReadGroup(readGroup);
        return workingBuilder;
    }

    /**
     * Import paired reads from a FASTQ input. Consecutive reads whose names match form a pair;
     * other reads are imported as unpaired reads.
     *
     * @param input Input stream with FASTQ reads.
     * @param namePrefix Prefix to give to individual reads.
     * @param progress Where to post progress.
     * @param problems Any issues found during import.
     * @param record The SRA record containing details about the run.
     * @param importFail Passed on to the FASTQ reader.
     * @param ignoreNames Whether to drop the names of the imported reads.
     * @return What was imported from the input files. Contains either one [paired] sequence list if
     * there were no orphan reads, or a paired sequence list and a sequence list.
     * @throws SraDownloadException If the input cannot be read or parsed, or the import is interrupted.
     */
    static ImportResult importPairedReads(
            InputStream input, String namePrefix, Activity progress, List<String> problems,
            SraRecord record, boolean importFail, boolean ignoreNames) throws SraDownloadException {
        // The run accession is used as the sample name, as createSequenceListBuilder does for the
        // unpaired builder.
        String sampleName = record.getRun().getAccession();
        final IlluminaNgsImportParams.QualityScoreType scoreType = IlluminaNgsImportParams.QualityScoreType.SANGER;

        SingleLong processedFirst = new SingleLong(0L);
        SingleLong processedSecond = new SingleLong(0L);

        ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        // Applied to the platform before it is copied into the read group.
        Null.check(record.getExperiment().getPlatform());
        readGroupBuilder.setPlatform(record.getExperiment().getPlatform());
        readGroupBuilder.setId(UUID.randomUUID().toString()); // fastq doesn't specify ids. must be unique
        readGroupBuilder.setSample(sampleName);
        PairedSequenceListTools.ReadOrientation readOrientation = record.getExperiment().getReadOrientation();
        // UNKNOWN is replaced by FORWARD_REVERSE, so the paired read group always gets a concrete
        // orientation.
        if (readOrientation.equals(PairedSequenceListTools.ReadOrientation.UNKNOWN)) {
            readOrientation = PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE;
        }
        readGroupBuilder.setReadOrientation(readOrientation);
        // Insert distance limits come from the run, where parseRunSpec may have overridden them.
        readGroupBuilder.setMinDistance(record.getRun().getMinDistance());
        readGroupBuilder.setMaxDistance(record.getRun().getMaxDistance());
        ReadGroup readGroup = readGroupBuilder.finish();

        TemporaryObjectManager tempMngr = new TemporaryObjectManager();
        SequenceListBuilder unpairedBuilder = null;

        // Paired reads go to this builder under the read group above; unmatched reads go to
        // unpairedBuilder, which uses a separate read group without orientation or distances.
        SequenceListBuilderByReadGroup pairedBuilder
                = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup("");
        unpairedBuilder = createSequenceListBuilder(record);
        // Both builders stay registered until they are finished, so an exception during reading
        // leaves them to the disposeAll in the finally block.
        tempMngr.registerCleanupable(unpairedBuilder);
        tempMngr.registerCleanupable(pairedBuilder);

        // Counts pairs and unpaired reads alike, one per loop step, and is compared with the spot
        // count at the end.
        long workPairCounter = 0;
        try (final FastqLineReader br = new FastqLineReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            BasicSequence first = null;
            BasicSequence second = null;
            long expectedReads = record.getRun().getSpotCount();

            while (true) {

                // Only empty slots are refilled, so a read carried over from the last step is kept
                // and just one new read is pulled.
                if (first == null) {
                    // Names are always kept while reading because isMatchingPair needs them;
                    // ignoreNames is applied only after a read is placed.
                    first = FastQImport.getSingleSequence(br, namePrefix, false, importFail,
                            false, scoreType, false,
                            processedFirst);
                }
                if (second == null) {
                    second = FastQImport.getSingleSequence(br, namePrefix, false, importFail,
                            false, scoreType, false,
                            processedSecond);
                }
                // Two consecutive reads form a pair only when their names agree in all but the
                // last character, e.g. read/1 and read/2.
                if (first != null && second != null && isMatchingPair(first.getName(), second.getName())) {
                    if (ignoreNames) {
                        first.setName(null);
                        second.setName(null);
                    }
                    pairedBuilder.addPair(readGroup, first, second);
                    // two reads were read in this step
                    first = null;
                    second = null;
                    workPairCounter++;
                } else if (first != null) {
                    if (ignoreNames) {
                        first.setName(null);
                    }
                    unpairedBuilder.addSequence(first);
                    first = second;
                    second = null;
                    // one read was read in this step
                    workPairCounter++;
                } else {
                    // Reached only when first is null after refilling, meaning the reader yielded
                    // no more reads.
                    break;
                }
                // Same 65536-step throttle as in importSingleReads, counted here in pairs plus
                // unpaired reads.
                if ((workPairCounter & 0xffff) == 0xffff) {
                    progress.setProgress(workPairCounter, expectedReads);
                }

            }
            progress.setProgress(1.0d);
            // With 10 pairs and 2 orphans the counter is 12, so a spot count of 10 adds a problem
            // message.
            if (workPairCounter != expectedReads) {
                problems.add(String.format("%d spots were imported but %d spots were expected based on the metadata.", workPairCounter, expectedReads));
            }
            List<?> pairedLists = pairedBuilder.finish();
            SequenceList pairedSequences;
            // When no pair was found, an empty nucleotide list stands in for the paired result so
            // the first list of ImportResult is not null.
            if (pairedLists.isEmpty()) {
                pairedSequences = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
            } else {
                // Only the first list returned by the builder is used.
                pairedSequences = (SequenceList) pairedLists.get(0);
            }
            tempMngr.deregisterCleanupable(pairedBuilder);
            // The unpaired list is returned only when it holds reads; otherwise its builder is
            // disposed at once and the result holds the paired list alone.
            if (unpairedBuilder.getSequenceCount() > 0) {
                NucleotideSequenceList unpaired = (NucleotideSequenceList) unpairedBuilder.finish();
                tempMngr.deregisterCleanupable(unpairedBuilder);
                return ImportResult.of(pairedSequences, unpaired);
            } else {
                tempMngr.disposeCleanupable(unpairedBuilder);
                return ImportResult.of(pairedSequences);
            }
        } catch (IOException | ParseException | InterruptedException e) {
            throw new SraDownloadException(e);
        } finally {
            tempMngr.disposeAll();
        }
    }

    /**
     * Names match when both are non-empty, of equal length and identical except for the last
     * character; two one-character names therefore always match.
     */
    private static boolean isMatchingPair(String nameOne, String nameTwo) {
        if (!StringTools.isNotEmpty(nameOne)) {
            return false;
        }
        if (!StringTools.isNotEmpty(nameTwo)) {
            return false;
        }
        if (nameOne.length() != nameTwo.length()) {
            return false;
        }
        // Compares the first length minus one characters, so "abc1" and "abc2" match while "abc1"
        // and "abd1" do not.
        if (!nameOne.regionMatches(0, nameTwo, 0, nameOne.length() - 1)) {
            return false;
        }
        return true;
    }

    /**
     * Two-letter codes for orientations. FF: Forward-Forward FR: Forward-Reverse RF:
     * Reverse-Forward RR: Reverse-Reverse. Any other orientation gives NA.
     *
     * @param input Orientation to create code for.
     * @return The two-letter abbreviation for the orientation.
     */
    public static final String orientationToString(PairedSequenceListTools.ReadOrientation input) {
        // Input must not be null, since a switch on a null enum throws NullPointerException.
        switch (input) {
            case FORWARD_FORWARD:
                return "FF";
            case FORWARD_REVERSE:
                return "FR";
            case REVERSE_FORWARD:
                return "RF";
            case REVERSE_REVERSE:
                return "RR";
            case UNKNOWN:
            default:
                return "NA";
        }
    }

    /**
     * Create a member of the ReadOrientation enum from one of the two-letter codes. See
     * orientationToString for more details.
     *
     * @param input The two-letter abbreviation for the orientation.
     * @return Orientation
     */
    public static final PairedSequenceListTools.ReadOrientation parseOrientation(String input) {
        // Matching is exact and case-sensitive, so "fr" or "F R" gives UNKNOWN; a null input
        // throws NullPointerException from the string switch.
        switch (input) {
            case "FF":
                return PairedSequenceListTools.ReadOrientation.FORWARD_FORWARD;
            case "FR":
                return PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE;
            case "RF":
                return PairedSequenceListTools.ReadOrientation.REVERSE_FORWARD;
            case "RR":
                return PairedSequenceListTools.ReadOrientation.REVERSE_REVERSE;
            default:
                break;
        }
        return PairedSequenceListTools.ReadOrientation.UNKNOWN;
    }

    /**
     * Parse a structured string of run accessions with optional parameters, search for the runs
     * and apply the given parameters to the matching records.
     *
     * @param input The structured string on the form: 'SRR957924(paired);SRR957925(single);SRR957926'
     * @param apiNote A descriptive string sent along with the query to the NCBI server.
     * @return List of SraRecord representing the input string.
     * @throws IOException If the search fails to read a response.
     * @throws SraSearchException If the search fails.
     * @throws SraQueryException If nothing was found.
     * @throws NcbiQueryException If the query to NCBI fails.
     */
    public static final List<SraRecord> parseRunSpec(String input, String apiNote) throws IOException, SraSearchException, SraQueryException, NcbiQueryException {
        // Each segment is an accession, optionally followed by a parenthesised parameter list;
        // "SRR1(paired,FR,200,400)" yields accession SRR1 and spec "(paired,FR,200,400)".
        List<String> recordSpecs = Arrays.asList(input.split(";"));
        List<String> queryParts = new ArrayList<>();
        // A repeated accession keeps its first position in the map but takes the spec of its later
        // occurrence, while queryParts still holds one entry per segment.
        Map<String, String> accessionToSpec = new LinkedHashMap<>(); // to preserve order
        for (String recordSpec : recordSpecs) {
            int paramLocation = recordSpec.indexOf("(");
            if (paramLocation == -1) {
                accessionToSpec.put(recordSpec, "");
                // [ACCN] limits each term to the accession field; the parts are later joined as
                // "A[ACCN] OR B[ACCN]".
                queryParts.add(recordSpec + "[ACCN]");
            } else {
                String accn = recordSpec.substring(0, paramLocation);
                accessionToSpec.put(accn, recordSpec.substring(paramLocation, recordSpec.length()));
                queryParts.add(accn + "[ACCN]");
            }
        }

        Set<String> accessions = accessionToSpec.keySet();
        String searchString = String.join(" OR ", queryParts);
        // retmax is the number of segments, so one page can hold a hit for each accession asked
        // for.
        SraSearchResult result = search(searchString, queryParts.size(), apiNote);
        // Hits for other accessions, which an accession search can also return, are dropped;
        // records keep the order of the search result, not of the input string.
        List<SraRecord> records = result.getRecords().stream().filter(record -> {
            return accessions.contains(record.getRun().getAccession());
        }).collect(Collectors.toList());


        for (SraRecord record : records) {
            String spec = accessionToSpec.get(record.getRun().getAccession());
            if (!Null.isEmpty(spec)) {
                // The parentheses are stripped and the rest split on commas, so
                // "(paired,FR,200,400)" gives four values in fixed positions.
                String[] params = spec.replace("(", "").replace(")", "").split(",");
                for (int j = 0; j < params.length; j++) {
                    switch (j) {
                        case 0:
                            // Any word other than "paired" marks the run as unpaired, so "single"
                            // and a typo have the same effect.
                            record.getRun().setPaired(params[j].equals("paired"));
                            break;
                        case 1:
                            record.getExperiment().setReadOrientation(parseOrientation(params[j]));
                            break;
                        case 2:
                            // Distances must be plain integers; Integer.parseInt throws
                            // NumberFormatException otherwise.
                            record.getRun().setMinDistance(Integer.parseInt(params[j]));
                            break;
                        case 3:
                            record.getRun().setMaxDistance(Integer.parseInt(params[j]));
                            break;
                        default:
                            // A fifth value or more is a syntax error; fewer values leave the
                            // remaining settings unchanged.
                            throw new IllegalArgumentException("Syntax error in SRA parameter string");
                    }
                }
            }
        }
        return records;
    }

    /**
     * Create a structured representation of the input that can be parsed to reproduce the input.
     *
     * @param list The list of records to create a string from.
     * @return String on the form: 'SRR957924(paired,FR,200,400);SRR957925(single,NA,0,0)'
     */
    public static final String formatRunSpec(List<SraRecord> list) {
        // Always writes all four parameters, so the output fits the four positions parseRunSpec
        // reads.
        StringJoiner joiner = new StringJoiner(";");
        for (int i = 0; i < list.size(); i++) {
            SraRecord record = list.get(i);
            String runInfo = record.getRun().isPaired() ? "paired" : "single";
            // UNKNOWN and any unlisted orientation are written as NA, which parseOrientation reads
            // back as UNKNOWN.
            String order = orientationToString(record.getExperiment().getReadOrientation());
            StringBuilder metaInfo = new StringBuilder();
            metaInfo.append(record.getRun().getAccession())
                    .append('(')
                    .append(runInfo)
                    .append(',')
                    .append(order)
                    .append(',')
                    .append(record.getRun().getMinDistance())
                    .append(',')
                    .append(record.getRun().getMaxDistance())
                    .append(')');
            joiner.add(metaInfo.toString());
        }
        return joiner.toString();
    }

    /**
     * Create a MetadataTableObject from a list of SraRecords.
     */
    public static final MetadataTableObject buildMetadataTable(List<SraRecord> records, String apiNote) throws SraSearchException, NcbiQueryException {
        // The run accession column carries the KEY constraint and is the only constrained column
        // here.
        MetadataColumn accessionColumn = MetadataColumn.newConstrainedInstance("run", "Run Accession",
                                                                               "",
                                                                               MetadataColumnType.STRING,
                                                                               MetadataColumnConstraint.KEY);

        MetadataColumn experimentColumn
                = MetadataColumn.newInstance("experimentAccession", "Experiment Accession",
                                             "", MetadataColumnType.STRING);

        MetadataColumn studyColumn
                = MetadataColumn.newInstance("projectAccession", "Project Accession",
                                             "", MetadataColumnType.STRING);

        MetadataColumn sampleColumn
                = MetadataColumn.newInstance("sampleAccession", "Sample Accession",
                                             "", MetadataColumnType.STRING);

        MetadataColumn submissionColumn
                = MetadataColumn.newInstance("submissionAccession", "Submission Accession",
                "", MetadataColumnType.STRING);

        MetadataColumn bioProjectColumn
                = MetadataColumn.newInstance("bioprojectAccession", "BioProject",
                                             "", MetadataColumnType.STRING);

        MetadataColumn bioSampleColumn
                = MetadataColumn.newInstance("biosampleAccession", "BioSample",
                                             "", MetadataColumnType.STRING);

        MetadataColumn centerColumn
                = MetadataColumn.newInstance("centerName", "Center",
                                             "", MetadataColumnType.STRING);

        MetadataColumn centerProjectColumn
                = MetadataColumn.newInstance("centerProjectName", "Center Project",
                                             "", MetadataColumnType.STRING);

        MetadataColumn captionColumn
                = MetadataColumn.newInstance("designDesc", "Design",
                                             "", MetadataColumnType.STRING);

        MetadataColumn studyTitleColumn
                = MetadataColumn.newInstance("studyTitle", "Study Title",
                                             "", MetadataColumnType.STRING);

        MetadataColumn libNameColumn
                = MetadataColumn.newInstance("libraryName", "Library Name",
                                             "", MetadataColumnType.STRING);
        MetadataColumn libStrategyColumn
                = MetadataColumn.newInstance("libraryStrategy", "Library Strategy",
                                             "", MetadataColumnType.STRING);
        MetadataColumn libSourceColumn
                = MetadataColumn.newInstance("librarySource", "Library Source",
                                             "", MetadataColumnType.STRING);
        MetadataColumn libSelectionColumn
                = MetadataColumn.newInstance("librarySelection", "Library Selection",
                                             "", MetadataColumnType.STRING);
        MetadataColumn scienceNameColumn
                = MetadataColumn.newInstance("scienceName", "Scientific Name",
                                             "", MetadataColumnType.STRING);
        MetadataColumn commonNameColumn
                = MetadataColumn.newInstance("commonName", "Common Name",
                "", MetadataColumnType.STRING);
        MetadataColumn sampleNameColumn
                = MetadataColumn.newInstance("description", "Description",
                "", MetadataColumnType.STRING);

        MetadataColumn instrumentColumn
                = MetadataColumn.newInstance("instrument", "Instrument",
                "", MetadataColumnType.STRING);
        MetadataColumn pubmedColumn
                = MetadataColumn.newInstance("pubmedId", "PubMed",
                "", MetadataColumnType.STRING);

        // BioSample attributes come from a separate query to the BioSample database
        List<String> bioSamples = records.stream().map(r -> {
            return r.getExperiment().getBioSampleAccession();
        }).filter(s -> {
            return !s.equals("");
        }).collect(Collectors.toList());

        // Empty when no record has a BioSample accession, in which case no request is sent.
        Map<String, List<Pair<String, String>>> bioSampleAttributeMap = fetchBioSampleAttributes(bioSamples, apiNote);

        List<MetadataRow> rows = new ArrayList<>();

        // BioSample columns collected across all rows, in the order their attributes first appear.
        List<MetadataColumn> bioSampleColumns = new ArrayList<>();


        for (SraRecord record : records) {
            SraExperiment experiment = record.getExperiment();
            SraRun run = record.getRun();
            MetadataRow.Builder metadataRow
                    = MetadataRow.build()
                          .put(accessionColumn, run.getAccession())
                          .put(experimentColumn, experiment.getAccession())
                          .put(studyColumn, run.getProjectAccession())
                          .put(sampleColumn, run.getSampleAccession())
                          .put(submissionColumn, run.getSubmissionAccession())
                          .put(bioProjectColumn, experiment.getBioProjectAccession())
                          .put(bioSampleColumn, experiment.getBioSampleAccession())
                          .put(centerColumn, experiment.getCenterName())
                          .put(centerProjectColumn, experiment.getCenterProjectName())
                          .put(captionColumn, experiment.getDesignDescription())
                          .put(studyTitleColumn, experiment.getStudyTitle())
                          .put(libNameColumn, experiment.getLibraryName())
                          .put(libStrategyColumn, experiment.getLibraryStrategy())
                          .put(libSourceColumn, experiment.getLibrarySource())
                          .put(libSelectionColumn, experiment.getLibrarySelection())
                          .put(scienceNameColumn, experiment.getScientificName())
                          .put(commonNameColumn, experiment.getCommonName())
                          .put(sampleNameColumn, experiment.getDescription())
                          .put(instrumentColumn, experiment.getInstrument())
                          .put(pubmedColumn, experiment.getPubmedId());

            // Looked up by the experiment's BioSample accession; records with no fetched sample
            // get only the fixed columns.
            List<Pair<String, String>> bioSampleAttributes = bioSampleAttributeMap.get(experiment.getBioSampleAccession());
            if (bioSampleAttributes != null) {
                for (Pair<String, String> bioSampleAttribute : bioSampleAttributes) {
                    // The capitalized attribute name serves both as the display name of a new
                    // column and as the key for finding an existing one.
                    String name = StringTools.capitalizeWords(bioSampleAttribute.left());
                    MetadataColumn column = null;
                    // A column whose name() equals the capitalized attribute name is reused; only
                    // when none matches is a new one created.
                    for (MetadataColumn col : bioSampleColumns) {
                        if (col.name().equals(name)) {
                            column = col;
                            break;
                        }
                    }
                    if (column == null) {
                        // The new column's id is the raw attribute name prefixed with biosample_
                        // and trimmed.
                        column = MetadataColumn.newInstance(StringTools.trim("biosample_" + bioSampleAttribute.left()), name, "", MetadataColumnType.STRING);
                        bioSampleColumns.add(column);
                    }
                    metadataRow.put(column, bioSampleAttribute.right());
                }
            }
            rows.add(metadataRow.done());
        }

        MetadataBridge bridge = MetadataBridge.instance();
        MetadataTableObject table = bridge.createTableObject("SRA MetadataTable");
        List<MetadataColumn> initialColumns
                = CreateList.of(accessionColumn, experimentColumn, studyColumn, sampleColumn,
                                submissionColumn, bioProjectColumn, bioSampleColumn,
                                centerColumn, centerProjectColumn, captionColumn,
                                studyTitleColumn, libNameColumn, libStrategyColumn,
                                libSourceColumn, libSelectionColumn, scienceNameColumn,
                                commonNameColumn, sampleNameColumn, instrumentColumn,
                                pubmedColumn);
        // BioSample columns follow the twenty fixed columns, so the fixed layout stays the same
        // whatever attributes were found.
        initialColumns.addAll(bioSampleColumns);
        bridge.addColumns(table, initialColumns);
        bridge.addRows(table, rows);
        return table;
    }

    /**
     * Returns BioSample attributes as name and value pairs keyed by the accession attribute of
     * each BioSample element; attribute order follows the document.
     */
    private static final Map<String, List<Pair<String, String>>> fetchBioSampleAttributes(List<String> accn, String apiNote) throws SraSearchException, NcbiQueryException {
        Map<String, List<Pair<String, String>>> map = new HashMap<>();
        // An empty accession list returns an empty map without contacting NCBI.
        if (accn.size() == 0) {
            return map;
        }
        NcbiQueryBuilder builder = new NcbiQueryBuilder(NcbiTool.ESEARCH, NcbiDatabase.BIOSAMPLE, apiNote)
                                       .useHistory()
                                       .param("term", accn.stream().toArray(Object[]::new));
        try (InputStream response = builder.finish()) {
            Document searchResult = getDocumentBuilder().parse(response);
            Node queryKeyNode = searchResult.getElementsByTagName("QueryKey").item(0);
            Node webEnvNode = searchResult.getElementsByTagName("WebEnv").item(0);
            // Without both history keys the efetch below cannot be built, so the method fails at
            // this point.
            if (!Null.notNull(queryKeyNode, webEnvNode)) {
                throw new SraSearchException("No valid response from NCBI.");
            }
            String queryKey = queryKeyNode.getTextContent();
            String webEnv = webEnvNode.getTextContent();
            NcbiQueryBuilder fetchBuilder = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.BIOSAMPLE, apiNote)
                                  .param("rettype", "native")
                                  .param("retmax", String.valueOf(accn.size()))
                                  .param("query_key", queryKey)
                                  .param("WebEnv", webEnv);
            try (InputStream fetchInput = fetchBuilder.finish()) {
                Document sampleDocument = getDocumentBuilder().parse(fetchInput);
                NodeList biosampleNodes = sampleDocument.getElementsByTagName("BioSample");
                for (int i = 0; i < biosampleNodes.getLength(); i++) {
                    Element bioSampleElement = (Element) biosampleNodes.item(i);
                    NodeList attributeNodes = bioSampleElement.getElementsByTagName("Attribute");
                    String sraSampleAccn = bioSampleElement.getAttribute("accession");
                    //sampleAccession, attributes
                    List<Pair<String, String>> subMap = new ArrayList<>();
                    for (int j = 0; j < attributeNodes.getLength(); j++) {
                        Element attributeElement = (Element)attributeNodes.item(j);
                        String attributeName = attributeElement.getAttribute("display_name");
                        // getAttribute returns an empty string for a missing attribute, so a blank
                        // display_name falls back to attribute_name with underscores turned into
                        // spaces and each word capitalized.
                        if (attributeName.trim().equals("")) {
                            attributeName = StringTools.capitalizeWords(attributeElement.getAttribute("attribute_name").replaceAll("_", " "));
                        }
                        String attributeText = attributeElement.getTextContent();
                        subMap.add(Pair.of(attributeName, attributeText));
                    }
                    // A repeated sample accession replaces its earlier attribute list.
                    map.put(sraSampleAccn, subMap);
                }
            }
        } catch (SAXException | IOException ex) {
            throw new SraSearchException(ex);
        }
        return map;
    }

    /**
     * Estimate the number of bytes needed for the reads of a run.
     *
     * @return The estimated number of bytes.
     */
    public static final long estimateBytes(boolean isPaired, long reads, int maxLength,
                                           String platform) {
        // A paired run counts two reads per spot, each taken at half of maxLength.
        long sequences = isPaired ? reads * 2 : reads;
        int length = isPaired ? maxLength / 2 : maxLength;
        // Rough FASTQ size: a fixed overhead per read plus its bases, doubled.
        return 2L * (sequences * (45 + length));
    }

    public static final long estimateRunBytes(SraRecord record) {
        return estimateBytes(record.getRun().isPaired(),
                             record.getRun().getSpotCount(),
                             record.getRun().getReadLength(),
                             record.getRun().getAccession());
    }

    /**
     * Returns a new DocumentBuilder on each call, since builders are not meant to be shared
     * between threads, while the configured factory behind them is built only once.
     */
    static final DocumentBuilder getDocumentBuilder() throws SraSearchException {
        try {
            if (factory == null) {
                synchronized (FACTORY_LOCK) {
                    // Second check under the lock, so two threads racing past the first check
                    // build the factory only once.
                    if (factory == null) {
                        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                        builderFactory.setValidating(false);
                        // Turns off namespaces, validation, DTD loading and external entity
                        // resolution; the DTDs and external entities that NCBI responses may name
                        // are never fetched.
                        builderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
                        builderFactory.setFeature("http://xml.org/sax/features/validation", false);
                        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
                        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        builderFactory.setExpandEntityReferences(false);
                        // Published only after every feature is set, so if setFeature throws,
                        // factory stays null and the next call tries the configuration again.
                        factory = builderFactory;
                    }
                }
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            // Fall back to a default builder if the features are not supported
            try {
                // A default factory built afresh on each failing call, with none of the features
                // above applied.
                DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                return fact.newDocumentBuilder();
            } catch(ParserConfigurationException ex2) {
                // Only the message of the second failure is kept.
                throw new SraSearchException(ex2.getMessage());
            }
        }
    }

    /**
     * BufferedReader usable as a LineReader for the FASTQ import.
     */
    private static class FastqLineReader extends BufferedReader implements LineReader {

        public FastqLineReader(Reader in) {
            super(in);
        }

    }

    /**
     * Serializes a response for the error log; a transform failure returns a fixed message instead
     * of throwing, so logging cannot hide the real error.
     */
    private static final String documentToString(Document doc) {
        try {
            StringWriter string = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(string));
            return string.toString();
        } catch (TransformerException e) {
            return "XML could not be transformed";
        }
    }

    /**
     * Checks for any Error element anywhere in the document, and only the text of the first one is
     * included in the exception message.
     */
    private static void checkForErrors(Document document) throws SraSearchException {
        NodeList errors = document.getElementsByTagName("Error");
        if (errors.getLength() > 0) {
            throw new SraSearchException("NCBI encountered an error and responded with: \""
                        + errors.item(0).getTextContent()
                        + "\"\nIf the problem persists for more than 24 hours, please contact "
                        + StringResources.SUPPORT_NAME + ".");
        }
    }

    private SraDownloader() {
        // Not instantiable
    }
}
