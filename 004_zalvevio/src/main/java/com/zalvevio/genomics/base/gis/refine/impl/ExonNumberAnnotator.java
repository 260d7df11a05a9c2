/*
 * Annotates each variant with the transcript accessions and exon numbers of the reference features
 * it overlaps. processVariant builds the output variant with createObject and hands it to
 * annotateExons. annotateExons walks the features from the first reference iterator, records each
 * feature's transcript_id and the index of the interval holding the variant start, and stores both
 * lists as two separated annotations. annotateExons is static and works only on its arguments, so
 * other code can call it without an instance.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class ExonNumberAnnotator extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Annotate with Exon Numbers";
    public static final String NAME_KEY = "exon_number_annotate_name";
    public static long serialId = 519631804077L;

    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription( "Variant Track", "Variant Track", VariantTrack.class, "input-track-exonnumber-annotate" );
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription( "Annotated Variant Track", "Annotated Variant Track", VariantTrack.class, "output-track-exonnumber-annotate" );

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     * @param localizable
     *            the localizable passed on to the algorithm
     */
    public ExonNumberAnnotator( ApplicationContext context, ClcLocalizable localizable )
    {
        super( context, localizable );
        addInputChannel( INPUT_CHANNEL.createDefaultInputChannel() );
        addOutputChannel( OUTPUT_CHANNEL.createDefaultOutputChannel() );
    }

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     */
    public ExonNumberAnnotator( ApplicationContext context )
    {
        this( context, null );
    }

    /**
     * Annotations are added to the object built by createObject, which is the one returned; the
     * track item itself is never passed to annotateExons as the annotation target.
     */
    public final Variant processVariant( TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> referenceGisObjectsList )
    {
        Variant variant = variantTrackItem.get().createObject();
        annotateExons( variant, variantTrackItem, referenceGisObjectsList );
        return variant;
    }

    /**
     * Do the actual work.
     * 
     * @param variant
     *            the variant to annotate
     * @param variantTrackItem
     *            the variant track item
     * @param referenceGisObjectsList
     *            a list of gis items to use for annotation
     */
    public static void annotateExons( Variant variant, TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> referenceGisObjectsList )
    {
        // Create compound annotations with ", " separator
        SeparatedStringBuilder transAcc = new SeparatedStringBuilder( ", " );
        SeparatedStringBuilder exonNum = new SeparatedStringBuilder( ", " );
        // Only the first reference feature track is used
        if( !referenceGisObjectsList.isEmpty() ) {
            Iterator<TrackItem<?>> referenceGisObjectsIterator = referenceGisObjectsList.get( 0 );
            int variantStart = variantTrackItem.getStart();
            while( referenceGisObjectsIterator.hasNext() ) {
                Feature feature = (Feature)referenceGisObjectsIterator.next().get();
                Region region = feature.getRegion();
                // Each feature appends exactly one accession here and exactly one exon entry
                // below, so the nth accession and the nth exon number describe the same feature.
                transAcc.append( StringTools.removeQuotes( (String)feature.getFirstAnnotation( "transcript_id" ) ) );
                int nInt = region.numIntervals();
                int exon = -1;
                for( int j = 0; j < nInt; j++ ) {
                    Interval aliInt = region.getIntervalAt( j );
                    // Only the variant start is tested, against a range that includes its lower
                    // bound and excludes its upper bound. A variant running across an interval
                    // edge is assigned to the interval holding its start, and the first matching
                    // interval wins.
                    if( (aliInt.getFirstPos().getMin() <= variantStart) && (variantStart < aliInt.getLastPos().getMax()) ) {
                        exon = j;
                        break;
                    }
                }
                if( exon != -1 ) {
                    // Intervals are indexed left to right, so on the minus strand the number is
                    // mirrored: with 5 intervals and a hit at index 1, exon becomes 5 - 1 - 1 = 3
                    // and the entry reads 4/5.
                    if( region.getStrand().equals( Region.Strand.MINUS ) ) {
                        exon = nInt - exon - 1;
                    }
                    exonNum.append( (exon + 1) + "/" + nInt );
                } else {
                    // A feature with no interval holding the start, such as a start lying between
                    // two intervals, still contributes an entry, written as a dash over the
                    // interval count, e.g. -/5.
                    exonNum.append( "-/" + nInt );
                }
            }
        }

        String ta = transAcc.consume();
        // Annotations are added only when the joined text is non-null and non-empty, so a variant
        // with no overlapping feature gets neither column.
        if( ta != null && ta.length() > 0 ) {
            variant.addAnnotation( AnnotationColumn.MRNA_ACCESSION.toString(), ta );
        }
        String en = exonNum.consume();
        if( en != null && en.length() > 0 ) {
            variant.addAnnotation( AnnotationColumn.EXON.toString(), en );
        }
    }

    @Override
    public String getName()
    {
        return getString( NAME_KEY, NAME );
    }

    protected ExonNumberAnnotateParameters createParameters( AlgoParameters parameters )
    {
        return new ExonNumberAnnotateParameters( parameters );
    }

    protected String getOutputTag()
    {
        return "EXON";
    }

    @Override
    public String getClassKey()
    {
        return "annotate_exon_numbers";
    }

    @Override
    public double getVersion()
    {
        return 1.6;
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel()
    {
        return OUTPUT_CHANNEL;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters )
    {
        return createParameters( parameters );
    }
}
