/*
 * Builds one instance of each factory implementation when constructed and hands them out through
 * getters. The fields are final, so every getter returns the same object for the life of the
 * manager. Two static methods need no instance: they call static methods on the implementation
 * classes and merge the results, giving one collection of Resolvables and one of Replacers. The
 * classes that feed these two lists are not the same as the set of factories held as fields, and
 * the two lists do not use the same classes either.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.StreamableObjectFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.StreamableObjectFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.gis.track.ClcTrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.gis.track.TrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.SampleReportFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FeatureContainerFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.graph.SequenceGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.SymbolContainerFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceDataFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.SequenceClusterFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.stats.StatisticsFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An implementation of the class FactoryManager.
 * <p>
 * This class is simply a collection of factories which implement various
 * interfaces.
 */
public class FactoryManagerImpl extends FactoryManager {

  /**
   * The sequence factory.
   */
  private final SequenceFactory sequenceFactory;

  /**
   * The alignment factory.
   */
  private final AlignmentFactory alignmentFactory;

  /**
   * The sequence cluster factory.
   */
  private final SequenceClusterFactory sequenceClusterFactory;

  /**
   * The sequence list factory.
   */
  private final SequenceListFactory sequenceListFactory;

  /**
   * The read group factory.
   */
  private final ReadGroupFactory readGroupFactory;

  /**
   * The TraceData factory.
   */
  private final TraceDataFactory traceDataFactory;

  /**
   * The symbol container factory.
   */
  private final SymbolContainerFactory symbolContainerFactory;

  /**
   * The feature container factory.
   */
  private final FeatureContainerFactory featureContainerFactory;

  /**
   * The track factory.
   */
  private final TrackFactory trackFactory;

  /**
   * The sequence graph factory.
   */
  private final SequenceGraphFactory sequenceGraphFactory;

  /**
   * The sequence cluster graph factory.
   */
  private final SequenceClusterGraphFactory sequenceClusterGraphFactory;

  /**
   * The statistics factory.
   */
  private final StatisticsFactory statisticsFactory;

  /**
   * The sample report factory.
   */
  private final SampleReportFactory sampleReportFactory;

  /**
   * The streamable object factory.
   */
  private final StreamableObjectFactory streamableObjectFactory;

  /**
   * Construct a factory manager.
   */
  public FactoryManagerImpl() {
    // Every factory is created eagerly, in this order, whether or not it is ever asked for. If any
    // of these constructors throws, the exception propagates and no manager is produced.
    sequenceFactory = new SequenceFactoryImpl();
    alignmentFactory = new AlignmentFactoryImpl();
    sequenceClusterFactory = new SequenceClusterFactoryImpl();
    sequenceListFactory = new SequenceListFactoryImpl();
    readGroupFactory = new ReadGroupFactoryImpl();
    traceDataFactory = new TraceDataFactoryImpl();
    symbolContainerFactory = new SymbolContainerFactoryImpl();
    featureContainerFactory = new FeatureContainerFactoryImpl();
    // The held track factory is TrackFactoryImpl. ClcTrackFactoryImpl is never instantiated here,
    // but it still adds to the static resolvable and replacer lists below.
    trackFactory = new TrackFactoryImpl();
    sequenceGraphFactory = new SequenceGraphFactoryImpl();
    sequenceClusterGraphFactory = new SequenceClusterGraphFactoryImpl();
    statisticsFactory = new StatisticsFactoryImpl();
    sampleReportFactory = new SampleReportFactoryImpl();
    streamableObjectFactory = new StreamableObjectFactoryImpl();
  }

  /**
   * This getter and the ones that follow return the instance made in the constructor and never
   * build a new one, so callers of one manager share each factory.
   */
  public SequenceFactory getSequenceFactory() {
    return sequenceFactory;
  }

  public AlignmentFactory getAlignmentFactory() {
    return alignmentFactory;
  }

  public SequenceClusterFactory getSequenceClusterFactory() {
    return sequenceClusterFactory;
  }

  public SequenceListFactory getSequenceListFactory() {
    return sequenceListFactory;
  }

  public ReadGroupFactory getReadGroupFactory() {
    return readGroupFactory;
  }

  public TraceDataFactory getTraceDataFactory() {
    return traceDataFactory;
  }

  public FeatureContainerFactory getFeatureContainerFactory() {
    return featureContainerFactory;
  }

  public SymbolContainerFactory getSymbolContainerFactory() {
    return symbolContainerFactory;
  }

  public TrackFactory getTrackFactory() {
    return trackFactory;
  }

  public SequenceGraphFactory getSequenceGraphFactory() {
    return sequenceGraphFactory;
  }

  public SequenceClusterGraphFactory getSequenceClusterGraphFactory() {
    return sequenceClusterGraphFactory;
  }

  public SampleReportFactory getSampleReportFactory() {
    return sampleReportFactory;
  }

  public StatisticsFactory getStatisticsFactory() {
    return statisticsFactory;
  }

  /**
   * Get this factory manger's stream factory.
   *
   * @return A stream factory.
   */
  public StreamableObjectFactory getStreamableObjectFactory() {
    // Like the getters above, this returns the constructor's single instance.
    // StreamableObjectFactoryImpl adds nothing to either static list below.
    return streamableObjectFactory;
  }

  /**
   * Get a collection of all Resovlables reported by the factories used in this
   * factory manager.
   *
   * @return A collection of Resovlables.
   */
  public static Collection<Resolvable> getResolvables() {
    // Each class's collection is gathered first and then flattened. Order follows the adds, so
    // SequenceFactoryImpl's entries come first and ClcTrackFactoryImpl's come last. Duplicates are
    // kept. SymbolContainerFactoryImpl, StatisticsFactoryImpl and SampleReportFactoryImpl are not
    // asked for resolvables.
    List<Collection<Resolvable>> tmp = new ArrayList<>();
    tmp.add(SequenceFactoryImpl.getResolvables());
    tmp.add(AlignmentFactoryImpl.getResolvables());
    tmp.add(SequenceClusterFactoryImpl.getResolvables());
    tmp.add(SequenceListFactoryImpl.getResolvables());
    tmp.add(ReadGroupFactoryImpl.getResolvables());
    tmp.add(TraceDataFactoryImpl.getResolvables());
    tmp.add(TrackFactoryImpl.getResolvables());
    tmp.add(SequenceGraphFactoryImpl.getResolvables());
    tmp.add(SequenceClusterGraphFactoryImpl.getResolvables());
    tmp.add(FeatureContainerFactoryImpl.getResolvables());
    // This adds static data from a class that has no matching field in this manager.
    tmp.add(ClcTrackFactoryImpl.getResolvables());
    List<Resolvable> result = new ArrayList<>();
    // ArrayList.addAll throws NullPointerException on a null argument, so each contributing
    // getResolvables must return a collection (an empty one is fine). The result is a new
    // ArrayList on each call, and changing it does not change the source collections.
    for (Collection<Resolvable> col : tmp) {
      result.addAll(col);
    }
    return result;
  }

  /**
   * Get replacers from all the factories which implement this.
   *
   * @return A collection of replacers.
   */
  public static Collection<Replacer<?>> getReplacers() {
    // Only four classes supply replacers, merged in the same way as getResolvables. For example,
    // if SampleReportFactoryImpl returns two, TrackFactoryImpl one and the others none, the result
    // has three entries with the two sample report replacers first.
    List<Collection<Replacer<?>>> tmp = new ArrayList<>();
    tmp.add(SampleReportFactoryImpl.getReplacers());
    tmp.add(StatisticsFactoryImpl.getReplacers());
    tmp.add(TrackFactoryImpl.getReplacers());
    tmp.add(ClcTrackFactoryImpl.getReplacers());
    List<Replacer<?>> result = new ArrayList<>();
    // A null collection from any contributor makes addAll throw NullPointerException. Each call
    // returns a fresh list.
    for (Collection<Replacer<?>> col : tmp) {
      result.addAll(col);
    }
    return result;
  }
}
