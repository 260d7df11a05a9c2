/*
 * Adds a "Flanking sequence" annotation to each variant: reference bases on both sides, with the
 * variant's alternative symbols in square brackets in place of the reference span. The reference
 * comes from the first item of the first overlap iterator, and the flank width comes from the
 * parameters. The annotation goes on a new variant object, and its key gets a numeric suffix when
 * that name is already taken.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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

/**
 * An algorithm for annotating the flanks of a variant
 *
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class AnnotateFlankAlgo extends AbstractVariantOverlapAlgo {

    public static final String NAME = "Annotate with Flanking Sequences";
    public static final String NAME_KEY = "annotate_with_flanking_sequences_name";
    /**
     * Class key that is returned by getClassKey.
     */
    private static final String ID = "annotate_variant_flank";
    private static final double VERSION = 1.2;
    public static long algoVersionUID = 132832452760250L;
    public static final ChannelDescription<VariantTrack> INPUT_TRACK = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-track-annotate-variant-flank");
    /**
     * The output channel shares its display name with the input channel and differs only by its
     * identifier.
     */
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "annotated-track-anotate-variant-flank");

    /**
     * Constructs an algorithm instance.
     *
     * @param context The application context.
     * @param localizable The localizable used for strings.
     */
    public AnnotateFlankAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        // There is one input and one output channel. The sequence track reaches processVariant
        // through the overlap iterators.
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public AnnotateFlankAlgo(ApplicationContext context) {
        this(context, null);
    }

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
        return OUTPUT_TRACK;
    }

    /**
     * Walks the reference symbols of the window and copies each base, except that the span from
     * the variant start to its end is replaced by the bracketed alternative symbols.
     */
    @Override
    public Variant processVariant(TrackItem<Variant> item, List<Iterator<TrackItem<?>>> overlappingList) {
        Variant variant = item.get();

        // Documented: only used on symbol - chose first
        SymbolSource ss = (SymbolSource) overlappingList.get(0).next().get();  // ok to cast
        // A new parameter interpreter is made for every variant, because getInterpreter constructs
        // one on each call.
        int flankingSize = getInterpreter(getParameters()).getFlankingSize();

        // The window is clamped to the sequence. For example, start 3 with flank 10 gives fromPos
        // 0, not -7.
        int fromPos = Math.max(0, item.getStart() - flankingSize);
        int toPos = Math.min(ss.getLength(), item.getEnd() + flankingSize);

        Alphabet alphabet = ss.getAlphabet();
        BulkByteIterator symbolIterator = ss.getSymbolIterator(fromPos, toPos);
        Variant newVariant = variant.createObject();
        StringBuilder annotation = new StringBuilder();
        while (symbolIterator.hasNext()) {
            // For a variant at start 10, end 11 with flank 2, the result has the bases before
            // position 10, then "[alt]", then the bases from position 11 on. When start equals
            // end, nothing is skipped and the brackets are inserted before the base at start. An
            // empty alternative gives "[]".
            if (symbolIterator.getPosition() == item.getStart()) {
                annotation.append('[');
                for (byte b : variant.getSequenceAlteration().getAlternativeSymbols()) {
                    annotation.append(alphabet.getSymbol(b).getCharName());
                }

                annotation.append(']');

                // Reference bases inside the variant span are skipped, and the hasNext guard stops
                // the skip at the window end.
                while (symbolIterator.hasNext() && symbolIterator.getPosition() < item.getEnd()) {
                    symbolIterator.next();
                }
            }

            // The guard is needed because the skip above may already have used up the iterator.
            if (symbolIterator.hasNext()) {
                annotation.append(alphabet.getSymbol(symbolIterator.next()).getCharName());
            }

        }
        
        // To avoid possible clash between annotation names, find possible suffix
        // to add to the natural annotation name
        String annotationKey = "Flanking sequence";
        String newAnnotationKey;
        int annotationKeyNumber = 1;
        // Suffixes are tried in order, "Flanking sequence (1)", then "(2)" and so on, until
        // newVariant has no annotation under that key.
        if (newVariant.getFirstAnnotation(annotationKey) != null){
            newAnnotationKey = annotationKey;
            do{
                newAnnotationKey = String.format("%s (%d)", annotationKey,
                    annotationKeyNumber++);                
            }while (newVariant.getFirstAnnotation(newAnnotationKey) != null);
            annotationKey = newAnnotationKey;
        }                    
        
        newVariant.addAnnotation(annotationKey, annotation.toString());
        return newVariant;
    }

    @Override
    protected AnnotateWithFlankingSequenceParameters getInterpreter(AlgoParameters ap) {
        return new AnnotateWithFlankingSequenceParameters(ap);
    }

    @Override
    protected String getOutputTag() {
        // Tag that is returned as this algorithm's output tag.
        return "FLANK";
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
