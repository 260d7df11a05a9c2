/*
 * Annotates each variant with the reference sequence around it, writing the alternative allele in
 * square brackets in place of the reference bases it covers. processVariant reads the flank width
 * from the parameters and clamps the window to the sequence bounds. It then streams the reference
 * symbols through that window and turns each symbol index into a character through the alphabet.
 * The text is stored under a label that gets a number when the variant already carries one, so an
 * existing flanking annotation stays beside the new one.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.algo.annotatewithflanking.AnnotateWithFlankingSequenceParameters;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class FlankingSequenceAnnotator extends AbstractVariantOverlapAlgo  {

    public static final String NAME = "Annotate with Flanking Sequences";
    public static final String NAME_KEY = "annotate_with_flanking_sequences_name";
    public static long serialId = 132832452760250L;

    public static final ChannelDescription<VariantTrack> INPUT_CHANNEL = new ChannelDescription( "Variant Track", "Variant Track", VariantTrack.class, "input-track-annotate-variant-flank" );
    public static final ChannelDescription<VariantTrack> OUTPUT_CHANNEL = new ChannelDescription( "Variant Track", "Variant Track", VariantTrack.class, "annotated-track-anotate-variant-flank" );

    /**
     * Create a new instance.
     * 
     * @param context
     *            the application context applying to this algorithm
     * @param localizable
     *            the localizable passed on to the algorithm
     */
	public FlankingSequenceAnnotator( ApplicationContext context, ClcLocalizable localizable )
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
    public FlankingSequenceAnnotator( ApplicationContext context )
    {
        this( context, null );
    }

    /**
     * @return the channel description of the output channel of this
     *         algorithm, intended for an annotated track object
     */
    protected ChannelDescription<VariantTrack> getTrackOutputChannel()
    {
        return OUTPUT_CHANNEL;
    }

    public Variant processVariant( TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> referenceGisObjectsList )
    {
        Variant variant = variantTrackItem.get();

        // The first item of the first reference iterator is taken as the sequence source without a
        // hasNext check, so processVariant needs at least one reference item there.
        SymbolSource symbolSource = (SymbolSource)referenceGisObjectsList.get( 0 ).next().get();

        AnnotateWithFlankingSequenceParameters parameters = createFlankingParameters( getParameters() );
        int fS = parameters.getFlankingSize();

        // The window is the variant span widened by fS on each side and clipped to 0..length; e.g.
        // start 2, end 3 and fS 5 on a 100-base sequence give 0 to 8.
        int flankStart = Math.max( 0, variantTrackItem.getStart() - fS );
        int flankEnd = Math.min( symbolSource.getLength(), variantTrackItem.getEnd() + fS );

        Alphabet alphabet = symbolSource.getAlphabet();
        BulkByteIterator bulkByteIterator = symbolSource.getSymbolIterator( flankStart, flankEnd );

        Variant resVariant = variant.createObject();
        StringBuilder sb = new StringBuilder();
        while( bulkByteIterator.hasNext() ) {
            // The position is checked before next() consumes a symbol, so the bracket comes ahead
            // of the reference base at the variant start. For start 10, end 11, window 7..14 and
            // alt G, bases 7 to 9 are written, then [G]; base 10 is skipped and bases 11 to 13
            // follow.
            if( bulkByteIterator.getPosition() == variantTrackItem.getStart() ) {
                sb.append( '[' );
                byte[] altSymbols = variant.getSequenceAlteration().getAlternativeSymbols();
                for( byte altSymbol : altSymbols ) {
                    sb.append( alphabet.getSymbol( altSymbol ).getCharName() );
                }
                sb.append( ']' );
                // Skips the reference bases covered by the variant. When start equals end nothing
                // is skipped, so an insertion shows as a bracket between two reference bases.
                while( bulkByteIterator.hasNext() && (bulkByteIterator.getPosition() < variantTrackItem.getEnd()) ) {
                    bulkByteIterator.next();
                }
            }
            // Guarded because the skip loop above can exhaust the iterator, e.g. when the variant
            // ends at the window end.
            if( bulkByteIterator.hasNext() ) {
                sb.append( alphabet.getSymbol( bulkByteIterator.next() ).getCharName() );
            }
        }

        String flankSeqString = "Flanking sequence";
        // When the label is taken, numbered labels are tried from (1) upward until one is free.
        // With Flanking sequence and Flanking sequence (1) present, the new text goes under
        // Flanking sequence (2).
        if( resVariant.getFirstAnnotation( flankSeqString ) != null ) {
            int rev = 1;
            String newFlankSeqString = flankSeqString;
            do {
                newFlankSeqString = String.format( "%s (%d)", flankSeqString, rev );
                ++rev;
            } while( resVariant.getFirstAnnotation( newFlankSeqString ) != null );
            flankSeqString = newFlankSeqString;
        }

        resVariant.addAnnotation( flankSeqString, sb.toString() );

        return resVariant;
    }

    /**
     * Builds a new parameter view on each call; processVariant calls it once per variant, and
     * getInterpreter returns the same type.
     */
    protected AnnotateWithFlankingSequenceParameters createFlankingParameters( AlgoParameters parameters )
    {
        return new AnnotateWithFlankingSequenceParameters( parameters );
    }

    /**
     * {@inheritDoc}
     */
    protected String getOutputTag()
    {
        return "FLANK";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return getString( NAME_KEY, NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey()
    {
        return "annotate_variant_flank";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion()
    {
        return 1.2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters )
    {
        return createFlankingParameters( parameters );
    }
}
