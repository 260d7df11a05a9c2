/*
 * Rebuilds feature, match and symbol tracks against a given genome, and finds chromosomes present
 * in one track's genome but not in another's. Each split method checks for a stop request and
 * reports progress through the activity. It then asks the input track for the tracklet of every
 * chromosome of the target genome, adds each tracklet's created object to a builder from the
 * shared track factory, and returns the finished track.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.LinkedHashSet;
import java.util.Set;

public class SplitTracksTool {
    
    /**
     * Factory obtained once, at class load, from the session's factory manager and shared by all
     * three split methods.
     */
    private final static TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    
    public static FeatureTrack splitFeatureTrack(FeatureTrack featureTrack, Genome genome, String trackName, Activity activity) throws InterruptedException {
        // Lets a cancelled activity end the split before any builder is created.
        activity.checkStop();
        activity.setCurrentActivity("Splitting " + trackName + " into WT and fusion chromosomes");
            FeatureTrackBuilder fb = TRACK_FACTORY.createFeatureTrackBuilder(trackName, genome);
            Set<Chromosome> chromosomes = genome.getChromosomes();
            for(Chromosome c : chromosomes) {
                // The cast assumes createObject returns a tracklet of the builder's kind.
                fb.add((FeatureTracklet) featureTrack.getTracklet(c).createObject());
            }
            return fb.finish();
    }

    public static MatchTrack splitMatchTrack(MatchTrack matchTrack, Genome genome, String trackName, Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setCurrentActivity("Splitting read mapping into WT and fusion chromosomes");
            MatchTrackBuilder fb = TRACK_FACTORY.createMatchTrackBuilder(trackName, genome);
            Set<Chromosome> chromosomes = genome.getChromosomes();
            for(Chromosome c : chromosomes) {
                // Same per-chromosome copy as for features; the loop is driven by the target
                // genome, not by the input track.
                fb.add((MatchTracklet) matchTrack.getTracklet(c).createObject());
            }
            return fb.finish();
    }

    public static SymbolTrack splitSymbolTrack(SymbolTrack symbolTrack, Genome genome, String trackName, Activity activity) throws InterruptedException {
        activity.checkStop();
        activity.setCurrentActivity("Splitting reference sequence into WT and fusion chromosomes");
            // The symbol builder also needs an alphabet, taken from the input track so that the
            // copy keeps the same symbol set.
            SymbolTrackBuilder fb = TRACK_FACTORY.createSymbolTrackBuilder(trackName, genome, symbolTrack.getAlphabet());
            Set<Chromosome> chromosomes = genome.getChromosomes();
            for(Chromosome c : chromosomes) {
                fb.add((SymbolTracklet) symbolTrack.getTracklet(c).createObject());
            }
            return fb.finish();
    }

    /**
     * Returns the chromosomes of the fusion-containing track's genome that the wildtype track's
     * genome lacks; e.g. {chr1, chr2, fusion1} minus {chr1, chr2} gives {fusion1}. Membership uses
     * Chromosome equality through Set.contains.
     */
    public static Set<Chromosome> identifyFusionChromosomes(Track<?> fusionContainingTrack, Track<?> wildtypeOnlyTrack) {
        Set<Chromosome> fusionAndWildtypeChromosomes = fusionContainingTrack.getGenome().getChromosomes();
        Set<Chromosome> wildTypeChromosomes = wildtypeOnlyTrack.getGenome().getChromosomes();
        // LinkedHashSet keeps the order in which chromosomes are met, so the result follows the
        // first genome's iteration order.
        Set<Chromosome> fusionOnlyChromosomes = new LinkedHashSet<>();
        for(Chromosome c : fusionAndWildtypeChromosomes){
            if(!wildTypeChromosomes.contains(c)){
                fusionOnlyChromosomes.add(c);
            }
        }
        return fusionOnlyChromosomes;
    }
    
}
