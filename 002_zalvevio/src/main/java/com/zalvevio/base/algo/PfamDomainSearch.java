/*
 * Runs hmmsearch with the Pfam models of a database against the input sequences, then exposes the
 * domain hits as a table and as sequence features. run writes the sequences to a FASTA file named
 * 1, 2, 3 and so on, launches hmmsearch and parses its domain table into hits sorted by hitOrder.
 * It then tags each hit with its clan and nesting families from the database's .dat file, and can
 * drop overlapping hits of one clan. hits, hmmerVersion and descriptions are filled during run, so
 * hitCount, attachFeatures and toTable need run first.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.pfam.PfamDomainSearchParameters;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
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
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PfamDomainSearch {
    
    private final ApplicationContext context;
    private final TemporaryObjectManager tempManager;
    /**
     * Set by run and iterated again by sequenceIterator, sequenceNames and FeatureAttacher; the
     * numbers 1..n line up only if every pass sees the same order.
     */
    Iterable<? extends ClcObject> sequences;
    /**
     * Null until run has parsed the output; afterwards in hitOrder, possibly thinned by
     * filterOverlaps.
     */
    private List<HmmerHit> hits;
    /**
     * Taken from the first '# HMMER' line of hmmsearch standard output; stays null if none
     * appears.
     */
    private String hmmerVersion = null;
    
    /**
     * Pfam accession to description text, filled per model while hmmsearch output is read; only
     * toTable reads it.
     */
    private HashMap<String, String> descriptions = new HashMap<String, String>();
    
    
    /**
     * toTable uses these titles for its header, and the last two also serve as their own column
     * descriptions.
     */
    public static final String linkToPfamColumn = "Link to Pfam";
    public static final String predictedByColumn = "Predicted by";
    public static final String sequenceColumn = "Sequence";
    public static final String evalueColumn = "E-value";
    

    public PfamDomainSearch(ApplicationContext context, TemporaryObjectManager tempManager) {
        this.context = context;
        this.tempManager = tempManager;
    }
    
    /**
     * Returns the stream of the first file, in index order, whose name ends with filePattern, such
     * as ".hmm" or ".dat"; if none matches, AlgoException is thrown instead of returning null.
     */
    private static InputStream openDatabaseStream(PfamDatabase database, String filePattern) throws AlgoException {
        for (int i=0; i<database.size(); i++) {
            String file = database.getFilename(i);
            if (file.endsWith(filePattern)) {
                return database.getInputStream(i);
            }
        }
        
        throw new AlgoException("Database not found.");
    }
    
    private static BufferedReader openDatabaseReader(PfamDatabase database, String filePattern) throws AlgoException {
        return new BufferedReader(new InputStreamReader(openDatabaseStream(database, filePattern)));        
    }
    
    /**
     * This are the comparison functions that defines the sort order of the
     * individual hits. We first sort by sequence index, then the i-evalue, then 
     * the full e-value, then the full score (descending), and finally the
     * envelope start.
     */
    protected final static Comparator<HmmerHit> hitOrder = new Comparator<HmmerHit>() {
        // Fields are text and are parsed on each comparison; the sequence index is compared as an
        // int, so sequence 10 sorts after 2. filterOverlaps relies on this: a sequence's hits are
        // adjacent, and the lowest independent E-value comes first.
        public int compare(HmmerHit d1, HmmerHit d2) {
            int c;
            c = Integer.compare(Integer.parseInt(d1.sequenceIndex), Integer.parseInt(d2.sequenceIndex));
            if (c != 0) return c;
            c = Double.compare(d1.getIEvalue(), d2.getIEvalue());
            if (c != 0) return c;
            c = Double.compare(Double.parseDouble(d1.fullEvalue), Double.parseDouble(d2.fullEvalue));
            if (c != 0) return c;
            // Negated so that higher scores come first: for scores 50.2 and 31.0, -compare gives
            // -1, which puts 50.2 ahead.
            c = -Double.compare(Double.parseDouble(d1.fullScore), Double.parseDouble(d2.fullScore));
            if (c != 0) return c;
            c = Integer.compare(d1.getEnvFrom(), d2.getEnvFrom());
            return c;
        }
    };
    
    /**
     * Ninety percent of act goes to hmmsearch and ten percent to the later steps. With filtering,
     * auxAct reports 1/3 after parsing, 2/3 after clans and 3/3 after filtering; without it, 1/2
     * and 2/2.
     */
    public void run(PfamDomainSearchParameters params, Iterable<? extends ClcObject> sequences, Activity act) throws AlgoException, InterruptedException {
        Activity searchAct = act.getChildActivity(0.9);
        Activity auxAct = act.getChildActivity(0.1);
        int currStep = 0;
        int steps = (Boolean)params.removeOverlapsFromSameClan.get() ? 3 : 2;
        this.sequences = sequences;

        // The domain table is disposed once parsed, since the hits now hold its data.
        TempFileCleanup temp = runHmmsearch(tempManager, params, searchAct);
        hits = parseHits(temp);
        tempManager.disposeCleanupable(temp);

        auxAct.setProgress(++currStep, steps);
        // Resolved again here, and the .dat file is read a second time, now for clan data.
        PfamDatabase database = (PfamDatabase) params.database.getClcObject(context);
        try {
            try (BufferedReader clanFile = openDatabaseReader(database, ".dat")) {
                annotateClans(hits, clanFile);
                auxAct.setProgress(++currStep, steps);
            }
        } catch (IOException ex) {
            throw new AlgoException("Error when reading auxiliary data", ex);
        }
        
        if ((Boolean)params.removeOverlapsFromSameClan.get()) {
            hits = filterOverlaps(hits);
            auxAct.setProgress(++currStep, steps);
        }
        auxAct.setProgress(1.0);
    }
    
    /**
     * Builds every feature from the current hits on the calling thread, then lets the executor run
     * the changes to the input objects.
     */
    public void attachFeatures(CallableExecutor executor) throws InterruptedException, AlgoException {
        Map mappingToFeatures = buildFeatureMap();
        executor.execute(new FeatureAttacher(this, mappingToFeatures));
    }
    
    public int hitCount() {
        return hits.size();
    }
    
    /**
     * Deletes the file when the manager disposes it; if deletion fails, the file is scheduled for
     * deletion at JVM exit.
     */
    private static class TempFileCleanup implements Cleanupable {
        final File file;
        public TempFileCleanup(File f) {
            this.file = f;
        }
        public File getFile() {
            return file;
        }
        public void cleanup() {
            if (file != null)
                if (!file.delete())
                    file.deleteOnExit();            
        }
    }
    
    /**
     * Reads the --domtblout file; parseHit skips '#' lines, and any other line with the wrong
     * field count throws AlgoException. The result is sorted with hitOrder.
     */
    private List<HmmerHit> parseHits(TempFileCleanup temp) throws AlgoException {
        List<HmmerHit> eg = new ArrayList<HmmerHit>();
        try {
            try (BufferedReader domtblReader = new BufferedReader(new FileReader(temp.getFile()))) {
                String line = domtblReader.readLine();
                while (line != null) {
                    HmmerHit hit = parseHit(line);
                    if (hit != null) {
                        eg.add(hit);
                    }
                    line = domtblReader.readLine();
                }
                // Sort it, according to the rules above
                Collections.sort(eg, hitOrder);
            }
            
        } catch (IOException e) {
            throw new AlgoException("Error when parsing HMMER3 output", e);
        }
        return eg;        
    }
    
    /**
     * Returns the domain table file, still registered with tempManager, for the caller to dispose;
     * the model and FASTA copies are disposed here. copyAct tracks the model-file copy and
     * statusAct tracks models processed.
     */
    private TempFileCleanup runHmmsearch(TemporaryObjectManager tempManager, PfamDomainSearchParameters params, Activity act) throws InterruptedException, AlgoException {
        Activity copyAct = act.getChildActivity(0.2);
        Activity statusAct = act.getChildActivity(0.8);
        try  {
            PfamDatabase database = (PfamDatabase) params.database.getClcObject(context);
            
            // Count the models in the database; the count is passed to
            // hmmsearch and used for progress reporting
            int numberOfModels = 0;
            // Each .dat record ends with a line of exactly '//', so three records give
            // numberOfModels 3.
            try (BufferedReader datReader = openDatabaseReader(database, ".dat")) {
                String line = datReader.readLine();
                while (line != null) {
                    if (line.equals("//")) {
                        numberOfModels++;
                    }
                    line = datReader.readLine();
                }                
            }
                    
            // Dump out the hmm file to a temporary file
            TempFileCleanup hmmFile = new TempFileCleanup(File.createTempFile("clc", ".hmm"));
            // Registered at once so the manager can clean it up even if a later step throws.
            tempManager.registerCleanupable(hmmFile);
            try (InputStream inputStream = openDatabaseStream(database, ".hmm")) {
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(hmmFile.getFile()))) {
                    copyStream(inputStream, outputStream, copyAct);                                            
                }
            }
            
            // Create a fasta file with our input sequences
            TempFileCleanup fastaTemp = new TempFileCleanup(File.createTempFile("clc", ".fasta"));
            tempManager.registerCleanupable(fastaTemp);                
            // Each sequence is written under a SymbolSourceMapper number, 1, 2 and so on, so
            // hmmsearch reports hits by that number; the count comes from a second, fresh
            // iterator.
            FastaWriter.writeFasta(IteratorTools.getMappedIterator(sequenceIterator(), symbolSourceMapper()),
                    new BufferedOutputStream(new FileOutputStream(fastaTemp.getFile())), FastaWriter.HeaderType.NAME, false, 
                    SequenceTools.getSequenceCount(SequenceType.ALL, sequenceIterator()), NullActivity.INSTANCE);
            
            TempFileCleanup domtblTemp = new TempFileCleanup(File.createTempFile("clc", ".dat"));
            tempManager.registerCleanupable(domtblTemp);
            
            List<String> cmdList = CreateList.of();
            cmdList.add(FileUtil.getShortPathName(hmmsearchPath(context)));
            // -Z fixes the search-space size that hmmsearch uses for E-values, here the model
            // count.
            cmdList.add("-Z");
            cmdList.add(String.valueOf(numberOfModels));
            // --noali leaves alignments out of standard output and --notextw removes its
            // line-width limit.
            cmdList.add("--noali");
            cmdList.add("--notextw");                
            // With cut_ga, each model's own gathering threshold decides what is reported;
            // otherwise one E-value cutoff from the parameters applies to every model.
            if ((Boolean)params.cutGA.get()) {
                cmdList.add("--cut_ga");
            } else {
                cmdList.add("-E"); 
                cmdList.add(String.valueOf((Object) params.significanceCutoff.get()));
            }
            cmdList.add("--domtblout");
            cmdList.add(FileUtil.getShortPathName(domtblTemp.getFile().getCanonicalPath()));
            cmdList.add(FileUtil.getShortPathName(hmmFile.getFile().getCanonicalPath()));
            cmdList.add(FileUtil.getShortPathName(fastaTemp.getFile().getCanonicalPath()));
            
            // A String array runs without a shell, so a path containing spaces stays one argument.
            final Process hmmProc = Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));                
            ClcLogger.CommandLine.info(StringUtils.join(cmdList, " "));
            hmmProc.getOutputStream().close(); // Close standard input
            
            try (BufferedReader errReader = new BufferedReader(new InputStreamReader(hmmProc.getErrorStream()))) {
                StringBuilder sb;
                try (BufferedReader outReader = new BufferedReader(new InputStreamReader(hmmProc.getInputStream()))) {  
                    String line = outReader.readLine();
                    int progress = 0;
                    List<String> currDescription = CreateList.of();
                    while (line != null) {  
                        // Only the first matching line sets the version, because readVersion stops
                        // being called once it is set.
                        if (hmmerVersion == null) {
                            readVersion(line);
                        }
                        // Each model's report ends with '//', so progress runs from 1 to
                        // numberOfModels. The lines gathered before each '//' go to
                        // storeDescription, and checkStop lets the activity cancel between models.
                        if (line.equals("//")) {
                            storeDescription(currDescription);
                            currDescription.clear();
                            progress++;
                            statusAct.setProgress(progress, numberOfModels);
                            statusAct.checkStop();
                        } else {
                            currDescription.add(line);
                        }
                        
                        line = outReader.readLine();
                    }
                    sb = new StringBuilder();
                    line = errReader.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append("\n");
                        line = errReader.readLine();                    
                    }
                }
            }
            // Deleted once output is consumed; only the domain table is still needed.
            tempManager.disposeCleanupables(fastaTemp);
            tempManager.disposeCleanupables(hmmFile);
            
            // Blocks until hmmsearch exits; any non-zero status becomes an AlgoException.
            int value = hmmProc.waitFor();
            if (value != 0) {
                throw new AlgoException("Executable hmmsearch stopped abnormally. Return value: " + hmmProc.exitValue() + ".");
            }
            return domtblTemp;                                
        } catch (IOException e) {
            throw new AlgoException("Error when running HMMER3", e);
        }            
    }
    
    /**
     * Copy the bytes from the input stream to the output stream.
     * @param in the input stream
     * @param out the output stream
     * @param act the activity receiving the copy progress
     * @return the number of bytes copied 
     * @throws IOException
     */
    private static long copyStream(InputStream in, OutputStream out, Activity act) throws IOException {
        long size = 0;
        // Progress is bytes copied divided by this initial available() count: 8192 of 32768
        // reports 0.25.
        int totalSize = in.available();
        byte[] buffer = new byte[8192];         
        int read;            
        // Stops when read returns 0 or -1.
        while((read =in.read(buffer)) >0 ) {
            out.write(buffer,0, read);
            size += read;
            act.setProgress((double)size/(double)totalSize);
        }
        return size;        
    }
    
    /**
     * Keeps the text between the leading '# ' and the first ';': '# HMMER X; more' gives 'HMMER
     * X'.
     */
    private void readVersion(String line) {
        if (line.startsWith("# HMMER")) {
            hmmerVersion = line.substring(2, line.indexOf(";"));
        }
    }
    
    /**
     * Splits at the first colon only, so 'Description: a: b' gives 'a: b'. Stops once both values
     * are found; a record lacking either adds nothing, and a repeated accession overwrites the
     * earlier entry.
     */
    private void storeDescription(List<String> description) {
        String accession = null;
        String desc = null;
        for (String line: description) {
            if (line.startsWith("Accession:")) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    accession = parts[1].trim();
                    if (desc != null) {
                        break;
                    }
                }
            } else if (line.startsWith("Description:")) {
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    desc = parts[1].trim();
                    if (accession != null) {
                        break;
                    }
                }
            }
        }
        if (accession != null && desc != null) {
            descriptions.put(accession, desc);
        }
    }
    
    /**
     * A fresh iterator over all sequence types each call; FASTA writing, counting and name lookup
     * all use it to number sequences alike.
     */
    private Iterator<BasicSequence> sequenceIterator() {
        return SequenceTools.getBasicSequenceIterator(SequenceType.ALL, sequences);
    }
    
    /**
     * One domain-table row kept as text in column order. sequenceIndex is the target column, i.e.
     * the FASTA number, and queryName is the Pfam model name. Getters parse on each call.
     */
    protected static class HmmerHit {
        String sequenceIndex;
        String targetAccession;
        String targetLength;
        String queryName;
        String accession;
        String queryLength;
        String fullEvalue;
        String fullScore;
        String fullBias;
        String domainNumber;
        String domainCount;
        String cEvalue;
        String iEvalue;
        String domainScore;
        String domainBias;
        String hmmFrom;
        String hmmTo;
        String aliFrom;
        String aliTo;
        String envFrom;
        String envTo;
        String queryDescription;        
        String targetDescription;
        
        // Extra information
        String clan;
        /**
         * Families from NE lines; filterOverlaps keeps an overlapping same-clan hit whose family
         * appears in the kept hit's set.
         */
        HashSet<String> overlappingFamilies;
        
        public HmmerHit(String[] data) throws AlgoException {
            // parseHit's split limit caps fields at 23, so a short line is the usual failure here.
            if (data.length != 23) {
                throw new AlgoException("Unexpected format returned!");
            }
            int i = 0;
            sequenceIndex = data[i++];
            targetAccession = data[i++];
            targetLength = data[i++];
            queryName = data[i++];
            accession = data[i++];
            queryLength = data[i++];
            fullEvalue = data[i++];
            fullScore = data[i++];
            fullBias = data[i++];
            domainNumber = data[i++];
            domainCount = data[i++];
            cEvalue = data[i++];
            iEvalue = data[i++];
            domainScore = data[i++];
            domainBias = data[i++];
            hmmFrom = data[i++];
            hmmTo = data[i++];
            aliFrom = data[i++];
            aliTo = data[i++];
            envFrom = data[i++];
            envTo = data[i++];
            queryDescription = data[i++];
            targetDescription = data[i++];
            clan = null;
            overlappingFamilies = new HashSet<String>();
        }
        
        @Override 
        public String toString() {
            return getQueryName() + " " + getEnvFrom() + "->" + getEnvTo() + " in " + sequenceIndex;
        }
        
        public String getQueryName() {
            return queryName;
        }
        
        public int getEnvFrom() {
            return Integer.parseInt(envFrom);
        }
        
        public int getEnvTo() {
            return Integer.parseInt(envTo);
        }
        
        public int getAliFrom() {
            return Integer.parseInt(aliFrom);
        }
        
        public int getAliTo() {
            return Integer.parseInt(aliTo);
        }
        
        public double getIEvalue() {
            return Double.parseDouble(iEvalue);
        }
        
    }
    
    /**
     * Needs hitOrder input. A clan hit is dropped when a kept hit of the same clan in the same
     * sequence overlaps its alignment range, unless the kept hit lists its family. With kept CL1
     * hit A at 10-50, CL1 hit B at 40-80 is dropped and at 51-80 kept. Hits without a clan are
     * always kept.
     */
    protected static List<HmmerHit> filterOverlaps(List<HmmerHit> polygons) throws AlgoException {
        List<HmmerHit> clcPolygons = CreateList.of();
        
        // Kept hits of the current sequence, grouped by clan; cleared when a new sequence starts.
        HashMap<String, List<HmmerHit>> hitsInClan = new HashMap<String, List<HmmerHit>>();
        
        String lastId = null;
        for (HmmerHit hit: polygons) {
            if ((hit.clan != null) && (hit.sequenceIndex.equals(lastId))) {
                // Add if the clan does not exist, or if we do not have an overlap.
                boolean addHit = (!hitsInClan.containsKey(hit.clan));
                if (!addHit) {
                    addHit = true;
                    for (HmmerHit other: hitsInClan.get(hit.clan)) {
                        // Ranges overlap when each starts no later than the other ends, so 10-50
                        // and 50-60 overlap.
                        if (other.getAliTo() >= hit.getAliFrom()) {
                            if ((other.getAliFrom() <= hit.getAliTo()) &&
                                    !other.overlappingFamilies.contains(hit.getQueryName())) {
                                addHit = false;
                                // Just ignore one of the overlapping ones
                                break;
                            }
                        }
                    }
                }
                if (addHit) {
                    addHit(clcPolygons, hitsInClan, hit);
                }
            } else {
                if ((lastId == null) || !lastId.equals(hit.sequenceIndex)) {
                    // Reset the status if we are at the beginning of a new sequence
                    lastId = hit.sequenceIndex;
                    hitsInClan.clear();
                }
                // Just add it
                addHit(clcPolygons, hitsInClan, hit);
            }                
        }
        
        return CreateList.from(clcPolygons);
    }
    
    /**
     * Clan hits are also filed under their clan, so later hits of the same sequence are checked
     * against them.
     */
    private static void addHit(List<HmmerHit> clcPolygons, HashMap<String, List<HmmerHit>> hitsInClan, HmmerHit hit) {
        // Add it to the normal list
        clcPolygons.add(hit);
        
        if (hit.clan != null) {
            // And also record which clans that Pfam is in
            if (!hitsInClan.containsKey(hit.clan)) {
                hitsInClan.put(hit.clan, CreateList.<HmmerHit>of());
            }
            hitsInClan.get(hit.clan).add(hit);
        }        
    }
    
    /**
     * Groups hits by model name, then reads the .dat records; each record's ID, CL and NE values
     * are applied at its closing '//', so text after the last '//' is never applied.
     */
    protected static void annotateClans(List<HmmerHit> hits, BufferedReader clanFile) throws AlgoException {
        try {
            HashMap<String, List<HmmerHit>> hitsFromId = new HashMap<String, List<HmmerHit>>();
            for (HmmerHit hit: hits) {
                if (!hitsFromId.containsKey(hit.getQueryName())) {
                    hitsFromId.put(hit.getQueryName(), CreateList.<HmmerHit>of());
                }
                hitsFromId.get(hit.getQueryName()).add(hit);
            }
            
            String line = clanFile.readLine();
            // matches() must fit the whole line, so '#=GF CL X1' yields CL and X1, but a line with
            // text after the value is ignored.
            Pattern idLinePattern = Pattern.compile("^#=GF\\s+(ID|CL|NE)\\s+(\\S+)");
            
            String id = null;
            String clan = null;
            List<String> neighbours = new ArrayList<String>();
            
            while (line != null) {
                if (line.equals("//") == true) {
                    // This is the end of the record, store identifiers, and reset temporary variables
                    applyClan(hitsFromId, id, clan, neighbours);
                    id = null;
                    clan = null;
                    neighbours.clear();
                } else {
                    Matcher matcher = idLinePattern.matcher(line);
                    if (matcher.matches()) {
                        switch (matcher.group(1)) {
                            case "ID":
                                id = matcher.group(2);
                                break;
                            case "CL":
                                clan = matcher.group(2);
                                break;
                            case "NE":
                                neighbours.add(matcher.group(2));
                                break;
                            default:
                                throw new AlgoException("Error when reading auxiliary data");
                        }
                    }
                }
                line = clanFile.readLine();                
            }
        } catch (IOException ex) {
            throw new AlgoException("Error when reading auxiliary data", ex);
        }
    }
    
    /**
     * Skips records without an ID or whose model had no hits. Otherwise the model's hits get the
     * clan (null without CL) and NE names, and each neighbour's hits get this ID: ID A with NE B
     * links A's hits to B and B's to A.
     */
    private static void applyClan(HashMap<String, List<HmmerHit>> hitsFromId, String id, String clan, List<String> neighbours) {
        if ((id != null) && hitsFromId.containsKey(id)) {
            for (HmmerHit hit: hitsFromId.get(id)) {
                hit.clan = clan;
                hit.overlappingFamilies.addAll(neighbours);
            }
            for (String neighbour: neighbours) {
                if (hitsFromId.containsKey(neighbour)) {
                    for (HmmerHit hit: hitsFromId.get(neighbour)) {
                        hit.overlappingFamilies.add(id);
                    }
                }
            }            
        }
    }
    
    private static String hmmsearchPath(ApplicationContext context) throws IOException {
        return NativeExecutables.getInstance().getExecutableFile("", "clc-base", context, "hmmsearch").getCanonicalPath();        
    }

    
    /**
     * Build a hash table with a collection of Features for each sequence.
     * @return HashMap with key being sequence number (1-based index over all
     * input sequences) and the value is a collection of Feature.
     */
    private Map<Integer, List<Feature>> buildFeatureMap() {
        // Make the lookup table
        HashMap<Integer, List<Feature>> idToFeatures = new HashMap<Integer, List<Feature>>();
        for (HmmerHit hit: hits) {
            // Parses the FASTA number back, which matches the 1-based count in FeatureAttacher.
            int id = Integer.parseInt(hit.sequenceIndex);
            if (!idToFeatures.containsKey(id)) {
                idToFeatures.put(id, CreateList.of());
            }
            // Uses envelope coordinates, not the alignment range that filterOverlaps compared;
            // each sequence's features keep hitOrder.
            Feature feature = new Feature(hit.getQueryName(), new Region(hit.getEnvFrom(), hit.getEnvTo()), "Region");
            feature.addAnnotation("Domain independent E-value", hit.getIEvalue());
            feature.addAnnotation("Domain bit score", hit.domainScore);
            feature.addAnnotation("Domain bias", hit.domainBias);
            feature.addAnnotation("Accession", hit.accession);
            feature.addAnnotation("Predicted by", getHmmerVersion());
            idToFeatures.get(id).add(feature);
        }
        return idToFeatures;
    }
            
    /**
     * One row per hit in hitOrder; the name comes from sequenceNames by the hit's index text, and
     * a missing description gives an empty string.
     */
    public GeneralClcTabular toTable(Activity actvt) {
        String[] columnNames = new String[] {
            sequenceColumn, 
            "Domain",
            "Start",
            "End",
            "Accession",
            "Score",
            evalueColumn,
            "Clan",
            "Description",
            predictedByColumn,
            linkToPfamColumn            
        };
        boolean[] defaultShow = new boolean[columnNames.length];
        Arrays.fill(defaultShow, true);
        GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("Pfam results", "Pfam results", columnNames, defaultShow, new String[] {
            "Input sequence name",
            "The database structural unit",
            "Sequence start position",
            "Sequence end position",
            "Accession number",
            "The domain sequence comparison bit score", 
            "Domain independent E-value",
            "Related Pfam entries defined by similarity of sequence, structure or profile-HMM.",
            "Description",
            predictedByColumn,
            linkToPfamColumn
            });
        Map<String, String> sequenceNames = sequenceNames();
        int currentIndex = 0;
        for (HmmerHit hit: hits) {
            // Stays an empty HtmlString without a clan; otherwise it holds a link to the clan's
            // Pfam page.
            HtmlString clanID = new HtmlString("");
            if (hit.clan != null) {
                clanID.setHtml("<html><a href=\"http://pfam.sanger.ac.uk/clan/" + hit.clan + "\">" + hit.clan + "</a></html>");
            }
            HtmlString link = new HtmlString("");
            link.setHtml("<html><a href=\"http://pfam.sanger.ac.uk/family?acc=" + hit.accession + "\">Link to PFAM</a></html>");
            String description = "";
            if (descriptions.containsKey(hit.accession)) {
                description = descriptions.get(hit.accession);
            }
            builder.addRow(new Serializable[] { 
                sequenceNames.get(hit.sequenceIndex), hit.getQueryName(), hit.getEnvFrom(), hit.getEnvTo(), 
                hit.accession, Double.parseDouble(hit.domainScore), hit.getIEvalue(),
                clanID, description, getHmmerVersion(), link} 
            );
            // Reported before incrementing, so with 4 hits the last row shows 3/4, and the 1.0
            // after the loop completes it.
            actvt.setProgress(currentIndex, hits.size());
            currentIndex++;
        }
        actvt.setProgress(1.0);
        return builder.finish();
    }
    
    private String getHmmerVersion() {
        // Fixed fallback when hmmsearch printed no version line.
        return hmmerVersion!=null? hmmerVersion : "HMMER 3";
    }

    /**
     * Maps "1", "2" and so on to names in FASTA order, so a hit's sequenceIndex text finds its
     * name directly.
     */
    private Map<String, String> sequenceNames() {
        Map<String, String> ret = new HashMap<String, String>();
        Iterator<BasicSequence> it = sequenceIterator();
        int i=1;
        while (it.hasNext()) {
            BasicSequence s = it.next();
            ret.put(String.valueOf(i++), s.getName());
        }
        return ret;
    }
    
    /**
     * A new mapper per call, so its counter starts at 1 again.
     */
    private static Mapper<BasicSequence, SymbolSource> symbolSourceMapper() {
        return new SymbolSourceMapper();
    }

    /**
     * Splits on runs of spaces with a limit of 23, so the last field, the description, keeps its
     * inner spaces; '#' lines are comments and give null.
     */
    protected static HmmerHit parseHit(String line) throws AlgoException {
        if (line.startsWith("#")) {
            return null;
        } else {
            String[] tokens = line.split("[ ]+", 23);
            return new HmmerHit(tokens);
        }
    }
    
}
