/*
 * Collects reads that link two different genes and merges reads for the same unordered gene pair.
 * It turns each pair with enough reads into a pair of features on a feature track. addPair writes
 * GenePair records through a buffer into an IoList. buildTrack flushes that buffer and sorts so
 * that equal pairs are adjacent. It then merges each run by widening its coordinates and counting
 * its reads. Runs reaching minSupport go to the reference's fusion builder, and its two features
 * are filed in per-chromosome tracklet builders. Finally every chromosome of the genome gets a
 * tracklet. cleanup releases the pair list, which buildTrack also does.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A Builder that supports building {@link FusionFeature}s and turn them into a {@link FeatureTrack}.
 * 
 *
 */
public final class FusionGeneBuilder implements Cleanupable {
	
	/**
	 * One supporting read for a gene pair, stored with geneA below geneB and with the coordinates
	 * swapped to match.
	 */
	private static class GenePair implements Comparable<GenePair>, Serializable {
		
		private static final long serialVersionUID = 1L;
		private int geneA;
		private int geneB;
		private int firstStart;
		private int secondStart;
		private int firstEnd;
		private int secondEnd;
		
		private GenePair(int geneA, int geneB, int firstStart, int firstEnd, int secondStart, int secondEnd) {
			
			// cannonical ordering of geneA and geneB
			if(geneA<geneB) {
				this.geneA = geneA;
				this.geneB = geneB;
				this.firstStart = firstStart;
				this.firstEnd = firstEnd;
				this.secondStart = secondStart;
				this.secondEnd = secondEnd;
			} else {
				this.geneA = geneB;
				this.geneB = geneA;
				this.firstStart = secondStart;
				this.firstEnd = secondEnd;
				this.secondStart = firstStart;
				this.secondEnd = firstEnd;
			}
		}
		
		/**
		 * Widens each range to cover both reads; first ranges 100-200 and 150-250 merge to
		 * 100-250. It is only meaningful for pairs that are equal.
		 */
		public void merge(GenePair other) {
			this.firstStart = Math.min(this.firstStart, other.firstStart);
			this.secondStart = Math.min(this.secondStart, other.secondStart);
			this.firstEnd = Math.max(this.firstEnd, other.firstEnd);
			this.secondEnd = Math.max(this.secondEnd, other.secondEnd);
		}

		@Override
		public int compareTo(GenePair o) {
			// Orders by the smaller gene, then the larger, so (2, 9) sorts before (3, 4) and equal
			// pairs become adjacent.
			int diff = Math.min(geneA,geneB) - Math.min(o.geneA,o.geneB);
			if(diff==0) return Math.max(geneA,geneB) - Math.max(o.geneA,o.geneB);
			return diff;
		}
		
		@Override
		public int hashCode() {
			// The sum does not depend on order and ignores coordinates, which is consistent with
			// equals.
			return geneA + geneB;
		}
		
		@Override
		public boolean equals(Object obj) {
		
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GenePair other = (GenePair) obj;
			// Coordinates are ignored, so reads on the same gene pair at different positions are
			// equal and are merged in buildTrack.
			if(Math.min(geneA,geneB) == Math.min(other.geneA,other.geneB) &&  Math.max(geneA,geneB) == Math.max(other.geneA,other.geneB)) return true;
			return false;
			 
			
		}

		
	}
	
	private final Map<Chromosome, FeatureTrackletBuilder> trackletBuilders;

	private final IoListBuffer<GenePair> pairBuffer;

	/**
	 * Holds every buffered pair once pairBuffer is flushed, and it is the list that gets sorted.
	 */
	private final IoList<GenePair> pairs = new DefaultIoList();

	private final int minSupport;

	private final Genome genome;
	
	/**
	 * Constructs a new {@link FusionGeneBuilder}. By specifying the <code>minSupport</code>, fused
	 * genes with a lower number of supporting reads will be ignored.
	 * 
	 * @param minSupport the minimum number of reads supporting a specific gene pair
	 * @param genome the associated genome
	 * @see RnaReference
	 */
	public FusionGeneBuilder(int minSupport, Genome genome) {
		this.pairBuffer = new IoListBuffer<FusionGeneBuilder.GenePair>(pairs);
		this.minSupport = minSupport;
		trackletBuilders = new HashMap<Chromosome, FeatureTrackletBuilder>();
		this.genome = genome;
		
	}
	
	void addPair(int geneA, int geneB, int firstStart, int firstEnd, int secondStart, int secondEnd) {
		// A pair of identical genes is not a fusion and is rejected.
		if(geneA==geneB) throw new IllegalArgumentException("Fusion genes should be betweeen different genes");
	
		pairBuffer.add(new GenePair(geneA,geneB,firstStart,firstEnd,secondStart,secondEnd));
	}
	
	/**
	 * Builds a {@link FeatureTrack} from the specified data.
	 * 
	 * @param trackName the name of the {@link FeatureTrack} to build
	 * @param activity an activity
	 * @param reference the associated reference object holding the gene and transcript information
	 * @return a {@link FeatureTrack} containing all the identified fusion genes having a high enough support
	 * @throws InterruptedException if the activity is cancelled
	 * @see RnaReference
	 */
	public FeatureTrack buildTrack(String trackName, Activity activity, RnaReference reference) throws InterruptedException {
		
		// Flushing first is required so that buffered pairs reach the list before sorting.
		pairBuffer.flush();
		
		// The sort is reported as half of the activity's progress.
		pairs.sort(new Comparator<GenePair>() {

			@Override
			public int compare(GenePair o1, GenePair o2) {
				return o1.compareTo(o2);
			}},activity.getChildActivity(0.5));

		GenePair prevPair = null;
		int accu = 0;
		
		// Groups runs of equal pairs; with minSupport 2, the sorted list (1,2), (1,2), (1,3) emits
		// (1,2) with 2 reads and drops (1,3) with 1 read.
		for(GenePair pair : pairs) {
			if(prevPair==null) {
				prevPair = pair;
				accu = 1;
				continue;
			} 
			if(prevPair.equals(pair)) {
				// The first pair of a run is mutated to collect the coordinates of the whole run.
				prevPair.merge(pair);
				accu++;
			} else {
				if(accu>=minSupport) {
					addFusion(prevPair, accu,reference);
				}
				accu = 1;
				prevPair = pair;
			}
		}
		// The last run has no following pair to trigger its emission, so it is handled after the
		// loop.
		if(accu>=minSupport) {
			addFusion(prevPair, accu,reference);
		}

		// The pair list is not needed once the features are built, so its resources are released
		// here.
		pairs.cleanup();
		
		FeatureTrackBuilder fb = FactoryManager.getInstance().getTrackFactory().createFeatureTrackBuilder(trackName, genome);
		
		// Chromosomes without fusions still get an empty tracklet, so the track covers the whole
		// genome.
		for(Chromosome chr : genome) {
			FeatureTrackletBuilder ftb = trackletBuilders.get(chr);
			if(ftb==null) ftb = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chr, "Fusion Gene");
			fb.add(ftb.finish());
		}
		
		return fb.finish(FeatureTrackType.of(CreateSet.of("Fusion Gene")));		
	}

	private void addFusion(GenePair prevPair, int accu, RnaReference reference) {
		// Genes and coordinates are passed in the canonical order set by the GenePair constructor.
		FusionFeatureBuilder fusionBuilder = reference.createFusionBuilder(prevPair.geneA, prevPair.geneB, prevPair.firstStart, prevPair.firstEnd, prevPair.secondStart, prevPair.secondEnd);
		fusionBuilder.setReadCount(accu);
		// Each fusion yields one feature per partner gene, and the two may lie on different
		// chromosomes.
		addFeature(fusionBuilder.buildFirstFeature());
		addFeature(fusionBuilder.buildSecondFeature());
		
	}

	private void addFeature(Pair<Chromosome, Feature> pair) {
		Chromosome chr = pair.left();
		// Tracklet builders are created on first use for each chromosome and kept for buildTrack.
		FeatureTrackletBuilder ftb = trackletBuilders.get(pair.left());
		if(ftb==null) {
			ftb = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chr, "Fusion Gene");
			trackletBuilders.put(chr, ftb);
		}
		ftb.add(pair.right());
	}

	@Override
	public void cleanup() {
		pairs.cleanup();
		
	}

}
