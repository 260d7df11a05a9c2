package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.bioinformatics.cloning.CutSite;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.AbstractGatewayCloningConfiguration;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfiguration;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.config.GatewayCloningConfigurationProvider;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.SelectConfigurationParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites.AttBSitesParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites.PrimerAdditionsParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.addattbsites.PrimerExtensionsParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.parameterinterpreters.bpreaction.DonorVectorsParametersInterpreter;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.GatewayCloningTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs on exactly one thread, so calculate never runs in parallel within a single execution.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class BpReactionAlgo extends Algo  {  
  
  public static long serialVersionUID = 6034560371357587622L;
  
  public static final ChannelDescription<NucleotideSequence> inputChannelDescription 
  = new ChannelDescription<NucleotideSequence>("Nucleotide Sequences", "Nucleotide Sequences", NucleotideSequence.class, "bp-sequence-input"); 
  public static final ChannelDescription<NucleotideSequence> entryClonesChannelDescription = new ChannelDescription<NucleotideSequence>("Entry Clones", "Entry Clones", NucleotideSequence.class, "entry-clones-bp-output"); 

  public BpReactionAlgo(ApplicationContext applicationContext) {
    super(applicationContext);

    addInputChannel(inputChannelDescription.createDefaultInputChannel());   
    addOutputChannel(entryClonesChannelDescription.createDefaultOutputChannel());
  }
  

  @Override
  public void checkParametersAndInput(Target<String> status) {
    // check reactions can be made
    if(!GatewayCloningConfigurationProvider.INSTANCE.getConfigurations().isEmpty()) {
      // Validation uses the first registered configuration, not the one selected in the
      // parameters. Nothing is checked when no configuration is registered.
      GatewayCloningConfiguration configuration = GatewayCloningConfigurationProvider.INSTANCE.getConfigurations().get(0);    
      GatewayCloningTools helper = new GatewayCloningTools(configuration);
      // the minimum input is a single donor vector, and this donor vector must have multiple cut-sites for its recombination sites
      KnownEndIterator<?> input = getInputObjectsIterator();
 
      int numInputs = input.getElementCount();
      // The limit is level 1 of the configuration, the level the BP reaction uses throughout this
      // class.
      if(numInputs > configuration.maximumSourceVectors(1))
        status.put("Too many input objects ( " + numInputs + " : " + configuration.maximumSourceVectors(1));
      
      while(input.hasNext()) {          
        NucleotideSequence seq =  (NucleotideSequence)input.next();
        Set<CutSite> matchingCutSites = helper.findCutSites(seq, helper.flatten(configuration.getSourceSites(1)));
        // This is posted once for each input with fewer than two matching sites, so several inputs
        // give several messages.
        if(matchingCutSites.size() < 2)
          status.put("Less than two cutsites found in input object");          
      }
    }
  }

  @Override
  public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters param) {
    Collection<AlgoParametersInterpreter> result = new ArrayList<AlgoParametersInterpreter>();
    result.add(new SelectConfigurationParametersInterpreter(param));
    result.add(new DonorVectorsParametersInterpreter(param));
    result.add(new AttBSitesParametersInterpreter(param));
    result.add(new PrimerAdditionsParametersInterpreter(param));
    result.add(new PrimerExtensionsParametersInterpreter(param));
    return result;
  }


  @Override
  public String getName() {
    return "Create Entry Clone (BP)";
  }

                             
  /**
   * Each input is cast to NucleotideSequence, which matches the type of the declared input
   * channel.
   */
  private List<NucleotideSequence> getInputSequences() {       
    List<NucleotideSequence> result = new ArrayList<NucleotideSequence>();
    for(ClcObject linear : toList(getInputObjectsIterator())) 
      result.add((NucleotideSequence)linear);
    return result;
  }
    
  private List<NucleotideSequence> getDonorVectorSequences() {
    return new DonorVectorsParametersInterpreter(getParameters()).getDonorVectors(getApplicationContext());    
  }

  /**
   * The configuration is rebuilt from the parameters on every call.
   */
  public GatewayCloningConfiguration getConfiguration() {
    return new SelectConfigurationParametersInterpreter(getParameters()).getSelectedConfiguration();
  }
  
  private GatewayCloningTools createCutSiteMatcher() {
    return new GatewayCloningTools(getConfiguration());
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    GatewayCloningConfiguration configuration = getConfiguration();
    List<NucleotideSequence> resultObjects = new ArrayList<NucleotideSequence>();
              
    // Both maps go from a digest product to the sequence it was cut from. The products are paired
    // below, and the originals are looked up through these maps.
    Map<NucleotideSequence, NucleotideSequence> linearsAndCutSites = createCutSiteMatcher().digestSourceVectors(getInputSequences(), 1);
    Map<NucleotideSequence, NucleotideSequence> donorVectorsAndCutSites = createCutSiteMatcher().digestTargetVectors(getDonorVectorSequences(), 1);
    // Each key is a circularized product. Its value is [donor product, insert product], and lines
    // 129 and 130 rely on that order.
    Map<NucleotideSequence, List<NucleotideSequence>> matchingPairs = pairRecombinationSites(linearsAndCutSites, donorVectorsAndCutSites, configuration);
      
    List<NucleotideSequence> matchedSequences = new ArrayList<NucleotideSequence>(); 
        
    OutputChannel testOut = getOutputChannel(entryClonesChannelDescription);
    testOut.startPosting();
    for(Map.Entry<NucleotideSequence, List<NucleotideSequence>> e : matchingPairs.entrySet()) {        
      List<NucleotideSequence> original = e.getValue();
      NucleotideSequence donorVector = donorVectorsAndCutSites.get(original.get(0));
      NucleotideSequence linearDsDna = linearsAndCutSites.get(original.get(1));
      NucleotideSequence entryClone = e.getKey();
        
      // The circularized product itself is renamed and annotated in place before it is posted.
      buildEntryClone(entryClone, donorVector, linearDsDna, configuration);  
      transferMetadataToAnalysisResult(CreateList.of(linearDsDna), entryClone, entryClonesChannelDescription.getName());
        
      resultObjects.add(entryClone); 
      // Each clone goes both to the handler and to the entry clone channel, between startPosting
      // and endPosting.
      handler.postOutputObjects(Collections.singletonList(entryClone), this);
      
      // output directly 
      testOut.postOutputObject(entryClone);
      matchedSequences.add(donorVector);
      matchedSequences.add(linearDsDna);
    }
    testOut.endPosting();
      
    List<NucleotideSequence> failedSequences = new ArrayList<NucleotideSequence>();
    failedSequences.addAll(getInputSequences());
    failedSequences.addAll(getDonorVectorSequences());
    // removeAll uses equals, so an input or donor counts as matched if it took part in any pair at
    // all.
    failedSequences.removeAll(matchedSequences);        
      
    for(NucleotideSequence s: failedSequences) 
      handler.postStatus("Failed to recombine: " + s.getName(), this);
        
    // touch all matched objects 
    for(List<NucleotideSequence> l: matchingPairs.values()) 
      touchAll(l);
  
    // post status
    // An empty result posts its own message and returns early, so "Produced 0 entry clone(s)" is
    // never posted.
    if(resultObjects.isEmpty()) {
      handler.postStatus("No entry clone(s) could be made from the selected input", this);
      return;
    }
    handler.postStatus("Produced " + resultObjects.size() + " entry clone(s)", this);
  }


  private void buildEntryClone(NucleotideSequence entry, NucleotideSequence vector, NucleotideSequence inserted, GatewayCloningConfiguration configuration) {

    // Renaming, feature edits and history are not recorded as undo steps. This must stay paired
    // with endNoUndoBlock below.
    entry.startNoUndoBlock();
    entry.setName(inserted.getName() + " (" + vector.getName() + ")");        
    // Inherited recombination and primer annotations are dropped, so only sites found in the final
    // product are annotated.
    entry.removeFeatureType(AttSite.FEATURE_TYPE);
    entry.removeFeatureType(FeatureTypes.PRIMER);
        
    Set<List<AttSite>> allResultCombinations = configuration.getResultSites(1);
    for(List<AttSite> resultSet: allResultCombinations) {        
      List<AttSite> resultList = new ArrayList<AttSite>(resultSet);
      // Sites are searched longest and most ambiguous first, which sets the order in which their
      // features are added.
      AbstractGatewayCloningConfiguration.sortByAmbiguity(resultList);
      
      for(AttSite r: resultList) {
        List<Region> site = r.findOccurrences(entry);
        for(Region s: site) {
          // This looks at recombination features overlapping the whole span of the found region.
          Iterator<Feature> existentFeature = entry.getFeatureIterator(Collections.singleton(AttSite.FEATURE_TYPE), s.getFirstPos().getMin(), s.getLastPos().getMax());
          boolean attSiteNotFound = true;
          while(existentFeature.hasNext()) {
            Feature f = existentFeature.next();
            // Only the name is compared. Any same-named site overlapping the region suppresses a
            // duplicate, while differently named sites are still added.
            if(f.getName().equals(r.name))
              attSiteNotFound = false;
          }          
          if(attSiteNotFound) {
            Feature recomb = new Feature(r.name, s, AttSite.FEATURE_TYPE);
            entry.addFeature(recomb);            
          }
        }
      }
    }
    
    // The history refers to both original sequences, not to their digest products.
    HistoryEntry historyEntry = new HistoryEntry("Create Entry Clone (BP)", getApplicationContext());
    historyEntry.addReferredObject(vector);
    historyEntry.addReferredObject(inserted);
    entry.addHistory(historyEntry);      
        
    entry.endNoUndoBlock();
  }

  private Map<NucleotideSequence, List<NucleotideSequence>> pairRecombinationSites(Map<NucleotideSequence, NucleotideSequence> linearsAndCutSites, Map<NucleotideSequence, NucleotideSequence> donorVectorsAndRecombinationSites, GatewayCloningConfiguration configuration) {
    GatewayCloningTools cutSiteMatcher = new GatewayCloningTools(configuration);
        
    Map<NucleotideSequence, List<NucleotideSequence>> matchingPairs = new HashMap<NucleotideSequence, List<NucleotideSequence>>();
    // Every donor product is tried against every insert product, so n donors and m inserts give
    // n*m ligation attempts.
    for(NucleotideSequence recomb: donorVectorsAndRecombinationSites.keySet())
      for(NucleotideSequence cutSiteSequence: linearsAndCutSites.keySet()) {
        NucleotideSequence forwardLigation = cutSiteMatcher.ligate(recomb, cutSiteSequence);
        // if failed, try the reverse orientation 
        if(forwardLigation == null)
          forwardLigation = cutSiteMatcher.ligate(recomb, (NucleotideSequence)SequenceTools.getReverseComplement(cutSiteSequence));
        // if failed, give up 
        if(forwardLigation == null)
          continue;  
        // if it can be closed into a circle, put in final product list
        NucleotideSequence ligation = cutSiteMatcher.circularize(forwardLigation);
        // A ligation that cannot be circularized is dropped without any status message.
        if(ligation != null)
          matchingPairs.put(ligation, CreateList.of(recomb, cutSiteSequence));
        // The intermediate linear ligation is touched whether or not circularization succeeded.
        touchObject(forwardLigation);
      }
    touchAll(linearsAndCutSites.keySet());
    touchAll(donorVectorsAndRecombinationSites.keySet());
    return matchingPairs;
  }

  
  private <T> List<T> toList(Iterator<T> iterator) {
    List<T> result = new ArrayList<T>();
    while(iterator.hasNext()) 
      result.add(iterator.next());
    return result;
  }
  
  /**
   * Null is ignored, and the usage count ends where it started.
   */
  private void touchObject(ClcObject c) {
    if(c != null) {
      // bumps the usage counter up and down again
      c.increaseUsage();
      c.decreaseUsage();
    }
  }
  
  private void touchAll(Collection<? extends ClcObject> c) {
    for(ClcObject clcObject: c)
      touchObject(clcObject);
  }

  @Override
  public String getClassKey() {
    return "bp_reaction";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

}
