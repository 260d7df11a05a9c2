/*
 * Adds two annotations to each variant: a link to a 3D protein structure, and the effect on drug
 * binding sites. checkParametersAndInput loads the curated sequence-to-structure database and
 * keeps its location. calculate then resolves the parameters, the reference sequence track, the
 * translator and a BLAST cache before handing control to the overlap base class. createTrack pairs
 * the input variants with the CDS track, and processVariant handles one variant together with its
 * overlapping CDS features. For each gene, processVariant translates the CDS, computes the amino
 * acid change, classifies it, and BLASTs only changes that are neither frameshift nor nonsense.
 */
package com.zalvevio.genomics.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.algorithms.variation.PolymorphismTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.IteratorTrackItemWrapped;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.progene.base.algo.pdbblastdb.DrugBankEntry;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabase;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseUtils;
import com.zalvevio.progene.base.algo.structureprediction.GeneInteractingMoleculesPdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.GenePdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesResult;
import com.zalvevio.progene.base.algo.structureprediction.PdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlast;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastCache;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastFilter;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Declared as a streaming, non-exclusive algorithm that may use between 1 and 8 threads, so fields
 * written during processVariant must tolerate concurrent calls.
 */
@Streaming
@NonExclusive(minThreads = 1,maxThreads = 8)
public class LinkVariantsToStructureAlgo extends AbstractVariantOverlapAlgo implements Cleanupable {
    public static long algoVersionUID = 34025179152108888L;

    public static final String NAME_KEY = "link_to_structure_name";
    /**
     * Summary labels for the cases where no structure lookup is made or the lookup finds nothing;
     * they are appended to gene matches and embedded in interaction summaries.
     */
    static final String SYNONYMOUS = "synonymous";
    static final String NONSENSE = "nonsense";
    static final String FRAMESHIFT = "frame shift";
    static final String NO_PDB_HITS_FOUND = "no PDB hits";

    /**
     * Annotation keys under which processVariant stores its two result objects on every output
     * variant.
     */
    static final String LINK_TO_STRUCTURE = "Link to 3D protein structure";
    static final String LINK_TO_INTERACTING_MOLECULES = "Effect on drug binding site";

    public static final String NAME = "Link Variants to 3D Protein Structure";
    
    private static final String ID="link_to_structure";
    private static final double VERSION=2.2;
    /**
     * Minimum curated database version requested from
     * SequenceToStructureDatabaseUtils.getDatabase.
     */
    private static final int CURATED_DATABASE_VERSION_REQUIRED = 2;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, LinkVariantsToStructureAlgo.class.getSimpleName());

    // Channel descriptions
    public static final ChannelDescription<VariantTrack> INPUT_TRACK=new ChannelDescription<VariantTrack>(
            "Variant Track",
            "Variant Track",
            VariantTrack.class,
            "structure-linked-input-track");

    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<VariantTrack>(
            "Structure Linked Variant Track", // label
            "Structure Linked Variant Track", // tooltip
            VariantTrack.class, // class
            "structure-linked-output-track"); // id

    /**
     * Assigned in calculate; createTrack reads p.cdsTrack, so it relies on calculate having run
     * first.
     */
    private LinkVariantsToStructureParameters p;

    private Translator translator;

    private SymbolTrack symbolTrack;

    /**
     * Built anew in each calculate call around a StructureBlast for databaseLocation, then shared
     * by all processVariant calls.
     */
    private StructureBlastCache cache;

    /**
     * Numbers genes that have neither a gene_name qualifier nor a feature name; atomic so that
     * concurrent variants never get the same number.
     */
    private AtomicInteger nonameCounter = new AtomicInteger(0);

    private String databaseLocation;
    /**
     * Set by checkParametersAndInput or setCuratedDatabase; when it is null, databaseEntries and
     * drugBankEntries are left unset and passed on as null to the filter.
     */
    private SequenceToStructureDatabase curatedDatabase;
    
    private Map<String, SequenceToStructureDatabaseEntry> databaseEntries;
    private Map<String, DrugBankEntry> drugBankEntries;
    /**
     * Kept so that the BLAST cache can be given the current handler from inside processVariant.
     */
    private OutputHandler handler;

    public LinkVariantsToStructureAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);

        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public LinkVariantsToStructureAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    @Override
	public void checkParametersAndInput(Target<String> problems) {
    	// Any problem with finding the database goes into problems; the location and database are
    	// stored for calculate, which needs databaseLocation to build the BLAST.
    	super.checkParametersAndInput(problems);
        Pair<String, SequenceToStructureDatabase> locationAndDatabase = SequenceToStructureDatabaseUtils.getDatabase(getApplicationContext(), CURATED_DATABASE_VERSION_REQUIRED, problems);
        databaseLocation = locationAndDatabase.left();
        curatedDatabase = locationAndDatabase.right();
	}

	@Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws
            AlgoException, InterruptedException {
        this.handler = handler;

        // Parameters, sequence track and translator are resolved once per run and then read by
        // every processVariant call.
        p = getInterpreter(getParameters());
        symbolTrack = p.sequenceTrack.getClcObject(getApplicationContext());

        if(symbolTrack == null) {
            throw new AlgoException("Could not resolve sequence track: " + p.sequenceTrack);
        }
        translator = p.geneticCode.getCodeNotNull().translator;

        // Depends on databaseLocation from checkParametersAndInput or setDatabaseLocation; it must
        // be set before calculate runs.
        final StructureBlast structureBlast = new StructureBlast(databaseLocation);
        cache = new StructureBlastCache(structureBlast);

        
        // The entry maps are filled only when a curated database was loaded, and the version and
        // date are reported to the handler.
        if (curatedDatabase != null) {
            databaseEntries = curatedDatabase.getEntries();
            drugBankEntries = curatedDatabase.getDrugBankEntries();
            handler.postStatus(String.format("Using database version %s (created: %s)", curatedDatabase.getVersion(), curatedDatabase.getFormattedDate()), this);
        }
        // Called last, because the per-variant work reads all the fields assigned above.
        super.calculate(handler, objectModificationExecutor);

        // Logs the cache's string form once the run has finished.
        LOGGER.info("LinkVariantsToStructure cache info: " + cache);
    }

    /**
     * Picks the reference symbols for the variant's own chromosome and uses the translator set up
     * in calculate.
     */
    public Variant processVariant(TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlapping) throws AlgoException {
        SymbolSource symbolSource = symbolTrack.getTracklet(mainItem.getTracklet().getChromosome()).asSymbolSource();
        return processVariant(mainItem, symbolSource, overlapping, translator);
    }

    @SuppressWarnings("unchecked")
    public Variant processVariant(TrackItem<Variant> mainItem, SymbolSource symbolSource, List<Iterator<TrackItem<?>>> overlapping, Translator translator) throws AlgoException {
        // Index 0 holds the CDS features, because createTrack puts the CDS track first among the
        // parameter tracks; the raw-type cast is needed to narrow the wildcard type.
        Iterator<TrackItem<Feature>> cdsIterator = (Iterator<TrackItem<Feature>>) (Iterator) overlapping.get(0);

        Variant mainVariant = mainItem.get().createObject();

        List<Feature> cdss = IteratorTools.getList(new IteratorTrackItemWrapped(cdsIterator));

        Map<String, TranslationHit> foundGenes = new HashMap<String, TranslationHit>();

        for (Feature cds : cdss) {

            Region cdsRegion = cds.getRegion();
            // Only CDSs whose region intersects the variant's start–end range take part.
            if (!cdsRegion.isIntersecting(mainItem.getStart(), mainItem.getEnd())) {
                continue;
            }

            Sequence translated = getSequenceFromCDS(translator, symbolSource, cds);

            // The gene name is the gene_name qualifier, then the feature name, then "Noname-N",
            // where N starts at 1 because incrementAndGet is applied to 0.
            String gene = getQualifier(cds, "gene_name");
            if (gene == null) {
                gene = cds.getName();
            }

            if (gene == null) {
                gene = String.format("Noname-%s", nonameCounter.incrementAndGet());
            }

            // Computes the amino acid change from the variant's alternative symbols within this
            // CDS; it may be null, and such genes are dropped below.
            AminoAcidVariant aminoAcidChange = PolymorphismTools.getAminoAcidChange(symbolSource, mainItem.getStart(), mainItem.getEnd(), mainVariant.getSequenceAlteration().getAlternativeSymbols(), cds, cds, translator);

            // Only keep the longest
            TranslationHit foundGene = foundGenes.get(gene);

            // Keeps one translation per gene, the longest. Example: CDSs of 300, 300 and 320 aa
            // for one gene keep the first 300, skip the equal second one, and are then replaced by
            // the 320 one.
            if (foundGene != null && translated.getLength() <= foundGene.aaLength) {
                continue;
            }

            foundGenes.put(gene, new TranslationHit(gene, translated.getLength(), translated, aminoAcidChange));
        }

        // The two results are built in step, and each gene with a non-null change gets one entry
        // in each.
        StructureBlastResult result = new StructureBlastResult();
        InteractingMoleculesResult interactingMoleculesResult = new InteractingMoleculesResult();
        for (Map.Entry<String, TranslationHit> s : foundGenes.entrySet()) {
            TranslationHit t = s.getValue();

            if (t.aminoAcidChange == null) {
                continue;
            }

            String sequenceString = AlphabetTools.convertToString(t.translated.getSymbols(), AlphabetTools.getProteinAlphabet());
            GenePdbMatch gene = new GenePdbMatch(t.geneName, "", sequenceString, t.aminoAcidChange);
            result.addGenePdbMatch(gene);

            GeneInteractingMoleculesPdbMatch geneInteractionMatch = new GeneInteractingMoleculesPdbMatch(t.geneName, t.aminoAcidChange, "");
            interactingMoleculesResult.addGenePdbMatch(geneInteractionMatch);
            
            // Order of checks: an unchanged protein is synonymous, frameshift is tested before
            // nonsense, and only the remaining changes reach the BLAST step.
            if (AminoAcidVariantTools.hasChange(t.aminoAcidChange)) {
                if (AminoAcidVariantTools.isFrameshift(t.aminoAcidChange)) {
                    gene.addToSummary(FRAMESHIFT);
                    geneInteractionMatch.setSummary(String.format("%s (%s)", t.geneName, FRAMESHIFT));
                    continue;
                }

                if (AminoAcidVariantTools.isNonsenseProtein(t.aminoAcidChange)) {
                    gene.addToSummary(NONSENSE);
                    geneInteractionMatch.setSummary(String.format("%s (%s)", t.geneName, NONSENSE));
                    continue;
                }

                // The BLAST goes through the shared cache, using the gene name and the translated
                // protein.
                BlastResult blastResult = cache.blast(t.geneName, t.translated, getApplicationContext(), NullActivity.INSTANCE, handler, this);

                PdbMatch match = null;

                // Besides returning a PDB match or null, the filter is given geneInteractionMatch,
                // and the drug-hit count read just below comes from it.
                match = StructureBlastFilter.filter(blastResult, t.geneName, t.translated.getString(), t.aminoAcidChange, databaseEntries, drugBankEntries, geneInteractionMatch);
                
                String variantName = AminoAcidVariantTools.toUserString(gene.getAminoAcidVariant());        
                String geneAndVariant = String.format("(%s %s)", t.geneName, variantName);
                
                // Builds a summary such as the pluralised "%s drug hit(s)" text followed by "(gene
                // variant)", or "No drug hits (gene variant)" when there are none.
                int numberOfMatches = geneInteractionMatch.getInteractingMoleculePdbMatches().size();
                if(numberOfMatches > 0) {
                    String hits = TextUtils.pluralize("%s drug hit(s)", numberOfMatches);
                    String summary = String.format("%s %s", hits, geneAndVariant);
                    geneInteractionMatch.setSummary(summary);
                } else {
                    String summary = String.format("No drug hits %s", geneAndVariant);
                    geneInteractionMatch.setSummary(summary);
                }
                
                // Without a PDB match, the drug-hit summary set above is overwritten with the "no
                // PDB hits" summary.
                if (match != null) {
                    gene.setPdbMatch(match);
                } else {
                    gene.addToSummary(NO_PDB_HITS_FOUND);
                    geneInteractionMatch.setSummary(String.format("%s (%s)", t.geneName, NO_PDB_HITS_FOUND));
                }
            } else {
                gene.addToSummary(SYNONYMOUS);
                geneInteractionMatch.setSummary(String.format("%s (%s)", t.geneName, SYNONYMOUS));
            }
        }

        // Both annotations are always set, even when every gene was skipped and the results are
        // empty.
        mainVariant.setAnnotation(LINK_TO_STRUCTURE, result);
        mainVariant.setAnnotation(LINK_TO_INTERACTING_MOLECULES, interactingMoleculesResult);

        return mainVariant;
    }

    /**
     * Package-private setters let the location and database be set without going through
     * checkParametersAndInput.
     */
    void setDatabaseLocation(String location) {
        this.databaseLocation = location;
    }

    void setCuratedDatabase(SequenceToStructureDatabase database) {
        this.curatedDatabase = database;
    }

    /**
     * Releases only the database references; the cache, parameters and tracks remain referenced.
     */
    @Override
    public void cleanup() {
        this.curatedDatabase = null;
        this.databaseEntries=null;
        this.drugBankEntries = null;
    }

    /**
     * One candidate translation per gene; aaLength holds the translated length used for the
     * longest-wins comparison.
     */
    private static class TranslationHit {
        String geneName;
        int aaLength;
        Sequence translated;
        AminoAcidVariant aminoAcidChange;

        public TranslationHit(String geneName, int aaLength, Sequence translated, AminoAcidVariant aminoAcidChange) {
            this.geneName = geneName;
            this.aaLength = aaLength;
            this.translated = translated;
            this.aminoAcidChange = aminoAcidChange;
        }
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    protected LinkVariantsToStructureParameters getInterpreter(AlgoParameters parameters) {
        return new LinkVariantsToStructureParameters(parameters);
    }

    @Override
    protected Iterator<TrackOverlapElement<Variant>> createTrackOverlapIterator(int windowFlankSize,
                                                                                VariantTracklet mainTracklet,
                                                                                List<Tracklet<?>> paramTracklets) {
        // Only delegates to the base class, without changing the window or the tracklets.
        return super.createTrackOverlapIterator(windowFlankSize, mainTracklet, paramTracklets);
    }

    @Override
    protected VariantTrack createTrack(VariantTrack inputTrack, Activity activity) throws InterruptedException, AlgoException {
        activity.setCurrentActivity("Retrieving parameters");

        // The CDS track is resolved from the parameters set in calculate, and the run fails if the
        // track cannot be resolved.
        FeatureTrack cdsTrack = p.cdsTrack.getClcObject(getApplicationContext());
        if (cdsTrack == null) {
            throw new AlgoException("Could not resolve cds track: " + p.cdsTrack);
        }

        // The order matters: the CDS track must come first so that processVariant finds its
        // features at overlapping index 0.
        List<Track<?>> parameterTracks = new ArrayList<Track<?>>();
        parameterTracks.add(cdsTrack);
        parameterTracks.add(inputTrack);

        return createTrack(inputTrack, parameterTracks, 2, this, activity);
    }

    /**
     * Returns the first value of the named annotation if it is a String; returns null if the
     * annotation is missing, empty or holds another type.
     */
    private static String getQualifier(Feature cds, String name) {
        Object[] annotation = cds.getAnnotation(name);
        if (annotation == null || annotation.length == 0) {
            return null;
        }

        Object s = annotation[0];

        if (!(s instanceof String)) {
            return null;
        }

        return (String) s;
    }

    /**
     * Reads the CDS region's symbols as an RNA-typed sequence named "Temp", translates it from the
     * reading-frame offset stored on the CDS, and strips terminal stop codons, so aaLength counts
     * no trailing stops.
     */
    private static Sequence getSequenceFromCDS(Translator translator, SymbolSource symbolSource, Feature cds) {
        int offset = CodingRegion.extractReadingFrameOffset(cds);
        byte[] symbols = BasicSequenceImplTool.getSymbols(symbolSource, cds.getRegion());
        SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
        Sequence rnaSequence = sequenceFactory.createSequence("Temp", symbols, AlphabetTools.RNATYPE);
        Sequence translated = SequenceTools.getWithoutTerminalStopCodons(translator.translate(rnaSequence, offset));
        return translated;
    }

    /**
     * Short tag used by the base class for the output.
     */
    protected String getOutputTag() {
        return "LTS";
    }

    @Override
    public String getName() {
        // Looks up the localised name under NAME_KEY, with NAME as the default.
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

}
