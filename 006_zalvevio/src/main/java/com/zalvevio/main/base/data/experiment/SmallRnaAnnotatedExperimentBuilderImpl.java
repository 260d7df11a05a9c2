/*
 * Splits the rows of an existing small-RNA experiment into annotated and unannotated sets and
 * builds a sub-experiment for either set on request. Rows are fed one at a time in the source's
 * probe id order. Each add call checks the probe id against an iterator over the first sample's
 * PROBE_ID column and records the row index in the matching set; for annotated rows it also
 * buffers the annotation. finishAnnotated builds an annotated copy of each sample and a
 * sub-experiment, then attaches the annotation fields as analysis columns. finishUnannotated makes
 * a plain sub-experiment of the remaining rows.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaExperimentColumnEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

final class SmallRnaAnnotatedExperimentBuilderImpl
    implements SmallRnaAnnotatedExperimentBuilder
{
    private final Experiment source;
    private final IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation> annotationBuffer;
    /**
     * Source row indices, filled only when the matching experiment was requested and null
     * otherwise. annotationBuffer is likewise null when no annotated experiment is wanted.
     */
    private final SortedSet<Integer> annotatedRows;
    private final SortedSet<Integer> unannotatedRows;
    private MovableObjectIterator<String> sourceProbeIds;
    private int row;
    /**
     * Counts annotated rows even when they are not recorded, so finishUnannotated can tell whether
     * any or all rows were annotated.
     */
    private int annotatedRowCount;

    public SmallRnaAnnotatedExperimentBuilderImpl( Experiment source, boolean createAnnotatedExperiment,
        boolean createUnannotatedExperiment )
    {
        this.source = source;
        final List<ExperimentalSample> samples = source.getSamples();
        // Probe ids come from the first sample alone, so the source needs at least one sample.
        this.sourceProbeIds =
            samples.get( 0 ).<String>getSampleColumn( SampleColumnEnum.PROBE_ID ).getMovableObjectIterator();
        annotatedRows = createAnnotatedExperiment ? new TreeSet<Integer>() : null;
        unannotatedRows = createUnannotatedExperiment ? new TreeSet<Integer>() : null;
        annotationBuffer = createAnnotatedExperiment ?
            new IoListBuffer<SmallRnaAnnotatedSampleBuilder.Annotation>(
                new DefaultIoList<SmallRnaAnnotatedSampleBuilder.Annotation>() ) :
            null;
    }

    public void addUnannotatedRow( String probeId )
    {
        // Takes one source probe id per call, so rows must be added in source order with none
        // skipped; a mismatch throws IllegalStateException.
        if( !probeId.equals( sourceProbeIds.next() ) )
            throw new IllegalStateException( "ProbeID out of order " + probeId );
        if( unannotatedRows != null )
            unannotatedRows.add( row );
        ++row;
    }

    public void addAnnotatedRow( String probeId, SmallRnaAnnotatedSampleBuilder.Annotation annotation )
    {
        if( !probeId.equals( sourceProbeIds.next() ) )
            throw new IllegalStateException( "ProbeID out of order " + probeId );
        if( annotatedRows != null )
        {
            // The buffer and annotatedRows grow together, so the i-th buffered annotation belongs
            // to the i-th annotated row in ascending order.
            annotationBuffer.add( annotation );
            annotatedRows.add( row );
        }
        ++annotatedRowCount;
        ++row;
    }

    public Experiment finishAnnotated( Activity activity )
        throws InterruptedException
    {
        if( annotationBuffer == null )
            throw new IllegalStateException( "Builder not initialized to create annotated experiment" );
        IoList<SmallRnaAnnotatedSampleBuilder.Annotation> annotations = annotationBuffer.flush().getList();
        // An empty buffer means no row was annotated, and the result is null.
        if( annotations.isEmpty() )
            return null;

        List<ExperimentalSample> samples = source.getSamples();
        int sampleCount = samples.size();
        final Map<ExperimentalSample, ExperimentalSample> resampling =
            new HashMap<ExperimentalSample, ExperimentalSample>( sampleCount );
        for( ExperimentalSample sample : samples )
        {
            // Each annotated sample copy gets 0.3 / sampleCount of the progress, which is 0.1 each
            // for three samples and 0.3 in all. createSubExperiment then gets 0.5. The map pairs
            // each source sample with its copy for the sub-experiment.
            final SmallRnaAnnotatedSample annotatedSample =
                new SmallRnaAnnotatedSampleImpl( (SmallRnaSampleImpl)sample, annotatedRows, false,
                    activity.getChildActivity( 0.3 / sampleCount ) );
            resampling.put( sample, annotatedSample );
        }
        final Experiment experiment =
            source.createSubExperiment( resampling, annotatedRows, activity.getChildActivity( 0.5 ) );

        final AnalysisKey key = SmallRnaExperimentAnalysisEnum.createKey( experiment );
        experiment.startNoUndoBlock();
        Experiments.putAnalysisColumn( experiment, key, SmallRnaExperimentColumnEnum.SMALL_RNA_NAME,
            MappedCollections.oneWayMappedList( annotations,
                new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>()
            {
                public String getMappingOf( SmallRnaAnnotatedSampleBuilder.Annotation annotation )
                {
                    return annotation.name;
                }
            } ) );
        Experiments.putAnalysisColumn( experiment, key, SmallRnaExperimentColumnEnum.SMALL_RNA_RESOURCE,
            MappedCollections.oneWayMappedList( annotations,
                new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>()
            {
                public String getMappingOf( SmallRnaAnnotatedSampleBuilder.Annotation annotation )
                {
                    return annotation.resource;
                }
            } ) );
        Experiments.putAnalysisColumn( experiment, key, SmallRnaExperimentColumnEnum.SMALL_RNA_MATCH_TYPE,
            MappedCollections.oneWayMappedList( annotations,
                new Mapper<SmallRnaAnnotatedSampleBuilder.Annotation, String>()
            {
                public String getMappingOf( SmallRnaAnnotatedSampleBuilder.Annotation annotation )
                {
                    return annotation.matchType;
                }
            } ) );
        // Mismatches are copied into an int array by index, while name, resource and match type
        // are passed as mapped lists over the annotation list.
        int[] mismatches = new int[ annotations.size() ];
        for( int i = 0; i < mismatches.length; i++ )
        {
            mismatches[ i ] = annotations.get( i ).mismatches;
        }
        Experiments.putAnalysisColumn( experiment, key, SmallRnaExperimentColumnEnum.SMALL_RNA_MISMATCHES,
            mismatches );
        experiment.endNoUndoBlock();
        return experiment;
    }

    public Experiment finishUnannotated( Activity activity )
        throws InterruptedException
    {
        if( unannotatedRows == null )
            throw new IllegalStateException( "Builder not initialized to create unannotated experiment" );
        // Null when no row or every row was annotated, since the unannotated set would then be the
        // whole source or empty. For example, 100 source rows with 40 annotated give a 60-row
        // sub-experiment.
        if( annotatedRowCount == 0 || annotatedRowCount == source.getRowCount() )
            return null;
        return source.createSubExperiment( unannotatedRows, activity );
    }

    /**
     * Empties the buffered annotation list, and does nothing for a builder made without the
     * annotated experiment.
     */
    public void cleanup()
    {
        if( annotationBuffer != null )
        {
            annotationBuffer.getList().clear();
        }
    }
}
