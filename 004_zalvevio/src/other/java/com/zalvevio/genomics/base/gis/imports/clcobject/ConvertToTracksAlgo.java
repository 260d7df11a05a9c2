/*
 * Converts nucleotide sequences and read mappings into tracks over a genome derived from the
 * input. checkParametersAndInput rejects input of the wrong type or input that does not form a
 * read mapping. getStrategies picks sequence, annotation and match track creators from the
 * parameters. getGenomeFromInput builds the genome, sorted by name when the settings allow it, and
 * lines up one main sequence per chromosome. The constructor adds no channels, and getHistoryEntry
 * adds this algorithm's parameter settings to the base class entry.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.ConvertToTracksParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertToTracksAlgo extends AbstractTrackCreatorStrategyAlgo
{

  public static long classVersionId = 770707733545L;

  public ConvertToTracksAlgo(ApplicationContext context)
  {
    super(context);
  }

  @Override
  public String getName()
  {
    return "Convert to Tracks";
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
  {
    return new ConvertToTracksParameters(parameters);
  }

  @Override
  public HistoryEntry getHistoryEntry(ClcObject object)
  {
    HistoryEntry baseEntry = super.getHistoryEntry(object); 
    // A fresh interpreter over getParameters() is built for the enrichment, so the entry records
    // the settings in force when the history entry is requested.
    ConvertToTracksParameters parameters = new ConvertToTracksParameters(getParameters());
    parameters.enrichHistoryEntry(baseEntry);
    return baseEntry;
  }

  @Override
  protected List<TrackCreatorStrategy> getStrategies()
  {
    ConvertToTracksParameters par = new ConvertToTracksParameters(getParameters());
    List<TrackCreatorStrategy> strategies = new ArrayList<TrackCreatorStrategy>();
    // Strategies are appended in a fixed order: symbol track, then one annotation track per
    // feature type, then the match track. If every option is off, the list is empty.
    if (par.createSymbolTrack.get()) {
      strategies.add(SequenceTrackCreators.symbolTrackCreator);
    }
    if (par.createFeatureTracks.get()) {
      for (String featureType : par.featureTypes.getAll()) {
        strategies.add(SequenceTrackCreators.annotationTrackCreator(featureType));
      }
    }
    if (par.createMatchTrack.get()) {
      // The match strategy is added only when some input object is an
      // AssemblySequenceClusterSource, so asking for match tracks on plain sequences adds nothing.
      Iterable<? extends ClcObject> inputObject = getInputObjectsIteratorProvider();
      if (containsSequenceClusterSource(inputObject)){
        strategies.add(MatchTrackCreators.MATCH_STRATEGY);
      }
    }
    return strategies;
  }

  private boolean containsSequenceClusterSource(Iterable<? extends ClcObject> inputObject)
  {
    // Returns at the first matching object; an empty input yields false.
    for (ClcObject object: inputObject){
      if (object instanceof AssemblySequenceClusterSource){
        return true;
      }
    }
    return false;
  }

  @Override
  public void checkParametersAndInput(Target<String> target)
  {
    // Every object must be one of the four accepted types. The first object that is not reports
    // one message and ends the check, so the read mapping test below runs only on input of the
    // right types.
    for (ClcObject clcObject : getInputObjectsIteratorProvider()) {
      if (!(clcObject instanceof NucleotideSequence 
          || clcObject instanceof NucleotideSequenceList
          || clcObject instanceof AssemblySequenceCluster
          || clcObject instanceof SequenceClusterList)) {
        target.put("Input must be sequences and read mappings");
        return;
      }
    }
    if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
      target.put("Cannot mix reference mappings with de-novo results");
      return;
    }
  }

  /**
   * Small means at most 1000 entries in the read mapping built from the input: 1000 entries gives
   * true, 1001 gives false.
   */
  public static boolean isSmallReadMapping(Iterable<? extends ClcObject> input)
  {
    ReadMappingTools.ReadMapping readMapping = ReadMappingTools.asReadMapping(input);
    return readMapping.size() <= 1000;
  }
  
  @Override
  protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input)
  {
    ConvertToTracksParameters par = new ConvertToTracksParameters(getParameters());
    ReadMappingTools.ReadMappingAndGenome readMappingAndGenome = ReadMappingTools.asReadMappingAndGenome(input);
    if (!readMappingAndGenome.readMappingDefinesGenome){
      handler.postMessage("Ambiguous sequence names will be made unique in track output", this);
    }
    Genome sorted;
    // Name sorting applies only when the read mapping is small and sortChromosomes is on;
    // otherwise the genome keeps the order it came with.
    if (isSmallReadMapping(input) && par.sortChromosomes.get()){
      sorted = readMappingAndGenome.genome.sortedByName();
    } else {
      sorted = readMappingAndGenome.genome;
    }
    // Both lists are filled with nulls up to the read mapping size because the loop writes by
    // chromosome index with set, which needs that slot to exist already.
    List<Sequence> sequence = new ArrayList<Sequence>(Collections.<Sequence>nCopies(readMappingAndGenome.readMapping.size(), null));
    List<Chromosome> updatedChromosomes = new ArrayList<Chromosome>(Collections.<Chromosome>nCopies(readMappingAndGenome.readMapping.size(), null));
    boolean ambiguousIdsInReadmapping = false;
    for (int i = 0, n = readMappingAndGenome.readMapping.size(); i < n; ++i)
    {
      Chromosome t = readMappingAndGenome.readMapping.getChromosome(i);
      Sequence s = (Sequence) readMappingAndGenome.readMapping.getMainSequence(i);
      // Placing each sequence at its chromosome's index in the possibly sorted genome makes the
      // sequence list follow that genome's order, not the read mapping's order.
      int chromosomeIndex = sorted.indexOf(t);
      sequence.set(chromosomeIndex, s);
      // This branch is taken when the flags disagree: the sequence is linear and the chromosome
      // circular, or the reverse. The replacement keeps the name and length and passes
      // !s.isLinear(); for example, a linear sequence on a circular chromosome gives false.
      if (s.isLinear() == t.isCircular()){
        ambiguousIdsInReadmapping = true;
        updatedChromosomes.set(chromosomeIndex, new Chromosome(t.getName(), t.getLength(), !s.isLinear()));
      } else {
        updatedChromosomes.set(chromosomeIndex, t);
      }
    }
    
    Genome genome;
    if (ambiguousIdsInReadmapping){
      // The LinkedHashSet keeps the order of updatedChromosomes, which follows the sorted genome.
      // When no chromosome was replaced, the sorted genome is reused as it is.
      genome = new Genome(sorted.getName(), new LinkedHashSet<Chromosome>(updatedChromosomes));
    } else {
      genome = sorted;
    }
    return Pair.of(genome, (List<ClcObject>)
                   new ArrayList<ClcObject>(sequence));
  }

  @Override
  public String getClassKey()
  { 
    return "convert_to_tracks";
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }
}
