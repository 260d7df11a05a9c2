package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

import java.util.Arrays;
import java.util.List;

/**
 * This class realigns a {@link ScatteredLocalAlignment} with a set of {@link BasicLocalAlignmentTrimmerWithAnnotations}
 */
public final class Realigner {
    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();

    private ScatteredLocalAlignment realignedSla;

    /**
     * Create a realigner that can realign an alignment with a set of basic local alignment trimmers
     *
     * @param sla the main alignment
     * @param trimmers the trimmers
     * @param featureFactory the feature factory
     */
    public Realigner(ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, FeatureFactory featureFactory) {
        // Any null entry is rejected before work starts, listing the whole array in the message.
        if (ArrayTools.indexOf(trimmers, null) != -1)
            throw new IllegalArgumentException(String.format("Missing alignment info in: '%s'", Arrays.toString(trimmers)));

        calculateRealignment(sla, trimmers, featureFactory);
    }

    /**
     * Calculates the realignment
     *
     * @param sla the main alignment
     * @param trimmers the trimmers
     * @param featureFactory the feature factory
     */
    private void calculateRealignment(ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, FeatureFactory featureFactory) {
        // Trimmers match child alignments by index: trimmers[i] supplies the trimmed alignment for
        // child i.
        BasicLocalAlignment[] basicLocalAlignments = new BasicLocalAlignment[trimmers.length];
        for (int i = 0; i < trimmers.length; i++)
            basicLocalAlignments[i] = trimmers[i].getTrimmer().getTrimmedBasicLocalAlignment();

        realignedSla = SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(sla, basicLocalAlignments);
        BasicSequence realignedBs = realignedSla.getBasicSequence();
        // Without a feature factory only the realignment is built and no features are added.
        if (featureFactory != null)
            addFeatures(realignedBs, sla, trimmers, featureFactory);
    }

    /**
     * Adds {@link Feature}s for the trimmed sequences
     *
     * @param sequence the sequence
     * @param sla the main alignment
     * @param trimmers the trimmers for the basic local alignments
     * @param factory the factory for creating the features
     */
    private void addFeatures(BasicSequence sequence, ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimmers, FeatureFactory factory) {
        // Runs over the child count of sla, so trimmers needs at least that many entries or
        // indexing fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sla.getChildLocalAlignmentCount(); i++) {
            BasicLocalAlignmentTrimmerWithAnnotations trimmerWithAnnotations = trimmers[i];
            List<ClcKeyValue> annotations = trimmerWithAnnotations.getAnnotations();
            Region fivePrimeTrim = trimmerWithAnnotations.getTrimmer().getFivePrimeTrimmedRegion();
            Region threePrimeTrim = trimmerWithAnnotations.getTrimmer().getThreePrimeTrimmedRegion();

            if (fivePrimeTrim != null) {
                checkRegion(fivePrimeTrim);
                // The 5' region is widened to start at separator i, the child's start, keeping its
                // own end and strand.
                if (factory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END)
                    fivePrimeTrim = new Region(sla.getChildLocalAlignmentSeparator(i), fivePrimeTrim.getLastPos().getMax(), fivePrimeTrim.getStrand());

                Feature feature = factory.createFeature(fivePrimeTrim);
                feature.addAnnotations(annotations);
                sequence.addFeature(feature);
            }

            if (threePrimeTrim != null) {
                checkRegion(threePrimeTrim);
                // The 3' region keeps its start and is widened to separator i + 1, the boundary
                // with the next child.
                if (factory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END)
                    threePrimeTrim = new Region(threePrimeTrim.getFirstPos().getMin(), sla.getChildLocalAlignmentSeparator(i + 1), threePrimeTrim.getStrand());

                Feature feature = factory.createFeature(threePrimeTrim);
                feature.addAnnotations(annotations);
                sequence.addFeature(feature);
            }
        }
    }

    /**
     * Only simple regions are accepted, since the widening above uses just the first and last
     * positions.
     */
    private void checkRegion(Region region) {
        if (!region.isSimple())
            throw new UnsupportedOperationException(String.format("Cannot handle anything but a simple region and got '%s'", region));
    }

    /**
     * Get the realigned {@link ScatteredLocalAlignment}
     *
     * @return the realigned {@link ScatteredLocalAlignment}
     */
    public ScatteredLocalAlignment getScatteredLocalAlignment() {
        return realignedSla;
    }
}
