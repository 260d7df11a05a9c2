/*
 * Connects to NCBI's SRA and BioSample services and turns SRA FASTQ downloads into sequence lists.
 * A search sends one ESearch request kept in server history and stores the returned WebEnv and
 * QueryKey in an SraSearchQuery. Each page is then filled by two EFetch requests, one for run info
 * and one for experiment XML, joined by experiment and run accession. An import passes a FASTQ
 * stream through forEachSpot, which groups consecutive records into spots of one, two or a custom
 * number of reads, checks read names within a spot, and hands whole spots or leftover orphans to a
 * SpotConsumer that fills sequence list builders. Builders stay registered with a
 * TemporaryObjectManager until finished, so a failed import disposes them, and a spot count that
 * differs from the metadata is added to a problems list rather than thrown.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.genomics.base.algo.ngsimport.LineReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImportSettings;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.genomics.base.sra.search.NoSearchResultsException;
import com.zalvevio.genomics.base.sra.search.SraAvailableReadStructure;
import com.zalvevio.genomics.base.sra.search.SraExperimentObject;
import com.zalvevio.genomics.base.sra.search.SraExperimentRunObject;
import com.zalvevio.genomics.base.sra.search.SraRunInfoObject;
import com.zalvevio.genomics.base.sra.search.SraSearchException;
import com.zalvevio.genomics.base.sra.search.SraSearchQuery;
import com.zalvevio.genomics.base.sra.search.SraSearchResultObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Functions for interacting with NCBI SRA
 */
public final class SraTools {
    /**
     * Format arguments are the count actually written first and the count from the search metadata
     * second, which is the order all three import methods pass them in.
     */
    private static final String UNEXPECTED_NUMBER_OF_READS_ERROR_MESSAGE = "%d spots were imported but %d spots were expected based on the metadata.";
    /**
     * Shared parser factory, built lazily; volatile so that the double-checked locking in
     * createParser publishes a fully configured instance to other threads.
     */
    private static volatile DocumentBuilderFactory factory;
    /**
     * Monitor guarding the one-time construction of factory.
     */
    private static final Object LOCK = new Object();

    /**
     * Search SRA for given query term
     *
     * @param term
     *            <b>(required)</b> query term to search with
     * @param resultsPerPage
     *            defines results fetched per page
     * @param ncbiApiKey
     *            NCBI API key to use in the requests
     * @return SraSearchQuery instance
     * @throws SraSearchException
     * @throws NoSearchResultsException
     * @throws NcbiQueryException
     */
    public static SraSearchQuery search(String term, int resultsPerPage, String ncbiApiKey)
            throws SraSearchException, NoSearchResultsException, NcbiQueryException {
        // A term that Null.isEmpty treats as empty is rejected before any request is sent.
        if (Null.isEmpty(term)) {
            throw new SraSearchException("No input given.");
        }
        // Allows one retry: the first malformed response decrements this to 0 and loops, and a
        // second one throws, so at most two ESearch requests are sent.
        int retry = 1;
        while (retry >= 0) {
            // A new builder is made on every pass because each attempt is a separate request;
            // useHistory asks NCBI to keep the result set on the server so later EFetch calls can
            // page through it by WebEnv and QueryKey.
            final NcbiQueryBuilder sraSearch = new NcbiQueryBuilder(NcbiTool.ESEARCH, NcbiDatabase.SRA, ncbiApiKey)
                    .useHistory().param("term", term);
            // The response stream is closed by try-with-resources whether parsing succeeds or
            // fails.
            try (final InputStream is = sraSearch.finish()) {
                final Document doc = createParser().parse(is);
                // Only the first eSearchResult element is examined.
                final Node node = doc.getElementsByTagName("eSearchResult").item(0);

                // A node that is not an element means the response is not the expected
                // eSearchResult document.
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    throw new IOException("Response from NCBI does not match expected result");
                }
                final Element element = (Element) node;
                final Node queryKeyNode = element.getElementsByTagName("QueryKey").item(0);
                final Node webEnvNode = element.getElementsByTagName("WebEnv").item(0);
                final Node countNode = element.getElementsByTagName("Count").item(0);
                // QueryKey, WebEnv and Count are all needed to build the paging query; if any one
                // is absent the response counts as non-standard and is retried once.
                if (!Null.notNull(queryKeyNode, webEnvNode, countNode)) {
                    if (retry > 0) {
                        Logger.clcInfo("(SRA Search) Non-standard NCBI response. Retrying.");
                        retry--;
                        continue;
                    } else {
                        // On the final failure the whole response is written to the error log so
                        // the content NCBI sent can be inspected.
                        Logger.clcError(documentToString(doc));
                        throw new IOException("NCBI Server returned non-standard result - please try again");
                    }
                }
                final String queryKey = queryKeyNode.getTextContent();
                final String webEnv = webEnvNode.getTextContent();
                final String count = countNode.getTextContent();
                // A count of 0 means the term matched nothing and gets its own exception type, so
                // callers can tell it apart from a failed request; a non-numeric count raises
                // NumberFormatException, which the catch below does not handle.
                if (Long.parseLong(count) < 1) {
                    throw new NoSearchResultsException("No results found.");
                }
                // The query object carries the server-side handles, the page size, the total hit
                // count and the API key used for every later page request.
                final SraSearchQuery sraQuery = new SraSearchQuery(webEnv, queryKey, resultsPerPage,
                        Long.parseLong(count), ncbiApiKey);

                // fetchPage is called once before returning, so the first page is requested as
                // part of the search itself.
                sraQuery.fetchPage();
                return sraQuery;
            } catch (final IOException | SAXException e) {
                // Network and XML parse failures are wrapped with the original exception kept as
                // the cause.
                throw new SraSearchException(e.getMessage(), e);
            }
        }
        throw new SraSearchException("NCBI Server returned non-standard result");
    }

    /**
     * Fetch metadata (for paging) with already existing query
     *
     * @param query
     *            <b>(Required)</b> the SraSearchQuery containing search
     *            information
     * @param ncbiApiKey
     *            NCBI API key to use in the requests
     * @throws SraSearchException
     * @throws NcbiQueryException
     */
    public static final void search(SraSearchQuery query, String ncbiApiKey)
            throws SraSearchException, NcbiQueryException {
        // Both requests below use the same page window, so the run-info rows and the experiment
        // packages describe the same slice of the result set.
        try {
            //First fetch run info
            final List<SraRunInfoObject> runinfoList = efetchRunInfoFromQuery(query, ncbiApiKey);
            //Fetch experiments
            final Map<String, SraExperimentObject> experimentList = efetchExperimentFromQuery(query, ncbiApiKey);
            final List<SraSearchResultObject> data = new ArrayList<>();
            // Run-info rows set the result order; each row is joined to its experiment package by
            // experiment accession and then to the run entry inside that package by run accession.
            for (final SraRunInfoObject srio : runinfoList) {
                final String experimentAccession = srio.getExperimentAccession();
                final SraExperimentObject experiment = experimentList.get(experimentAccession);
                // Rows whose experiment or run is missing from the experiment response are dropped
                // without notice, so a page can hold fewer results than resultsPerPage.
                if (experiment == null) {
                    continue;
                }
                final String runAccession = srio.getRunAccession();
                final SraExperimentRunObject experimentRunObject = experiment.getRunObject(runAccession);
                if (experimentRunObject == null) {
                    continue;
                }
                data.add( new SraSearchResultObject(experiment, srio, experimentRunObject));
            }
            // The whole page is handed to the query in one call, after all joining is done.
            query.addResultData(data);
            return;
        } catch (final IOException e) {
            // Only the message of an I/O failure is kept in the wrapping exception.
            throw new SraSearchException(e.getMessage());
        }
    }

    /**
     * Requests the run-info table for the query's current page: retmax is the page size and
     * retstart is page times page size, so page 2 with 20 results per page asks for entries 40 to
     * 59.
     */
    private static final List<SraRunInfoObject> efetchRunInfoFromQuery(SraSearchQuery query, String ncbiApiKey)
            throws IOException, SraSearchException, NcbiQueryException {
        final NcbiQueryBuilder efetchQuery = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.SRA, ncbiApiKey)
                .param("rettype", "runinfo").param("retmax", query.getResultsPerPage())
                .param("retstart", query.getPage() * query.getResultsPerPage()).param("query_key", query.getQueryKey())
                .param("WebEnv", query.getWebEnvironment());
        // SAX failures are wrapped here; I/O failures propagate to search, which wraps them.
        try (final InputStream runinfoStream = efetchQuery.finish()) {
            return parseRunInfos(runinfoStream);
        } catch (final SAXException e) {
            throw new SraSearchException(e);
        }
    }

    /**
     * Parses an EFetch runinfo response into one SraRunInfoObject per Row element, in document
     * order. Package-private and independent of any request, so any stream holding runinfo XML can
     * be passed in.
     */
    static List<SraRunInfoObject> parseRunInfos(InputStream inputStream)
            throws SraSearchException, SAXException, IOException {

        final InputStream loadFromInputStream;
        // When interception is on, the whole response is buffered so it can be logged and then
        // parsed from the copy, because the original stream can only be read once.
        if (isInterceptXml()) {
            final byte[] bytes = IOUtils.toByteArray(inputStream);
            final String s = new String(bytes);
            Logger.clcInfo(s);
            loadFromInputStream = new ByteArrayInputStream(bytes);
        } else {
            loadFromInputStream = inputStream;
        }
        final Document runinfoDoc = createParser().parse(loadFromInputStream);
        // An Error element anywhere in the response aborts with NCBI's message before any row is
        // read.
        checkErrors(runinfoDoc);

        final NodeList runinfo = runinfoDoc.getElementsByTagName("Row");
        final List<SraRunInfoObject> runinfoList = new ArrayList<>();
        for (int i = 0; i < runinfo.getLength(); i++) {
            // getElementsByTagName returns only element nodes, so the cast to Element holds for
            // every item.
            final SraRunInfoObject runinfoObject = SraRunInfoObject.newInstance((Element) runinfo.item(i));
            runinfoList.add(runinfoObject);
        }
        return runinfoList;
    }

    /**
     * Fetches the same page window as efetchRunInfoFromQuery but without the runinfo rettype, and
     * parses the response as experiment packages.
     */
    private static final Map<String, SraExperimentObject> efetchExperimentFromQuery(SraSearchQuery query,
                                                                                    String ncbiApiKey) throws IOException, SraSearchException, NcbiQueryException {
        final NcbiQueryBuilder efetchQuery = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.SRA, ncbiApiKey)
                .param("retmax", query.getResultsPerPage())
                .param("retstart", query.getPage() * query.getResultsPerPage()).param("query_key", query.getQueryKey())
                .param("WebEnv", query.getWebEnvironment());
        try (final InputStream expStream = efetchQuery.finish()) {
            return parseExperiment(expStream);

        } catch (final SAXException e) {
            throw new SraSearchException(e);
        }
    }

    /**
     * Parses EXPERIMENT_PACKAGE elements into a map keyed by experiment accession; if two packages
     * share an accession, the later one replaces the earlier.
     */
    static Map<String, SraExperimentObject> parseExperiment(InputStream inputStream)
            throws SraSearchException, SAXException, IOException {

        final InputStream loadFromInputStream;
        // Same buffering as in parseRunInfos, done here with an explicit ByteArrayOutputStream
        // copy.
        if (isInterceptXml()) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.copy(inputStream, bos);
            final byte[] bytes = bos.toByteArray();
            final String s = new String(bytes);
            Logger.clcInfo(s);
            loadFromInputStream = new ByteArrayInputStream(bytes);
        } else {
            loadFromInputStream = inputStream;
        }
        final Document experimentDoc = createParser().parse(loadFromInputStream);
        checkErrors(experimentDoc);

        final NodeList exp = experimentDoc.getElementsByTagName("EXPERIMENT_PACKAGE");
        final Map<String, SraExperimentObject> experimentMap = new HashMap<>();
        for (int i = 0; i < exp.getLength(); i++) {
            final SraExperimentObject experimentObject = SraExperimentObject.newInstance((Element) exp.item(i));
            experimentMap.put(experimentObject.getExperimentAccession(), experimentObject);
        }
        return experimentMap;
    }

    /**
     * Imports single-end data: each FASTQ record is one spot and goes straight into one sequence
     * list builder. The returned result owns the finished list, and the input stream is closed by
     * forEachSpot through its line reader.
     */
    static FastqImportResult readSingleFastqFile(InputStream input, String id, Activity process, List<String> problems, SraToDownloadEntry dlEntry, boolean discardQualityScores, boolean discardReadNames) throws SraDownloadException {
        final SraSearchResultObject searchResult = dlEntry.getSearchResult();

        // Tracks each builder created below so that any exception disposes it in the finally
        // block; a builder is deregistered once finish has moved its data into a sequence list.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            final SequenceListBuilder builder = createSingleSequenceListBuilder(dlEntry);
            tom.registerCleanupable(builder);
            // Mutable counter captured by the anonymous consumer, which cannot assign to a local
            // variable.
            final SingleLong spotsWrittenHolder = new SingleLong(0);
            final SpotConsumer consumer = new SpotConsumer() {

                @Override
                public void acceptSpot(BasicSequence[] sequences) {
                    final BasicSequence bs = sequences[0];
                    builder.addSequence(bs);
                    spotsWrittenHolder.n++;
                }

                @Override
                public void acceptOrphan(BasicSequence[] sequences) {
                    // With one read per spot, forEachSpot completes a spot on every record and
                    // never holds a partial spot to flush or compare names in, so orphans cannot
                    // arise here.
                    throw new UnsupportedOperationException("Expected no orphans for single reads");
                }
            };
            // The expected spot count from the search metadata drives both the progress bar and
            // the final count check.
            final long numberOfSpots = searchResult.getSpots();
            forEachSpot(input, 1, id, discardQualityScores, discardReadNames, consumer, numberOfSpots, process);
            final long spotsWritten = spotsWrittenHolder.n;


            // A mismatch, for example 999 spots written against 1000 expected, is only recorded as
            // a problem message; the list is still finished and returned.
            if (spotsWritten != numberOfSpots) {
                problems.add(String.format(UNEXPECTED_NUMBER_OF_READS_ERROR_MESSAGE, spotsWritten, numberOfSpots));
            }

            // Once finish returns, the builder is deregistered so the finally block does not
            // dispose data now held by the list.
            final SequenceList sequenceList = builder.finish();
            // now we own the sequence list
            tom.deregisterCleanupable(builder);
            sequenceList.setName(id);

            return FastqImportResult.of(sequenceList);
        } catch (IOException | ParseException | InterruptedException e) {
            // Checked failures from reading, FASTQ parsing or interruption are all wrapped in the
            // one download exception type.
            throw new SraDownloadException(e);
        } finally {
            // Disposes whatever is still registered: nothing after success, the builder after a
            // failure.
            tom.disposeAll();
        }
    }

    /**
     * Decodes the stream as UTF-8 and wraps it in the LineReader type that FastQImport reads
     * records from.
     */
    private static SraLineReader createSraLineReader(InputStream inputStream) {
        return new SraLineReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    /**
     * Creates a plain builder tagged with a new single-end read group; used for single-end data
     * and for the orphan lists of paired and custom imports.
     */
    private static SequenceListBuilder createSingleSequenceListBuilder(SraToDownloadEntry dlEntry) {
        final ReadGroup readGroup = createSingleReadGroup(dlEntry);
        SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        builder.setReadGroup(readGroup);
        return builder;
    }

    /**
     * Maps UNKNOWN to DEFAULT and returns every other value unchanged, including null, since
     * UNKNOWN.equals(null) is false.
     */
    public static ReadOrientation defaultIfUnknown(ReadOrientation ro) {
        if (ReadOrientation.UNKNOWN.equals(ro)) {
            return ReadOrientation.DEFAULT;
        }
        return ro;
    }

    /**
     * Imports paired data: forEachSpot groups every two consecutive FASTQ records into a pair, and
     * a read left over when names do not match becomes an orphan in a separate list. Pairs and
     * orphans both count towards the spot total compared with the metadata.
     */
    static FastqImportResult readPairedFastqFiles(InputStream input, String id, Activity process, List<String> problems, SraToDownloadEntry dlEntry, boolean discardQualityScores, boolean discardReadNames) throws SraDownloadException {
        // One paired read group is created up front and passed with every pair added below.
        final ReadGroup group = createPairedReadGroup(dlEntry);

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // Builder receiving the read group per pair in addPair; it is created with an empty
            // string argument.
            SequenceListBuilderByReadGroup mainBuilder = FactoryManager.getInstance().getSequenceListFactory()
                    .createBuilderByReadGroup("");
            tom.registerCleanupable(mainBuilder);
            // Orphans get their own builder with a single-end read group.
            final SequenceListBuilder orphanBuilder = createSingleSequenceListBuilder(dlEntry);
            tom.registerCleanupable(orphanBuilder);
            final SingleLong spotsWrittenHolder = new SingleLong(0);

            final SpotConsumer consumer = new SpotConsumer() {

                @Override
                public void acceptSpot(BasicSequence[] sequences) {
                    final BasicSequence bs1 = sequences[0];
                    final BasicSequence bs2 = sequences[1];
                    mainBuilder.addPair(group, bs1, bs2);
                    spotsWrittenHolder.n++;
                }

                @Override
                public void acceptOrphan(BasicSequence[] sequences) {
                    // With two reads per spot a flush holds at least one and at most readsPerSpot
                    // minus one reads, so an orphan array here always has exactly one read.
                    orphanBuilder.addSequence(sequences[0]);
                    // Each orphan flush counts as one spot towards the metadata comparison.
                    spotsWrittenHolder.n++;
                }
            };
            final long numberOfSpots = dlEntry.getSearchResult().getSpots();
            forEachSpot(input, 2, id, discardQualityScores, discardReadNames, consumer, numberOfSpots, process);
            final long spotsWritten = spotsWrittenHolder.n;
            if (spotsWritten != numberOfSpots) {
                problems.add(String.format(UNEXPECTED_NUMBER_OF_READS_ERROR_MESSAGE, spotsWritten, numberOfSpots));
            }
            // finish returns a list of sequence lists; the first is taken, and an empty nucleotide
            // list is used when none was produced.
            final List<SequenceList> sequencesList = mainBuilder.finish();
            final SequenceList sequences;
            if (sequencesList.isEmpty()) {
                sequences = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();
            } else {
                sequences = sequencesList.get(0);
            }

            // now we own the sequence list and it can be cleaned up by the main
            // cleanupable
            tom.deregisterCleanupable(mainBuilder);

            // The orphan list is finished only when it has content, so a result never carries an
            // empty orphan list.
            if (orphanBuilder.getSequenceCount() > 0) {
                final NucleotideSequenceList orphanSequences = (NucleotideSequenceList) orphanBuilder.finish();
                // now we own this as well
                tom.deregisterCleanupable(orphanBuilder);
                return FastqImportResult.of(sequences, orphanSequences);
            } else {
                // we did not create a sequence list from the orphan builder, so
                // we must clean up manually
                tom.disposeCleanupable(orphanBuilder);
                return FastqImportResult.of(sequences);
            }
        } catch (IOException | ParseException | InterruptedException e) {

            throw new SraDownloadException(e);
        } finally {
            // After success both builders are deregistered or already disposed, so this acts only
            // after a failure.
            tom.disposeAll();
        }

    }

    /**
     * Each call gets a fresh random UUID as read group id, so separate imports receive distinct
     * read groups even for the same run.
     */
    private static ReadGroup createSingleReadGroup(SraToDownloadEntry dlEntry) {
        final ReadGroupBuilder rgb = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        final String id = UUID.randomUUID().toString();
        rgb.setId(id);

        final SraSearchResultObject searchResult = dlEntry.getSearchResult();
        rgb.setPlatform(searchResult.getPlatform());
        // The sample is the run accession from the search result; the paired variant takes it from
        // the download entry instead.
        rgb.setSample(searchResult.getRunAccession());
        ReadGroup readGroup = rgb.finish();
        return readGroup;
    }

    /**
     * Builds the paired read group, adding orientation and the user's insert distance range to
     * platform, id and sample.
     */
    private static ReadGroup createPairedReadGroup(SraToDownloadEntry dlEntry) {
        final ReadGroupBuilder rgb = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();

        final SraSearchResultObject searchResult = dlEntry.getSearchResult();
        // Unlike the single-end variant, the platform is checked for null before it is set.
        Null.check(searchResult.getPlatform());
        rgb.setPlatform(searchResult.getPlatform());
        final String id = UUID.randomUUID().toString();
        rgb.setId(id);
        rgb.setSample(dlEntry.getRunAccession());

        final SraDownloadUserCustomizableEntry customizableEntry = dlEntry.getCustomizableEntry();
        // An UNKNOWN orientation from the user's settings is replaced by DEFAULT.
        final ReadOrientation ro = defaultIfUnknown(customizableEntry.getReadOrientation());
        rgb.setReadOrientation(ro);

        // Distances are passed through as the user set them; their range is not checked here.
        rgb.setMinDistance(customizableEntry.getMinDistance());
        rgb.setMaxDistance(customizableEntry.getMaxDistance());
        final ReadGroup group = rgb.finish();
        return group;
    }

    /**
     * Imports spots made of several technical reads, using the user's choice of which reads form
     * the main sequence and, optionally, the mate. Each chosen group of reads is joined into one
     * sequence per spot. Reads in neither group are dropped, are not name-checked and are left out
     * of orphans.
     */
    static FastqImportResult readCustomStructureFastqFiles(InputStream input, String id, Activity process,
                                                           List<String> problems, SraToDownloadEntry dlEntry, boolean discardQualityScores, boolean discardReadNames) throws SraDownloadException {

        final List<? extends SraAvailableReadStructure> availableReadStructures = dlEntry.getSearchResult()
                .getAvailableReadStructures();
        // Without the per-read layout from SRA, the read names in the user's structure cannot be
        // resolved to positions.
        if (availableReadStructures == null) {
            throw new IllegalArgumentException("Cannot read with custom structure when the read structure is not known");
        }
        // Index i in readNames is used as the position of that read within every spot of the
        // stream, so readCount is also the number of records per spot.
        final List<String> readNames = new ArrayList<>(availableReadStructures.size());
        for (final SraAvailableReadStructure rs : availableReadStructures) {
            readNames.add(rs.getRead());
        }
        final int readCount = readNames.size();

        final SraDownloadUserCustomizableEntry customizable = dlEntry.getCustomizableEntry();
        final List<String> mainReadStructure = customizable.getMainReadStructure();
        if (mainReadStructure == null) {

            throw new IllegalArgumentException("Custom read structures have not been set");
        }

        // Translates each name in the main structure to its index; with reads named A, B, C and a
        // main structure of C, A the indices are 2, 0 and the main sequence is C followed by A. An
        // unknown name aborts before any data is read.
        final int[] mainReadIndices = new int[mainReadStructure.size()];
        for (int i = 0; i < mainReadStructure.size(); i++) {
            final String readName = mainReadStructure.get(i);
            final int readIndex = readNames.indexOf(readName);
            if (readIndex < 0) {
                throw new IllegalArgumentException("Unexpected read in main: " + readName + " not among " + readNames);
            }
            mainReadIndices[i] = readIndex;
        }

        // A null mate structure selects single output; otherwise the mate names are resolved the
        // same way as the main ones.
        final List<String> mateReadStructure = customizable.getMateReadStructure();
        final int[] mateReadIndices;
        if (mateReadStructure != null) {
            mateReadIndices = new int[mateReadStructure.size()];
            for (int i = 0; i < mateReadStructure.size(); i++) {
                final String readName = mateReadStructure.get(i);
                final int readIndex = readNames.indexOf(readName);
                if (readIndex < 0) {
                    throw new IllegalArgumentException("Unexpected read in mate: " + readName + " not among " + readNames);
                }
                mateReadIndices[i] = readIndex;
            }
        } else {
            mateReadIndices = null;
        }

        // Marks every read used by main or mate; with reads A, B, C and only C and A chosen, the
        // flags are true, false, true, so read B is neither name-checked nor kept as an orphan.
        final boolean[] readIndexHasInterest = new boolean[readCount];
        for (final int mainReadIndex : mainReadIndices) {
            readIndexHasInterest[mainReadIndex] = true;
        }
        if (mateReadIndices != null) {
            for (final int mateReadIndex : mateReadIndices) {
                readIndexHasInterest[mateReadIndex] = true;
            }
        }

        // The orphan builder is shared by both branches and registered at once, so a failure in
        // either branch disposes it.
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            final SequenceListBuilder orphanBuilder = createSingleSequenceListBuilder(dlEntry);
            tom.registerCleanupable(orphanBuilder);

            final long numberOfSpots = dlEntry.getSearchResult().getSpots();
            final SequenceList sequences;

            final SingleLong spotsWrittenHolder = new SingleLong(0);
            // Paired output when a mate structure exists, single output otherwise.
            if (mateReadIndices != null) {
                final ReadGroup readGroup = createPairedReadGroup(dlEntry);
                final SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory()
                        .createBuilderByReadGroup("");
                tom.registerCleanupable(builder);
                final SpotConsumer consumer = new SpotConsumer() {

                    @Override
                    public void acceptSpot(BasicSequence[] sequences) {
                        // Main and mate are both cut from the same spot; a read listed in both
                        // structures appears in both.
                        final BasicSequence mainBs = getSequenceFromSequences(sequences, mainReadIndices, discardQualityScores);
                        final BasicSequence mateBs = getSequenceFromSequences(sequences, mateReadIndices, discardQualityScores);
                        builder.addPair(readGroup, mainBs, mateBs);
                        spotsWrittenHolder.n++;
                    }

                    // A partial spot keeps only its chosen reads, each as its own orphan without
                    // joining, and the spot is counted once if at least one such read existed.
                    @Override
                    public void acceptOrphan(BasicSequence[] sequences) {
                        boolean anyHasInterest = false;
                        for (int i = 0; i < sequences.length; i++) {
                            if (readIndexHasInterest[i]) {
                                orphanBuilder.addSequence(sequences[i]);
                                anyHasInterest = true;
                            }
                        }
                        if (anyHasInterest) {
                            spotsWrittenHolder.n++;
                        }
                    }

                    // Names must agree only between two reads that are both used, so differently
                    // named unused technical reads cannot break a spot.
                    @Override
                    public boolean isCheckValidPair(int lhsReadIndex, int rhsReadIndex) {
                        return readIndexHasInterest[lhsReadIndex] && readIndexHasInterest[rhsReadIndex];
                    }

                };
                // readCount records make one spot, however many of them are used.
                forEachSpot(input, readCount, id, discardQualityScores, discardReadNames, consumer, numberOfSpots, process);
                // As in readPairedFastqFiles, the first list from finish is taken or an empty
                // nucleotide list is made.
                final List<SequenceList> sequencesList = builder.finish();
                if (sequencesList.isEmpty()) {
                    sequences = FactoryManager.getInstance().getSequenceListFactory()
                            .createEmptyNucleotideSequenceList();
                } else {
                    sequences = sequencesList.get(0);
                }
                tom.deregisterCleanupable(builder);
            } else {
                final SequenceListBuilder builder = createSingleSequenceListBuilder(dlEntry);
                tom.registerCleanupable(builder);
                // Same orphan and name-check rules as the paired branch; each complete spot yields
                // one joined main sequence.
                final SpotConsumer consumer = new SpotConsumer() {

                    @Override
                    public void acceptSpot(BasicSequence[] sequences) {
                        final BasicSequence bs = getSequenceFromSequences(sequences, mainReadIndices,
                                discardQualityScores);
                        builder.addSequence(bs);
                        spotsWrittenHolder.n++;
                    }

                    @Override
                    public void acceptOrphan(BasicSequence[] sequences) {
                        boolean anyHasInterest = false;
                        for (int i = 0; i < sequences.length; i++) {
                            if (readIndexHasInterest[i]) {
                                orphanBuilder.addSequence(sequences[i]);
                                anyHasInterest = true;
                            }
                        }
                        if (anyHasInterest) {
                            spotsWrittenHolder.n++;
                        }
                    }

                    @Override
                    public boolean isCheckValidPair(int lhsReadIndex, int rhsReadIndex) {
                        return readIndexHasInterest[lhsReadIndex] && readIndexHasInterest[rhsReadIndex];
                    }
                };
                forEachSpot(input, readCount, id, discardQualityScores, discardReadNames, consumer, numberOfSpots, process);
                sequences = builder.finish();
                tom.deregisterCleanupable(builder);
            }
            final long spotsWritten = spotsWrittenHolder.n;

            // Checked after either branch; orphan spots with at least one chosen read are part of
            // spotsWritten.
            if (spotsWritten != numberOfSpots) {
                problems.add(String.format(UNEXPECTED_NUMBER_OF_READS_ERROR_MESSAGE, spotsWritten, numberOfSpots));
            }

            // Orphans are finished only when present; otherwise the empty builder is disposed at
            // once.
            if (orphanBuilder.getSequenceCount() > 0) {
                final NucleotideSequenceList orphanSequences = (NucleotideSequenceList) orphanBuilder.finish();

                tom.deregisterCleanupable(orphanBuilder);
                return FastqImportResult.of(sequences, orphanSequences);
            } else {
                // we did not create a sequence list from the orphan builder, so
                // we must clean up manually
                tom.disposeCleanupable(orphanBuilder);
                return FastqImportResult.of(sequences);
            }
        } catch (IOException | ParseException | InterruptedException e) {

            throw new SraDownloadException(e);
        } finally {
            // Only builders left registered after a failure remain to dispose here.
            tom.disposeAll();
        }
    }

    /**
     * Returns the reads at the given indices joined end to end into one sequence named after the
     * first read; a single index returns that read object itself. Example: indices 0, 2 with reads
     * of length 8 and 100 give a 108-symbol sequence whose symbols 0 to 7 come from read 0 and 8
     * to 107 from read 2.
     */
    private static BasicSequence getSequenceFromSequences(BasicSequence[] sequences, int[] indices, boolean discardQualityScores) {
        // An empty structure has no read to take the name and alphabet from.
        if (indices.length == 0) {
            throw new IllegalArgumentException("There must be at least one index");
        }

        final BasicSequence firstBs = sequences[indices[0]];
        if (indices.length == 1) {
            return firstBs;
        }
        // Name and alphabet type of the result come from the first listed read.
        final String name = firstBs.getName();
        final String alphabetType = firstBs.getAlphabetType();

        final byte[] outputSymbols;
        final byte[] outputQualities;
        int outputIndex = 0;
        int outputLength = 0;
        // First pass sums the lengths so each output array is allocated once.
        for (final int index : indices) {
            outputLength += sequences[index].getLength();
        }
        outputSymbols = new byte[outputLength];
        // The quality array is only built when scores are kept; otherwise the result carries no
        // qualities.
        if (!discardQualityScores) {
            outputQualities = new byte[outputLength];
        } else {
            outputQualities = null;
        }
        for (final int index : indices) {
            final BasicSequence bs = sequences[index];
            final byte[] symbols = bs.getSymbols();
            System.arraycopy(symbols, 0, outputSymbols, outputIndex, symbols.length);
            if (!discardQualityScores) {
                // Qualities are copied at the same offset as the symbols, so position k in both
                // arrays refers to the same base.
                final byte[] qualities = TraceDataTools.getAllQualityScores(bs);
                System.arraycopy(qualities, 0, outputQualities, outputIndex, qualities.length);
            }
            // The offset advances by the symbol count of the read just copied.
            outputIndex += symbols.length;
        }

        final BasicSequence outputSequence = FactoryManager.getInstance().getSequenceFactory()
                .createBasicSequence(name, outputSymbols, alphabetType);
        if (outputQualities != null) {
            TraceDataTools.addQualityScores(outputSequence, outputQualities);
        }

        return outputSequence;
    }

    /**
     * Reads FASTQ records in order and groups every readsPerSpot consecutive records into a spot
     * passed to acceptSpot. When a record's name disagrees with an earlier read of the current
     * spot, or input ends mid-spot, the reads collected so far go to acceptOrphan and the record
     * starts a new spot. The line reader, and with it the input stream, is closed on return or
     * failure.
     */
    private static void forEachSpot(InputStream inputStream,
                                    final int readsPerSpot,
                                    final String id, final boolean discardQualityScores, boolean discardReadNames, final SpotConsumer consumer,
                                    final long expectedSpots, final Activity activity) throws IOException, ParseException, InterruptedException {

        // Total records expected, used for progress: 1000 spots of 2 reads give 2000;
        // expectedSpots is a long, so the product is computed in long arithmetic.
        final long expectedSequences = readsPerSpot * expectedSpots;
        long sequencesRead = 0;
        // With several reads per spot the names are still needed for the pair check, so they are
        // parsed and cleared only after the spot is assembled; with one read per spot they can be
        // dropped while parsing.
        final boolean discardReadNamesOnReadSequence = discardReadNames && (readsPerSpot == 1);
        final FastQImportSettings settings = FastQImportSettings.begin()
                .discardNames(discardReadNamesOnReadSequence)
                .discardQuals(discardQualityScores)
                .finish();
        try (final SraLineReader br = createSraLineReader(inputStream)) {
            // Holds the reads of the spot in progress; entries 0 up to readIndexInCurrentSpot
            // minus one are filled.
            BasicSequence[] spots = new BasicSequence[readsPerSpot];
            // One counter per read position, handed to FastQImport with each record read at that
            // position.
            SingleLong[] counters = new SingleLong[readsPerSpot];
            for (int i = 0; i < readsPerSpot; i++) {
                counters[i] = new SingleLong(0);
            }

            // Number of reads already placed in the current spot; between 0 and readsPerSpot minus
            // one at the top of each pass.
            int readIndexInCurrentSpot = 0;
            while (true) {
                // Returns null once the input is exhausted.
                final BasicSequence bs = FastQImport.getSingleSequence(br, id,
                        counters[readIndexInCurrentSpot],
                        settings);

                if (bs == null) {
                    // at end of input, flush any orphans
                    if (readIndexInCurrentSpot > 0) {
                        // Only the filled prefix is passed, so orphan arrays contain no null
                        // entries.
                        final BasicSequence[] orphans = Arrays.copyOfRange(spots, 0, readIndexInCurrentSpot);
                        // Names are cleared on orphans too when discarding, matching what happens
                        // for complete spots.
                        if (discardReadNames) {
                            for (final BasicSequence orphan : orphans) {
                                orphan.setName(null);
                            }
                        }
                        consumer.acceptOrphan(orphans);
                    }
                    break;
                }

                // check that names match
                if (readIndexInCurrentSpot > 0) {
                    boolean invalidSpot = false;
                    for (int prevReadIndex = 0; prevReadIndex < readIndexInCurrentSpot; prevReadIndex++) {
                        // The new record is compared with each earlier read of the spot for which
                        // the consumer asks for a check; one failing comparison breaks the spot.
                        if (consumer.isCheckValidPair(prevReadIndex, readIndexInCurrentSpot)
                                && !isValidPair(spots[prevReadIndex].getName(), bs.getName())) {
                            invalidSpot = true;
                            break;
                        }
                    }
                    // With two reads per spot and records named r1/1 then r2/2, the prefixes r1/
                    // and r2/ differ, so r1/1 is flushed as an orphan and r2/2 starts the next
                    // spot.
                    if (invalidSpot) {
                        // The earlier reads become orphans and the buffer is reset, so the current
                        // record below becomes read 0 of a new spot instead of being dropped.
                        final BasicSequence[] orphans = Arrays.copyOfRange(spots, 0, readIndexInCurrentSpot);
                        if (discardReadNames) {
                            for (final BasicSequence orphan : orphans) {
                                orphan.setName(null);
                            }
                        }
                        consumer.acceptOrphan(orphans);
                        // Clearing the buffer drops its references to reads already handed to the
                        // consumer.
                        Arrays.fill(spots, null);
                        readIndexInCurrentSpot = 0;
                    }
                }

                spots[readIndexInCurrentSpot] = bs;
                readIndexInCurrentSpot++;
                // A full spot goes to acceptSpot; the same array is then cleared and reused, so a
                // consumer must not keep the array itself after the call.
                if (readIndexInCurrentSpot == readsPerSpot) {
                    if (discardReadNames) {
                        for (final BasicSequence each : spots) {
                            each.setName(null);
                        }
                    }
                    consumer.acceptSpot(spots);
                    Arrays.fill(spots, null);
                    readIndexInCurrentSpot = 0;
                }

                // Counts records, not spots, to match expectedSequences.
                sequencesRead++;
                // Progress is reported as records read over expectedSequences.
                if ((sequencesRead % 0xFFFF) != 0) {
                    activity.setProgress(sequencesRead, expectedSequences);
                }
            }
        }

        // Marks the activity complete once the stream is consumed, even if fewer records arrived
        // than expected.
        activity.setProgress(1.0);
    }

    /**
     * Receives the output of forEachSpot: complete spots and incomplete leftovers, each as an
     * array indexed by read position.
     */
    private interface SpotConsumer {
        /**
         * Called with exactly readsPerSpot reads in file order; the array is reused after the call
         * returns.
         */
        void acceptSpot(BasicSequence[] sequences);

        /**
         * Called with at least one and fewer than readsPerSpot reads that could not be completed
         * into a spot.
         */
        void acceptOrphan(BasicSequence[] sequences);

        /**
         * Lets a consumer exempt pairs of read positions from the name check; by default every
         * pair is checked.
         */
        default boolean isCheckValidPair(int lhsReadIndex, int rhsReadIndex) {
            return true;
        };
    }

    /**
     * Two names pair when both are non-empty, have equal length and agree on every character but
     * the last: read7/1 and read7/2 pass, read7/1 and read8/2 fail. Names of length one always
     * pass once both are non-empty, because the compared region is empty.
     */
    private static boolean isValidPair(String readName1, String readName2) {
        // we cannot be perfectly sure the combination is correct,
        // but these checks will catch cases where the count of the fragments does not match
        return StringTools.isNotEmpty(readName1)
                && StringTools.isNotEmpty(readName2)
                && (readName1.length() == readName2.length())
                && readName1.regionMatches(0, readName2, 0, readName1.length() - 1);
    }

    /**
     * Gets the metadata table for the given download entries.
     *
     * @param dlEntries
     * @param ncbiApiKey
     * @return MetadataTableObject
     * @throws SraSearchException
     * @throws NcbiQueryException
     */
    public static MetadataTableObject createMetadataTableForDownloadEntries(List<? extends SraToDownloadEntry> dlEntries, String ncbiApiKey)
            throws SraSearchException, NcbiQueryException {
        // Collects each entry's search result in order and delegates, so download entries and
        // search results produce the same columns.
        final List<SraSearchResultObject> data = new ArrayList<>(dlEntries.size());
        for (final SraToDownloadEntry dlEntry : dlEntries) {
            data.add(dlEntry.getSearchResult());
        }
        return createMetadataTableForSearchResults(data, ncbiApiKey);
    }

    /**
     * Creates metadata table for given search results
     *
     * @param data
     *            SraSearchResultObjects to display in table
     * @param ncbiApiKey
     *            NCBI API key to use in the requests
     * @return MetadataTableObject containing the given data
     * @throws SraSearchException
     * @throws NcbiQueryException
     */
    public static final MetadataTableObject createMetadataTableForSearchResults(
            List<? extends SraSearchResultObject> data, String ncbiApiKey) throws SraSearchException, NcbiQueryException {
        // The run accession column carries the KEY constraint, identifying each row by its run.
        final MetadataColumn<String> runAccessionColumn = MetadataColumn.newConstrainedInstance("run", "Run Accession", "",
                MetadataColumnType.STRING, MetadataColumnConstraint.KEY);
        final MetadataColumn<String> experimentColumn = MetadataColumn.newInstance("experimentAccession",
                "Experiment Accession", "", MetadataColumnType.STRING);
        final MetadataColumn<String> projectColumn = MetadataColumn.newInstance("projectAccession", "Project Accession", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> sampleColumn = MetadataColumn.newInstance("sampleAccession", "Sample Accession", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> submissionColumn = MetadataColumn.newInstance("submissionAccession",
                "Submission Accession", "", MetadataColumnType.STRING);
        final MetadataColumn<String> bioprojectColumn = MetadataColumn.newInstance("bioprojectAccession", "BioProject", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> biosampleColumn = MetadataColumn.newInstance("biosampleAccession", "BioSample", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> centerColumn = MetadataColumn.newInstance("centerName", "Center", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> centerProjectColumn = MetadataColumn.newInstance("centerProjectName", "Center Project",
                "", MetadataColumnType.STRING);
        final MetadataColumn<String> designColumn = MetadataColumn.newInstance("designDesc", "Design", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> studyTitleColumn = MetadataColumn.newInstance("studyTitle", "Study Title", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> libraryNameColumn = MetadataColumn.newInstance("libraryName", "Library Name", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> libraryStrategyColumn = MetadataColumn.newInstance("libraryStrategy", "Library Strategy",
                "", MetadataColumnType.STRING);
        final MetadataColumn<String> librarySourceColumn = MetadataColumn.newInstance("librarySource", "Library Source", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> librarySelectionColumn = MetadataColumn.newInstance("librarySelection",
                "Library Selection", "", MetadataColumnType.STRING);
        final MetadataColumn<String> scienceNameColumn = MetadataColumn.newInstance("scienceName", "Scientific Name", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> nameColumn = MetadataColumn.newInstance("commonName", "Common Name", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> descriptionColumn = MetadataColumn.newInstance("description", "Description", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> instrumentColumn = MetadataColumn.newInstance("instrument", "Instrument", "",
                MetadataColumnType.STRING);
        final MetadataColumn<String> pubmedColumn = MetadataColumn.newInstance("pubmedId", "PubMed", "",
                MetadataColumnType.STRING);

        // BioSample attributes for all non-empty BioSample accessions are fetched in one batch
        // before rows are built; results without an accession get no extra columns.
        final Map<String, List<Pair<String, String>>> biosamples = getBioSample(
                data.stream().map(x -> x.getBiosampleAccession()).filter(y -> !y.equals(""))
                        .collect(Collectors.toList()),
                ncbiApiKey);

        final List<MetadataRow> rows = new ArrayList<>();
        // Columns created for BioSample attributes, reused across rows when an existing column's
        // name equals the attribute's capitalized title.
        final List<MetadataColumn<?>> biosampleColumns = new ArrayList<>();

        // One row per search result in input order; the twenty fixed columns are filled from the
        // result's getters.
        for (final SraSearchResultObject ssro : data) {
            final MetadataRow.Builder builder = MetadataRow.build()
                    .put(runAccessionColumn, ssro.getRunAccession())
                    .put(experimentColumn, ssro.getExperimentAccession())
                    .put(projectColumn, ssro.getStudyAccession())
                    .put(sampleColumn, ssro.getSampleAccession())

                    .put(submissionColumn,
                            ssro.getSubmissionAccession())
                    .put(bioprojectColumn, ssro.getBioprojectAccession())
                    .put(biosampleColumn, ssro.getBiosampleAccession())
                    .put(centerColumn, ssro.getCenterName())
                    .put(centerProjectColumn, ssro.getCenterProject())
                    .put(designColumn, ssro.getDesignDescription())
                    .put(studyTitleColumn, ssro.getStudyTitle())
                    .put(libraryNameColumn, ssro.getLibraryName())
                    .put(libraryStrategyColumn, ssro.getLibraryStrategy())
                    .put(librarySourceColumn, ssro.getLibrarySource())
                    .put(librarySelectionColumn, ssro.getLibrarySelection())
                    .put(scienceNameColumn, ssro.getScientificName())
                    .put(nameColumn, ssro.getCommonName())
                    .put(descriptionColumn, ssro.getDescription())
                    .put(instrumentColumn, ssro.getInstrument())
                    .put(pubmedColumn, ssro.getPubmed());

            // Attributes fetched for this row's BioSample, or null when none were returned for it.
            final List<Pair<String, String>> biosample = biosamples.get(ssro.getBiosampleAccession());
            if (biosample != null) {
                for (final Pair<String, String> pair : biosample) {
                    final String title = StringTools.capitalizeWords(pair.left());
                    MetadataColumn<?> col = null;
                    for (final MetadataColumn<?> c : biosampleColumns) {
                        if (c.name().equals(title)) {
                            col = c;
                            break;
                        }
                    }
                    if (col == null) {
                        // A new column's name is built from biosample_ and the raw attribute
                        // title, trimmed, with the capitalized title as its second argument.
                        col = MetadataColumn.newInstance(StringTools.trim("biosample_" + pair.left()), title, "",
                                MetadataColumnType.STRING);
                        biosampleColumns.add(col);
                    }
                    // Rows lacking an attribute simply have no value in that column.
                    builder.put(col, pair.right());
                }
            }
            final MetadataRow row = builder.done();
            rows.add(row);
        }

        final MetadataBridge bridge = MetadataBridge.instance();
        final MetadataTableObject table = bridge.createTableObject("SRA MetadataTable");

        // Fixed columns come first in this order, followed by the BioSample columns in the order
        // they were first met.
        final List<MetadataColumn<?>> columns = CreateList.of(runAccessionColumn,
                experimentColumn, projectColumn, sampleColumn, submissionColumn,
                bioprojectColumn, biosampleColumn, centerColumn, centerProjectColumn,
                designColumn, studyTitleColumn, libraryNameColumn, libraryStrategyColumn, librarySourceColumn,
                librarySelectionColumn, scienceNameColumn, nameColumn, descriptionColumn, instrumentColumn,
                pubmedColumn);
        columns.addAll(biosampleColumns);
        bridge.addColumns(table, columns);
        bridge.addRows(table, rows);

        return table;
    }

    /**
     * Finds BioSample records for the given accessions with an ESearch request kept in history,
     * then fetches them all in native XML with one EFetch request. Returns a map from each
     * record's accession attribute to its attributes as title and value pairs, in document order;
     * an empty input returns an empty map without any request.
     */
    private static final Map<String, List<Pair<String, String>>> getBioSample(List<String> biosampleIds,
                                                                              String ncbiApiKey) throws SraSearchException, NcbiQueryException {
        final Map<String, List<Pair<String, String>>> result = new HashMap<>();
        if (biosampleIds.size() == 0) {
            return result;
        }
        // All accessions are passed together as the term parameter of one search.
        final NcbiQueryBuilder bioSearch = new NcbiQueryBuilder(NcbiTool.ESEARCH, NcbiDatabase.BIOSAMPLE,
                ncbiApiKey).useHistory().param("term", biosampleIds.stream().toArray());
        try (final InputStream stream = bioSearch.finish()) {
            final Document searchDoc = createParser().parse(stream);

            final Node queryKeyNode = searchDoc.getElementsByTagName("QueryKey").item(0);
            final Node webEnvNode = searchDoc.getElementsByTagName("WebEnv").item(0);
            // Without QueryKey and WebEnv the records cannot be fetched, so the lookup fails
            // rather than returning partial data.
            if (!Null.notNull(queryKeyNode, webEnvNode)) {
                throw new SraSearchException("No valid response from NCBI.");
            }
            final String queryKey = queryKeyNode.getTextContent();
            final String webEnv = webEnvNode.getTextContent();
            // retmax equals the number of requested accessions so that all matches fit in one
            // response.
            final NcbiQueryBuilder bioQuery = new NcbiQueryBuilder(NcbiTool.EFETCH, NcbiDatabase.BIOSAMPLE,
                    ncbiApiKey).param("rettype", "native").param("retmax", String.valueOf(biosampleIds.size()))
                    .param("query_key", queryKey).param("WebEnv", webEnv);

            try (final InputStream bioStream = bioQuery.finish()) {
                final Document doc = createParser().parse(bioStream);

                // Each BioSample element becomes one map entry; a repeated accession keeps the
                // last element's attributes.
                final NodeList bioSamples = doc.getElementsByTagName("BioSample");
                for (int i = 0; i < bioSamples.getLength(); i++) {
                    final Element elm = (Element) bioSamples.item(i);
                    final NodeList attributes = elm.getElementsByTagName("Attribute");
                    final String bioId = elm.getAttribute("accession");

                    final List<Pair<String, String>> pairs = new ArrayList<>();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        final Element attr = (Element) attributes.item(j);
                        // display_name is preferred as the title; when it is blank, attribute_name
                        // is used with underscores turned into spaces and then passed to
                        // capitalizeWords, so host_age becomes host age before capitalization.
                        String title = attr.getAttribute("display_name");
                        if (title.trim().equals("")) {
                            title = StringTools
                                    .capitalizeWords(attr.getAttribute("attribute_name").replaceAll("_", " "));
                        }
                        final String value = attr.getTextContent();
                        pairs.add(Pair.of(title, value));
                    }
                    result.put(bioId, pairs);
                }
            }
        } catch (SAXException | IOException e) {
            // I/O and parse errors from either request are wrapped in SraSearchException.
            throw new SraSearchException(e);
        }
        return result;
    }

    /**
     * Returns a new DocumentBuilder on each call from a factory configured once, so callers never
     * share a parser instance.
     */
    static final DocumentBuilder createParser() throws SraSearchException {
        try {
            // Double-checked locking: the volatile field is read without the lock, and the lock is
            // taken only while it is still null.
            DocumentBuilderFactory tempFactory = factory;
            if (tempFactory == null) {
                synchronized (LOCK) {
                    // Re-read under the lock because another thread may have built the factory
                    // since the first check.
                    tempFactory = factory;
                    if (tempFactory == null) {

                        // Configures a non-validating, namespace-unaware parser that loads no
                        // external DTD or DTD grammar, resolves no external general or parameter
                        // entities, ignores XInclude and does not expand entity references.
                        tempFactory = DocumentBuilderFactory.newInstance();

                        tempFactory.setValidating(false);
                        tempFactory.setFeature("http://xml.org/sax/features/namespaces", false);
                        tempFactory.setFeature("http://xml.org/sax/features/validation", false);
                        tempFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                                false);
                        tempFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
                        // do not resolve external entities from the responses
                        tempFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        tempFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        tempFactory.setXIncludeAware(false);
                        tempFactory.setExpandEntityReferences(false);
                        // The field is assigned only after every feature is set, so other threads
                        // never see a partly configured factory.
                        factory = tempFactory;
                    }
                }
            }
            return factory.newDocumentBuilder();
        } catch (final ParserConfigurationException e) {
            // If configuring or using the shared factory fails, a builder from a newly created
            // default factory is returned; the shared field stays null in that case, so
            // configuration is tried again on the next call.
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (final ParserConfigurationException e1) {
                // Only when even the default factory fails does the call throw, keeping just the
                // message.
                throw new SraSearchException(e1.getMessage());
            }
        }
    }

    /**
     * Adapts BufferedReader to the LineReader interface that FastQImport reads from; it adds no
     * behaviour of its own.
     */
    private static class SraLineReader extends BufferedReader implements LineReader {
        public SraLineReader(Reader in) {
            super(in);
        }
    }

    /**
     * Tries to output a document to string
     *
     * @param doc
     *            document to output
     * @return document parsed as string. In case of failure, returns an
     *         error message instead
     */
    private static final String documentToString(Document doc) {
        // Serializes through a default transformer into an in-memory writer; in this class it is
        // called only to log a malformed search response.
        try {
            final StringWriter writer = new StringWriter();
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (final TransformerException e) {
            return "XML could not be transformed";
        }
    }

    /**
     * Check the document for possible errors from NCBI server
     *
     * @param doc
     *            document to check
     * @throws SraSearchException
     *             if e.g., NCBI has responded with an error string
     */
    private static void checkErrors(Document doc) throws SraSearchException {
        // Only the first Error element's text is reported, even when several are present.
        final NodeList errors = doc.getElementsByTagName("Error");
        if (errors.getLength() > 0) {
            throw new SraSearchException("NCBI encountered an error and responded with: \""
                    + errors.item(0).getTextContent() + "\"\nIf the problem persists for more than 24 hours, please contact "
                    + StringResources.SUPPORT_NAME + ".");
        }
    }

    /**
     * For debugging xml from NCBI
     *
     * @return Whether to intercept xml from NCBI and log in console
     */
    private static boolean isInterceptXml() {
        // The fixed false keeps the buffering and logging branches in parseRunInfos and
        // parseExperiment inactive.
        return false;
    }

    private SraTools() {
        // Util class
    }

    /**
     * Contains the data from the sequence import. Always owns the contained
     * sequences; they can be cleaned up by calling {@link #cleanup()}.
     */
    static final class FastqImportResult implements Cleanupable {
        /**
         * Main list: single reads, pairs, or custom-structure sequences.
         */
        private final SequenceList sequences;
        /**
         * Null when the import produced no orphan reads.
         */
        private final SequenceList orphanSequences;

        private FastqImportResult(SequenceList sequences, SequenceList orphanSequences) {
            this.sequences = sequences;
            this.orphanSequences = orphanSequences;
        }

        static FastqImportResult of(SequenceList sequences) {
            return new FastqImportResult(sequences, null);
        }

        static FastqImportResult of(SequenceList sequences, SequenceList orphanSequences) {
            return new FastqImportResult(sequences, orphanSequences);
        }

        SequenceList getSequences() {
            return sequences;
        }

        /**
         * Wraps the nullable field so callers have to handle the case of no orphans.
         */
        Optional<SequenceList> getOrphanSequences() {
            return Optional.ofNullable(orphanSequences);
        }

        /**
         * Cleans up the main list always and the orphan list only when one was created.
         */
        @Override
        public void cleanup() {
            // take dummy ownership to make sequence list cleanup its children
            sequences.increaseUsage();
            sequences.decreaseUsage();
            if (orphanSequences != null) {
                // take dummy ownership to make sequence list cleanup its
                // children
                orphanSequences.increaseUsage();
                orphanSequences.decreaseUsage();
            }
        }
    }
}
