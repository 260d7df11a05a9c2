/*
 * Splits the rows of one small-RNA sample into annotated and unannotated subsamples. Rows are
 * reported in probe id order and checked against the source sample's own PROBE_ID iterator. Row
 * indices go into sorted sets and annotations into a buffer, each only when its output was
 * requested. finishAnnotated adds the annotation fields as sample columns of a subsample, and
 * finishUnannotated copies the other rows with all source columns.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSamples;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.util.SortedSet;
import java.util.TreeSet;

final class SmallRnaAnnotatedSampleBuilderImpl
    implements SmallRnaAnnotatedSampleBuilder
{
    private final SmallRnaSampleImpl source;
    private final IoListBuffer<Annotation> annotationBuffer;
    private final SortedSet<Integer> annotatedRows;
    private final SortedSet<Integer> unannotatedRows;
    private MovableObjectIterator<String> sourceProbeIds;
    private int row;
    private int annotatedRowCount;

    public SmallRnaAnnotatedSampleBuilderImpl( SmallRnaSampleImpl source, boolean createAnnotatedSample,
        boolean createUnannotatedSample )
    {
        this.source = source;
        // One probe id is taken per add call, tying each call to the next row of the source.
        this.sourceProbeIds = source.<String>getSampleColumn( SampleColumnEnum.PROBE_ID ).getMovableObjectIterator();
        annotatedRows = createAnnotatedSample ? new TreeSet<Integer>() : null;
        unannotatedRows = createUnannotatedSample ? new TreeSet<Integer>() : null;
        annotationBuffer = createAnnotatedSample ?
            new IoListBuffer<Annotation>( new DefaultIoList<Annotation>() ) :
            null;
    }

    public void addUnannotatedRow( String probeId )
    {
        if( !probeId.equals( sourceProbeIds.next() ) )
            throw new IllegalStateException( "ProbeID out of order " + probeId );
        if( unannotatedRows != null )
            unannotatedRows.add( row );
        ++row;
    }

    public void addAnnotatedRow( String probeId, int readCount, Annotation annotation )
    {
        if( !probeId.equals( sourceProbeIds.next() ) )
            throw new IllegalStateException( "ProbeID out of order " + probeId );
        // annotatedRowCount below counts the row even when only the unannotated sample was
        // requested, so finishUnannotated can still spot all-or-nothing cases.
        if( annotatedRows != null )
        {
            annotationBuffer.add( annotation );
            annotatedRows.add( row );
        }
        ++annotatedRowCount;
        ++row;
    }

    public SmallRnaAnnotatedSample finishAnnotated( Activity activity )
        throws InterruptedException
    {
        if( annotationBuffer == null )
            throw new IllegalStateException( "Builder not initialized to create annotated sample" );
        // Flushing the buffer gives the final annotation list; an empty list means nothing was
        // annotated and gives null.
        IoList<Annotation> annotations = annotationBuffer.flush().getList();
        if( annotations.isEmpty() )
            return null;
        // The subsample keeps only annotatedRows. The columns added next line up with it because
        // the buffer holds one annotation per row in that set, in ascending row order.
        final SmallRnaAnnotatedSample sample =
            new SmallRnaAnnotatedSampleImpl( source, annotatedRows, true, activity );
        sample.startNoUndoBlock();
        ExperimentalSamples.putSampleColumn( sample, SampleColumnEnum.SMALL_RNA_NAME,
            MappedCollections.oneWayMappedList( annotations, new Mapper<Annotation, String>()
            {
                public String getMappingOf( Annotation record )
                {
                    return record.name;
                }
            } ) );
        ExperimentalSamples.putSampleColumn( sample, SampleColumnEnum.SMALL_RNA_RESOURCE,
            MappedCollections.oneWayMappedList( annotations, new Mapper<Annotation, String>()
            {
                public String getMappingOf( Annotation record )
                {
                    return record.resource;
                }
            } ) );
        ExperimentalSamples.putSampleColumn( sample, SampleColumnEnum.SMALL_RNA_MATCH_TYPE,
            MappedCollections.oneWayMappedList( annotations, new Mapper<Annotation, String>()
            {
                public String getMappingOf( Annotation record )
                {
                    return record.matchType;
                }
            } ) );
        // Mismatches are copied into a primitive array, while the three text fields are mapped
        // lists over the buffered annotations.
        int[] mismatches = new int[ annotations.size() ];
        for( int i = 0; i < mismatches.length; i++ )
        {
            mismatches[ i ] = annotations.get( i ).mismatches;
        }
        ExperimentalSamples.putSampleColumn( sample, SampleColumnEnum.SMALL_RNA_MISMATCHES, mismatches );
        sample.endNoUndoBlock();
        return sample;
    }

    public SmallRnaSample finishUnannotated( Activity activity )
        throws InterruptedException
    {
        if( unannotatedRows == null )
            throw new IllegalStateException( "Builder not initialized to create unannotated sample" );
        // Null when no split is needed: with no annotated rows the unannotated part is the whole
        // sample, and with all rows annotated it is empty. For example, 50 rows with 20 annotated
        // give a 30-row subsample.
        if( annotatedRowCount == 0 || annotatedRowCount == source.getRowCount() )
            return null;
        // The subsample keeps every sample column and custom column key of the source.
        return (SmallRnaSample)source.createSubsample( source.getSampleColumns().keySet(),
            source.getCustomColumns().keySet(), unannotatedRows, true, activity );
    }

    /**
     * Clears the annotation list held by the buffer; there is nothing to clear when no annotated
     * sample was requested.
     */
    public void cleanup()
    {
        if( annotationBuffer != null )
        {
            annotationBuffer.getList().clear();
        }
    }
}
