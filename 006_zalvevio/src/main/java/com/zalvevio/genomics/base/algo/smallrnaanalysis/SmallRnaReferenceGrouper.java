/*
 * Builds small RNA samples grouped by reference sequence, with one group for each distinct
 * reference that has matches. The constructor sorts the matches by reference and walks them to
 * create parallel lists of groups and reference sequences, so that a group index addresses both.
 * It then collapses the (feature id, group index, match index) relations into a searchable lookup
 * table keyed by feature id. annotateSampleRow uses that table to add each feature's read weight
 * to its groups and, when no experiment is set, to feed a weighted read into that group's match
 * consumer. finishAnnotatingSample then turns the groups into rows: with clusters when no
 * experiment is set, and without clusters, for used groups only, when resampling.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceGroup;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

import java.util.Iterator;
import java.util.List;

import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.*;

class SmallRnaReferenceGrouper extends AbstractSmallRnaGrouper<ReferenceCount, ReferenceGroup>
{

  SmallRnaReferenceGrouper( ReadCountDistributor rcd, IoList<SmallRnaMatch> matches, ReferenceManager referenceManager, SmallRnaAnnotationStatus status, SmallRnaAnnotationReportBuilder reportBuilder, SequenceClusterBuildManagerController scbmController, ApplicationContext applicationContext, Activity activity ) throws InterruptedException
  {
    super( rcd, matches, referenceManager, status, reportBuilder, scbmController, applicationContext );

    //Sort data
    {
      // Group creation below starts a new group whenever the reference number changes, so the
      // matches must be ordered by reference first; otherwise one reference would get several
      // groups.
      matches.sort( SmallRnaMatch.REFERENCE_COMPARATOR, activity.getChildActivity( 0.3 ) );
    }

    //Setup
    SequenceListBuilder referenceBuilder = SEQ_LIST_FACTORY.createBuilder();
    IoListBuffer<ReferenceGroup> groupBuffer = new IoListBuffer<ReferenceGroup>( new DefaultIoList<ReferenceGroup>() );
    IoListBuffer<MatchInGroupRelation> matchesInGroupBuffer = new IoListBuffer<MatchInGroupRelation>( new DefaultIoList<MatchInGroupRelation>() );
    // Registered so the builder is disposed if construction is interrupted; it is deregistered
    // once finish() hands ownership to groupReferences.
    tom.registerCleanupable( referenceBuilder );

    //Create groups
    int done = 0, todo = matches.size();
    // Both start at -1: the first match always differs from currentReferenceNr unless its
    // reference number is itself -1, and the increment then makes the first group index 0.
    int groupIndex = -1, currentReferenceNr = -1;
    for( Iterator<SmallRnaMatch> matchIterator = matches.iterator() ; matchIterator.hasNext() ; ){

      //Check
      SmallRnaMatch match = matchIterator.next();
      done++;
      // The mask is true once every 1024 matches, which keeps stop checks and progress updates
      // cheap; progress here covers 0 to 0.3 of the activity.
      if( (done & 0x3FF) == 0 ){
        activity.checkStop();
        activity.setProgress( 0.3 * done / todo );
      }

      //Create group
      int referenceNr = match.getReferenceNr();
      if( referenceNr != currentReferenceNr ){

        //Create reference sequence
        BasicSequence groupReference = SEQ_FACTORY.createBasicSequence( referenceManager.getSequence( referenceNr ) );
        // Only Sequence instances support no-undo blocks, so the rename is wrapped in one only
        // when that type applies.
        if( groupReference instanceof Sequence ){
          ((Sequence)groupReference).startNoUndoBlock();
        }
        groupReference.setName( referenceManager.getName( referenceNr, true ) );
        if( groupReference instanceof Sequence ){
          ((Sequence)groupReference).endNoUndoBlock();
        }

        //Create group
        groupBuffer.add( new ReferenceGroup( referenceManager.getName( referenceNr, false ), referenceManager.getResource( referenceNr ) ) );
        // groupBuffer and referenceBuilder each get exactly one entry per group, in the same
        // order, so index i in groups matches index i in groupReferences, as
        // finishAnnotatingSample and computeReadName expect.
        referenceBuilder.addSequence( groupReference );

        //Register match in group
        String featureId = match.getFeatureId();
        groupIndex++;
        // Example: matches on references 5, 5, 8 in sorted order yield group indices 0, 0, 1.
        matchesInGroupBuffer.add( new MatchInGroupRelation( featureId, groupIndex, match.getIndex() ) );

        //Register
        currentReferenceNr = referenceNr;
      }
      else{

        //Register match in group
        matchesInGroupBuffer.add( new MatchInGroupRelation( match.getFeatureId(), groupIndex, match.getIndex() ) );
      }
    }

    //Finish
    {
      groups = groupBuffer.flush().getList();
      tom.registerCleanupable( groups );
      groupReferences = referenceBuilder.finish();
      tom.deregisterCleanupable( referenceBuilder );
      tom.registerClcObject( groupReferences );
    }

    //Create lookup table
    {

      //Group matchesInGroup
      IoList<MatchInGroupRelation> matchesInGroup = matchesInGroupBuffer.flush().getList();
      // The collapsing loop below needs relations with equal feature ids to sit next to each other
      // after this natural-order sort.
      matchesInGroup.sort( null, activity.getChildActivity( 0.3 ) );

      //Extract Data
      IoListBuffer<Data> lookupTableBuffer = new IoListBuffer<Data>( new DefaultIoList<Data>() );
      IntegerList matchIndices = IntegerCollections.mutableListOf();
      IntegerList groupIndices = IntegerCollections.mutableListOf();
      String currentFeatureId = null;
      for( MatchInGroupRelation mig : matchesInGroup ){

        //Group change
        String featureId = mig.featureId;
        // A run of equal feature ids is emitted as one Data entry when the id changes; e.g.
        // (A,0,3), (A,1,7), (B,1,9) give Data(A,[3,7],[0,1]) before B is started.
        if( currentFeatureId != null && !featureId.equals( currentFeatureId ) ){
          lookupTableBuffer.add( new Data( currentFeatureId, (int[]) matchIndices.toArray(), (int[]) groupIndices.toArray() ) );
          matchIndices.clear();
          groupIndices.clear();
        }

        //Register
        currentFeatureId = featureId;
        matchIndices.add( mig.matchIndex );
        groupIndices.add( mig.groupIndex );
      }
      // Emits the last run, which no id change follows; an empty relation list leaves
      // currentFeatureId null and adds nothing.
      if( currentFeatureId != null ){
        lookupTableBuffer.add( new Data( currentFeatureId, (int[]) matchIndices.toArray(), (int[]) groupIndices.toArray() ) );
      }
      // The relation list is only needed to build the table and is cleared now that each Data
      // entry holds its own arrays.
      matchesInGroup.clear();

      //Finish
      IoList<Data> lookupTable = lookupTableBuffer.flush().getList();

      //Sort
      activity.checkStop();
      // Sorted so the searcher can find a feature's Data entry by id when rows are annotated.
      lookupTable.sort( null, activity.getChildActivity( 0.1 ) );
      searcher = IoListSearcher.createSearcher( lookupTable );
    }
  }

  /**
   * Spreads one feature's read count over all of its matches; the ith match index and the ith
   * group index in the Data entry belong together.
   */
  @Override
  public void annotateSampleRow( SmallRnaSample sample, String featureId, int readCount )
  {

    //Lookup data
    Data data = search( featureId );
    // Features with no match on any reference contribute nothing to the groups.
    if( data == null ){
      return;
    }

    //Register
    for( int i = 0; i < data.matchIndices.length; i++ ){

      //Extract
      SmallRnaMatch match = matches.get( data.matchIndices[ i ] );
      int referenceNr = match.getReferenceNr();
      int mismatches = match.getMismatches();
      SmallRnaMatchScorer.Score score = match.getScore();
      // The number of matches of the feature sets how rcd splits the read count over them, and a
      // count of 1 marks the match as unique for the unique counters in updateGroup.
      int multiMatchCount = data.matchIndices.length;

      //Get weight
      int weight = rcd.getWeight( match.getFeatureId(), readCount, multiMatchCount, i );

      //Register group
      int groupIndex = data.groupIndices[ i ];
      ReferenceGroup group = groups.get( groupIndex );
      updateGroup( group, referenceNr, score, mismatches, weight, multiMatchCount == 1 );
      // The updated group is stored back at its index so the new counts are kept in the IoList.
      groups.set( groupIndex, group );

      //Register
      if( experiment == null ){

        //Create read
        String readName = computeReadName( groupIndex, featureId, match );
        // The read's symbols are the feature id itself, and its weight annotation carries the
        // share of the read count given to this match.
        BasicSequence read = SEQ_FACTORY.createBasicSequence( readName, match.getFeatureId(), AlphabetTools.DNATYPE );
        MatchWeightAnnotation.setWeight( read, weight );

        //Reverse complement if necessary
        CasBuilder.MatchInfo mi = match.getMatchInfo().adjustedForTrimming( read );
        // The match info is adjusted for trimming of this read first; a reversed match then needs
        // the read reverse-complemented so it lines up with the reference strand.
        if( mi.isReversed() ){
          ReverseTools.reverseComplement( read );
        }

        //Register
        MatchConsumer mc = scbm.getMatchConsumer( groupIndex );
        // Each group index has its own consumer, and its matches become the cluster for group i in
        // finishAnnotatingSample.
        mc.addMatch( read, mi );
      }
    }
  }

  @Override
  public void finishAnnotatingSample( SmallRnaSample sample, Activity activity, ExpressionView.View view ) throws InterruptedException
  {

    //Experiment sample
    if( experiment == null ){

      //Control
      List<SequenceClusterBuilder> clusterBuilders;
      {

        //Finish
        clusterBuilders = scbm.finishConsuming();
        // finishConsuming hands the cluster builders over, so cleanup now tracks the builders
        // instead of scbm.
        tom.deregisterCleanupable( scbm );
        tom.registerCleanupables( clusterBuilders );
      }

      //Create reference sample
      SmallRnaReferenceSampleBuilder sampleBuilder = ExperimentFactory.getInstance().createSmallRnaReferenceSampleBuilder( true );
      tom.registerCleanupable( sampleBuilder );
      {

        //Register
        int n = groups.size();
        for( int i = 0; i < n; i++ ){

          //Build cluster
          SequenceClusterBuilder clusterBuilder = clusterBuilders.get( i );
          // Groups that received no matches get no row, and their builder is disposed at once.
          if( 0 < clusterBuilder.getMatchCount() ){
            BasicSequence main = groupReferences.asIoListofBasicSequences().get( i );
            clusterBuilder.setMainSequence( SEQ_FACTORY.createSequence( main ) );
            AssemblySequenceCluster cluster = clusterBuilder.createUnsortedCluster( main.getName() );
            tom.deregisterCleanupable( clusterBuilder );

            cluster.startNoUndoBlock();
            {
              cluster.addHistory( getHistoryEntry( cluster, sample ) );
              MatchWeightAnnotation.setMatchesHaveWeights( cluster, true );
              // Matches are ordered by a weighted start comparator built from their overlapping
              // regions, and the consensus resolves conflicts by unambiguous voting.
              cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus( getWeightedAlignmentStartComparator( OverlappingRegions.from( cluster.getMatches() ) ),
                  ConflictResolutionMode.VOTE_UNAMBIGUOUS, false, NullActivity.INSTANCE );
            }
            cluster.endNoUndoBlock();

            //Add row
            sampleBuilder.addRow( main.getName(), groups.get( i ), cluster );

            //Check
            activity.checkStop();
            // Row building uses up to 0.7 of the progress; finishing the sample takes the
            // remaining 0.3.
            activity.setProgress( 0.7 * i / n );
          }
          else{
            tom.disposeCleanupable( clusterBuilder );
          }
        }
      }

      //Finish sample
      SmallRnaReferenceSample result = sampleBuilder.finish( activity.getChildActivity( 0.3 ) );
      status.registerGroupCount( sample, getGrouping(), result.getRowCount() );
      tom.deregisterCleanupable( sampleBuilder );
      tom.registerClcObject( result );
      annotatedSample = result;
    }

    //Resampling
    else{
      //Create reference sample
      SmallRnaReferenceSampleBuilder sampleBuilder = ExperimentFactory.getInstance().createSmallRnaReferenceSampleBuilder( false );
      tom.registerCleanupable( sampleBuilder );
      {

        //Register
        int n = groups.size();
        for( int i = 0; i < n; i++ ){

          BasicSequence main = groupReferences.asIoListofBasicSequences().get( i );
          ReferenceGroup group = groups.get( i );

          //Add row
          if( group.isUsed() ){
            sampleBuilder.addRow( main.getName(), groups.get( i ), null );
          }

          //Check
          activity.checkStop();
          activity.setProgress( 0.7 * (i+1) / n );
        }
      }

      //Finish sample
      SmallRnaReferenceSample result = sampleBuilder.finish( activity.getChildActivity( 0.3 ) );
      status.registerGroupCount( sample, getGrouping(), result.getRowCount() );
      // When the last sample is reached, its row count is also recorded against the whole
      // experiment.
      if( sample == lastSample ){
        status.registerGroupCount( experiment, getGrouping(), result.getRowCount() );
      }
      tom.deregisterCleanupable( sampleBuilder );
      tom.registerClcObject( result );
      resampling.put( sample, result );
    }
  }

  /**
   * Adds count to TOTAL and to the counters chosen by the score; count is also added to the unique
   * counters only when unique is true. Example: MATURE with 0 mismatches, count 10 and unique adds
   * 10 to TOTAL, EXACT_MATURE and UNIQUE_EXACT_MATURE, then falls through to add 10 to MATURE and
   * UNIQUE_MATURE.
   */
  public void updateGroup( ReferenceGroup group, int referenceNr, SmallRnaMatchScorer.Score score, int mismatches, int count, boolean unique )
  {

    //Update counters
    int uniqueCount = unique ? count : 0;
    group.addCount( TOTAL, count );
    switch( score ){

      //Exact mature
      case MATURE:
      case OTHER_HIGH:
      case OTHER_LOW:
        // No break: exact matches of these scores also fall into the partial mature counters
        // below, and OTHER_HIGH and OTHER_LOW are counted as mature too.
        if( mismatches == 0 ){
          group.addCount( EXACT_MATURE, count );
          group.addCount( UNIQUE_EXACT_MATURE, uniqueCount );
        }

      //Partial mature
      case MATURE_SUPER:
      case MATURE_SUB:
      case MATURE_SUB_SUPER:
        group.addCount( MATURE, count );
        group.addCount( UNIQUE_MATURE, uniqueCount );
        break;

      //Exact mature star
      case MATURE_STAR:
        // No break: exact mature star matches also fall into the partial mature star counters.
        if( mismatches == 0 ){
          group.addCount( EXACT_MATURE_STAR, count );
          group.addCount( UNIQUE_EXACT_MATURE_STAR, uniqueCount );
        }

      //Partial mature star
      case MATURE_STAR_SUPER:
      case MATURE_STAR_SUB:
      case MATURE_STAR_SUB_SUPER:
        group.addCount( MATURE_STAR, count );
        group.addCount( UNIQUE_MATURE_STAR, uniqueCount );
        break;

      //Other
      case PRECURSOR:
        // Precursor matches have no unique counter; only OTHER and, for exact matches, EXACT_OTHER
        // grow.
        group.addCount( OTHER, count );
        if( mismatches == 0 ){
          group.addCount( EXACT_OTHER, count );
        }
        break;
      default:
        throw new IllegalArgumentException( "Invalid score: " + score );
    }
  }

  /**
   * Disposes the group references, the groups and every reference sample registered with tom, and
   * clears the lookup table behind the searcher.
   */
  @Override
  public void cleanup()
  {
    tom.disposeClcObject( groupReferences );
    tom.disposeCleanupable( groups );
    tom.disposeAll( SmallRnaReferenceSample.class );
    searcher.getList().clear();
  }

  @Override
  public Grouping getGrouping()
  {
    return Grouping.REFERENCE;
  }

  /*
   * Support
   */
  protected String computeReadName( int groupIndex, CharSequence featureId, SmallRnaMatch match )
  {

    //Setup
    int referenceNr = match.getReferenceNr();
    // The name is the reference's short name plus an isomiR suffix, which IsomirNaming derives
    // from the group reference symbols, the feature's DNA bytes and the match info.
    byte[] mainSymbols = groupReferences.asIoListofBasicSequences().get( groupIndex ).getSymbols();
    byte[] matchSymbols = AlphabetTools.convertToBytes( featureId, AlphabetTools.getDnaAlphabet() );

    //Return
    return referenceManager.getName( referenceNr, false ) + IsomirNaming.getNameSuffix( mainSymbols, matchSymbols, match.getMatchInfo(), 0, AlphabetTools.getDnaAlphabet() );
  }

}
