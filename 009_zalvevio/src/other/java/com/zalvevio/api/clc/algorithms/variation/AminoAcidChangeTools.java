package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.IteratorTrackItemWrapped;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterOrphanReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AminoAcidChangeTools {

	/**
	 * Flank size used when collecting the items overlapping each variant.
	 */
	public static int WINDOW_FLANK_SIZE = 2;
	
	/**
	 * Annotates the variants in the tracklet with aminoAcid changes
	 * @param tracklet the variants to annotate
	 * @param symbolSource the corresponding sequence
	 * @param featureTracklet the features used for finding coding sequence
	 * @param translator the translator for translating the sequences
	 * @param activity the activity used for reporting progress and for checking stop status
	 * @return	the annotated tracklet
	 * @throws	InterruptedException if the activity was stopped
	 */
	public static VariantTracklet annotateWithAminoAcidChanges(VariantTracklet tracklet, SymbolSource symbolSource, FeatureTracklet featureTracklet, Translator translator, Activity activity) throws InterruptedException {
		Chromosome chr=tracklet.getChromosome();
		TrackCursor variantCursor=tracklet.getCursor();
		List<TrackCursor> overlappingItems=new ArrayList<TrackCursor>();
		overlappingItems.add(featureTracklet.getCursor());
		overlappingItems.add(tracklet.getCursor());
		TrackOverlapIterator it=new TrackOverlapIterator(WINDOW_FLANK_SIZE, variantCursor, overlappingItems);
		VariantTrackletBuilder tb=new FilterOrphanReferenceVariants(FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chr));	// remove orphans while we're at it.
		while(it.hasNext()) {
			TrackOverlapElement elem=it.next();
			TrackItem<Variant> item=elem.getItem();
			activity.checkStop();
			activity.setProgress(item.getStart()/(double)chr.getLength());
			Variant processedVariant=processVariant(item, symbolSource, elem.getOverlappingItems(), translator, false);	
			if (processedVariant==item.get()) {
				throw new AssertionError(annotationStrings[0]);
			}
			if (processedVariant!=null) {
				tb.add(processedVariant);	
			}
		}
		it.closeAllCursors();
		activity.setProgress(1.0);
		return tb.finish();
	}

	/**
	 * Attempts to find the change that this variant causes and annotate the variant accordingly. The returned variant is
	 * a copy of the original; Snvs from the same linkage group are used for calculating the changed codons.
	 * Depending on value of returnNullIfNoAminoAcidChange the variant may not be returned at all.
	 *  
	 * @param processedVariant the variant to process
	 * @param symbolSource the corresponding residue sequence or the symbol source for retrieving residues
	 * @param overlaps the overlapping features (first) and the overlapping variants (second)
	 * @param translator the translator for translating the sequences
	 * @param returnNullIfNoAminoAcidChange true if the processVariant method should return null unless the variant
	 * overlaps a feature and causes an amino acid change
	 * @return the annotated variant or null
	 */
	static public Variant processVariant(TrackItem<Variant> processedVariant, SymbolSource symbolSource, List<Iterator<TrackItem<?>>> overlaps, Translator translator, boolean returnNullIfNoAminoAcidChange) {

		// make both fields of overlaps easy to use
		Iterator<TrackItem<?>> overlappingFeatures=overlaps.get(0);
		Iterator<TrackItem<?>> overlappingVariants=overlaps.get(1);
		
		// Find all other snvs in the same linkage group
		Variant variant = processedVariant.get().createObject();
		List<Snv> otherSnvs=new ArrayList<Snv>();
		if(variant.getSequenceAlteration() instanceof Snv) {
			while(overlappingVariants.hasNext()) {
				TrackItem<Variant> trackItemVariant=(TrackItem<Variant>)overlappingVariants.next();
				Variant overlapVariant = trackItemVariant.get();
				if(overlapVariant.getSequenceAlteration() instanceof Snv) {
					if(overlapVariant.getLinkageGroup().equals(variant.getLinkageGroup())) {
						otherSnvs.add((Snv)overlapVariant.getSequenceAlteration());
					}
				}
			}
		}
		
		List<Feature> overlapFeatures = IteratorTools.getList(new IteratorTrackItemWrapped(overlappingFeatures));
		List<DnaChange> dnaChanges = PolymorphismTools.getDnaChanges(symbolSource, processedVariant.getStart(), processedVariant.getEnd(), overlapFeatures, new byte[][] { variant.getSequenceAlteration().getAlternativeSymbols() });
		variant.addAnnotation(DNA_CHANGE, DnaChange.toUserString(dnaChanges));
		
		List<AminoAcidChange> aminoAcidChanges = new ArrayList<AminoAcidChange>();
		if(otherSnvs.isEmpty()) {
			PolymorphismTools.collectAminoChanges(symbolSource, processedVariant.getStart(), processedVariant.getEnd(), overlapFeatures, new byte[][] { variant.getSequenceAlteration().getAlternativeSymbols() }, translator, aminoAcidChanges);
			variant.addAnnotation(AMINO_ACID_CHANGE, AminoAcidChange.toUserString(aminoAcidChanges));
		} else {
			for(Feature feature : overlapFeatures) {
				Pair<Region, ?> fRef=PolymorphismTools.getCodonAndAminoOffset(feature.getRegion(), processedVariant.getStart());
				if(fRef==null)
					continue;
				Region codonRegion=fRef.left();
				int start=codonRegion.getFirstPos().getMin();
				int end=codonRegion.getLastPos().getMax();
				byte[] residues = new byte[end-start];
				BulkByteIterator rit = symbolSource.getSymbolIterator(start, end);
				int index = 0;
				while(rit.hasNext()) {
					residues[index++] = rit.next();
				}
				
				for(Snv snv : otherSnvs) {
					if (snv.getStart()>=start && snv.getStart()<end) {
						// snv in region.
						residues[snv.getStart()-start]=snv.getAlternativeSymbol();
					}
				}
				PolymorphismTools.collectAminoChanges(symbolSource, start, end, CreateList.of(feature), residues, translator, aminoAcidChanges);
			}
			if(!AminoAcidChange.hasChange(aminoAcidChanges))
				aminoAcidChanges.clear();
			variant.addAnnotation(AMINO_ACID_CHANGE, AminoAcidChange.toUserString(aminoAcidChanges));
		}
		boolean isProcessedVariantExonic = isOverlapping(new Region(processedVariant.getStart(), processedVariant.getEnd()), overlapFeatures);

		// null when the variant does not overlap any feature
		Boolean hasNoAminoAcidChange = null;
		if(isProcessedVariantExonic)
			hasNoAminoAcidChange = aminoAcidChanges.isEmpty();
		String inCDS;
		if(hasNoAminoAcidChange==null)
			inCDS = "";
		else if(hasNoAminoAcidChange)
			inCDS = annotationStrings[2];
		else
			inCDS = annotationStrings[3];
		variant.addAnnotation(annotationStrings[1], inCDS);
		if(returnNullIfNoAminoAcidChange && hasNoAminoAcidChange!=Boolean.FALSE)
			return null;
		return variant;
	}
	
	private static boolean isOverlapping(Region region, List<Feature> relevantFeatures) {
		int start = region.getFirstPos().getMin();
		int end = region.getLastPos().getMax();
		for (Feature feature : relevantFeatures) {
			boolean isOverlapping = feature.getRegion().isIntersecting(start, end);
			if (isOverlapping)
				return true;
		}
		return false;		
	}

	// Strings are stored encoded and decoded when the class is initialised.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static final String AMINO_ACID_CHANGE = decode("");
	public static final String DNA_CHANGE = decode("");

	// [0] assertion message, [1] annotation key, [2] and [3] annotation values
	private static final String[] annotationStrings = new String[]{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};
}
