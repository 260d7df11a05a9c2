/*
 * Runs the external hmmsearch program against a Pfam profile database and turns its per-domain
 * table into sequence features and a result table. search drives the flow. runHmmsearch writes the
 * profiles and the input sequences, renamed 1, 2, 3, ..., to temporary files, runs the process,
 * and collects the HMMER version and family descriptions from its standard output. readHmmerOutput
 * parses the table into sorted DomainHit objects, readAuxiliaryData attaches clan and neighbour
 * data from the .dat file, and removeOverlaps can drop clashing hits of one clan. Sequences, hits,
 * version and descriptions stay in the instance, so search must run before annotateSequences,
 * getHitCount or toTable.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PfamDomainSearch {

    private final ApplicationContext context;
    private final TemporaryObjectManager temporaryObjects;
    /**
     * Input objects given to search; they are iterated again for FASTA writing, counting, naming
     * and annotation, and each pass relies on the same order so the numeric names stay aligned.
     */
    private Iterable<? extends ClcObject> sequences;
    /**
     * Hits sorted by HIT_ORDER after search, replaced by the filtered list when clan overlaps are
     * removed.
     */
    private List<DomainHit> hits;
    /**
     * Set from the first standard-output line of hmmsearch that starts with "# HMMER"; stays null
     * if none appears, and getVersion then falls back to a fixed label.
     */
    private String hmmerVersion = null;
    /**
     * Pfam accession to description text, filled from the per-model blocks of hmmsearch standard
     * output and read by toTable.
     */
    private HashMap<String, String> descriptions = new HashMap<>();

    public PfamDomainSearch(ApplicationContext context, TemporaryObjectManager temporaryObjects) {
        this.context = context;
        this.temporaryObjects = temporaryObjects;
    }

    /**
     * Returns the stream of the first database file whose name ends with the given extension, such
     * as ".hmm" for the profiles or ".dat" for the per-family records; if no file matches, an
     * AlgoException is thrown.
     */
    private static InputStream findDatabaseStream(PfamDatabase db, String ext) throws AlgoException {
        for(int i=0;i<db.size();++i) {
            String fn = db.getFilename(i);
            if(fn.endsWith(ext)) {
                return db.getInputStream(i);
            }
        }
        throw new AlgoException("Database not found.");
    }

    private static BufferedReader openDatabaseReader(PfamDatabase db, String ext) throws AlgoException {
        // Without an explicit charset, InputStreamReader decodes with the platform default.
        return new BufferedReader(new InputStreamReader(findDatabaseStream(db, ext)));
    }

    void setSequences(Iterable<? extends ClcObject> sequences) {
        this.sequences = sequences;
    }

    void setHits(List<DomainHit> hits) {
        this.hits = hits;
    }

    /**
     * Finds annotations using searches against a Pfam HMM profile database. It does not change the sequence list.
     * 
     * @param parameters       The Pfam domain search parameters.
     * @param sequences        The sequences to search.
     * @param activity         The activity to report progress to.
     * @throws AlgoException
     * @throws InterruptedException
     */
    public void search(PfamDomainSearchParameters parameters, Iterable<? extends ClcObject> sequences, Activity activity) throws AlgoException, InterruptedException {
        
        // Hmmsearch work takes 90% of the overall progress; parsing and post-processing share the
        // other 10% in equal steps, e.g. with clan filtering the three steps report 1/3, 2/3 and
        // 3/3 of that share.
        Activity massActivity = activity.getChildActivity(0.9);
        Activity actActivity = activity.getChildActivity(0.1);

        int step = 0;
        int totalSteps = parameters.removeOverlapsFromSameClan.get() ? 3 : 2;
        // Stored before runHmmsearch, which reads the sequences through sequenceIterator.
        setSequences(sequences);
        
        TempFileHandle results = runHmmsearch(temporaryObjects, parameters, massActivity);
        // Parsing must finish before the results file is disposed on the next line.
        setHits(readHmmerOutput(results));
        
        temporaryObjects.disposeCleanupable(results);
        actActivity.setProgress(++step, totalSteps);

        // get the database
        PfamDatabase pfamDatabase = (PfamDatabase)parameters.database.getClcObject(context);
        try(BufferedReader aux = openDatabaseReader(pfamDatabase, ".dat")) {
            // Must run before removeOverlaps, which relies on the clan and overlappingHits values
            // filled in here.
            readAuxiliaryData(hits, aux);
            actActivity.setProgress(++step, totalSteps);
        }
        catch(IOException e) {
            throw new AlgoException("Error when reading auxiliary data",e );
        }
        if(parameters.removeOverlapsFromSameClan.get()) {
            // removeOverlaps needs all hits of one sequence adjacent, which the sorting in
            // readHmmerOutput provides.
            setHits(removeOverlaps(hits));
            actActivity.setProgress(++step, totalSteps);
        }
        actActivity.setProgress(1.0);
    }

    /*
     * Create annotations from Pfam hits and add them to the hit sequences.
     */
    public void annotateSequences(CallableExecutor executor) throws InterruptedException, AlgoException {

        // Features are built on the calling thread before the task is handed to the executor; keys
        // are the 1-based sequence numbers used as FASTA names.
        final Map<Integer, List<Feature>> mappingToFeatures = buildFeatures();

        // add to sequences
        executor.execute(new Callable<Object>() {

            @Override
            public Object call() throws Exception {

                // Mutable holder so the anonymous classes can advance one counter shared across
                // all objects; it starts at 1 to match the numbering from sequenceMapper and
                // advances for every sequence, hit or not.
                SingleInt modIndex = new SingleInt(1);
                
                // add features to sequences
                for(ClcObject sequence : sequences) {

                    // Groups the feature changes of each object into one undo step and event
                    // block, closed after the object is done.
                    sequence.startUndoAndEventBlock("pfam domains");
                    
                    if(sequence instanceof ProteinSequenceList) {
                        ProteinSequenceList list = (ProteinSequenceList)sequence;
                        IoList<BasicSequence> p = list.asIoListofBasicSequences();
                        // Every member of the list is visited so the counter stays in step even
                        // where no features are added; each is returned with its features
                        // appended.
                        p.modifyAll(new IoList.Modifier<BasicSequence, BasicSequence>() {
                            @Override
                            public BasicSequence modify(int index,
                                    BasicSequence object) {
                                if(mappingToFeatures.containsKey(modIndex.n)) {
                                    object.addFeatures(mappingToFeatures.get(modIndex.n));
                                }
                                modIndex.n++;
                                return object;
                            }

                        }, 0, p.size(), NullActivity.INSTANCE);
                        // One change event for the whole list after all members were modified.
                        list.fireEvent(new SequenceListFeatureChangedEvent(list));
                    } else if (sequence instanceof Sequence) {
                        Sequence seq = (Sequence) sequence;
                        // A single sequence fires its change event only when features were added.
                        if(mappingToFeatures.containsKey(modIndex.n)) {
                            seq.addFeatures(mappingToFeatures.get(modIndex.n));
                            seq.fireEvent(new SequenceFeatureChangedEvent(seq));
                        }
                        modIndex.n++;
                    }

                    sequence.endUndoAndEventBlock();
                }
                return null;
            }

        });

    }

    /**
     * Returns the number of found domains.
     * @return              The number of hits found.
     */
    public int getHitCount() {
        // Valid only after search has set hits.
        return hits.size();
    }

    /*
     * Parses HMMER3 output and returns the hits sorted by HIT_ORDER.
     */
    private List<DomainHit> readHmmerOutput(TempFileHandle results) throws AlgoException {
        ArrayList <DomainHit> list = new ArrayList<>();

        // The file is the --domtblout table written by hmmsearch, one domain per line.
        try(BufferedReader reader = new BufferedReader(new FileReader(results.getFile()))) {

            String line = reader.readLine();
            while (line != null) {
                // parseHit returns null for comment lines starting with #, which are dropped.
                DomainHit hit = parseHit(line);
                if (hit != null)
                    list.add(hit);
                line = reader.readLine();
            }

            // Sorting groups hits by sequence number, which removeOverlaps and the table order
            // rely on.
            Collections.sort(list, HIT_ORDER);
            return list;

        } catch(IOException e) {
            throw new AlgoException("Error when parsing HMMER3 output", e);
        }
    }

    /**
     * Wraps a temporary file so TemporaryObjectManager can delete it through cleanup.
     */
    private static class TempFileHandle implements Cleanupable {

        final File file;

        public TempFileHandle(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public void cleanup() {
            if(file!=null) {
                // If immediate deletion fails, the file is marked for deletion when the virtual
                // machine exits.
                if(!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }

    }

    /*
     * Executes HMMER3 in a subprocess and reports progress to the activity.
     */
    private TempFileHandle runHmmsearch(TemporaryObjectManager tmp, PfamDomainSearchParameters parameters, Activity activity) throws InterruptedException, AlgoException {

        // Copying the profile file reports to the first 20% of this activity, the search itself to
        // the other 80%.
        Activity copyingProfile = activity.getChildActivity(0.2);
        Activity searching = activity.getChildActivity(0.8);

        try {
            // get the database
            PfamDatabase db = (PfamDatabase)parameters.database.getClcObject(context);

            /*
             * First obtain the number of models.
             */
            int numberOfModels = 0;

            // Each record in the .dat file ends with a // line, so counting them gives the number
            // of models; the count is passed to -Z and is the denominator of search progress.
            try(BufferedReader r = openDatabaseReader(db, ".dat")) {
                for(String line=r.readLine();line!=null;line=r.readLine()) {
                    if(line.equals("//")) {
                        numberOfModels++;
                    }
                }
            }

            /*
             * Copy the HMM profile database to a temporary file.
             */
            TempFileHandle hmmFile = new TempFileHandle(File.createTempFile("clc", ".hmm"));
            // Registered right away so the manager can delete the file even if a later step
            // throws.
            tmp.registerCleanupable(hmmFile);
            try (InputStream in = findDatabaseStream(db, ".hmm")) {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(hmmFile.getFile()))) {
                    copyWithProgress(in, out, copyingProfile);
                }
            }

            /*
             * Write all sequences to a fasta file.
             */
            TempFileHandle seqFile = new TempFileHandle(File.createTempFile("clc", ".fasta"));
            tmp.registerCleanupable(seqFile);
            // Sequences are written under the names 1, 2, 3, ... from sequenceMapper instead of
            // their own names, so every hit's target name is a sequence number; a second pass of
            // sequenceIterator supplies the count.
            FastaWriter.writeFasta(
                    IteratorTools.getMappedIterator(
                            sequenceIterator(),
                            sequenceMapper()),
                    new BufferedOutputStream(new FileOutputStream( seqFile.getFile())),
                    FastaWriter.HeaderType.NAME,
                    false, SequenceTools.getSequenceCount(SequenceType.ALL, sequenceIterator()),
                    NullActivity.INSTANCE
                    );

            /*
             * Run HMMER3 to detect similar domains.
             */
            TempFileHandle results = new TempFileHandle(File.createTempFile("clc", ".dat"));
            tmp.registerCleanupable(results);

            List<String> commandLine = CreateList.of();
            // The executable path and each file path go through getShortPathName, and every file
            // is passed by its canonical path.
            commandLine.add(FileUtil.getShortPathName(getHmmsearchPath(context)));
            // -Z fixes the database size used for E-value calculation to the model count from
            // above, --noali drops alignments from standard output and --notextw lifts its
            // line-width limit.
            commandLine.add("-Z");
            commandLine.add(String.valueOf(numberOfModels));
            commandLine.add("--noali");
            commandLine.add("--notextw");
            if(parameters.cutGA.get()) {
                //
                // use the Pfam gathering cutoffs instead of an E-value cutoff
                //
                commandLine.add("--cut_ga");
            } else {
                // Without gathering cutoffs, domains are reported up to the E-value cutoff from
                // the parameters.
                commandLine.add("-E");
                commandLine.add(String.valueOf(parameters.significanceCutoff.get()));
            }
            // The per-domain table goes to the results file; the last two arguments are the
            // profile file and the sequence file.
            commandLine.add("--domtblout");
            commandLine.add(FileUtil.getShortPathName(results.getFile().getCanonicalPath()));
            commandLine.add(FileUtil.getShortPathName(hmmFile.getFile().getCanonicalPath()));
            commandLine.add(FileUtil.getShortPathName(seqFile.getFile().getCanonicalPath()));

            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            ClcLogger.CommandLine.info(StringUtils.join(commandLine, " "));
            // Closing standard input right away means the process sees end of input if it reads
            // from it.
            process.getOutputStream().close();
            int parsedProgress = 0;
            StringBuilder errors = new StringBuilder();

            // Standard output is read line by line while the process runs; standard error is read
            // only after standard output has ended.
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line = in.readLine();
                    List<String> lines = CreateList.of();

                    while(line!=null) {
                        if(hmmerVersion == null)
                            parseVersion(line);

                        // Standard output has one block per searched model ending in //, so each
                        // block advances progress by one of numberOfModels and gives a chance to
                        // stop; its lines are first scanned for accession and description.
                        if(line.equals("//")) {
                            parseDescriptionBlock(lines);
                            lines.clear();
                            searching.setProgress(++parsedProgress,numberOfModels);
                            //
                            // Check for stop in the middle of the work:
                            //
                            searching.checkStop();
                        } else {
                            lines.add(line);
                        }
                        line = in.readLine();
                    }

                    String error = err.readLine();
                    while(error!=null) {
                        errors.append(error);
                        errors.append("\n");
                        error = err.readLine();
                    }
                }
            }

            // The input files are not needed once the output streams are closed; the results file
            // is kept and returned, and search disposes of it after parsing.
            tmp.disposeCleanupables(seqFile);
            tmp.disposeCleanupables(hmmFile);

            // waitFor blocks until the process exits; any exit code other than 0 fails the search
            // even after output was read.
            if(process.waitFor()!=0) {
                throw new AlgoException("Executable hmmsearch stopped abnormally. Return value: " + process.exitValue() + ".");
            }

            return results;

        } catch (IOException e) {
            throw new AlgoException("Error when running HMMER3", e);
        }
    }

    private static long copyWithProgress(InputStream from, OutputStream to, Activity activity) throws IOException {
        long bytesCopied = 0;
        // available() serves as the total size estimate for the progress fraction, e.g. 8192 bytes
        // read of an estimated 32768 reports 0.25.
        int lengthOfFile = from.available();
        byte[] buffer = new byte[8192];
        int bytes_read;

        // Copies in 8 KiB chunks until read signals end of stream.
        while ((bytes_read = from.read(buffer)) > 0) {
            to.write(buffer, 0, bytes_read);
            bytesCopied += bytes_read;
            activity.setProgress(bytesCopied / (double) lengthOfFile);
        }
        return bytesCopied;
    }
    
    /**
     * Column names and annotation keys shared by the result table and the features.
     */
    public static final String LINK_TO_PFAM = "Link to Pfam";
    public static final String PREDICTED_BY = "Predicted by";
    public static final String SEQUENCE = "Sequence";
    public static final String E_VALUE = "E-value";

    private void parseVersion(String line) {
        if(line.startsWith("# HMMER")) {
            // Keeps the text between the two-character prefix and the first semicolon, e.g. "#
            // HMMER abc; rest" gives "HMMER abc".
            hmmerVersion = line.substring(2,line.indexOf(";"));
        }
    }

    /**
     * Looks for the Accession: and Description: lines of one model block, splitting each at its
     * first colon and trimming the value; the scan stops once both are found, and the pair is
     * stored only when both are present.
     */
    private void parseDescriptionBlock(List<String> lines) {
        String id = null;
        String description = null;
        for(String line : lines) {
            if(line.startsWith("Accession:")) {
                String[] tokens = line.split(":", 2);
                if(tokens.length!=2) {
                    continue;
                }
                id = tokens[1].trim();
                if(description!=null) {
                    break;
                }
            } else if(line.startsWith("Description:")) {
                String[] tokens = line.split(":", 2);
                if(tokens.length!=2) {
                    continue;
                }
                description = tokens[1].trim();
                if(id!=null) {
                    break;
                }
            }
        }
        if(id!=null && description!=null) {
            descriptions.put(id, description);
        }
    }

    /*
     * Iterates over all input sequences.
     */
    private Iterator<BasicSequence> sequenceIterator() {
        // Called anew for each pass; every caller relies on it yielding the sequences in the same
        // order.
        return SequenceTools.getBasicSequenceIterator(SequenceType.ALL, sequences);
    }

    /*
     * Checks for overlaps of domains from the same clan.
     */
    protected static List<DomainHit> removeOverlaps(List<DomainHit> list) throws AlgoException {
        // Expects all hits of one sequence adjacent with the best E-values first, as HIT_ORDER
        // gives, so earlier hits win a clash.
        List<DomainHit> newHits = CreateList.of();
        // Kept hits of the current sequence grouped by clan; cleared whenever the sequence
        // changes.
        HashMap<String, List<DomainHit>> clanMap = new HashMap<>();
        String currentAccession = null;

        nextHit : for(DomainHit hit : list) {
            // Only hits with a clan, on the same sequence as the hits before them, are checked;
            // hits without a clan are always kept.
            if(hit.clan!=null && currentAccession!=null && currentAccession.equals(hit.targetName)) {
                if(clanMap.containsKey(hit.clan)) {
                    boolean overlap = false; List<DomainHit> domains = clanMap.get(hit.clan);
                    for(DomainHit dom : domains) {
                        // Alignment ranges are compared inclusively: a kept domain aligned at
                        // 10-50 clashes with a new one at 40-80 or 50-60 but not with one starting
                        // at 51.
                        if(dom.getAlignEnd()<hit.getAlignStart())
                            continue; // cannot overlap...
                        if(dom.getAlignStart()>hit.getAlignEnd())
                            continue; // cannot overlap...
                        // A range clash is tolerated when the kept domain lists the new family
                        // among its neighbours; the hit is dropped if any clashing kept domain
                        // does not.
                        overlap = !dom.overlappingHits.contains(hit.getQueryName());
                        if(overlap)
                            break;
                    }
                    if(overlap) {
                        continue nextHit; // overlaps an unrelated domain of the same clan, skip...
                    }
                }
            } else if(currentAccession==null || !currentAccession.equals(hit.targetName)){
                currentAccession = hit.targetName;
                clanMap.clear();
            }
            // Reached only for hits that are kept.
            addToClanMap(newHits, clanMap, hit);
        }
        return CreateList.from(newHits);
    }

    private static void addToClanMap(List<DomainHit> newHits,
            HashMap<String, List<DomainHit>> clanMap, DomainHit hit) {
        // Every kept hit goes to the output; only those with a clan are recorded for later overlap
        // checks.
        newHits.add(hit);
        if(hit.clan!=null) {
            if(!clanMap.containsKey(hit.clan)) {
                clanMap.put(hit.clan, CreateList.<DomainHit>of());
            }
            clanMap.get(hit.clan).add(hit);
        }
    }

    protected static void readAuxiliaryData(List<DomainHit> hits, BufferedReader r) throws AlgoException {

        // Hits grouped by query name, which linkClanMembers looks up with the ID value of each
        // record.
        HashMap<String, List<DomainHit>> ids = new HashMap<>();
        try {
            // Map results
            for(DomainHit hit : hits) {
                if(!ids.containsKey(hit.getQueryName())) {
                    ids.put(hit.getQueryName(), CreateList.<DomainHit>of());
                }
                ids.get(hit.getQueryName()).add(hit);
            }
            
            // Read auxiliary data from the Pfam data-file
            String line = r.readLine();
            // matches() must fit the whole line, so only lines whose ID, CL or NE value is the
            // last token are used; NE may repeat within one record.
            Pattern idPattern = Pattern.compile("^#=GF\\s+(ID|CL|NE)\\s+(\\S+)");
            String currentId = null;
            String currentClan = null;
            List<String> neighbours = new ArrayList<>();

            while (line!=null) {
                // End of a record: apply its ID, clan and neighbours, then reset them so values
                // never carry into the next record.
                if(line.equals("//")) {
                    linkClanMembers(ids,currentId,currentClan,neighbours);
                    currentId = null;
                    currentClan = null;
                    neighbours.clear();
                } else {
                    Matcher idMatcher = idPattern.matcher(line);
                    if(idMatcher.matches()) {
                        switch (idMatcher.group(1)) {
                        case "ID":
                            currentId = idMatcher.group(2);
                            break;
                        case "CL":
                            currentClan = idMatcher.group(2);
                            break;
                        case "NE":
                            neighbours.add(idMatcher.group(2));
                            break;
                        default:
                            throw new AlgoException("Error when reading auxiliary data");
                        }
                    }
                }

                line = r.readLine();
            }
        } catch (IOException e) {
            throw new AlgoException("Error when reading auxiliary data", e);
        }
    }

    private static void linkClanMembers(
            HashMap<String, List<DomainHit>> map, String id,
            String clan, List<String> neighbours) {
        // Records whose ID has no hits are ignored; each hit of the family gets the clan, null if
        // the record had no CL line, plus all neighbours, and each hit of a neighbour family gets
        // this ID, so the link works in both directions.
        if(id!=null && map.containsKey(id)) {
            for(DomainHit d : map.get(id)) {
                d.clan = clan;
                d.overlappingHits.addAll(neighbours);
            }
            for(String n : neighbours) {
                if(map.containsKey(n)) {
                    for(DomainHit d : map.get(n)) {
                        d.overlappingHits.add(id);
                    }
                }
            }
        }
    }

    private static String getHmmsearchPath(ApplicationContext context) throws IOException {
        // Resolves the hmmsearch binary among the application's native executables and returns its
        // canonical path.
        return NativeExecutables.getInstance().getExecutableFile("",
                "clc-base", //$NON-NLS-1$
                context,
                "hmmsearch").getCanonicalPath(); //$NON-NLS-1$
    }

    /*
     * Constructs hit annotations out of found hits.
     */
    private Map<Integer, List<Feature>> buildFeatures() {
        Map<Integer,List<Feature>> newFeatures = new HashMap<>();
        for(DomainHit hit : hits) {
            // Target names are the numbers written as FASTA names, so they parse to the 1-based
            // key that annotateSequences counts.
            int id = Integer.parseInt(hit.targetName);
            if(!newFeatures.containsKey(id)) {
                newFeatures.put(id, CreateList.<Feature>of());
            }
            // The feature spans the envelope coordinates with the start decreased by one, e.g.
            // envelope 5 to 20 becomes Region(4, 20).
            Feature f = new Feature(hit.getQueryName(),
                    new Region(hit.getEnvStart()-1,hit.getEnvEnd()),
                    "Region");
            // The E-value is stored parsed as a double; bit score, bias and accession keep their
            // text from the table.
            f.addAnnotation("Domain independent E-value", hit.getIndependentEvalue());
            f.addAnnotation("Domain bit score", hit.domainBitScore);
            f.addAnnotation("Domain bias", hit.domainBias);
            f.addAnnotation("Accession", hit.queryAccession);
            f.addAnnotation(PREDICTED_BY, getVersion());

            newFeatures.get(id).add(f);
        }
        return newFeatures;
    }
    
    /**
     * Get the domains found as a general tabular object.
     * 
     * @param progressActivity        The activity to report progress to.
     * @return                        The results as a general tabular object.
     */
    public GeneralClcTabular toTable(Activity progressActivity) {

        String[] columns = new String[]{SEQUENCE,
                "Domain",
                "Start",
                "End",
                "Accession",
                "Score",
                E_VALUE,
                "Clan",
                "Description",
                PREDICTED_BY,
                LINK_TO_PFAM
        };

        // All columns start out selected.
        boolean[] selected = new boolean[columns.length];
        Arrays.fill(selected, true);
        GeneralClcTabular.Builder table = GeneralClcTabular.createBuilder("Pfam results", "Pfam results", columns, selected,
                new String[]{
                    "Input sequence name",
                    "The database structural unit",
                    "Sequence start position",
                    "Sequence end position",
                    "Accession number",
                    "The domain sequence comparison bit score",
                    "Domain independent E-value",
                    "Related Pfam entries defined by similarity of sequence, "+
                            "structure or profile-HMM.",
                    "Description",
                    PREDICTED_BY,
                    LINK_TO_PFAM
                });

        // Maps the numeric target names back to the original sequence names for the first column.
        Map<String, String> names = sequenceNames();
        int i=0;
        for(DomainHit hit : hits){
            // The clan cell stays empty text when the .dat file gave no clan.
            HtmlString clan = new HtmlString(""); {
                if(hit.clan!=null) {
                    clan.setHtml("<html><a href=\"http://pfam.xfam.org/clan/" + hit.clan + "\">" + hit.clan + "</a></html>");
                }
            }

            HtmlString link = new HtmlString("");
            link.setHtml("<html><a href=\"http://pfam.xfam.org/family/" + hit.queryAccession + "\">Link to PFAM</a></html>");

            // Families whose standard-output block gave no description get an empty cell.
            String description = "";
            if(descriptions.containsKey(hit.queryAccession)) {
                description = descriptions.get(hit.queryAccession);
            }
            
            table.addRow(new Serializable[]{
                    names.get(hit.targetName),
                    hit.getQueryName(),
                    hit.getEnvStart(),
                    hit.getEnvEnd(),
                    hit.queryAccession,
                    Double.parseDouble(hit.domainBitScore),
                    hit.getIndependentEvalue(),
                    clan,
                    description,
                    getVersion(),
                    link});

            // Progress is reported before the increment, so it runs from 0 to size minus one; the
            // line after the loop marks it complete.
            progressActivity.setProgress(i++, hits.size());
        }
        progressActivity.setProgress(1.0);
        return table.finish();
    }

    private String getVersion() {
        return hmmerVersion==null ? "HMMER 3" : hmmerVersion;
    }

    /**
     * The order in which the domains are displayed.
     */
    protected final static Comparator<DomainHit> HIT_ORDER = new Comparator<DomainHit>() {

        @Override
        public int compare(DomainHit o1, DomainHit o2) {
            // Orders by numeric sequence number, so "10" follows "9", then ascending independent
            // E-value, ascending full-sequence E-value, descending full-sequence score and finally
            // envelope start.
            int id = Integer.compare(Integer.parseInt(o1.targetName), Integer.parseInt(o2.targetName));
            if(id!=0) {
                return id;
            }
            int independent = Double.compare(o1.getIndependentEvalue(), o2.getIndependentEvalue());
            if(independent!=0) {
                return independent;
            }
            int eval = Double.compare(Double.parseDouble(o1.fullEvalue), Double.parseDouble(o2.fullEvalue));
            if(eval!=0) {
                return eval;
            }
            double fScore = Double.parseDouble(o1.fullScore);
            // Arguments are swapped so higher scores sort first.
            int score = Double.compare(Double.parseDouble(o2.fullScore), fScore);
            if(score!=0) {
                return score;
            }
            int start = Integer.compare(o1.getEnvStart(), o2.getEnvStart());
            return start;
        }
    };
    
    /**
     * Numbers sequences from 1 in sequenceIterator order, matching the FASTA names.
     */
    private Map<String,String> sequenceNames() {
        Map<String,String> names = new HashMap<>();
        Iterator<BasicSequence> it = sequenceIterator();
        int id = 1;
        while(it.hasNext()) {
            names.put(String.valueOf(id++),it.next().getName());
        }
        return names;
    }

    private static Mapper<BasicSequence, SymbolSource> sequenceMapper() {
        return new Mapper<BasicSequence, SymbolSource>() {

            // Shared by all sources this mapper returns; each getName call takes the next number,
            // so the names come out as 1, 2, 3, ... when the writer asks for each name once, in
            // order.
            int next = 1;

            @Override
            public SymbolSource getMappingOf(final BasicSequence object) {
                // Delegates length, alphabet and symbols to the wrapped sequence; only the name is
                // replaced.
                return new SymbolSource() {

                    @Override
                    public String getName() {
                        return String.valueOf(next++);
                    }

                    @Override
                    public int getLength() {
                        return object.getLength();
                    }

                    @Override
                    public boolean isLinear() {
                        return object.isLinear();
                    }

                    @Override
                    public Alphabet getAlphabet() {
                        return object.getAlphabet();
                    }

                    @Override
                    public BulkByteIterator getSymbolIterator() {
                        return object.getSymbolIterator();
                    }

                    @Override
                    public BulkByteIterator getSymbolIterator(int fromIndex,
                            int toIndex) {
                        return object.getSymbolIterator(fromIndex, toIndex);
                    }

                    @Override
                    public BulkByteIterator getResidueIterator() {
                        return object.getResidueIterator();
                    }

                    @Override
                    public BulkByteIterator getResidueIterator(int fromIndex,
                            int toIndex) {
                        return object.getResidueIterator(fromIndex, toIndex);
                    }

                };
            }

        };
    }

    protected static DomainHit parseHit(String line) throws AlgoException{
        // Lines starting with # are table comments and give null.
        if(!line.startsWith("#")) {

        // Splitting into at most 23 parts on runs of spaces keeps the last column, the free-text
        // description, as one token even when it contains spaces.
        String[] tokens = line.split("[ ]+",23);
        return new DomainHit(tokens);
        }
        return null;
    }


    protected static class DomainHit {

        /**
         * One field per table column, in table order, kept as text; the getters parse on every
         * call.
         */
        String targetName;
        String targetAccession;
        String targetLength;
        String queryName;
        String queryAccession;
        String queryLength;
        String fullEvalue;
        String fullScore;
        String fullBias;
        String domainIndex;
        String domainCount;
        String cEvalue;
        String independentEvalue;
        String domainBitScore;
        String domainBias;
        String hmmStart;
        String hmmEnd;
        String alignStart;
        String alignEnd;
        String envStart;
        String envEnd;
        String accuracy;
        String description;
        /**
         * Set by readAuxiliaryData; null until then or when the family has no clan.
         */
        String clan;
        /**
         * Family names whose range clash with this hit is allowed, filled by readAuxiliaryData.
         */
        HashSet<String> overlappingHits;
        
        public DomainHit(String[] tokens) throws AlgoException {
            // parse to hit
            if(tokens.length != 23) {
                // The split limit means a line never yields more than 23 parts, so this catches
                // rows with too few columns.
                throw new AlgoException("Unexpected format returned!");
            }
            
            int col = 0;
            targetName = tokens[col++];
            targetAccession = tokens[col++];
            targetLength = tokens[col++];
            queryName = tokens[col++];
            queryAccession = tokens[col++];
            queryLength = tokens[col++];
            fullEvalue = tokens[col++];
            fullScore = tokens[col++];
            fullBias = tokens[col++];
            domainIndex = tokens[col++];
            domainCount = tokens[col++];
            cEvalue = tokens[col++];
            independentEvalue = tokens[col++];
            domainBitScore = tokens[col++];
            domainBias = tokens[col++];
            hmmStart = tokens[col++];
            hmmEnd = tokens[col++];
            alignStart = tokens[col++];
            alignEnd = tokens[col++];
            envStart = tokens[col++];
            envEnd = tokens[col++];
            accuracy = tokens[col++];
            description = tokens[col++];
            clan = null;
            overlappingHits = new HashSet<>();
        }
        
        @Override
        public String toString() {
            return getQueryName() + " " + getEnvStart() + "->" + getEnvEnd() + " in " + targetName;
        }
        
        public String getQueryName() {
            return queryName;
        }
        
        public int getEnvStart() {
            // Envelope coordinates as written by HMMER, 1-based and inclusive.
            return Integer.parseInt(envStart);
        }
        
        public int getEnvEnd() {
            return Integer.parseInt(envEnd);
        }
        
        public int getAlignStart() {
            return Integer.parseInt(alignStart);
        }
        
        public int getAlignEnd() {
            return Integer.parseInt(alignEnd);
        }
        
        public double getIndependentEvalue() {
            return Double.parseDouble(independentEvalue);
        }
    }

}
