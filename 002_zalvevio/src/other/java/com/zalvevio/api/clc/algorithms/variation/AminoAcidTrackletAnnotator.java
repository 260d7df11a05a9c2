/*
 * Base for annotators that build an amino acid tracklet for one protein instead of a variant
 * tracklet. Each variant gets an AminoAcidSequenceBuilder that gathers amino acid variants, and
 * adding that holder turns the set into one sequence built with the shared protein id, reference
 * bytes and reference region. Subclasses supply annotateVariantHolder, which decides what goes
 * into each holder. createTrackletBuilder must run before any holder is added or finished, since
 * both use the builder it creates.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public abstract class AminoAcidTrackletAnnotator implements AminoAcidChangeTools.TrackletAnnotator<AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder, AminoAcidTracklet> {

    private AminoAcidTrackletBuilder builder;
    private final byte[] reference;
    private final Region referenceRegion;
    private String proteinId;

    /**
     * Inner rather than static, so it reads the enclosing builder, proteinId, reference and
     * referenceRegion.
     */
    public class AminoAcidSequenceBuilder {

        /**
         * A set, so an equal variant added twice appears once; insertion order is not kept.
         */
        private Set<AminoAcidVariant> variants = new HashSet<AminoAcidVariant>();

        public void addVariant(AminoAcidVariant variant) {
            variants.add(variant);
        }

        public AminoAcidSequence finish() {
            // Uses the enclosing builder, which is null until createTrackletBuilder runs.
            return finish(builder);
        }

        public AminoAcidSequence finish(AminoAcidTrackletBuilder builder) {
            return builder.createAminoAcidSequence(proteinId, reference, referenceRegion, new LinkedList<AminoAcidVariant>(variants));
        }
    }

    public AminoAcidTrackletAnnotator(String proteinId, byte[] reference, Region referenceRegion) {
        this.reference = reference;
        this.referenceRegion = referenceRegion;
        this.proteinId = proteinId;
    }

    @Override
    public void createTrackletBuilder(Chromosome chromosome) {
        this.builder = FactoryManager.getInstance().getTrackFactory().createAminoAcidTrackletBuilder(chromosome);
    }

    @Override
    public void addVariantHolderToTracklet(AminoAcidSequenceBuilder sequenceBuilder) {
        final AminoAcidSequence aaverage = sequenceBuilder.finish();
        // A null sequence from the builder is skipped rather than added.
        if (aaverage != null) {
            builder.add(aaverage);
        }
    }

    @Override
    public AminoAcidTracklet finishTracklet() {
        return builder.finish();
    }

    @Override
    public AminoAcidSequenceBuilder createVariantHolder(Variant variant) {
        // The variant is ignored, and each holder starts empty.
        return new AminoAcidSequenceBuilder();
    }

}
