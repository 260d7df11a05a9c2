/*
 * Merges, counts and filters variant tracks. A merge creates one tracklet builder per chromosome
 * of the first track's genome. It feeds every variant of every input into the builder for the
 * compatible chromosome, then finishes the builders in genome order. A filter rebuilds each
 * tracklet, keeping only the variants the predicate accepts. All builders come from the shared
 * track factory reached through FactoryManager, and each builder is finished only after all its
 * adds.
 */
package com.zalvevio.api.genomics.base.gis.track;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateIdMap;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Generally useful tools for operating on variant tracks.
 */
public class VariantTrackTools
{

    private VariantTrackTools()
    {
    }

    /**
     * An empty call gives an empty list, so the list overload returns null.
     */
    public static VariantTrack merge(VariantTrack... variantTracks)
    {
        return merge(Arrays.asList(variantTracks));
    }

    public static VariantTrack merge(List<VariantTrack> variantTracks)
    {
        // A null or empty list returns null, and a single track is returned itself, so the result
        // is not always a new track.
        if (variantTracks == null || variantTracks.isEmpty())
        {
            return null;
        }

        if (variantTracks.size() == 1)
        {
            return variantTracks.get(0);
        }

        // The builders are keyed by the first genome's chromosomes, and every later lookup maps a
        // chromosome to this genome through getCompatibleChromosome.
        Map<Chromosome, VariantTrackletBuilder> trackletMap = CreateIdMap.<Chromosome, VariantTrackletBuilder>of();

        Genome genome = variantTracks.get(0).getGenome();

        for (Chromosome chromosome : genome)
        {
            trackletMap.put(chromosome, FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome));
        }

        for (VariantTrack variantTrack : variantTracks)
        {
            for (Chromosome chromosome : variantTrack.getGenome())
            {
                // When the lookup yields no builder, that chromosome's variants are skipped rather
                // than added elsewhere.
                VariantTrackletBuilder variantTrackletBuilder = trackletMap.get(genome.getCompatibleChromosome(chromosome));
                if (variantTrackletBuilder != null)
                {
                    for (Variant variant : variantTrack.getTracklet(chromosome))
                    {
                        // Variants are added track after track in input order, with no duplicate
                        // check at this point.
                        variantTrackletBuilder.add(variant);
                    }
                }
            }
        }

        VariantTrackBuilder variantTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder("Merged variant tracks", genome);

        for (Chromosome chromosome : genome)
        {
            // The merged track gets one tracklet per chromosome of the first genome, including
            // chromosomes that received no variants.
            variantTrackBuilder.add(trackletMap.get(chromosome).finish());
        }

        return variantTrackBuilder.finish();
    }

    /**
     * Sums the tracklet counts, using a tracklet's stored count when it reports one. Otherwise it
     * steps a cursor through every variant in that tracklet. A null track gives 0.
     */
    public static long countVariants(VariantTrack variantTrack)
    {
        long count = 0;

        if (variantTrack != null)
        {
            for (VariantTracklet tracklet : variantTrack.getTracklets())
            {
                Integer variantCountIfKnown = tracklet.getVariantCount();
                if (variantCountIfKnown != null)
                {
                    count += variantCountIfKnown;
                }
                else
                {
                    TrackCursor<Variant> cursor = tracklet.getCursor();
                    while (cursor.hasNext())
                    {
                        cursor.next();
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * The track must be non-null because its name and genome are read first. Kept variants are
     * added as variant.createObject() rather than the variant itself. Every tracklet is carried
     * over, even when none of its variants pass.
     */
    public static VariantTrack filter(VariantTrack track, BiPredicate<Variant, Chromosome> keepVariant)
    {

        VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(track.getName(), track.getGenome());

        for (VariantTracklet tracklet : track.getTracklets())
        {
            VariantTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(tracklet.getChromosome());
            for (Variant variant : tracklet)
            {
                // The predicate receives the tracklet's chromosome together with each variant.
                if (keepVariant.test(variant, tracklet.getChromosome()))
                {
                    trackletBuilder.add(variant.createObject());
                }
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        return trackBuilder.finish();
    }
}
