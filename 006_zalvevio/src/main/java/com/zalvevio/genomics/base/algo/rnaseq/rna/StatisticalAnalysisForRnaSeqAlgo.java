/*
 * Runs differential expression on RNA-Seq expression inputs and posts the results as either
 * statistical comparison tracks or statistical comparison tables. checkParametersAndInput
 * validates the inputs and metadata against the chosen factors, confounders and comparison type,
 * and reports problems without computing anything. calculate picks a normalization strategy,
 * resolves the metadata and builds the factor and group structure. It then hands these to
 * RnaSeqAnalysisTools, which runs one of three comparison modes. Intermediate results are held by
 * a TemporaryObjectManager so they are disposed if the run throws, and each posted result receives
 * a history entry that may name the housekeeping genes used.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.Normalizer;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForRnaSeqParameters;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisInputValidationTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.GlmComparisons;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalizationStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.base.algo.rnaseq.GeNormNormalizer;
import com.zalvevio.base.algo.rnaseq.RnaSeqAnalysisTools;
import com.zalvevio.plugins.rnaseq.algo.ExpressionTrackValidatorTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Exclusive
public class StatisticalAnalysisForRnaSeqAlgo
    extends Algo
    implements Normalizer, MetadataLookupSettableAlgo, DefaultPermissionController
{
	public static final String NO_HKG_EXPRESSION_ERROR_MSG="None of the selected housekeeping genes are expressed, normalization using these housekeeping genes is not possible.";
    public static final String CLASSKEY = "differential_expression_rna_seq";
    public static final double VERSION = 2.8;
    public static final String NAME = "Differential Expression for RNA-Seq";
    public static long algoVersionUID=-1739493004133113283L;
    public static final ChannelDescription<ExpressionData> INPUT = new ChannelDescription<>("Expression Data", "Expression data with associated metadata", ExpressionData.class, "input-expression-with-metadata");
    public static final ChannelDescription<StatisticalComparisonTrack> OUTPUT_TRACK = new ChannelDescription<>("Statistical Comparison Tracks", "A number of statistical comparison tracks", StatisticalComparisonTrack.class, "output-comparisons");
    public static final ChannelDescription<StatisticalComparisonTable> OUTPUT_TABLE = new ChannelDescription<>("Statistical Comparison Tables", "A number of statistical comparison tables", StatisticalComparisonTable.class, "output-comparison-table");
    /**
     * Defaults to TMM, but calculate overwrites it on every run, and addFullHistory reads it
     * afterwards to decide whether to record housekeeping genes, so it carries state between those
     * two steps.
     */
    private NormalizationStrategy normalizer = TmmNormalizationStrategy.INSTANCE;
    /**
     * Stays null until setMetadataLookupSource is called; it is only consulted when no TSV
     * metadata key is set.
     */
    private MetadataLookupSource metadataLookupSource;

    /**
     * Registers one input channel and two output channels; a run posts to only one of the outputs,
     * chosen by the type of its results.
     */
    public StatisticalAnalysisForRnaSeqAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_TABLE.createDefaultOutputChannel());
    }

    @Override
    protected StatisticalAnalysisForRnaSeqParameters getInterpreter(final AlgoParameters parameters) {
        return new StatisticalAnalysisForRnaSeqParameters(parameters);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void checkParametersAndInput( Target<String> problems )
    {
        setCurrentActivity("Validating");
        //here we create an object of the StatisticalAnalysisForRnaSeqParameters class, giving how we can access the parameters
        StatisticalAnalysisForRnaSeqParameters p = new StatisticalAnalysisForRnaSeqParameters( getParameters() );


        // Validation reports 0.01 here and reaches 0.3 only on the full path; each early return
        // stops before that later update.
        setProgress(0.01);

        super.checkParametersAndInput(problems);
        HousekeepingGenesHelper.checkHousekeepingGenes(problems, p, getInputs());
        // The inputs are drained into a list because they are used twice: once by the validator
        // and once when they are converted to tag providers.
        KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider = getInputObjectsIteratorProvider();
        List<ClcObject> inputObjects = new ArrayList<>();
        Iterator<? extends ClcObject> iterator = inputObjectsIteratorProvider.iterator();
        while(iterator.hasNext()){
            ClcObject obj = iterator.next();
            inputObjects.add(obj);
        }

        //check that the input objects are valid expression data
        ArrayList<String> problemList = new ArrayList<>();
        ExpressionTrackValidatorTools.verifyInput(inputObjects, problemList, 2);
        problemList.stream().forEach(x -> problems.put(x));
        MetadataLookup metadataLookup;
        final ApplicationContext ac = getApplicationContext();
        // A TSV metadata key takes precedence over the settable metadata source. A lookup failure
        // is recorded as a problem and ends validation, because the checks that follow need the
        // lookup.
        try {
                if (p.metadataTsvKey.get() != null) {
                    metadataLookup = new TsvMetadataLookup(p.metadataTsvKey.get());
                } else {
                    metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, p.metadataKey, ac);
                }
        }catch(MetadataLookupException | AlgoWarningException e){
            problems.put(e.getMessage());
            return;
        }
        
        List<String> confounders = p.confounders.getAll();
        List<String> referenceFactors = p.referenceFactor.getAll();
        String controlGroupName = p.controlGroup.get();
        GlmComparisons comparisons = p.comparisons.get();
        
        // The list is reused, so it is cleared to keep the problems from the first check from
        // being reported a second time.
        problemList.clear();
        List<TagProvider> tracks = new ArrayList<>();
        // The first input that is not a TagProviderObject stops validation with a single problem,
        // and the metadata checks are skipped.
        for(ClcObject obj : inputObjects){
            if(obj instanceof TagProviderObject){
                tracks.add(((TagProviderObject) obj).asTagProvider());
            }else{
                problems.put("All inputs must be expression tracks");
                return;
            }
        }
        List<String> warningList = new ArrayList<>();
        // Warnings gathered into warningList stay local to this method; only problemList entries
        // reach the target.
        StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsAvailable(tracks,referenceFactors,confounders,comparisons,controlGroupName,metadataLookup,problemList,warningList);
        problemList.stream().forEach(x -> problems.put(x));

        setProgress(0.3);
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException,InterruptedException
    {
        // Objects registered with this manager are disposed in the finally block whether the run
        // succeeds or throws, so any result meant to survive must be deregistered before then.
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        try
        {
            calculate(handler,tom);
        }
        finally
        {
            tom.disposeAll();
        }
    }
    
    private void calculate(final OutputHandler handler, final TemporaryObjectManager tom) throws AlgoException, InterruptedException
    {
        setCurrentActivity("Initializing");
        final StatisticalAnalysisForRnaSeqParameters p=new StatisticalAnalysisForRnaSeqParameters(getParameters());
        // When housekeeping genes are selected, the field gets a strategy that posts status
        // through the handler; otherwise TMM is used. Either way, this replaces any strategy set
        // through setNormalizationStrategy before the run.
        normalizer = p.isUsingHousekeepingGenes() ? HousekeepingGenesHelper.getHousekeepingNormalization( x -> handler.postStatus( x, this ), p ) : TmmNormalizationStrategy.INSTANCE;
        MetadataLookup metadataLookup;
        final ApplicationContext ac= getApplicationContext();
        if(p.metadataTsvKey.get()!=null){
            metadataLookup = new TsvMetadataLookup(p.metadataTsvKey.get());
        }else{
            metadataLookup= MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource,p.metadataKey,ac);
        }
        // Reference factors are placed before confounders in the factor list passed to
        // createFromTagProviders.
        List<String> userChosenFactors = new ArrayList<>(p.referenceFactor.getAll());
        userChosenFactors.addAll(p.confounders.getAll());
        
        // get tag providers
        List<TagProvider> tagProviders = new ArrayList<>();
        final Iterator<? extends ClcObject> iterator = getInputObjectsIterator();
        while(iterator.hasNext()){
            ClcObject obj = iterator.next();
            tagProviders.add(((ExpressionData) obj).asTagProvider());
        }
        
        final FactorGroupStructure factorGroupStructure = FactorGroupStructure.createFromTagProviders(tagProviders,metadataLookup,userChosenFactors);
        final List<FactorGroupStructure.Factor> factors = factorGroupStructure.getFactors();
        // The reference factor is looked up by the reference-factor parameter value among the
        // factors built from the metadata.
        final FactorGroupStructure.Factor referenceFactor = StatisticalAnalysisGlmTools.findReferenceFactor(p.referenceFactor.get(),factors);        
        final Map<FactorGroupStructure.Group, List<Integer>> groupsOfReferenceFactorBySample = StatisticalAnalysisGlmTools.getGroupsOfFactorBySample(referenceFactor,tagProviders);
                
        final List<TagSpecificInfoContainer> tagSpecificInfoContainer = StatisticalAnalysisGlmTools.createGeneResults(tagProviders);
        final List<StatisticalComparison> statResultList = new ArrayList<>();

        final GlmComparisons comparison = p.comparisons.get();
        // The first input acts as the reference tag provider for the analysis.
        final TagProvider reference = tagProviders.get(0);
        
        // Setup accounts for 0.6 of the progress. The child activity covers the remaining 0.4, so
        // setting it to 1.0 brings the whole run to completion.
        setProgress( 0.6 );
        final Activity calculationActivity = getActivity().getChildActivity( 0.4 );
        final int availableThreads = p.availableThreadsKey.get();
        final boolean downweightOutliers = p.downweightOutliers.get();
        final boolean useFdrFiltering = p.automaticallyFilterByExpression.get();

        final RnaSeqAnalysisTools analysis = new RnaSeqAnalysisTools(
            referenceFactor, factors, tagProviders, reference,groupsOfReferenceFactorBySample,
            tagSpecificInfoContainer, normalizer, downweightOutliers, useFdrFiltering, availableThreads, calculationActivity, handler, this
        );
        
        // Each mode registers its results with the manager before adding them to the list, so they
        // are disposed if a later step throws.
        switch (comparison){
            case ALLPAIRS:
                final List<StatisticalComparison> performAnalysisAllPairs = analysis.performAnalysisAllPairs();
                tom.registerClcObjects(performAnalysisAllPairs);
                statResultList.addAll(performAnalysisAllPairs);
                break;
            case AGAINSTREFERENCE:
                final String controlGroupName = p.controlGroup.get();
                // Only the group whose name equals the control group name is compared. The inner
                // break stops after the first match, and the outer break ends the case.
                for(FactorGroupStructure.Group group : referenceFactor.getGroups()){
                    if(group.getName().equals(controlGroupName)){
                        final List<StatisticalComparison> analysisAgainstReference = analysis.performAnalysisAgainstReference(group);
                        tom.registerClcObjects(analysisAgainstReference);
                        statResultList.addAll(analysisAgainstReference);
                        break;
                    }
                }
                break;
            case ANOVALIKE:
                final List<StatisticalComparison> performLogLikelihoodAnalysis = analysis.performLogLikelihoodAnalysis();
                tom.registerClcObjects(performLogLikelihoodAnalysis);
                statResultList.addAll(performLogLikelihoodAnalysis);
                break;
        }
                
        // History is added only after every comparison is computed, so it reflects the normalizer
        // chosen above.
        statResultList.forEach(x -> addFullHistory(x));
        calculationActivity.setProgress(1.0);
        // The output channel is chosen from the type of the first result alone, and the whole list
        // is posted there. The results are deregistered first so that disposeAll in the finally
        // block does not dispose objects that were posted.
        if(statResultList.get(0) instanceof StatisticalComparisonTrack){
            //do not dispose tracks
            tom.deregisterClcObjects(statResultList);
            post(StatisticalAnalysisForRnaSeqAlgo.OUTPUT_TRACK,handler,CollectionTools.downCastList(statResultList));
        }else if(statResultList.get(0) instanceof StatisticalComparisonTable){
            //do not dispose tables
            tom.deregisterClcObjects(statResultList);
            post(StatisticalAnalysisForRnaSeqAlgo.OUTPUT_TABLE,handler,CollectionTools.downCastList(statResultList));
        }else{
            throw new IllegalStateException("Only statistical comparison tracks and statistical comparison tables are supported.");
        }
    }
    
    private void addFullHistory(ClcObject targetObj){
        targetObj.startNoUndoBlock();
        final HistoryEntry h= AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( targetObj, this );
        final StatisticalAnalysisForRnaSeqParameters p=getInterpreter( getParameters() );
        // The parameters are interpreted again and enriched with all input objects, which are
        // collected into an array sized by the input count.
        p.enrichHistoryEntryWithRelevantParameters( h, getApplicationContext(), CreateList.from( getInputObjectsIterator() ).toArray( new ClcObject[ getInputObjectsCount() ] ) );
        // Only a GeNormNormalizer reports the housekeeping genes it used. They are joined with
        // commas, so genes A and B give a comment ending in A, B.
        if(normalizer instanceof GeNormNormalizer){
            final String[] usedHKG= ((GeNormNormalizer) normalizer).getUsedHKG();
            h.setComment("Housekeeping genes used in normalization: "+String.join(", ", usedHKG));
        }
        targetObj.addHistory(h);
        targetObj.endNoUndoBlock();        
    }

    @Override
    public void setNormalizationStrategy( final NormalizationStrategy strategy ) {
        this.normalizer=strategy;
    }


    @Override
    public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
        this.metadataLookupSource=metadataLookupSource;
    }
    
}
