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

/**
 * Utility class to easily build an {@link AminoAcidTracklet aminoAcidTracklet} related to a common {@link #proteinId}.
 */
public abstract class AminoAcidTrackletAnnotator implements AminoAcidChangeTools.TrackletAnnotator<AminoAcidTrackletAnnotator.AminoAcidSequenceBuilder, AminoAcidTracklet> {
	/**
	 * Builder used to create the tracklet
	 */
	private AminoAcidTrackletBuilder builder;
	/**
	 * The reference amino acids
	 */
	private final byte[] reference;
	/**
	 * Defines the origin of the reference as an amino acid sequence range
	 */
	private final Region referenceRegion;
	/**
	 * Identifier related to the protein
	 */
	private String proteinId;
	
	/**
	 * Creates an annotator holding the protein id and the reference.
	 *
	 * @param proteinId      id of the protein, related to this reference
	 * @param reference      the aminoAcids related to the reference
	 * @param referenceRegion region of the reference
	 */
	public AminoAcidTrackletAnnotator(String proteinId,
	                                  byte[] reference,
	                                  Region referenceRegion) {
		// The array is kept as given, not copied.
		this.reference = reference;
		this.referenceRegion = referenceRegion;
		this.proteinId = proteinId;
		
	}
	
	@Override
	public void createTrackletBuilder(Chromosome chr) {
		// This must run before addVariantHolderToTracklet, finishTracklet or
		// AminoAcidSequenceBuilder.finish(), which all use this builder. Each call replaces the
		// previous builder.
		builder = FactoryManager.getInstance().getTrackFactory().createAminoAcidTrackletBuilder(chr);
	}
	
	@Override
	public void addVariantHolderToTracklet(AminoAcidSequenceBuilder holder) {
		AminoAcidSequence finish = holder.finish();
		// omit the current holder if the finish method returns null
		if (finish != null) {
			builder.add(finish);
		}
	}
	
	@Override
	public AminoAcidTracklet finishTracklet() {
		return builder.finish();
	}
	
	@Override
	public AminoAcidSequenceBuilder createVariantHolder(Variant variant) {
		// The variant argument is not used. The holder starts empty and is filled through
		// addVariant.
		return new AminoAcidSequenceBuilder();
	}
	
	protected String getProteinId() {
		return proteinId;
	}
	
	/**
	 * Collects amino acid variants and builds an amino acid sequence from them
	 */
	public class AminoAcidSequenceBuilder {
		/**
		 * Holds the amino acid variants
		 */
		private Set<AminoAcidVariant> variants = new HashSet<AminoAcidVariant>();
		
		/**
		 * Associates a variant with this entity.
		 *
		 * @param variant the variant to add
		 */
		public void addVariant(AminoAcidVariant variant) {
			// The set keeps one copy of equal variants, so adding the same variant twice has no
			// further effect.
			this.variants.add(variant);
		}
		
		/**
		 * Builds the amino acid sequence using the tracklet builder of the annotator
		 *
		 * @return an amino acid sequence containing this information
		 */
		public AminoAcidSequence finish() {
			// This uses whichever builder the annotator holds at call time.
			return this.finish(builder);
		}
		
		/**
		 * Creates am amino acid sequence from the varaints of this builder
		 *
		 * @param builder the aminoAcid tracklet builder used to create the sequence
		 *
		 * @return {@link AminoAcidSequence aminoAcidSequence}
		 */
		public AminoAcidSequence finish(AminoAcidTrackletBuilder builder) {
			// The set is copied into a new list in HashSet iteration order, not insertion order.
			// Every sequence built by this annotator shares the same reference array and region.
			return builder.createAminoAcidSequence(proteinId, reference, referenceRegion, new LinkedList<AminoAcidVariant>(variants));
		}
	}
}
