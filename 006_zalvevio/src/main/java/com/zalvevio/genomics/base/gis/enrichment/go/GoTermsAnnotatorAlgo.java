/*
 * Annotates variants with the GO terms of the genes they overlap, and runs a hypergeometric
 * enrichment test for each GO term. For each input track, populateStructures reads the GO
 * annotation table into three structures: a map from upper-cased identifier to GO terms, an index
 * list of those identifiers, and a map from GO term to gene indices limited to genes in the gene
 * track parameter. processVariant tags a variant with the names of its overlapping gene features
 * and collects matched genes in genesInOverlap. createTable then builds the overlap subset, runs
 * the tests, posts a result table and rebuilds the track with GO-term, description and p-value
 * annotations. All of these steps share per-run fields, so they must run in this order.
 */
package com.zalvevio.genomics.base.gis.enrichment.go;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.go.GoType;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExpressionAnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.HyperGTestsOnAnnotsAlgo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Implementation of Refinement using GO-term annotations. This
 * works by matching the GO-term identifiers to each gene track with this
 * identifier and writing the GO-term id(s) as a vector annotation on this
 * track. It is possible to filter on a GO-term category.
 *
 */
@NonExclusive (minThreads = 1, maxThreads = 6)

public class GoTermsAnnotatorAlgo extends AbstractVariantOverlapAlgo {

    // Used only to log failures when the result table is posted.
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,"GoTermsAnnotatorAlgo");

    public static final String NAME = "GO Enrichment Analysis";
    // Localization key for getName, with NAME as the fallback text.
    public static final String NAME_KEY = "go_terms_annotator_name";
    // Localization key for the result table header, with "GO enrichment analysis" as the fallback.
    public static final String TABLE_HEADER_KEY = "go_terms_annotator_table_header";
    private static final String ID = "go_enrichment_variants";
    private static final double VERSION = 1.3;
    public static long algoVersionUID = 1564700158901682373L;


    // Built by importAndParseGoFile and keyed by upper-cased feature ID, database IDs and
    // synonyms. All keys taken from one annotation row share that row's GO-term set. If an
    // identifier appears on several rows, the last row wins.
    private Map<String, Set<String>> totalGeneNameVsGoTerms = null;
    // Maps each upper-cased key back to the spelling read from the table, so result tables show
    // names as written in the annotation.
    private Map<String, String> totalGeneNamesCaseInsensitiveMap = null;
    
    // Holds, for each GO term, the positions in geneNameIndex of the annotated genes whose names
    // also occur in the gene track parameter. It is the universe passed to the hypergeometric
    // tests.
    private  Map<String, List<Integer>> universeMapGoTermsVsGeneNames = null;
    // Holds the keys of totalGeneNameVsGoTerms in that map's iteration order. A gene's position in
    // this list is the integer used in both term-to-gene maps.
    private  List<String> geneNameIndex = null;


    // Collects the upper-cased gene names that have GO annotations and were seen by
    // processVariant. It is a concurrent key set, so concurrent adds need no extra locking.
    private Set<String> genesInOverlap = ConcurrentHashMap.newKeySet();
    // Like universeMapGoTermsVsGeneNames, but restricted to genes in genesInOverlap. It is rebuilt
    // in createTable before the tests run.
    private Map<String, List<Integer>> subsetMapGoTermsVsGeneNamesIndex = null;

    // Filled by parseGoTerms, with a later description for the same term replacing an earlier one.
    // Terms whose entry had no evidence marker are stored with "-".
    private Map<String, String> goTermVsDescription = new HashMap<String, String>();

    //Precompiled patters
    private static final Pattern GO_FILE_SPLIT_TERMS = Pattern.compile("\\(GO_REF|\\(Reactome|\\(PMID|\\(TAIR|\\(FB|\\(WB_REF|\\(SGD_REF");
    // Finds the evidence-code tag that the IEA filter in parseGoTerms uses to drop entries.
    private static final Pattern GO_FILE_IEA = Pattern.compile("\\[IEA\\]");

    // Annotation key written once per overlapping gene by processVariant, and read back for each
    // variant in createTable.
    private static final String GENE_NAME_KEY = "Overlapping gene name";
    // The output annotation keys that follow hold slash-separated values, one segment per gene, in
    // the same gene order.
    private static final String GENE_NAMES_WITH_GO_TERM_KEY = "Overlapping gene names w/ GO-term";
    private static final String GO_TERM_KEY = "GO-terms";
    private static final String GO_TERM_DESCRIPTIONS_KEY = "GO-terms descriptions";
    private static final String P_VALUES = "P-values";

    // Input accepts variant tracks; calculate also converts feature tracks to variant tracks.
    public static final ChannelDescription<VariantTrack> INPUT_TRACK = new ChannelDescription<VariantTrack>(
            "Variant Track",
            "Variant track",
            VariantTrack.class,
            "input-track-goterms-annotate"
    );

    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<VariantTrack>(
            "Annotated Track",
            "Annotated Variant Track",
            VariantTrack.class,
            "refined-track-goterms-annotate"
    );

    // The enrichment table is posted on its own channel from inside createTable, separately from
    // the track output.
    public static final ChannelDescription<GeneralClcTabular> OUTPUT_TABLE = new ChannelDescription<GeneralClcTabular>(
            "Output Table",
            "GO enrichment analysis output table",
            GeneralClcTabular.class,
            "goterms-output-table"
    );

    // Loaded in populateStructures, with its usage count raised there and lowered at the end of
    // createTable.
    private AnnotationArray annotationArray;

    //These will be used in the history and set by the algorithm for each run (All the methods which they are used ar executed before them, in calculate())
    private int universSize = -1;
    // Set by createTest and read only by createHistoryFromTrack. The history comments therefore
    // show -1 if createTest has not yet run for the current input.
    private int sublistSize = -1;


    // Registers one input channel and two output channels: the annotated track and the enrichment
    // table.
    public GoTermsAnnotatorAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_TABLE.createDefaultOutputChannel());
    }
    
    public GoTermsAnnotatorAlgo(ApplicationContext context) {
        this(context, null);
    }

    // Lets calculate post the finished tracks on the track channel that a caller may override.
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    @Override
    protected GoTermsAnnotatorParameters getInterpreter(AlgoParameters parameters) {
        return new GoTermsAnnotatorParameters(parameters);
    }

    // Reads the GO annotation table and builds the lookup structures for one input. The order
    // matters: importAndParseGoFile needs annotationArray, geneNameIndex must exist before
    // populateMapOfGoTermsVsGeneNames resolves indices, and both depend on the identifier map.
    protected void populateStructures(Activity act) {
        //annotationArray and goTermGeneMap needs to be initialized
        this.annotationArray = getAnnotationsArray();
        // This usage increase is balanced by decreaseUsage at the end of createTable.
        annotationArray.increaseUsage();
        totalGeneNameVsGoTerms = importAndParseGoFile();
        geneNameIndex = populategeneNameIndexMap(totalGeneNameVsGoTerms);
        universeMapGoTermsVsGeneNames = populateMapOfGoTermsVsGeneNames(totalGeneNameVsGoTerms);
        act.setProgress(1.0);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // For each input, the work is split into 20% building structures, 50% overlap and 30%
        // table and track, inside a share of 1/getInputObjectsCount. All finished tracks are
        // posted together after the loop.
        Activity act = getActivity();
        KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
        List<VariantTrack> toBePosted = new ArrayList<VariantTrack>();
        while (it.hasNext()) {
            Activity inputTrackAct = act.getChildActivity(1.0 / (double) getInputObjectsCount());  // The 1. is the percentage, out of 100 percent it will take (this case all).
            // Structures are rebuilt for every input, because createTable empties the index lists
            // of the term-to-gene maps after writing the table.
            populateStructures(inputTrackAct.getChildActivity(0.2)); //populate Structures here every time
            final Track<?> mainTrack = (Track<?>) it.next();
            VariantTrack mainVariantTrack = null;
            try {
                if (mainTrack instanceof VariantTrack) {
                    // For a feature-track input, a variant track is built on the fly instead.
                    mainVariantTrack = getOnTheFlyMnvTrack((VariantTrack) mainTrack); //Transform MNVs to just SNVs
                } else if (mainTrack instanceof FeatureTrack) {
                    mainVariantTrack = createOnTheFlyVariantTrack((FeatureTrack) mainTrack);
                } else {
                    throw new AlgoException("Illegal type of input track: " + mainTrack.getClass());
                }
                // A usage count is taken only when conversion produced a new track object, so the
                // finally block releases exactly what was acquired here.
                if (mainTrack != mainVariantTrack) {
                    mainVariantTrack.increaseUsage(); //needs decrease usage
                }
                // Cooperative cancellation point before the expensive overlap step.
                inputTrackAct.checkStop();
                final VariantTrack newTrack = createTrack(mainVariantTrack, inputTrackAct.getChildActivity(0.5)); //using method in AbstractVariantOverlapAlgo - where overlapper, postprocess etc are next called
                // Keeps the overlap result alive while createTable reads it. The usage is released
                // right after createTable returns.
                newTrack.increaseUsage(); // needs decrease usage as well
                final VariantTrack updateVariantTrack = createTable(newTrack, handler, inputTrackAct.getChildActivity(0.3));
                newTrack.decreaseUsage();
                toBePosted.add(updateVariantTrack);
                inputTrackAct.setProgress(1.0);
            } finally {
                if (mainTrack != mainVariantTrack) {
                    mainVariantTrack.decreaseUsage();
                }
            }
        }
        // Tracks are posted both to the handler and to the output channel.
        handler.postOutputObjects(toBePosted, this);
        postToChannel(getTrackOutputChannel(), toBePosted);
        act.setProgress(1.0);
    }

    // Builds a copy of the variant that carries one GENE_NAME_KEY annotation for each overlapping
    // gene feature. Only the first iterator in the list is consulted. It returns null when that
    // iterator is empty, which signals to the caller that the variant overlaps no gene. Genes
    // whose upper-cased name is a key in the GO map are also added to genesInOverlap, which later
    // forms the overlap subset for the tests.
    public Variant processVariant(TrackItem<Variant> mainItem,List<Iterator<TrackItem<?>>> iterators){ //method to add features to variant
        Iterator<TrackItem<?>> feats = iterators.get(0); //get iterators, feats are the overlaps, just take the first one.
        if (!feats.hasNext()) {
            return null; 
        }
        // The annotations are added to a copy, not to the item from the source track.
        Variant variant = mainItem.get().createObject(); //copy of every single variant
        while (feats.hasNext()) { //Iterator through all the overlaps
            final TrackItem<?> next = feats.next();
            final Feature geneFeature = (Feature) next.get();
            String geneName = getGeneName(geneFeature);
            // The lookup is case-insensitive because the map keys are upper-cased. The annotation
            // keeps the feature's own spelling.
            if(totalGeneNameVsGoTerms.containsKey(geneName.toUpperCase())){
                genesInOverlap.add(geneName.toUpperCase());
            }
            // Genes without GO terms are still recorded here, so createTable can write "-" for
            // them.
            variant.addAnnotation(GENE_NAME_KEY, geneName);
        }
        return variant;
    }

    // Runs the enrichment tests and posts the result table, then copies each variant of the
    // overlap track with the GO annotations added. For a variant overlapping GENE1 (terms t1, t2)
    // and GENE2 (no terms), the output is names "GENE1/-" and GO-terms "GO:t1, GO:t2/-".
    // Descriptions and p-values are laid out the same way, in the same term order. Variants with
    // no gene-name values are left out of the new track.
    protected VariantTrack createTable(VariantTrack track, OutputHandler handler, Activity act){

        Genome genome = track.getGenome(); //from input track
        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        getActivity().setCurrentActivity("Creating table");
        
        // The subset map must be built before createTest, which reads it together with
        // genesInOverlap.
        subsetMapGoTermsVsGeneNamesIndex = populateMapOfGoTermsVsGeneNamesSubSet();
        Map<String, Double> output = createTest();
        // An empty test result gives zero rows. In that case only a message is posted and no table
        // is produced.
        GeneralClcTabular outputTable = createTable(output);
        
        if(outputTable.getRowCount() > 0){
            outputTable.startNoUndoBlock();
            outputTable.addHistory(createHistoryFromTrack(track));
            outputTable.endNoUndoBlock();
            try {
                // A failure while posting the table is only logged, so the annotated track is
                // still built and returned.
                handler.postOutputObjects(CreateList.of(outputTable), this);
                postToChannel(OUTPUT_TABLE, outputTable);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        } else {
            handler.postMessage("No results found", this);
        }

        // The new track keeps the input's name and genome.
        VariantTrackBuilder trackBuilder = trackFactory.createVariantTrackBuilder(track.getName(), genome); //createVariantTrackBuilder called with the same name of the input track and same genome
        try {
        Set<Chromosome> chromosomes = genome.getChromosomes(); //get all chromosomes
        for (Chromosome chromosome : chromosomes) {
            VariantTrackletBuilder variantTrackletBuilder = trackFactory.createVariantTrackletBuilder(chromosome); //builds the tracklet
            final VariantTracklet tracklet = track.getTracklet(chromosome); //input track chromosome tracklet
            TrackCursor<Variant> cursor = tracklet.getCursor(); //get cursor for each tracklet and loop if it has next (it does not have next if nothing)
            Variant variant;
            while (cursor.hasNext()) { //For each track item in cursor check if it has any overlaps
                TrackItem<Variant> next = cursor.next();
                variant = next.get().createObject(); //variant is a copy of all the variants that overlap some gene from input track
                Object[] annotation = variant.getAnnotation(GENE_NAME_KEY);
                // The three lists gain one entry per gene, in the same order, so their
                // slash-joined forms line up with the gene-name string.
                List<String> keyValuesGoTerms = new ArrayList<String>(annotation.length);
                List<String> keyValuesPValues = new ArrayList<String>(annotation.length);
                List<String> keyValuesDescritpions = new ArrayList<String>(annotation.length);
                StringBuilder sbGeneName = null;

                for (int i = 0; i < annotation.length; i++) {
                    String geneName = (String)annotation[i];
                    Set<String> goTerms = totalGeneNameVsGoTerms.get(geneName.toUpperCase());

                    StringBuilder sbGoTerms = null; //GO:0005515, ...
                    StringBuilder sbPValues = null;
                    StringBuilder sbDescriptions = null;

                    // Genes without GO terms add "-" to all four strings, so segment positions
                    // stay aligned across annotations.
                    if(goTerms == null){ //no entry for e.g. gene geneName in totalGeneNameVsGoTerms, just print -
                        if(sbGeneName == null){
                            sbGeneName = new StringBuilder();
                        } else {
                            sbGeneName.append("/");  
                        }         
                        sbGeneName.append("-");
                        sbGoTerms = new StringBuilder();
                        sbGoTerms.append("-");
                        sbPValues = new StringBuilder();
                        sbPValues.append("-");
                        sbDescriptions = new StringBuilder();
                        sbDescriptions.append("-");
                        keyValuesGoTerms.add(sbGoTerms.toString());
                        keyValuesPValues.add(sbPValues.toString());
                        keyValuesDescritpions.add(sbDescriptions.toString());
                    } else { //for loop below to print all goTerms for e.g. gene geneName

                        if(sbGeneName == null){
                            sbGeneName = new StringBuilder();
                            sbGeneName.append(geneName);
                        } else {
                            sbGeneName.append("/");  
                            sbGeneName.append(geneName);  
                        }         
                        // Term, p-value and description are appended inside the same loop over the
                        // set. The three comma lists therefore share one order, even though a
                        // HashSet's order is unspecified.
                        for (String s : goTerms) {
                            
                            if(sbGoTerms == null){
                                sbGoTerms = new StringBuilder();
                                sbGoTerms.append("GO:" + s);
                                sbPValues = new StringBuilder();
                                // The p-value is looked up by the bare term ID, the same key used
                                // by createTest's result map. The "GO:" prefix is added only to
                                // the displayed term.
                                sbPValues.append(output.get(s));
                                sbDescriptions = new StringBuilder();
                                sbDescriptions.append((goTermVsDescription.containsKey(s)) ? goTermVsDescription.get(s) : "-");
                            } else {
                                sbGoTerms.append(", ");
                                sbGoTerms.append("GO:" + s);
                                sbPValues.append(", ");
                                sbPValues.append(output.get(s));
                                sbDescriptions.append(", ");
                                sbDescriptions.append((goTermVsDescription.containsKey(s)) ? goTermVsDescription.get(s) : "-");
                            }            
                        }
                        // parseGoTerms returns either null or a non-empty set, so after the loop
                        // these builders are set whenever the gene had terms.
                        if(sbPValues != null && sbGoTerms != null){
                            keyValuesGoTerms.add(sbGoTerms.toString());
                            keyValuesPValues.add(sbPValues.toString());
                            keyValuesDescritpions.add(sbDescriptions.toString());
                        }          
                    }
                }
                //finish loop
                if(sbGeneName != null){
                    StringBuilder sbFinalGoTerms = null;
                    StringBuilder sbFinalPValues = null;
                    StringBuilder sbFinalDescriptions = null;

                    {
                        variant.addAnnotation(GENE_NAMES_WITH_GO_TERM_KEY, sbGeneName.toString());
                        for (int j = 0; j < keyValuesGoTerms.size(); j++) {
                            if(sbFinalGoTerms == null){
                                sbFinalGoTerms = new StringBuilder();
                                sbFinalPValues = new StringBuilder();
                                sbFinalDescriptions = new StringBuilder();
                                sbFinalGoTerms.append(keyValuesGoTerms.get(j).trim());
                                sbFinalPValues.append(keyValuesPValues.get(j).trim());
                                sbFinalDescriptions.append(keyValuesDescritpions.get(j).trim());
                            } else {
                                sbFinalGoTerms.append("/");
                                sbFinalGoTerms.append(keyValuesGoTerms.get(j).trim());
                                sbFinalPValues.append("/");
                                sbFinalPValues.append(keyValuesPValues.get(j).trim());
                                sbFinalDescriptions.append("/");
                                sbFinalDescriptions.append(keyValuesDescritpions.get(j).trim());
                            }            
                        }
                        // The "-" fallbacks apply only if no per-gene entry was collected.
                        variant.addAnnotation(GO_TERM_KEY, (sbFinalGoTerms != null) ? sbFinalGoTerms.toString() : "-");
                        variant.addAnnotation(GO_TERM_DESCRIPTIONS_KEY, (sbFinalDescriptions != null) ? sbFinalDescriptions.toString() : "-");
                        variant.addAnnotation(P_VALUES, (sbFinalPValues != null) ? sbFinalPValues.toString() : "-");
                    }
                    variantTrackletBuilder.add(variant);
                }        
            }
            // Every chromosome of the genome gets a tracklet, even one with no variants.
            trackBuilder.add(variantTrackletBuilder.finish());
        }
        VariantTrack variantTrack = trackBuilder.finish();
        variantTrack.startNoUndoBlock();
        variantTrack.addHistory(createHistoryFromTrack(track));
        variantTrack.endNoUndoBlock();
        // Balances the increaseUsage in populateStructures. It is reached only when the track was
        // built without an exception.
        if(annotationArray != null){
            annotationArray.decreaseUsage();
        }
        return variantTrack;
        } finally {
            // cleanup always runs, after finish on success or after a failure partway through
            // building.
            trackBuilder.cleanup();
            act.setProgress(1.0);
        }
    }

    // Records the source track and the algorithm parameters, plus the universe and overlap gene
    // counts from the latest createTest run.
    private HistoryEntry createHistoryFromTrack(VariantTrack track){
        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(track, this);

        getInterpreter(getParameters()).enrichHistoryEntryAndAddOtherRefferedObj(historyEntry, getApplicationContext());            
        historyEntry.setComment("Total number of genes with GO-term(s): " + universSize + "\n" + 
                                "Total number of overlapping genes with GO-term(s): " + sublistSize);

        return historyEntry;
    }

    /////Make geneNameIndex List
    private List<String> populategeneNameIndexMap(Map<String, Set<String>> map){
        geneNameIndex = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            geneNameIndex.add(entry.getKey());
        }
        return geneNameIndex;
    }
    
    // Inverts genesInOverlap into a map from GO term to gene indices. For example, if
    // genesInOverlap holds A and C, with A→{t1} and C→{t1,t2}, and geneNameIndex is [A,B,C], the
    // result is t1→[0,2], t2→[2]. Every gene in genesInOverlap is a key of the GO map, so indexOf
    // finds it.
    private Map<String, List<Integer>> populateMapOfGoTermsVsGeneNamesSubSet(){
        subsetMapGoTermsVsGeneNamesIndex = new HashMap<String, List<Integer>>();
        for (String gene : genesInOverlap) {
            Set<String> set = totalGeneNameVsGoTerms.get(gene);
            if(set != null) {
                for (String goTerm : set) {
                    List<Integer> list = subsetMapGoTermsVsGeneNamesIndex.get(goTerm);
                    if(list == null){
                        subsetMapGoTermsVsGeneNamesIndex.put(goTerm, CreateList.of(geneNameIndex.indexOf(gene)));
                    } else {
                        list.add(geneNameIndex.indexOf(gene));
                    }
                }
            }
        }

        return subsetMapGoTermsVsGeneNamesIndex;
    }

    // Passes the universe size, the universe term map, the overlap size and the subset term map to
    // the hypergeometric tests. The result is a map from bare GO-term ID to p-value. The two sizes
    // are also stored for the history comment.
    private Map<String, Double> createTest(){
    
        universSize = getNumberOfGeneTracksInUnivers();
        sublistSize = genesInOverlap.size();

        Map<String, Double> hyperGtests = HyperGTestsOnAnnotsAlgo.hyperGtests(universSize, universeMapGoTermsVsGeneNames, sublistSize, subsetMapGoTermsVsGeneNamesIndex, NullActivity.INSTANCE);
        
        return hyperGtests;
    }

    /**
     * <p>Returns the number of track instances in the input track that also appear in the gene vs GO-term
     * map. This is to use the original gene track elements.</p>
     *
     * @return number of gene in the universe that
     * have one or more GO-terms annotated with them
     */
    int getNumberOfGeneTracksInUnivers(){
        // Counts feature items rather than distinct names, so a gene that appears as several
        // features in the gene track adds one for each feature.
        final Track<?> track = (Track<?>) getInterpreter(getParameters()).parameterTrack.getClcObject(getApplicationContext());

        int numberOfTracks = 0;
        Genome genome = track.getGenome();
        Set<Chromosome> chromosomes = genome.getChromosomes();
        for (Chromosome chromosome : chromosomes) {
            Tracklet<?> tracklet = track.getTracklet(chromosome);
            TrackCursor<?> cursor = tracklet.getCursor();
            while(cursor.hasNext()){
                // Uses the same trimmed, upper-cased name as processVariant and the universe map,
                // so all three match against the same keys.
                if(totalGeneNameVsGoTerms.containsKey(getGeneName((Feature)cursor.next().get()).toUpperCase())){
                    numberOfTracks += 1;
                }
            }
        }
        return numberOfTracks; 
    }

    // Builds the universe map from GO-term to gene indices, keeping only identifiers that name a
    // feature in the gene track parameter. Identifiers present only in the annotation table add
    // nothing to any term. geneNameIndex must already be built from the same map.
    private Map<String, List<Integer>> populateMapOfGoTermsVsGeneNames(Map<String, Set<String>> map){
        universeMapGoTermsVsGeneNames = new HashMap<String, List<Integer>>();
        //First make a list of all the gene names in the univers (gene names gene track instances)
        final Track<?> track = (Track<?>) getInterpreter(getParameters()).parameterTrack.getClcObject(getApplicationContext());

        // The names are upper-cased so they can be compared directly with the upper-cased map
        // keys.
        Set<String> genesInUniverse = new HashSet<String>();
        Genome genome = track.getGenome();
        Set<Chromosome> chromosomes = genome.getChromosomes();
        for (Chromosome chromosome : chromosomes) {
            Tracklet<?> tracklet = track.getTracklet(chromosome);
            TrackCursor<?> cursor = tracklet.getCursor();
            while(cursor.hasNext()){
                genesInUniverse.add(getGeneName((Feature)cursor.next().get()).toUpperCase());
            }
        }

        if(map != null){
            for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                String geneName = entry.getKey();
                if(!genesInUniverse.contains(geneName)){
                    continue;
                }
                Set<String> goTerms = entry.getValue();
                for (String goTerm : goTerms) {
                    List<Integer> list = universeMapGoTermsVsGeneNames.get(goTerm);
                    if(list == null){
                        universeMapGoTermsVsGeneNames.put(goTerm, CreateList.of(geneNameIndex.indexOf(geneName)));
                    } else {
                        list.add(geneNameIndex.indexOf(geneName));
                    }
                }
            }
        }

        return universeMapGoTermsVsGeneNames;

    }

    /**
     * <p>Imports a GO-terms Annotation Array and creates a map in which for a key
     * (gene name) are mapped one or multiple GO-terms.</p>
     *
     * @return Map<String, Set<String>, a map of 1 gene name to maybe several GO-term associations
     */
    private Map<String, Set<String>> importAndParseGoFile(){
        // Each row with GO terms maps its feature ID, plus its database IDs and synonyms when
        // allowSynonyms is set, to that row's term set. Keys are upper-cased, so gene matching is
        // case-insensitive.
        Map<String, Set<String>> tempGeneNameGoTerms = new HashMap<String, Set<String>>();

        //Decide which go instance we will use for which column
        GoType goType = (GoType)getInterpreter(getParameters()).goType.get();
        List<AnnotationColumnEnum> columnEnums = annotationArray.getColumnEnums();

        //Save this in case a user wishes to find the exact gene name that was matched
        totalGeneNamesCaseInsensitiveMap = new HashMap<String, String>();

        //Depending on selected features, we will extract different columns from which the gene name can be found
        int colIndexFeatureId = -1;
        int colIndexDbId = -1;
        int colIndexSynonymsId = -1;
        int colIndexGoTermsId = -1;
        //Loop through columns of annotation array file
        int counter = 0;
        // Column positions are found by name. Any role whose column is missing keeps -1, and its
        // value is never read from the rows.
        for (AnnotationColumnEnum columnEnum : columnEnums) {
            String colName = columnEnum.getName();
            if(colName.equals(ExpressionAnnotationColumnEnum.PROBE_ID.toString())){
                colIndexFeatureId = counter;
            }
            //check and search over specific columns
            if((Boolean)getInterpreter(getParameters()).allowSynonyms.get()){
                if(colName.equals(ExpressionAnnotationColumnEnum.DATABASE_ID.toString())){
                    colIndexDbId = counter;
                }
                if(colName.equals(ExpressionAnnotationColumnEnum.SYNONYMS.toString())){
                    colIndexSynonymsId = counter;
                }
            }
            //take column with GO annotations
            if(columnEnum.getName().equals(goType.toString())){
                colIndexGoTermsId = counter;
            }
            counter ++;
        }

        //Loop the annotation file to determine cell values
        ClcTableModel tableModel = annotationArray.getTableModel();

        //The different data fields that exist and can be added to a tree map to match the gene name
        String featureId = "";
        List<String> synonymes = new ArrayList<String>();
        List<String> dbIdentifiers = new ArrayList<String>();

        //Add the parsed out GO-term strings to the set(absolutely sure no duplicate)
        Set<String> goTerms = null;
        // Values are read with String.valueOf, so a null cell becomes the text "null" instead of
        // an empty string.
        for(int i = 0; i < tableModel.getRowCount(); i++){
            if(colIndexFeatureId != -1){
                //assert a feature id
                featureId = String.valueOf(tableModel.getValueAt(i, colIndexFeatureId));
            }
            if(colIndexDbId != -1){
                dbIdentifiers = parseDbIdentifiers(String.valueOf(tableModel.getValueAt(i, colIndexDbId)));
            }
            if(colIndexSynonymsId != -1){
                synonymes = parseSynonyms(String.valueOf(tableModel.getValueAt(i, colIndexSynonymsId)));
            }
            if(colIndexGoTermsId != -1){
                goTerms = parseGoTerms(String.valueOf(tableModel.getValueAt(i, colIndexGoTermsId)));
            }
            //build the map
            if(goTerms != null){
                tempGeneNameGoTerms.put(featureId.toUpperCase(), goTerms); //always save the feature ID if exists
                totalGeneNamesCaseInsensitiveMap.put(featureId.toUpperCase(), featureId);
                if(colIndexDbId !=  -1){
                    for (String s : dbIdentifiers) {
                        tempGeneNameGoTerms.put(s.toUpperCase(), goTerms);
                        totalGeneNamesCaseInsensitiveMap.put(s.toUpperCase(), s);
                    }
                }
                if(colIndexSynonymsId !=  -1){
                    for (String s : synonymes) {
                        tempGeneNameGoTerms.put(s.toUpperCase(), goTerms);
                        totalGeneNamesCaseInsensitiveMap.put(s.toUpperCase(), s);
                    }
                }
            }
            // Resetting these at the end of each row stops one row's identifiers or terms from
            // being reused by the next row.
            synonymes.clear();
            dbIdentifiers.clear();
            goTerms = null;
        }

        return tempGeneNameGoTerms;
    }
    
    // Parses one GO-annotation cell: entries are split on "///", and each entry into ID and text
    // on "//". Splitting on "///" first matters, since "//" would otherwise cut inside every
    // "///". For example, "1 // bind (PMID 9) [IEA] /// 2 // cyto" yields terms 1 and 2. Term 1
    // gets description "bind", or is skipped when the IEA filter is on. Term 2 keeps "-", because
    // its text has no evidence marker. It returns null for an empty cell or when every entry was
    // filtered out.
    private Set<String> parseGoTerms(String goTerms) {
        if (goTerms.equals("")) { 
            return null;
        }
        
        Boolean ieaFilter = (Boolean)getInterpreter(getParameters()).ieaFilter.get();
        final String splitEntry = "//", splitCats = "///";

        Set<String> resultSet = null;
        String[] goCats = goTerms.split(splitCats);
        for (String s : goCats) {
            String[] singleEntry = s.split(splitEntry);
            String trimmedGoTerm = singleEntry[0].trim();
            String desc = "-";
            if (singleEntry.length > 1) {
                String[] splittedDescription = GO_FILE_SPLIT_TERMS.split(singleEntry[1]);
                // Evidence tags are looked for only after the first marker. Text with no marker is
                // neither filtered nor used as a description.
                if (splittedDescription.length > 1) {
                    if (ieaFilter && GO_FILE_IEA.matcher(splittedDescription[1]).find()) {
                        continue;
                    } else {
                        desc = splittedDescription[0].trim();
                    }
                }
            }
            if (resultSet == null) {
                resultSet = new HashSet<String>();
            }
            resultSet.add(trimmedGoTerm);
            // Descriptions are stored for every kept term, and shared across all rows.
            goTermVsDescription.put(trimmedGoTerm, desc);
        }

        return resultSet;
    }

    private AnnotationArray getAnnotationsArray(){
        return (AnnotationArray) getInterpreter(getParameters()).goaTable.getClcObject(getApplicationContext());
    }

    // Splits on commas and trims each piece. Empty pieces are kept and become keys too.
    private static List<String> parseDbIdentifiers(String dbIdentifiers){
        List<String> result = new ArrayList<String>();

        String[] splitDb = StringTools.split(dbIdentifiers, ',');
        for (String s : splitDb) {
            result.add(s.trim());
        }
        return result;
    }

    // Same as parseDbIdentifiers, but with "|" as the separator.
    private List<String> parseSynonyms(String synonymes){
        List<String> result = new ArrayList<String>();

        String[] splitSyn = StringTools.split(synonymes, '|');
        for (String s : splitSyn) {
            result.add(s.trim());
        }
        return result;
    }

    // Writes one row per tested term, sorted by term ID through the TreeMap. Each row shows the
    // universe and overlap gene counts and names, plus the p-value. The universe index list is
    // cleared after its row, and any overlap list too. After this call the two term maps hold
    // empty lists, which is why calculate rebuilds them for each input.
    private GeneralClcTabular createTable(Map<String, Double> output){
        
        Map<String, Double> tempMap = new TreeMap<String, Double>(output);

        String headerText = getString(TABLE_HEADER_KEY, "GO enrichment analysis");
        final GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("GO-enrichment", headerText,
                new String[]{"GO term", "Description", "Matched Genes", "Matched Genes (Names)", 
                "Genes with Variations", "Genes with Variations (Names)", "P-values"},
                new boolean[]{true, true, true, false, true, false, true},
                new String[]{"GO term identifier", "GO term description", "Number of genes matched in GO term",
                "Names of genes matched in GO term", 
                "Number of genes matched in GO term that contain at least one variant",
                "Names of genes matched in GO term that contain at least one variant",
                "P-value from hypergeometric test"});

        QualifierRecognizer goQualifierRecognizer = QualifierRecognizer.getGoQualifierRecognizer();

        List<Integer> universeGeneNames = new ArrayList<Integer>();
        List<Integer> overlapGeneNames = new ArrayList<Integer>();
        for (Map.Entry<String, Double> entry : tempMap.entrySet()) {
            Serializable[] s = new Serializable[7];
            String goTerm = entry.getKey();
            universeGeneNames = universeMapGoTermsVsGeneNames.get(goTerm);
            overlapGeneNames  = subsetMapGoTermsVsGeneNamesIndex.get(goTerm);

            // The GO-term cell is an HTML hyperlink built from the recognizer's URL for the term.
            s[0] = new HtmlString("<html>"+HtmlTools.getHyperlink(goQualifierRecognizer.getUrl(goTerm), goTerm)+"</html>");
            s[1] = goTermVsDescription.containsKey(goTerm) ? goTermVsDescription.get(goTerm) : "";
            // Expects every tested term to have a universe entry. Terms missing from the overlap
            // map show 0 and "-".
            s[2] = universeGeneNames.size(); //gene count in universe
            s[3] = formatListOfGeneIndicies(universeGeneNames);
            s[4] = overlapGeneNames == null ? 0 : overlapGeneNames.size();
            s[5] = overlapGeneNames == null ? "-" : formatListOfGeneIndicies(overlapGeneNames);
            s[6] = entry.getValue();

            builder.addRow(s);
            
            universeGeneNames.clear();
            if(overlapGeneNames != null) overlapGeneNames.clear(); //clear after
        }

        return builder.finish();
    }

    // Turns gene indices into a sorted, comma-separated list of names. Each index is resolved to
    // its upper-cased key and mapped back to the spelling from the annotation table where one is
    // recorded. Empty names are skipped. An empty list gives "".
    private String formatListOfGeneIndicies(List<Integer> list){
        List<String> tempList = new ArrayList<String>(list.size());
        for (Integer i : list) {
            String geneNameFromIndex = getGeneNameFromIndex(i);
            String convertedName = 
                totalGeneNamesCaseInsensitiveMap.containsKey(geneNameFromIndex) ? 
                totalGeneNamesCaseInsensitiveMap.get(geneNameFromIndex) : geneNameFromIndex;
            tempList.add(convertedName);
        }
        Collections.sort(tempList);
        StringBuilder sb = null;
        for (String s : tempList) {
            if(sb == null){
                sb = new StringBuilder(tempList.size());
                if (!s.isEmpty()) sb.append(s);
            } else {
                if (!s.isEmpty()) {
                    sb.append(", ");
                    sb.append(s);
                }
            }
        }
        return (sb != null) ? sb.toString() : "";
    }

    private String getGeneNameFromIndex(Integer i){
        // Valid only for indices produced from the current geneNameIndex.
        return geneNameIndex.get(i);
    }

    private static String getGeneName(Feature geneFeature){
        // Names are trimmed here, and callers upper-case them before looking them up.
        return geneFeature.getName().trim();
    }

    protected String getOutputTag() {
        return "GO";
    }

    @Override
    public String getName() {
        // Returns the localized name, falling back to NAME.
        return getString(NAME_KEY, NAME);
    }

   // Identifier of the algorithm, separate from its display name.
   public String getClassKey() { return ID; }

    public double getVersion() {
        return VERSION;
    }
}
