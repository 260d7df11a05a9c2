/*
 * Rebuilds a ScatteredLocalAlignment from trimmed child alignments and can mark the trimmed ends
 * as features on its sequence. The constructor rejects arrays with null entries. It then replaces
 * the children with each trimmer's trimmed alignment in array order, so trimInfos[i] must belong
 * to child i. When a FeatureFactory is given, each 5' and 3' trimmed region becomes a feature
 * carrying that trimmer's annotations. Depending on the factory's strategy, the feature can be
 * stretched to the child's separator. The result is read with getScatteredLocalAlignment.
 */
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

public final class Realigner {

	private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
	private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();

	private ScatteredLocalAlignment realignedSla;

	public Realigner(ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos, FeatureFactory featureFactory) {
		// indexOf with null finds any null entry; checking up front lets calculateRealignment
		// dereference every element.
		if (ArrayTools.indexOf(trimInfos, null) != -1) {
			throw new IllegalArgumentException(String.format("Missing alignment info in: '%s'", Arrays.toString(trimInfos)));
		}
		calculateRealignment(sla, trimInfos, featureFactory);
	}

	private void calculateRealignment(ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos, FeatureFactory featureFactory) {
		BasicLocalAlignment[] realignedBlas = new BasicLocalAlignment[trimInfos.length];
		for (int i = 0; i < trimInfos.length; i++) {
			realignedBlas[i] = trimInfos[i].getTrimmer().getTrimmedBasicLocalAlignment();
		}
		// A new scattered alignment is built from the original and the trimmed children; the
		// original sla is still needed below for its separators.
		realignedSla = SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(sla, realignedBlas);
		BasicSequence seq = realignedSla.getBasicSequence();

		// A null featureFactory skips features, but the realigned alignment is still built.
		if (featureFactory != null) {
			addFeatures(seq, sla, trimInfos, featureFactory);
		}
	}

	private void addFeatures(BasicSequence seq, ScatteredLocalAlignment sla, BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos, FeatureFactory featureFactory) {
		// The loop runs over the original sla's child count, so trimInfos needs at least that many
		// entries, or the array index throws.
		for (int i = 0; i < sla.getChildLocalAlignmentCount(); i++) {
			BasicLocalAlignmentTrimmerWithAnnotations trimInfo = trimInfos[i];
			List<ClcKeyValue> annotations = trimInfo.getAnnotations();
			Region fivePrimeTrimmedRegion = trimInfo.getTrimmer().getFivePrimeTrimmedRegion();
			Region threePrimeTrimmedRegion = trimInfo.getTrimmer().getThreePrimeTrimmedRegion();
			if (fivePrimeTrimmedRegion != null) {
				// Only simple regions are handled; anything else throws
				// UnsupportedOperationException.
				checkRegion(fivePrimeTrimmedRegion);
				if (featureFactory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END) {
					// With FROM_SEQUENCE_END, the start moves to separator i; for example,
					// separator 200 and region 205..210 give 200..210.
					fivePrimeTrimmedRegion = new Region(sla.getChildLocalAlignmentSeparator(i), fivePrimeTrimmedRegion.getLastPos().getMax(), fivePrimeTrimmedRegion.getStrand());
				}
				Feature feature = featureFactory.createFeature(fivePrimeTrimmedRegion);
				// The same annotation list is given to both features of this child.
				feature.addAnnotations(annotations);
				seq.addFeature(feature);
			}
			if (threePrimeTrimmedRegion != null) {
				checkRegion(threePrimeTrimmedRegion);
				if (featureFactory.getTrimAtSequenceEndStrategy() == FeatureFactory.TrimRegionAtSequenceEndStrategy.FROM_SEQUENCE_END) {
					// With FROM_SEQUENCE_END, the 3' region's end moves to separator i + 1, and
					// its start is kept.
					threePrimeTrimmedRegion = new Region(threePrimeTrimmedRegion.getFirstPos().getMin(), sla.getChildLocalAlignmentSeparator(i + 1), threePrimeTrimmedRegion.getStrand());
				}
				Feature feature = featureFactory.createFeature(threePrimeTrimmedRegion);
				feature.addAnnotations(annotations);
				seq.addFeature(feature);
			}
		}
	}

	private void checkRegion(Region region) {
		if (!region.isSimple()) {
			throw new UnsupportedOperationException(String.format("Cannot handle anything but a simple region and got '%s'", region));
		}
	}

	public ScatteredLocalAlignment getScatteredLocalAlignment() {
		return realignedSla;
	}
}
