/*
 * Annotates every variant in a variant track with the protein structures it may affect and with
 * any change to drug binding sites. checkParametersAndInput picks a compatible
 * sequence-to-structure database. calculate then resolves the reference sequence track and the
 * translator and builds the blast cache. After that it hands control to the superclass, which
 * streams each variant through processVariant. For each variant, annotateVariant translates the
 * overlapping CDS features and keeps the longest protein per gene name. It then sorts each protein
 * by effect and runs a blast search only for missense-like changes. The per-variant calls read the
 * fields that calculate sets, and the class declares that it can run on 1 to 8 threads.
 */
package com.zalvevio.genomics.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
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
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseCache;
import com.zalvevio.progene.base.algo.structureprediction.GeneInteractingMoleculesPdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.GenePdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.InteractingMoleculesResult;
import com.zalvevio.progene.base.algo.structureprediction.PdbMatch;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastResult;
import com.zalvevio.progene.base.algo.structureprediction.PdbBlastRunner;
import com.zalvevio.progene.base.algo.structureprediction.StructureBlastCache;
import com.zalvevio.progene.base.algo.structureprediction.PdbMatchFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;


/**
 * The resource annotations allow streaming execution on between 1 and 8 threads, so per-variant
 * code shares the fields below.
 */
@Streaming
@NonExclusive(minThreads=1,maxThreads=8)
public class LinkVariantsToStructureAlgo extends AbstractVariantOverlapAlgo implements Cleanupable{

	
	public static long serialVersionUID = 34025179152108888L;
	
	public static final String LINK_TO_STRUCTURE_NAME_KEY	= "link_to_structure_name";
	public static final String DISPLAY_NAME					= "Link Variants to 3D Protein Structure";
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"LinkVariantsToStructureAlgo");

	public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription<VariantTrack>(
			  "Variant Track", 
			  "Variant Track", 
			  VariantTrack.class,
			  "structure-linked-input-track");

	public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription<VariantTrack>(
			  "Structure Linked Variant Track", 
			  "Structure Linked Variant Track", 
			  VariantTrack.class,
			  "structure-linked-output-track");
	
	private LinkVariantsToStructureParameters parameters;
	private Translator translator;
	private SymbolTrack sequenceTrack;
	/**
	 * All structure blast searches go through this cache, which wraps a PdbBlastRunner for the
	 * chosen database; its text form is logged once the run ends.
	 */
	private StructureBlastCache cache; 
	/**
	 * This counter is shared across all variants and threads, so the generated names stay distinct
	 * for the whole run; it is atomic because annotateVariant can run concurrently.
	 */
	private AtomicInteger noNameCounter = new AtomicInteger(0);
	/**
	 * databaseName and database are set in checkParametersAndInput, so that method must run before
	 * calculate builds its PdbBlastRunner.
	 */
	private String databaseName;
	private SequenceToStructureDatabase database;
	/**
	 * These maps stay null when no database was found; they are passed to PdbMatchFinder as they
	 * are.
	 */
	private Map<String, SequenceToStructureDatabaseEntry> entries;
	private Map<String, DrugBankEntry> drugBankEntries;
	/**
	 * Kept so that annotateVariant, which receives no handler, can pass it to the cache fetch.
	 */
	private OutputHandler outputHandler;
	
	public LinkVariantsToStructureAlgo(ApplicationContext appCon,ClcLocalizable aParent) {
		super(appCon,aParent);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	public LinkVariantsToStructureAlgo(ApplicationContext appCon) {
		this(appCon, null);
	}
	
	@Override
	public void checkParametersAndInput(Target<String> valiationTarget) {
		super.checkParametersAndInput(valiationTarget);
		// The returned pair supplies the database name and database used later. The database part
		// is checked for null in calculate, so a missing database does not stop the run here.
		Pair<String, SequenceToStructureDatabase> pair = 
				SequenceToStructureDatabaseCache.findCompatibleDatabase(
						getApplicationContext(), 
						2, 
						valiationTarget);
		this.databaseName = pair.left();
		this.database = pair.right();
	}

	@Override
	public void calculate(OutputHandler output, CallableExecutor callableExecutor) throws AlgoException, InterruptedException 
	{
		// Every field set in this method must be ready before super.calculate, because that call
		// is what drives processVariant and createTrack.
		this.outputHandler = output;
		parameters = createParameters(getParameters());
		try {
			// A sequence track that cannot be resolved stops the run with an AlgoException;
			// without this check, processVariant would fail later on a null track.
			sequenceTrack = (SymbolTrack)parameters.sequenceTrack.getClcObject(getApplicationContext());
			if (sequenceTrack == null)
				throw new AlgoException("Could not resolve sequence track: " + parameters.sequenceTrack);
		} catch (AlgoException e){
			throw e;
		}
		
		translator = parameters.geneticCode.getCodeNotNull().translator;
		PdbBlastRunner pdbBlastRunner = new PdbBlastRunner(databaseName);
		try {
			cache = new StructureBlastCache(pdbBlastRunner);
			// With no database, entries and drugBankEntries stay null and no version status is
			// posted.
			if(this.database != null){
				this.entries = database.getEntries();
				this.drugBankEntries = database.getDrugBankEntries();
				output.postStatus(
						String.format("Using database version %s (created: %s)", this.database.getVersion(), this.database.getFormattedDate()),
						this);
			}
		} catch (AlgoException e){
			throw e;
		}
		
		super.calculate(output, callableExecutor);
		
		LOGGER.info("LinkVariantsToStructure cache info: " + cache);
	}

	public Variant processVariant(TrackItem<Variant> orgItem, List<Iterator<TrackItem<?>>> input) throws AlgoException 
	{
		// Takes the reference symbols from the sequence tracklet of the variant's own chromosome,
		// so variant coordinates and symbols refer to the same chromosome.
		SymbolSource symbolSource = sequenceTrack.getTracklet(orgItem.getTracklet().getChromosome()).asSymbolSource();
		return annotateVariant(orgItem, symbolSource, input, translator);
	}

	public Variant annotateVariant(
							TrackItem<Variant> orgItem, 
							SymbolSource symbolSource, 
							List<Iterator<TrackItem<?>>> input,
							Translator translator) throws AlgoException 
	{

		// input: CDS track is channel 0, variant track is channel 1
		Iterator<TrackItem<?>> cdsIterator = input.get(0);
		// The annotations are written to this object, built from the input variant, rather than to
		// orgItem.
		Variant returnItem = orgItem.get().createObject();
		
		// Drains the CDS iterator, which is channel 0 as arranged by createTrack. Each feature is
		// still tested for intersection below.
		List<Feature> features = IteratorTools.getList(new IteratorTrackItemWrapped(cdsIterator));
		Map<String, GeneCandidate> longestCandidateForName = new HashMap<String, GeneCandidate>();
		for (Feature feature : features) 
		{
			Region region = feature.getRegion();
			// Only features whose region intersects the variant's start to end range take part; if
			// none do, the result carries empty result objects.
			if (region.isIntersecting(orgItem.getStart(), orgItem.getEnd()) )
			{
				Sequence translated = translateFeature(translator, symbolSource, feature);
				
				// The name comes first from the first String value of gene_name, then from the
				// feature name, and then from the generated form. For example, two unnamed
				// features give "Noname-1" and "Noname-2", numbered across the whole run rather
				// than per variant.
				String name = getAnnotationText(feature, "gene_name");
				if (name == null)
					name = feature.getName();
				if (name == null)
					name = String.format("Noname-%s", noNameCounter.incrementAndGet());
					
				
				AminoAcidVariant changeAnalyze = PolymorphismTools.getAminoAcidChange(symbolSource, orgItem.getStart(), orgItem.getEnd(), returnItem.getSequenceAlteration().getAlternativeSymbols(), feature, feature, translator);

				
				// keep only the longest translation per gene name
				GeneCandidate candidate = longestCandidateForName.get(name);
				// The comparison is strict, so among equal lengths the first feature seen is kept.
				// For example, transcripts of 300, 450 and 450 residues for one gene leave the
				// first 450-residue candidate.
				if (candidate==null || translated.getLength()>candidate.length){
					longestCandidateForName.put(name, new GeneCandidate(name, translated.getLength(), translated, changeAnalyze));
				}
			}
		}

		// Both results gather one entry for each surviving gene name and are attached to the
		// variant at the end.
		StructureBlastResult structureBlastResult = new StructureBlastResult();
		InteractingMoleculesResult interactingMoleculesResult = new InteractingMoleculesResult();
		
		for (Map.Entry<String, GeneCandidate> entry : longestCandidateForName.entrySet()){
			GeneCandidate candidate = entry.getValue();
			
			{
				// A candidate with no computed amino acid change adds nothing to either result.
				if(candidate.aminoAcidChange!=null){
					String translatedSequenceString = AlphabetTools.convertToString(candidate.sequence.getSymbols(), AlphabetTools.getProteinAlphabet());
					GenePdbMatch genePdbMatch = new GenePdbMatch(candidate.geneName, "", translatedSequenceString, candidate.aminoAcidChange);
					structureBlastResult.addGenePdbMatch(genePdbMatch);
					
					// prepare for interactingMoleculesResult
					GeneInteractingMoleculesPdbMatch geneInteractingMoleculesPdbMatchTEMP = new GeneInteractingMoleculesPdbMatch(candidate.geneName, candidate.aminoAcidChange, "");
					interactingMoleculesResult.addGenePdbMatch(geneInteractingMoleculesPdbMatchTEMP);

					// The checks run in a fixed order: no change means synonymous, then frame
					// shift, then nonsense. Only the remaining case runs a blast search.
					if (AminoAcidVariantTools.hasChange(candidate.aminoAcidChange)){
						if (AminoAcidVariantTools.isFrameshift(candidate.aminoAcidChange)){
							genePdbMatch.addToSummary("frame shift");
							geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("%s (%s)", candidate.geneName, "frame shift"));
							
						// nonsense proteins are not searched for structures
						} else if (AminoAcidVariantTools.isNonsenseProtein(candidate.aminoAcidChange)){
							genePdbMatch.addToSummary("nonsense");
							geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("%s (%s)", candidate.geneName, "nonsense"));
							
						} else { 
							// NullActivity is passed, so the search reports no progress of its
							// own.
							BlastResult blastResult = cache.fetch(candidate.geneName, candidate.sequence, getApplicationContext(), NullActivity.INSTANCE, outputHandler, this);
							
							PdbMatch pdbMatch = null;

							// The interacting-molecules match is handed in here, and the drug-hit
							// count below is read from it after the call.
							pdbMatch = PdbMatchFinder.findPdbMatch(blastResult, 
													candidate.geneName, 
													candidate.sequence.getString(), 
													candidate.aminoAcidChange,
													this.entries,
													this.drugBankEntries,
													geneInteractingMoleculesPdbMatchTEMP);
							String aacString = AminoAcidVariantTools.toUserString(genePdbMatch.getAminoAcidVariant());
							String effectString = String.format("(%s %s)", candidate.geneName, aacString);
							int drugHitsCount = geneInteractingMoleculesPdbMatchTEMP.getInteractingMoleculePdbMatches().size();
							// The summary puts the drug count first and the gene plus the amino
							// acid change in parentheses; with zero hits it starts with "No drug
							// hits".
							if (drugHitsCount>0){
								String drugString = TextUtils.pluralize("%s drug hit(s)", drugHitsCount);
								geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("%s %s", drugString, effectString));
							} else {
								geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("No drug hits %s", effectString));
							}

							// When no PDB match is found, the drug summary set just above is
							// replaced by the "no PDB hits" form.
							if (pdbMatch!=null){
								genePdbMatch.setPdbMatch(pdbMatch);
							} else {
								genePdbMatch.addToSummary("no PDB hits");
								geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("%s (%s)", candidate.geneName, "no PDB hits"));
							}
							
						}
					} else {
						genePdbMatch.addToSummary("synonymous");
						geneInteractingMoleculesPdbMatchTEMP.setSummary(String.format("%s (%s)", candidate.geneName, "synonymous"));
					}
				} // candidate.aa!=null
			}
		}
		
		returnItem.setAnnotation("Link to 3D protein structure", structureBlastResult);
		returnItem.setAnnotation("Effect on drug binding site", interactingMoleculesResult);
		
		return returnItem;
	}

	/**
	 * Only the database references are dropped; the cache, the tracks and the translator are left
	 * as they are.
	 */
	@Override
	public void cleanup() {
		// releases the database references so they can be garbage collected
		database = null;
		entries = null;
		drugBankEntries = null;
	}
	
	/**
	 * Holds the translated protein and amino acid change for one gene name; length is the
	 * translated length used to choose the longest candidate.
	 */
	private static class GeneCandidate{
		String geneName;
		int length;
		Sequence sequence;
		AminoAcidVariant aminoAcidChange;
		
		public GeneCandidate(String geneName, int length, Sequence sequence, AminoAcidVariant aminoAcidChange) {
			super();
			this.geneName = geneName;
			this.length = length;
			this.sequence = sequence;
			this.aminoAcidChange = aminoAcidChange;
		}
	}


	protected ChannelDescription<VariantTrack> getTrackOutputChannel()
	{
		return OUTPUT_CHANNEL;
	}

	protected LinkVariantsToStructureParameters createParameters(AlgoParameters aParameterStructure)
	{
		return new LinkVariantsToStructureParameters(aParameterStructure);
	}
	@Override
	protected Iterator<TrackOverlapElement<Variant>> createTrackOverlapIterator(int inputChannelIndex, 
			VariantTracklet tracklet, List<Tracklet<?>> tracklets)
	{
		return super.createTrackOverlapIterator(inputChannelIndex, tracklet,tracklets);
	}

	/**
	 * The order of the list fixes the channels: the CDS track becomes channel 0, which
	 * annotateVariant reads as input.get(0), and the variant track becomes channel 1. This method
	 * reads parameters, so calculate must have set them first.
	 */
	@Override
	protected VariantTrack createTrack(VariantTrack trackIn, Activity activity) throws InterruptedException, AlgoException 
	{
		activity.setCurrentActivity("Retrieving parameters");
		
		FeatureTrack cdsTrack;
		try {
			// A CDS track that cannot be resolved stops track creation with an AlgoException.
			cdsTrack = (FeatureTrack)parameters.cdsTrack.getClcObject(getApplicationContext());
			if (cdsTrack == null)
				throw new AlgoException("Could not resolve cds track: " + parameters.cdsTrack);
		} catch (InterruptedException e) {
			throw e;
		}
		
		List trackList = new ArrayList();
		trackList.add(cdsTrack);
		trackList.add(trackIn);
		
		return createTrack(trackIn, trackList, 2, this, activity);
		
		
	}
	

	
	
	/**
	 * Returns only the first value of the annotation, and only if it is a String. A missing, empty
	 * or non-String annotation gives null, which sends the caller to its next name source.
	 */
	private static String getAnnotationText(Feature feature, String annotationName) {
		Object[] annotations = feature.getAnnotation(annotationName);
		if (annotations==null || annotations.length==0)
			return null;
		Object object = annotations[0];
		if (object instanceof String)
			return (String)object;
		else
			return null;
	}

	/**
	 * Reads the feature region's symbols from the reference, wraps them in a temporary RNA-typed
	 * sequence and translates it from the feature's reading frame offset. Terminal stop codons are
	 * removed, so candidate lengths do not count them.
	 */
	private static Sequence translateFeature(Translator translator, SymbolSource parentSS, Feature feature) 
	{
		int readingFrame = CodingRegion.extractReadingFrameOffset(feature);
		
		byte[] symbols = BasicSequenceImplTool.getSymbols(parentSS,feature.getRegion());
		
		FactoryManager f = FactoryManager.getInstance();
		Sequence temp = f.getSequenceFactory().createSequence("Temp", symbols,AlphabetTools.RNATYPE);
		
		Sequence translated = translator.translate(temp, readingFrame);
		return SequenceTools.getWithoutTerminalStopCodons(translated);
	}

	protected String getOutputTag() {
		return "LTS";
	}

	/**
	 * Uses the localized text for the name key and falls back to DISPLAY_NAME.
	 */
	@Override
	public String getName() {
		return getString(LINK_TO_STRUCTURE_NAME_KEY, DISPLAY_NAME);
	}

	@Override
	public String getClassKey() {
		return "link_to_structure";
	}
	
	@Override
	public double getVersion()
	{
		
		return 2.2;
	}
	
    /**
     * Returns the same parameter wrapper that calculate uses.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params){
        return createParameters(params);
    }

}
