/*
 * Collects amino-acid variants into sequences and those sequences into one amino-acid tracklet for
 * a single protein and reference region. createTrackletBuilder must be called first, because the
 * other methods and the inner builder use the tracklet builder it sets. createVariantHolder
 * returns a fresh, empty AminoAcidSequenceBuilder whatever variant it is given; a subclass fills
 * it, and addVariantHolderToTracklet turns it into a sequence and adds it. finishTracklet returns
 * the finished tracklet.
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

public abstract class AminoAcidTrackletAnnotator
        implements
        AminoAcidChangeTools.TrackletAnnotator<AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder, AminoAcidTracklet> {

    private AminoAcidTrackletBuilder builder;

    /**
     * Kept by reference and passed unchanged to every sequence built from this annotator.
     */
    private final byte[] reference;

    private final Region referenceRegion;

    private String proteinId;

    public AminoAcidTrackletAnnotator(String proteinId, byte[] reference, Region referenceRegion) {
        this.reference = reference;
        this.referenceRegion = referenceRegion;
        this.proteinId = proteinId;
    }

    @Override
    public void createTrackletBuilder(Chromosome chr) {
        this.builder =
                FactoryManager.getInstance().getTrackFactory().createAminoAcidTrackletBuilder(chr);
    }

    @Override
    public void addVariantHolderToTracklet(AminoAcidSequenceBuilder aminoAcidBuilder) {
        AminoAcidSequence seq = aminoAcidBuilder.finish();
        if (seq != null) {
            builder.add(seq);
        }
    }

    @Override
    public AminoAcidTracklet finishTracklet() {
        return builder.finish();
    }

    @Override
    public AminoAcidSequenceBuilder createVariantHolder(Variant var) {
        return new AminoAcidSequenceBuilder();
    }

    /**
     * @return the proteinId
     */
    protected String getProteinId() {
        return proteinId;
    }

    /**
     * Inner, not static, so each holder shares the outer proteinId, reference, region and current
     * tracklet builder.
     */
    public class AminoAcidSequenceBuilder {

        /**
         * A set, so a variant equal to one already added is stored once.
         */
        private Set<AminoAcidVariant> variants = new HashSet<AminoAcidVariant>();

        public void addVariant(AminoAcidVariant variant) {
            variants.add(variant);
        }

        public AminoAcidSequence finish() {
            return finish(builder);
        }

        /**
         * Copies the variants into a list in the set's iteration order, which need not match the
         * order in which they were added.
         */
        public AminoAcidSequence finish(AminoAcidTrackletBuilder builder) {
            return builder.createAminoAcidSequence(proteinId, reference, referenceRegion,
                    new LinkedList<AminoAcidVariant>(variants));
        }
    }

}
