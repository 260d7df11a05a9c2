/*
 * Assembles a reference whose genome holds every chromosome of an original sequence track plus
 * added fusion chromosomes, together with matching mRNA, gene, CDS and primer tracks. The
 * constructor seeds a symbol track builder with one tracklet per original chromosome.
 * addSymbolTracklet appends fusion chromosomes, and the other add methods register feature
 * tracklets per chromosome. setOriginalTracks supplies the tracks that fill the chromosomes
 * without a fusion entry, and finish builds everything into a ReferenceTracks. finish reads the
 * original mRNA track, so setOriginalTracks has to run first.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FusionReferenceTracksBuilder {

    /**
     * Tag added to the original names to name the new sequence and feature tracks.
     */
    final public static String OUTPUT_NAME_TAG = "WT+fusions";
    final private static TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    final private String referenceName;
    final private SymbolTrackBuilder symbolTrackBuilder;
    /**
     * Per-chromosome fusion tracklets, one map per feature track; registering the same chromosome
     * again replaces the earlier tracklet.
     */
    final private Map<Chromosome, FeatureTracklet> fusionMrnaTracklets = new HashMap();
    final private Map<Chromosome, FeatureTracklet> fusionGeneTracklets = new HashMap();
    final private Map<Chromosome, FeatureTracklet> fusionCdsTracklets = new HashMap();
    final private Map<Chromosome, FeatureTracklet> fusionPrimerTracklets = new HashMap<>();
    /**
     * Fusion chromosomes in the order their sequences were added; finish passes this list to
     * ReferenceTracks.
     */
    final private List<Chromosome> fusionChromosomes = new ArrayList<>();
    private FeatureTrack originalMrnaTrack;
    private FeatureTrack originalGeneTrack;
    private FeatureTrack originalCdsTrack;
    private FeatureTrack originalPrimerTrack;

    public FusionReferenceTracksBuilder(SymbolTrack originalReference){
        referenceName = AlgoOutputNamingTools.createTaggedName(originalReference.getName(), OUTPUT_NAME_TAG);
        symbolTrackBuilder = TRACK_FACTORY.createSymbolTrackBuilder(referenceName, AlphabetTools.getDnaAlphabet());
        Genome originalGenome = originalReference.getGenome();

        // Each original chromosome gets the object produced by its tracklet's createObject, so the
        // new sequence track starts with every original chromosome.
        for(Chromosome chr : originalGenome) {
            SymbolTracklet originalTracklet = originalReference.getTracklet(chr);
            SymbolTracklet copyOfTracklet = (SymbolTracklet) originalTracklet.createObject();
            symbolTrackBuilder.add(copyOfTracklet);
        }
    }

    /**
     * Updates the chromosome list and the sequence builder together, keeping fusionChromosomes in
     * step with the extra sequences.
     */
    public void addSymbolTracklet(Chromosome fusionChromosome, SymbolTracklet symbolTracklet){
        symbolTrackBuilder.add(symbolTracklet);
        fusionChromosomes.add(fusionChromosome);
    }

    public void addMrnaTracklet(Chromosome fusionChromosome, FeatureTracklet mrnaTracklet){
        fusionMrnaTracklets.put(fusionChromosome, mrnaTracklet);
    }

    public void addGeneTracklet(Chromosome fusionChromosome, FeatureTracklet geneTracklet) {
        fusionGeneTracklets.put(fusionChromosome, geneTracklet);
    }

    public void addCdsTracklet(Chromosome fusionChromosome, FeatureTracklet cdsTracklet) {
        fusionCdsTracklets.put(fusionChromosome, cdsTracklet);
    }

    public void addPrimerTracklet(Chromosome fusionChromosome, FeatureTracklet primerTracklet) {
        fusionPrimerTracklets.put(fusionChromosome, primerTracklet);
    }

    /**
     * Returns this for chaining. Gene, CDS and primer tracks may be null, but the mRNA track is
     * read directly by finish.
     */
    public FusionReferenceTracksBuilder setOriginalTracks(ReferenceTracks fusionReferencs) {
        originalMrnaTrack = fusionReferencs.getMrnaTrack();
        originalGeneTrack = fusionReferencs.getGeneTrack();
        originalCdsTrack = fusionReferencs.getCdsTrack();
        originalPrimerTrack = fusionReferencs.getPrimers();
        return this;
    }

    public ReferenceTracks finish(){
        SymbolTrack symbolTrack = symbolTrackBuilder.finish(referenceName);
        // Feature tracks are built on the genome of the finished sequence track, so every
        // chromosome, original or fusion, gets a tracklet.
        Genome fusionGenome = symbolTrack.getGenome();

        // The mRNA track type is derived from the original track's feature types rather than
        // fixed.
        FeatureTrackType mrnaType = FeatureTrackType.getMrnaLikeType(originalMrnaTrack.getFeatureTypes());
        FeatureTrack mrnaTrack = buildFeatureTrack(fusionGenome, originalMrnaTrack, fusionMrnaTracklets, mrnaType);
        FeatureTrack geneTrack = buildFeatureTrack(fusionGenome, originalGeneTrack, fusionGeneTracklets, FeatureTrackType.GENE);
        FeatureTrack cdsTrack = buildFeatureTrack(fusionGenome, originalCdsTrack, fusionCdsTracklets, FeatureTrackType.CDS);
        // Primer types are the original primer types, if any, plus Primer, so the type set is
        // never empty.
        Set<String> primerFeatureTypes = originalPrimerTrack == null ? new HashSet<String>() : new HashSet<String>(originalPrimerTrack.getFeatureTypes());
        primerFeatureTypes.add("Primer");
        FeatureTrackType primerType = FeatureTrackType.of(primerFeatureTypes);
        FeatureTrack primers = buildFeatureTrack(fusionGenome, originalPrimerTrack, fusionPrimerTracklets, primerType);
        return new ReferenceTracks(symbolTrack, mrnaTrack, geneTrack, cdsTrack, fusionChromosomes, primers);
    }

    private final static boolean TRUE = true;

    /**
     * Builds one track over the fusion genome, choosing for each chromosome, in this order, the
     * registered fusion tracklet, a createObject result from the original track's tracklet, or an
     * empty tracklet with the type's feature types.
     */
    private FeatureTrack buildFeatureTrack(Genome fusionGenome, FeatureTrack original, Map<Chromosome, FeatureTracklet> fusionTracklets, FeatureTrackType featureTrackType){
        // No track is built when the original track is missing, so the null-original branches below are not reached

        if(original == null && TRUE){
            return null;
        }

        String inputName;
        if(original != null){
            inputName = original.getName();
        }else{
            inputName = featureTrackType.getName();
        }

        String name = AlgoOutputNamingTools.createTaggedName(inputName, OUTPUT_NAME_TAG);
        FeatureTrackBuilder ftb = TRACK_FACTORY.createFeatureTrackBuilder(name, fusionGenome);
        for(Chromosome chr : fusionGenome){
            FeatureTracklet tracklet;
            if(fusionTracklets.containsKey(chr)){
                tracklet = fusionTracklets.get(chr);
            }else if(original != null){
                FeatureTracklet originalTracklet = original.getTracklet(chr);
                if(originalTracklet == null){
                    // Every chromosome without a fusion tracklet must exist in the original track;
                    // if it doesn't, the build aborts.
                    throw new IllegalStateException("Missing tracklet for " + chr + " on fusion variant of " + original.getName());
                }
                tracklet = (FeatureTracklet) originalTracklet.createObject();
            }else{
                tracklet = TRACK_FACTORY.createFeatureTrackletBuilder(chr, featureTrackType.getFeatureTypes()).finish();
            }
            ftb.add(tracklet);
        }
        FeatureTrack newTrack = ftb.finish(featureTrackType);
        return newTrack;
    }
}
