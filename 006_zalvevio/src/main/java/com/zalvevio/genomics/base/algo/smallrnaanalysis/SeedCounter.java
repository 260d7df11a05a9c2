package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTableEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Counts the reads of a {@link SmallRnaSample} by the seed sequences of the mature miRNAs
 * of the selected species in miRBase, and produces a {@link SmallRnaSeedTable} and a report section.
 * <p>Only reads within the configured minimum and maximum sequence length are counted by seed;
 * other reads are tracked as discarded reads.</p>
 * <p>The table returned by {@link SeedCounter#countSeeds(SmallRnaSample, AlgoParameters) countSeeds} contains an entry for each
 * reference seed sequence, with the accumulated counts of all reads having that seed.</p>
 * <p>The report section shows:
 *    <ul>
 *    <li> a table listing the 20 most abundant reference seeds, with an example mature miRNA,
 *         the species and the count of the reads in the sample matching the seed. </li>
 *    <li> a table listing the 20 most abundant seeds not present in the reference collection.</li>
 *    <li> a table with the 20 most abundant discarded reads, filtering the top results to the ones with counts
 *         of at least 10% of the count of the most abundant reference seed (if there is any reference seed).</li>
 *    </ul>
 *    </p>
 */
public class SeedCounter {

    /**
     * The start offset (inclusive) of the seed within a read.
     */
    public static final int SEED_START_INDEX = 1;
    /**
     * The end offset (exclusive) of the seed within a read.
     */
    public static final int SEED_STOP_INDEX = 8;
    /**
     * Shared limit for all three report tables. It also appears in the section captions, e.g. "Top
     * 20 novel seeds".
     */
    public static final String CAPTION = "Seeds report";
    public static final String TOP_SEEDS_TAG = "Top Seeds";
    public static final String NOVEL_SEEDS_TAG = "Novel Seeds";
    public static final String SEEDS_COLUMN_NAME = "Seeds";
    public static final String MATURE_COLUMN_NAME = "Example mature miRNA";
    public static final String SPECIES_COLUMN_NAME = "Species";
    public static final String COUNT_COLUMN_NAME = "Counts";
    
    private static final int TOP_COUNT = 20;
    
    /**
     * The maximum number of most abundant reference seeds to display on the report.
     */
    private static final int TOP_REFERENCE_SEEDS_COUNT = TOP_COUNT;
    /**
     * The maximum number of most abundant novel seeds to display on the report.
     */
    private static final int NOVEL_SEEDS_COUNT = TOP_COUNT;
    /**
     * The maximum number of most abundant discarded reads to display on the report.
     */
    private static final int TOP_DISCARDED_READS_COUNT = TOP_COUNT;

    /**
     * The top discarded reads are only listed if they contain at least that fraction of
     * the count of the most abundant reference seed.
     */
    private static final double DISCARDED_READ_FRACTION_BY_TOP_SEED = 0.10;
    
    /**
     * Integer format of the default locale, so 12345 shows as "12,345" in an English locale.
     * NumberFormat is not thread-safe, so one SeedCounter should not format from several threads
     * at once.
     */
    private final NumberFormat numberFormat;
    private final ApplicationContext applicationContext;
    
    public SeedCounter(ApplicationContext applicationContext) {
        this.numberFormat = NumberFormat.getIntegerInstance();
        this.applicationContext = applicationContext;
    }

    /**
     * Count the seed sequences.
     * @param smallRnaSample the sample whose reads are counted
     * @param parameters parameters for {@link SeedCounter SeedCounter}
     * @return the {@link SeedCounterResults SeedCounterResults} object containing the computation results
     */
    public SeedCounterResults countSeeds(SmallRnaSample smallRnaSample, AlgoParameters parameters) throws AlgoException {
        QuantifySmallRnaParameters p = new QuantifySmallRnaParameters(parameters);
        // Every object registered here is disposed in the finally block, whether the run succeeds
        // or throws.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // 1. Prepare all Seed sequences
            Map<String, List<MirAnnotations>> seedMap = prepareSeedMap(p, tom);
            
            // 2. Create the container of groups of MiR seed
            int minSequenceLength = p.minSequenceLengthKey.get();
            int maxSequenceLength = p.maxSequenceLengthKey.get();
            // getSeed cuts up to offset 8, so every read that passes the length check must have at
            // least 8 characters. A minimum length below 8 lets shorter reads reach substring,
            // which throws.
            SeedsGroupContainer sgc = new SeedsGroupContainer(minSequenceLength, maxSequenceLength);
            List<String> selectedSpecies = p.selectedSpeciesKey.getAll();
            sgc.initializeContainer(seedMap, selectedSpecies);
            // 3. Distribute the sample sequences in the container of groups
            putReadsInContainer(sgc, smallRnaSample);
            
            // seedMap is a HashMap with no stable order, so sorting gives the table its
            // alphabetical seed order. Every key already has a group in sgc.
            List<String> seedList = new ArrayList<String>(seedMap.keySet());
            Collections.sort(seedList);
            SmallRnaSeedTable smallRnaSeedTable = createSmallRnaSeedTable(sgc, seedList);
            // Registered while the report is built, so an exception there disposes the table too.
            tom.registerClcObject(smallRnaSeedTable);
            // 4. Prepare the report
            ReportCompositeElement section = createSeedReportSection(sgc);
            // Deregistered before returning so disposeAll in the finally block leaves the returned
            // table intact. The caller owns it from here.
            tom.deregisterClcObject(smallRnaSeedTable);
            return new SeedCounterResults(smallRnaSeedTable, Arrays.asList(new ReportElement[] { section }));
        } finally { 
            tom.disposeAll();
        }
    }
    
    /*
     * Returns a map from seed sequences onto a list of miRNA annotations. miRNAs are considered
     * similar if their seeds are identical.
     */
    private Map<String, List<MirAnnotations>> prepareSeedMap(QuantifySmallRnaParameters p, TemporaryObjectManager tom) {
        SequenceList miRBaseFull = (SequenceList)p.mirBaseKey.getClcObject(this.applicationContext);

        List<String> selectedSpecies = p.selectedSpeciesKey.getAll();
        SequenceList mirBaseAnnotated = MirBaseTools.getSubSelection(miRBaseFull, selectedSpecies);

        // Registering first means disposeAll still disposes the sub-selection if seed extraction
        // throws. On success it is disposed right away, since only the seed strings and
        // annotations outlive it.
        tom.registerClcObject(mirBaseAnnotated);
        Map<String, List<MirAnnotations>> seedMap = prepareSeedsCollection(mirBaseAnnotated);
        tom.disposeClcObject(mirBaseAnnotated);
        return seedMap;
        
    }

    /*
     * Creates a collection matching the seed sequences with a set of miRNA annotations
     */
    private Map<String, List<MirAnnotations>> prepareSeedsCollection(SequenceList mirBaseAnnotated) {
        Map<String, List<MirAnnotations>> result = new HashMap<String, List<MirAnnotations>>();
        
        MovableSequenceIterator hairpinIterator = mirBaseAnnotated.getSequenceIterator();
        while (hairpinIterator.hasNext()) {
            BasicSequence sequence = hairpinIterator.next();
            MirBaseSequenceInterpreter seqInterpreter = new MirBaseSequenceInterpreter(sequence);
            
            // A hairpin may carry a 5p and a 3p mature miRNA, and either may be absent. Each one
            // present adds its own seed.
            MirBaseSequenceInterpreter.MirnaFeature for5p = seqInterpreter.get5p();
            if (for5p != null) {
                this.addSeedToCollection(result, sequence, seqInterpreter, for5p);
            }
            MirBaseSequenceInterpreter.MirnaFeature for3p = seqInterpreter.get3p();
            if (for3p != null) {
                this.addSeedToCollection(result, sequence, seqInterpreter, for3p);
            }
        }
        // Sorting each list by miRNA name fixes the order of names and accessions in the groups,
        // whatever the order of the miRBase entries.
        Comparator<MirAnnotations> comparator = new MirAnnotionsComparator();
        for (List<MirAnnotations> speciesAndMirnaNames: result.values()) {
	        Collections.sort(speciesAndMirnaNames, comparator);
        }
        return result;
    }

    private void addSeedToCollection(Map<String, List<MirAnnotations>> seedsCollection, BasicSequence sequence, MirBaseSequenceInterpreter seqInterpreter, MirBaseSequenceInterpreter.MirnaFeature mirnaFeature) {
        Region region = mirnaFeature.getRegion();
        int firstPosition = region.getFirstPos().getMin();
        // The seed uses the same offsets as getSeed uses on reads, counted from the first position
        // of the mature region. This lets reference seeds and read seeds match as plain strings.
        byte[] seedSymbols = sequence.getSymbols(firstPosition + SEED_START_INDEX, firstPosition + SEED_STOP_INDEX);
        String seedString = AlphabetTools.convertToString(seedSymbols, sequence.getAlphabet());
        String species = seqInterpreter.getSpecies();
        // All miRNAs with an identical seed, from any selected species, share one list. Repeated
        // annotations are kept as they come.
        List<MirAnnotations> forSeed = seedsCollection.get(seedString);
        if (forSeed == null) {
            forSeed = new ArrayList<MirAnnotations>();
            seedsCollection.put(seedString, forSeed);
        }
        Optional<String> accession = MirBaseTools.getAccession(sequence);
        String name = mirnaFeature.getMirnaSequenceName();
        forSeed.add(new MirAnnotations(species, name, accession));
    }

    /*
     * Add counts from reads from sample into the proper group in the container.
     */
    public void putReadsInContainer(SeedsGroupContainer sgc, SmallRnaSample srs) {
        // Sequences and counts are walked in lockstep. The count column must have at least as many
        // rows as there are small RNAs. A null count fails when unboxed to int.
        Iterator<BasicSequence> sequenceIterator = srs.getSmallRnas();
        Iterator<Integer> countIterator = srs.getSampleColumn(SampleColumnEnum.SMALL_RNA_COUNT).getMovableObjectIterator();

        while (sequenceIterator.hasNext()) {
            String read = sequenceIterator.next().getString();
            int count = countIterator.next();
            sgc.putRead(read, count);
        }
    }

    /*
     * Creates the seed table with one entry per reference seed.
     */
    private SmallRnaSeedTable createSmallRnaSeedTable(SeedsGroupContainer sgc, List<String> seedList) {
        List<SmallRnaSeedTableEntry> seedsEntries = new ArrayList<SmallRnaSeedTableEntry>(seedList.size());
        for (String seed: seedList) {
            // Never null here, because every seed in seedList came from the map used to initialize
            // the container.
            SeedCounter.SeedsGroup group = sgc.getGroupBySeed(seed);
            SmallRnaSeedTableEntry entry = new SmallRnaSeedTableEntry();
            entry.setFeatureId(seed);
            entry.setName(group.getName());
            entry.setResource(group.getResource());
            // The expression value is the summed abundance of all reads whose seed matched.
            entry.setExpressionValue(group.getCount());
            entry.setMicroRnas(group.getMirNames());
            entry.setAccessionNumbers(group.getAccessionNumbers());
            seedsEntries.add(entry);
        }
        SmallRnaSeedTable table = new SmallRnaSeedTable(seedsEntries);
        return table;
    }

    private ReportCompositeElement createSeedReportSection(SeedsGroupContainer sgc) {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption(CAPTION);
        section.addReportElement(this.createTopReferenceSeedsSection(sgc));
        section.addReportElement(this.createTopNovelSeedsSection(sgc));
        ReportCompositeElement topDiscardedReadsSection = this.createTopDiscardedReadsSection(sgc);
        // The reference and novel sections are always added, even with zero rows. The
        // discarded-read section is left out when it has nothing to show.
        if (topDiscardedReadsSection != null) {
        	section.addReportElement(topDiscardedReadsSection);
        }
        return section;
    }

    private ReportCompositeElement createTopReferenceSeedsSection(SeedsGroupContainer sgc) {
        List<SeedsGroup> top = sgc.getTopSeedsGroupsByCount(TOP_REFERENCE_SEEDS_COUNT);
        String[] columnNames = { SEEDS_COLUMN_NAME, MATURE_COLUMN_NAME, SPECIES_COLUMN_NAME, COUNT_COLUMN_NAME };
        // One row per returned group, so the table can have zero rows.
        String [] [] rows = new String [top.size() ] [columnNames.length];
        for (int row = 0; row < top.size(); row++) {
            SeedsGroup group = top.get(row); 
            rows [row] [0] = group.getSeed();
            rows [row] [1] = group.getName();
            rows [row] [2] = group.getResource();
            rows [row] [3] = numberFormat.format(group.getCount());
        }
        ClcReportTableModel model = new ClcReportTableModel(columnNames, rows);
        ReportTableElement table = new ReportTableElement(model, CombineReportUtils.tagAsTableCaption(TOP_SEEDS_TAG));
        
        ReportCompositeElement novelSection = new ReportCompositeElement();
        novelSection.setCaption("Top " + TOP_REFERENCE_SEEDS_COUNT + " seeds (reference)");
        novelSection.addReportElement(table);
        return novelSection;
    }

    private ReportCompositeElement createTopNovelSeedsSection(SeedsGroupContainer sgc) {
        List<NovelSeed> top = sgc.getTopNovelSeedsByCount(NOVEL_SEEDS_COUNT);
        String[] columnNames = { SEEDS_COLUMN_NAME, COUNT_COLUMN_NAME };
        String [] [] rows = new String [top.size() ] [columnNames.length];
        for (int row = 0; row < top.size(); row++) {
            NovelSeed novelSeed = top.get(row); 
            rows [row] [0] = novelSeed.getSeed();
            rows [row] [1] = numberFormat.format(novelSeed.getCount());
        }
        ClcReportTableModel model = new ClcReportTableModel(columnNames, rows);
        ReportTableElement table = new ReportTableElement(model, CombineReportUtils.tagAsTableCaption(NOVEL_SEEDS_TAG));
        ReportCompositeElement subSection = new ReportCompositeElement();
        subSection.setCaption("Top " + NOVEL_SEEDS_COUNT + " novel seeds");
        subSection.addReportElement(table);
        return subSection;
    }

    private ReportCompositeElement createTopDiscardedReadsSection(SeedsGroupContainer sgc) {
        List<DiscardedRead> top = sgc.getTopDiscardedReadsByCount(TOP_DISCARDED_READS_COUNT);
        // If not empty, use the count of the most abundant seed group as reference
        // for the threshold:
        List<SeedsGroup> topSeeds = sgc.getTopSeedsGroupsByCount(1);
        List<DiscardedRead> topAboveThreshold = null;
        if (topSeeds.size() > 0) {
            SeedsGroup topSeed = topSeeds.get(0);
            // Examples: a top seed count of 1234 gives round(123.4) = 123, and a count of 15 gives
            // round(1.5) = 2. A count of 0 gives a threshold of 0, so every listed discarded read
            // passes.
            int minimumCount = (int)Math.round(DISCARDED_READ_FRACTION_BY_TOP_SEED * topSeed.getCount());
            topAboveThreshold = new ArrayList<DiscardedRead>(top.size());
            for (DiscardedRead each: top) {
                // top is sorted by descending count. Once one read falls below the threshold, all
                // later ones do too, which is why the loop stops there.
                if (each.getCount() >= minimumCount) {
                    topAboveThreshold.add(each);
                } else {
                    break;
                }
            }
        } else {
            // If empty, then use the list as is.
            // Always display some results if they exist.
            topAboveThreshold = top;
        }
        if (topAboveThreshold.isEmpty()) {
            // null tells createSeedReportSection to omit this section.
            return null;
        }
        String[] columnNames = { "Reads", COUNT_COLUMN_NAME, "Length" };
        String [] [] rows = new String [topAboveThreshold.size()] [3];
        for (int row = 0; row < topAboveThreshold.size(); row++) {
            DiscardedRead discardedRead = topAboveThreshold.get(row); 
            rows [row] [0] = discardedRead.getSequence();
            rows [row] [1] = numberFormat.format(discardedRead.getCount());
            rows [row] [2] = numberFormat.format(discardedRead.getLength());
        }
        ReportTableElement table = new ReportTableElement(new ClcReportTableModel(columnNames, rows));
        ReportCompositeElement subSection = new ReportCompositeElement();
        subSection.setCaption("Top discarded sequences");
        subSection.addReportElement(table);
        return subSection;
    }
    
    /**
     * Gets the seed sequence from one sequence, i.e. the read, taking 
     * {@link #SEED_START_INDEX} and {@link #SEED_STOP_INDEX} as arguments.
     * @param read the {@link String} containing the read sequence
     * @return the seed sequence string
     */
    public static String getSeed(String read) {
        // Takes the 7 characters at offsets 1 to 7, so "ACGTACGTAC" gives "CGTACGT". A read
        // shorter than 8 characters throws StringIndexOutOfBoundsException.
        return read.substring(SEED_START_INDEX, SEED_STOP_INDEX);
    }

    /**
     * Holds the reference seed groups, the novel seeds and the discarded reads of a sample,
     * each identified by its seed or read sequence.
     */
    static class SeedsGroupContainer {
        /**
         * Reference groups and novel seeds are keyed by the 7-character seed. Discarded reads are
         * keyed by the whole read, so they merge only when identical.
         */
        private final Map<String, SeedsGroup> seedsGroups = new HashMap<String, SeedsGroup>();
        private final Map<String, NovelSeed> novelSeeds = new HashMap<String, NovelSeed>();
        private final Map<String, DiscardedRead> discardedReads = new HashMap<String, DiscardedRead>();
        /**
         * Both bounds are inclusive. With 18 and 25, lengths 18 through 25 are counted by seed and
         * all others are discarded.
         */
        private final int minSeqLength;
        private final int maxSeqLength;

        public SeedsGroupContainer(int minSeqLength, int maxSeqLength) {
            this.minSeqLength = minSeqLength;
            this.maxSeqLength = maxSeqLength;
        }
        
        /**
         * Initializes the container with a group for each given seed.
         * @param seedMap the seeds mapped onto their miRNA annotations
         * @param selectedSpecies the selected species
         */
        public void initializeContainer(Map<String, List<MirAnnotations>> seedMap, List<String> selectedSpecies) {
            for (Map.Entry<String, List<MirAnnotations>> entry: seedMap.entrySet()) {
                String seed = entry.getKey();
                SeedCounter.SeedsGroupBuilder builder = new SeedCounter.SeedsGroupBuilder(seed, selectedSpecies);
                List<MirAnnotations> speciesAndMirnaNames = entry.getValue();
                for (MirAnnotations each: speciesAndMirnaNames) {
                    builder.addSpeciesAndMirna(each.getSpecies(), each.getMirName(), each.getAccession());
                }
                SeedCounter.SeedsGroup group = builder.done();
                // Exactly one group per seed of seedMap, so the seed keys here equal the keys of
                // seedMap.
                this.seedsGroups.put(seed, group);
                
            }
        }

        /**
         * Adds a read sequence to the data structure, increasing the count for the matching seed group by the given count.
         * If the seed is not recognized, the read is counted once as a novel seed. Reads outside the expected
         * length are counted once as discarded reads.<p>
         * The seed of a read is taken from {@link SeedCounter#SEED_START_INDEX} to {@link SeedCounter#SEED_STOP_INDEX}.
         * @param read the sequence string of the read to be added
         * @param count the occurrence of the given read sequence
         */
        public void putRead(String read, int count) {
            if (this.isExpectedSequenceLength(read)) {
                String seed = SeedCounter.getSeed(read);
                SeedsGroup group = this.seedsGroups.get(seed);
                if (group != null) {
                    group.incrementCount(count);
                } else {
                	NovelSeed novelSeed = this.novelSeeds.get(seed);
                	if (novelSeed == null) {
                		novelSeed = new NovelSeed(seed);
                        this.novelSeeds.put(seed, novelSeed);
                	}
                	// Novel and discarded counts therefore give the number of putRead calls, not
                	// summed abundances as for reference groups.
                	novelSeed.incrementCount();
                }
            } else {
            	DiscardedRead discardedRead = this.discardedReads.get(read);
            	if (discardedRead == null) {
            		discardedRead = new DiscardedRead(read);
            		this.discardedReads.put(read, discardedRead);
            	}
            	discardedRead.incrementCount();
            }
        }

        /**
         * Returns the list of most abundant reference seed sequences.
         * @param n the maximum number of entries to be considered
         * @return the sorted (descending) {@link List} of most abundant seed sequences
         */
        public List<SeedsGroup> getTopSeedsGroupsByCount(int n) {
            List<SeedsGroup> all = new ArrayList<SeedsGroup>(this.seedsGroups.values());
            // The sort is stable, so ties keep the HashMap iteration order rather than any
            // alphabetical order.
            Collections.sort(all, Collections.reverseOrder(Comparator.comparing(SeedsGroup::getCount)));
            // Keeps at most n entries of the descending list. With n = 1 the result is the single
            // top group, or empty when there are no groups.
            List<SeedsGroup> top = CombineReportUtils.maxElements(all, n);
            return top;
        }
        
        /**
         * Returns the list of most abundant novel seeds.
         * @param n the maximum number of entries to be considered
         * @return the sorted (descending) {@link List} of most abundant novel seeds
         */
        public List<NovelSeed> getTopNovelSeedsByCount(int n) {
        	List<NovelSeed> all = new ArrayList<NovelSeed>(this.novelSeeds.values());
        	Collections.sort(all, Collections.reverseOrder(Comparator.comparing(NovelSeed::getCount)));
        	List<NovelSeed> top = CombineReportUtils.maxElements(all, n);
        	return top;
        }

        /**
         * Returns the list of most abundant discarded reads.
         * @param n the maximum number of entries to be considered
         * @return the sorted (descending) {@link List} of most abundant discarded reads
         */
        public List<DiscardedRead> getTopDiscardedReadsByCount(int n) {
        	List<DiscardedRead> all = new ArrayList<DiscardedRead>(this.discardedReads.values());
        	Collections.sort(all, Collections.reverseOrder(Comparator.comparing(DiscardedRead::getCount)));
        	List<DiscardedRead> top = CombineReportUtils.maxElements(all, n);
        	return top;
        }

        /*
         * Tests if the sequence is of the proper length for being used for seed sequences counting.
         */
        private boolean isExpectedSequenceLength(String read) {
            int length = read.length();
            return length >= this.minSeqLength && length <= this.maxSeqLength;
        }
        
        /**
         * Returns the {@link SeedsGroup SeedsGroup} identified by the given seed sequence.
         * @param seed the seed sequence identifying the group
         * @return the {@link SeedsGroup SeedsGroup} correspondent to the given seed.
         * <code>null</code> if the seed is not present in the container
         */
        public SeedCounter.SeedsGroup getGroupBySeed(String seed) {
            return this.seedsGroups.get(seed);
        }
        
        /**
         * Returns the number of seed groups contained in this container.
         * @return the number of {@link SeedsGroup SeedsGroup} contained in the collection
         */
        public int getNumberOfGroups() {
            return this.seedsGroups.size();
        }

    }

    /*
     * Utility class for creating a new SeedsGroup
     */
    private static class SeedsGroupBuilder extends QuantifyGroupBuilder {

        private final String seedSequence;

        public SeedsGroupBuilder(String seedSequence, List<String> speciesList) {
            super(speciesList, new ArrayList<String>());
            this.seedSequence = seedSequence;
        }

        /**
         * Builds a SeedsGroup with the current content of this builder.
         */
        public SeedsGroup done() {
            String name = this.createName();
            String resource = this.createResource();
            List<String> mirNames = new ArrayList<String>();
            // Names are gathered species by species in the order of the selected species list. A
            // species without a miRNA for this seed adds nothing.
            for (String species: speciesList) {
                Collection<String> names = this.speciesToMirna.get(species);
                if (names != null) {
                    mirNames.addAll(names);
                }
            }
            // The accession list is handed over as the same reference, not a copy.
            return new SeedsGroup(name, this.seedSequence, resource, mirNames, this.accessionNumbers);
        }

    }
    
    /**
     * Group of the reference miRNAs sharing one seed sequence, together with the count
     * of the sample reads having that seed.
     */
    static class SeedsGroup {
        private final String name;
        private final String seed;
        private final String resource;
        private final List<String> mirNames;
        private final List<String> accessionNumbers;
        /**
         * Starts at zero, so a seed matched by no read still gets a table entry with count 0.
         */
        private int count = 0;

        public SeedsGroup(String name, String seed, String resource, List<String> mirNames, List<String> accessionNumbers) {
            this.name = name;
            this.seed = seed;
            this.resource = resource;
            this.mirNames = mirNames;
            this.accessionNumbers = accessionNumbers;
        }
        
        /**
         * Returns the same list as getAccession.
         */
        public List<String> getAccessionNumbers() {
        	return this.accessionNumbers;
        }

        /**
         * The name of the current sequence references as one string.
         */
        public String getName() {
            return this.name;
        }

        public String getSeed() {
            return this.seed;
        }
        
        /**
         * The resource associated with this seed dependent sequences group as one string.
         */
        public String getResource() {
            return this.resource;
        }

        /**
         * The accession numbers associated with this seed dependent sequences group.
         */
        public List<String> getAccession() {
            return this.accessionNumbers;
        }
        
        /**
         * The count of occurrences for this seed dependent sequences group in the current sample.
         */
        public int getCount() {
            return this.count;
        }
        
        /*
         * Increment the current count by the given amount.
         */
        public void incrementCount(int count) {
            // Plain int addition: a total above Integer.MAX_VALUE wraps to a negative count.
            this.count += count;
        }
        
        /**
         * The list of names this seed dependent sequences group has.
         */
        public List<String> getMirNames() {
            // Returns the stored list itself, so changes made through it affect this group.
            return this.mirNames;
        }
        
        @Override
        public String toString() {
            return this.getName() + ": " + count;
        }
    }
    
    /*
     * A container for novel seeds and its frequency.
     */
    private static class NovelSeed {
    	private final String seed;
    	/**
    	 * Starts at 0 and rises by one for each read with this seed, whatever that read's
    	 * abundance.
    	 */
    	private int count;
    	
		public NovelSeed(String seed) {
			this.seed = seed;
		}
		
		public String getSeed() {
			return seed;
		}
		
		public int getCount() {
			return count;
		}
		
		public void incrementCount() {
			this.count++;
		}
    }

    /*
     * Keeps track of all the information of a discarded read. Count is exposed.
     */
    private static class DiscardedRead {
    	private final String sequence;
    	/**
    	 * Rises by one for each putRead call with exactly this sequence outside the length range.
    	 */
    	private int count;
    	
		public DiscardedRead(String sequence) {
			this.sequence = sequence;
		}
		
		public String getSequence() {
			return this.sequence;
		}
		
		public int getCount() {
			return this.count;
		}
		
		public int getLength() {
			return this.sequence.length();
		}
		
		public void incrementCount() {
			this.count++;
		}

    }
    
    /*
     * Util class for sorting MirAnnotations objects by mirna name (alphabetically)
     */
    static class MirAnnotionsComparator implements Comparator<MirAnnotations> {
        @Override
        public int compare(MirAnnotations o1, MirAnnotations o2) {
            String n1 = o1.getMirName();
            String n2 = o2.getMirName();
            return Null.compare(n1, n2);
        }
        
    }

    /*
     * Species, miRNA name and accession of a reference miRNA.
     */
    static class MirAnnotations {
        private final String species;
        private final String mirName;
        private final Optional<String> accession;

        /**
         * Without an accession the annotation holds Optional.empty(), never null.
         */
        public MirAnnotations(String species, String mirName) {
            this.species = species;
            this.mirName = mirName;
            this.accession = Optional.empty();
        }
        
        public MirAnnotations(String species, String mirName, Optional<String> accession) {
            this.species = species;
            this.mirName = mirName;
            this.accession = accession;
        }
        
        public String getSpecies() {
            return this.species;
        }
        
        public String getMirName() {
            return this.mirName;
        }
        
        public Optional<String> getAccession() {
            return this.accession;
        }

        @Override
        public String toString() {
            return this.mirName + " (" + this.species + ")";
        }
        
    }
    
}
