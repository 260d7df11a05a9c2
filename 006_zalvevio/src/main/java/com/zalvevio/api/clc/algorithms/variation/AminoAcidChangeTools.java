/*
 * Annotates the variants of one chromosome with the coding-region (DNA) change and amino-acid
 * change they cause in each coding sequence (CDS) and its transcript. An overlap iterator walks
 * the variants in track order and gives each one the CDSs, mRNAs and nearby variants around it.
 * getVariantAminoAcidChanges turns each such group into per-CDS DnaChange and AminoAcidVariant
 * values, the change for the longest transcript, a nearby-variant flag and a synonymous verdict.
 * It delegates the sequence work to PolymorphismTools. VariantAminoAcidChanges turns that result
 * into key/value annotations, and a TrackletAnnotator writes them onto a new copy of each variant
 * in an output tracklet.
 */
package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.bioinformatics.coding.CodingTranscriptRegion;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.FeatureTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.IteratorTrackItemWrapped;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FilterHomozygousReferenceVariants;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static helpers and nested types, so it keeps no state between calls; all
 * per-chromosome state lives in the annotator and iterator instances.
 */
public class AminoAcidChangeTools
{
	/**
	 * The strings below are the annotation keys that getAnnotations writes, so renaming one
	 * changes the key stored on every annotated variant.
	 */
	public static final String INTERSECTING_VARIANTS			= "Other variants within codon";
	public static final String DNA_CHANGE 						= "Coding region change";
	public static final String AMINO_ACID_CHANGE 				= "Amino acid change";
	public static final String AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT 	= "Amino acid change in longest transcript";
	public static final String DNA_CHANGE_IN_LONGEST_TRANSCRIPT 			= "Coding region change in longest transcript";
	public static final String NON_SYNONYMOUS 					= "Non-synonymous";
	public static final String THREE_PRIME_SHIFTED_START 		= "Start by 3' rule";
	public static final String THREE_PRIME_SHIFTED_SYMBOLS 		= "Symbols by 3' rule";

	/**
	 * Placed between the shifted start and its symbols; a start of 1204 with symbols "AG" is
	 * written as "1204: AG".
	 */
	public static final String THREE_PRIME_SHIFTED_SYMBOLS_POS_VS_SYMBOLS_SEP = ": ";

	/**
	 * This value is the default window for the overlap iterators, and getVariantAminoAcidChanges
	 * also reads it directly for its nearby-variant check, so the windowFlankSize argument given
	 * to an iterator does not reach that check.
	 */
	public static final int WINDOW_FLANK_SIZE = 2;

	/**
	 * Uses the default window of WINDOW_FLANK_SIZE bases on each side of a variant.
	 */
	public static TrackOverlapIterator<Variant> createAminoAcidChangeTrackOverlapIterator( VariantTracklet variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet )
	{
		return createAminoAcidChangeTrackOverlapIterator( variantTracklet, cdsTracklet, mRnaTracklet, WINDOW_FLANK_SIZE );
	}

	public static TrackOverlapIterator<Variant> createAminoAcidChangeTrackOverlapIterator( VariantTracklet variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet, int windowFlankSize )
	{
		return createAminoAcidChangeTrackOverlapIteratorT( variantTracklet, cdsTracklet, mRnaTracklet, windowFlankSize );
	}

	/**
	 * The variant cursor is opened twice, once as the main cursor and once as an overlap cursor,
	 * so each element also lists the other variants inside the window. Without an mRNA track, the
	 * overlap lists come out as CDS at index 0 and variants at index 1, which is the order
	 * TrackParameters(List) expects. AacVariantOverlapIterator returns its lists in the same
	 * order, with mRNAs added at index 2.
	 */
	public static <T> TrackOverlapIterator<T> createAminoAcidChangeTrackOverlapIteratorT( Tracklet<T> variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet, int windowFlankSize )
	{
		if( mRnaTracklet == null )
		{
			List<TrackCursor<?>> paramCursors = new ArrayList<TrackCursor<?>>();
			paramCursors.add( cdsTracklet.getCursor() );
			paramCursors.add( variantTracklet.getCursor() );
			return new TrackOverlapIterator<T>( windowFlankSize, variantTracklet.getCursor(), paramCursors );
		}
		else
		{
			return new AacVariantOverlapIterator<T>( windowFlankSize, variantTracklet, cdsTracklet, mRnaTracklet );
		}
	}

	/**
	 * Callers are expected to call createTrackletBuilder once per chromosome, then
	 * createVariantHolder, annotateVariantHolder and addVariantHolderToTracklet for each variant,
	 * and finishTracklet last. E is the per-variant holder that receives annotations and ET is the
	 * finished result.
	 */
	public interface TrackletAnnotator<E, ET>
	{
		void createTrackletBuilder( Chromosome chr );

		E createVariantHolder( Variant variant );

		void annotateVariantHolder( E variantHolder, List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges, DnaChange dnaChangeForLongest, AminoAcidVariant aaChangeForLongest, boolean intersectingVariants, Boolean isSynonymous );

		void addVariantHolderToTracklet( E variantHolder );

		ET finishTracklet();
	}

	/**
	 * Uses Variant as the holder and a VariantTracklet as the result; subclasses differ only in
	 * how annotateVariantHolder selects annotations.
	 */
	private static abstract class VariantTrackletAnnotatorBase implements AminoAcidChangeTools.TrackletAnnotator<Variant, VariantTracklet>
	{
		/**
		 * Stays null until createTrackletBuilder runs, so addVariantHolderToTracklet or
		 * finishTracklet called before it throws a NullPointerException.
		 */
		private VariantTrackletBuilder trackletBuilder;

		@Override
		public void createTrackletBuilder( Chromosome chr )
		{
			// Wraps the factory builder in FilterHomozygousReferenceVariants, so the finished
			// tracklet can hold fewer variants than were added.
			trackletBuilder = new FilterHomozygousReferenceVariants( FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder( chr ) );
		}

		@Override
		public VariantTracklet finishTracklet()
		{
			return trackletBuilder.finish();
		}

		@Override
		public void addVariantHolderToTracklet( Variant variantHolder )
		{
			trackletBuilder.add( (Variant) variantHolder );
		}

		@Override
		public Variant createVariantHolder( Variant variant )
		{
			// annotateVariantsWithAminoAcidChanges throws an AssertionError if the holder returned
			// here is the same instance as the input variant, because annotations must go onto a
			// copy.
			return variant.createObject();
		}

	}

	/**
	 * Writes every CDS/transcript change plus the longest-transcript keys, with no filtering by
	 * priority.
	 */
	public static class VariantTrackletAnnotator extends VariantTrackletAnnotatorBase
	{
		private final boolean useOneLetterCodon;

		public VariantTrackletAnnotator()
		{
			this( false );
		}

		public VariantTrackletAnnotator( boolean useOneLetterCodon )
		{
			this.useOneLetterCodon = useOneLetterCodon;
		}

		@Override
		public void annotateVariantHolder( Variant mainVariant, List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges, DnaChange dnaChangeForLongest, AminoAcidVariant aaChangeForLongest, boolean intersectingVariants, Boolean isSynonymous )
		{
			VariantAminoAcidChanges variantAminoAcidChanges = new VariantAminoAcidChanges( wrappedDnaChanges, wrappedAaChanges, dnaChangeForLongest, aaChangeForLongest, intersectingVariants, isSynonymous );
			// Passing false for prioritization and flanking makes getAnnotations always add the
			// coding and amino-acid change keys, even when they are empty, along with both
			// longest-transcript keys.
			mainVariant.addAnnotations( variantAminoAcidChanges.getAnnotations( useOneLetterCodon, mainVariant.getSequenceAlteration(), false, false ) );
		}

	}

	/**
	 * <p>
	 * Implements an annotator of tracks that prioritizes annotation of covered transcripts according to
	 * {@link PrioritizedTranscriptTools}.
	 * </p>
	 */
	public static class PrioritizedTranscriptVariantTrackletAnnotator extends VariantTrackletAnnotatorBase
	{
		/**
		 * Only isAnyGeneFlanking is read from these settings, and only to decide which DNA changes
		 * count as hitting a gene.
		 */
		private final GeneFlankingSettings geneFlankingSettings;
		private final boolean useOneLetterCodon;

		public PrioritizedTranscriptVariantTrackletAnnotator( GeneFlankingSettings geneFlankingSettings )
		{
			this( geneFlankingSettings, false );
		}

		public PrioritizedTranscriptVariantTrackletAnnotator( GeneFlankingSettings geneFlankingSettings, boolean useOneLetterCodon )
		{
			this.geneFlankingSettings = geneFlankingSettings;
			this.useOneLetterCodon = useOneLetterCodon;
		}

		@Override
		public void annotateVariantHolder( Variant mainVariant, List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges, DnaChange dnaChangeForLongest, AminoAcidVariant aaChangeForLongest, boolean intersectingVariants, Boolean isSynonymous )
		{
			VariantAminoAcidChanges variantAminoAcidChanges = new VariantAminoAcidChanges( wrappedDnaChanges, wrappedAaChanges, dnaChangeForLongest, aaChangeForLongest, intersectingVariants, isSynonymous );
			// Passing true makes getAnnotations keep only the highest-priority change per gene
			// (DNA) or per strand (amino acid), add those keys only when something is selected,
			// and leave out the longest-transcript keys.
			mainVariant.addAnnotations( variantAminoAcidChanges.getAnnotations( useOneLetterCodon, mainVariant.getSequenceAlteration(), true, geneFlankingSettings.isAnyGeneFlanking() ) );
		}

	}

	/**
	 * Processes one chromosome's variants in track order with no gene flanking, because the
	 * processVariant overload used here supplies NO_FLANKING. Progress is the current variant's
	 * start divided by the chromosome length; a variant starting at 50,000 on a 200,000-base
	 * chromosome reports 0.25. Each variant is annotated as a copy and added to a new tracklet.
	 */
	public static VariantTracklet annotateVariantsWithAminoAcidChanges( VariantTracklet variants, SymbolSource symbolSource,
	                                                                    FeatureTracklet codingRegions, FeatureTracklet mRnaTracklet, Translator translator, Activity chrAct )
	        throws InterruptedException
	{
		VariantTrackletAnnotator annotator = new VariantTrackletAnnotator();
		Chromosome chr = variants.getChromosome();
		TrackOverlapIterator<Variant> oit = createAminoAcidChangeTrackOverlapIterator( variants, codingRegions, mRnaTracklet );
		annotator.createTrackletBuilder( chr );

		while( oit.hasNext() )
		{
			TrackOverlapElement<Variant> next = oit.next();

			TrackItem<Variant> nextItem = next.getItem();

			// Checked once per variant, so cancellation takes effect between variants, never
			// during one.
			chrAct.checkStop();
			chrAct.setProgress( (double) nextItem.getStart() / chr.getLength() );

			Variant variantToAnnotate = annotator.createVariantHolder( nextItem.get() );

			List<Iterator<TrackItem<?>>> overlappingItems = next.getOverlappingItems();
			// The overlap lists keep the iterator's index order, which TrackParameters depends on
			// to tell CDSs, variants and mRNAs apart.
			processVariant( nextItem, symbolSource, new TrackParameters( overlappingItems ), translator, annotator, variantToAnnotate );

			if( variantToAnnotate == nextItem.get() )
			{
				throw new AssertionError( "The algo should create new variants. Never modify existing ones!" );
			}
			if( variantToAnnotate != null )
			{
				annotator.addVariantHolderToTracklet( variantToAnnotate );
			}

		}
		// Cursors are closed only after the loop ends normally; an exception from checkStop leaves
		// this step unreached.
		oit.closeAllCursors();
		chrAct.setProgress( 1.0 );

		return annotator.finishTracklet();
	}

	/**
	 * Holds the three overlap iterators for one variant. Each iterator is consumed once by
	 * getVariantAminoAcidChanges, so an instance cannot be reused for a second computation.
	 */
	public static class TrackParameters
	{
		private Iterator<TrackItem<Feature>> cdsIterator;
		private Iterator<TrackItem<Variant>> variantIt;
		private Iterator<TrackItem<Feature>> mrnaIterator;

		public TrackParameters( List<Iterator<TrackItem<?>>> tracks )
		{
			// The casts are unchecked. A list in any order other than CDS, variants, optional
			// mRNAs is not caught here and fails later, when the items are read as the wrong type.
			cdsIterator = (Iterator) tracks.get( 0 );
			variantIt = (Iterator) tracks.get( 1 );

			// Without a third list, mrnaIterator stays null, and each CDS is then used as its own
			// transcript.
			if( tracks.size() > 2 )
			{
				mrnaIterator = (Iterator) tracks.get( 2 );
			}
		}

		public TrackParameters( Iterator<TrackItem<Feature>> cdsIterator, Iterator<TrackItem<Variant>> variantIt,
		                        Iterator<TrackItem<Feature>> mrnaIterator )
		{
			this.cdsIterator = cdsIterator;
			this.variantIt = variantIt;
			this.mrnaIterator = mrnaIterator;
		}

	}

	/**
	 * Uses NO_FLANKING, so only variants inside a transcript region receive changes.
	 */
	public static <E, ET> Boolean processVariant( TrackItem<Variant> mainItem, SymbolSource referenceSymbolSource, TrackParameters tracks,
	                                              Translator translator, TrackletAnnotator<E, ET> annotator, E variantAnnotationHolder )
	{
		return processVariant( mainItem, referenceSymbolSource, tracks, translator, annotator, variantAnnotationHolder, GeneFlankingSettings.NO_FLANKING );
	}

	public static <E, ET> Boolean processVariant( TrackItem<Variant> mainItem, SymbolSource referenceSymbolSource, TrackParameters tracks,
	                                              Translator translator, TrackletAnnotator<E, ET> annotator, E variantAnnotationHolder, GeneFlankingSettings geneFlankingSettings )
	{
		// The coordinates come from the track item, while the alternative symbols come from the
		// variant's sequence alteration.
		return processVariant( mainItem.getStart(), mainItem.getEnd(), ((Variant) mainItem.get()).getSequenceAlteration().getAlternativeSymbols(), referenceSymbolSource, tracks, translator, annotator, variantAnnotationHolder, geneFlankingSettings );
	}

	/**
	 * Returns the same synonymous verdict it hands to the annotator: null when the variant touches
	 * no CDS, false when any amino-acid change is real, true otherwise.
	 */
	public static <E, ET> Boolean processVariant( int mainStart, int mainEnd, byte[] alternativeSymbols, SymbolSource referenceSymbolSource, TrackParameters tracks,
	                                              Translator translator, TrackletAnnotator<E, ET> annotator, E variantAnnotationHolder, GeneFlankingSettings geneFlankingSettings )
	{
		VariantAminoAcidChanges variantAminoAcidChanges = getVariantAminoAcidChanges( mainStart, mainEnd, alternativeSymbols, referenceSymbolSource, tracks, translator, geneFlankingSettings );
		annotator.annotateVariantHolder( variantAnnotationHolder, variantAminoAcidChanges.getDnaChanges(), variantAminoAcidChanges.getAaChanges(), variantAminoAcidChanges.getDnaChangeForLongest(), variantAminoAcidChanges.getAaChangeForLongest(), variantAminoAcidChanges.isIntersectingVariants(), variantAminoAcidChanges.isSynonymous() );

		return variantAminoAcidChanges.isSynonymous();
	}

	/**
	 * Computes all changes for one variant in one pass over the CDSs that overlap it. A CDS counts
	 * only if the variant hits its transcript, or the flanked transcript when flanking is on. Each
	 * counted CDS gives at most one DnaChange and at most one AminoAcidVariant, tagged with its
	 * CDS and transcript. Afterwards the method checks for other variants near a CDS base and
	 * decides whether the variant is synonymous.
	 */
	public static VariantAminoAcidChanges getVariantAminoAcidChanges( int mainStart, int mainEnd, byte[] alternativeSymbols, SymbolSource referenceSymbolSource, TrackParameters tracks,
	                                                                Translator translator, GeneFlankingSettings geneFlankingSettings )
	{
		// Prepare ..

		Iterator<TrackItem<Feature>> cdsIterator = tracks.cdsIterator;
		Iterator<TrackItem<Variant>> variantIt = tracks.variantIt;

		// Transcripts are keyed by TRANSCRIPT_ID_MAPPER; when two mRNAs map to the same id, the
		// later one replaces the earlier. This drains the mRNA iterator.
		Map<String, Feature> transcripts = new HashMap<String, Feature>();
		if( tracks.mrnaIterator != null )
		{
			Iterator<TrackItem<Feature>> mrnaIterator = tracks.mrnaIterator;
			while( mrnaIterator.hasNext() )
			{
				Feature transcript = mrnaIterator.next().get();
				String transcriptId = PolymorphismTools.TRANSCRIPT_ID_MAPPER.getMappingOf( transcript );
				transcripts.put( transcriptId, transcript );
			}
		}

		// Extract Cds to calculate changes ..

		List<Feature> cdss = IteratorTools.getList( new IteratorTrackItemWrapped<Feature>( cdsIterator ) );
		List<ValueForCdsAndTranscript<DnaChange>> wrappedDnaChanges = new ArrayList<ValueForCdsAndTranscript<DnaChange>>();
		List<ValueForCdsAndTranscript<AminoAcidVariant>> wrappedAaChanges = new ArrayList<ValueForCdsAndTranscript<AminoAcidVariant>>();
		List<Interval> collectedCdsIntervals = new ArrayList<Interval>();

		// Starts at 0 and is replaced only on a strictly greater size. A tie keeps the first
		// transcript seen, and a transcript of size 0 is never chosen.
		int lengthOfLongestTranscript = 0;
		AminoAcidVariant aaChangeForLongest = null;
		DnaChange dnaChangeForLongest = null;

		for( Feature cds : cdss )
		{

			// Make DnaChange and AminoAcidChange objects

			Region cdsRegion = cds.getRegion();
			// An explicit translator applies to every CDS; only when it is null is a translator
			// taken from each CDS's own annotation.
			Translator featureTranslator = translator;
			if( featureTranslator == null )
			{
				featureTranslator = TranslatorTools.getTranslatorFromAnnotation( cds );
			}

			// If no matching transcript is given, the cds itself is used as the transcript.
			String transcriptId = PolymorphismTools.PARENT_TRANSCRIPT_ID_MAPPER.getMappingOf( cds );
			Feature transcript = transcripts.get( transcriptId );
			// A transcript that does not fully contain its CDS is dropped, so the CDS and
			// transcript regions used below always agree.
			if( transcript == null || !RegionTools.isSubRegionOf( cdsRegion, transcript.getRegion() ) )
			{
				transcript = cds; // The cds is present in the data coordinates so will be used as the transcript.
			}
			Region transcriptRegion = transcript.getRegion();
			// This is null when flanking is off or the transcript wraps, and the checks below then
			// fall back to the plain transcript region.
			Region flankedGeneRegion = getFlankedTranscriptRegion( transcriptRegion, geneFlankingSettings );

			if( flankedGeneRegion != null )
			{
				if( !PolymorphismTools.isIntersecting( mainStart, mainEnd, flankedGeneRegion ) )
				{
					continue; // do next cds
				}
			}
			else
			{
				if( !PolymorphismTools.isIntersecting( mainStart, mainEnd, transcriptRegion ) )
				{
					continue; // do next cds
				}
			}

			// Collect the cds intervals for checking variants below
			for( Interval interval : cdsRegion )
			{
				collectedCdsIntervals.add( interval );
			}

			// Make the coding transcript region
			CodingTranscriptRegion codingTranscriptRegion = CodingTranscriptRegion.valueOf( cds, transcript );

			// Make a DnaChange-object ..
			// NB: this may return null.
			DnaChange dnaChange = PolymorphismTools.getDnaChange( referenceSymbolSource, mainStart, mainEnd, cds, transcript, codingTranscriptRegion, alternativeSymbols, flankedGeneRegion );
			if( dnaChange != null )
			{
				wrappedDnaChanges.add( new ValueForCdsAndTranscript<DnaChange>( cds, transcript, dnaChange ) );
			}

			// With flanking on, a variant that is only in the flank stops here: it gets no
			// amino-acid change and does not compete for longest transcript. With flanking off,
			// this case was already skipped above.
			if( flankedGeneRegion != null )
			{
				if( !PolymorphismTools.isIntersecting( mainStart, mainEnd, transcriptRegion ) )
				{
					continue; // do next cds
				}
			}

			// From here on, the variant intersects the transcript itself
			// start finding amino acid change

			int aaMainStart = mainStart;
			int aaMainEnd = mainEnd;
			byte[] variantForAa = alternativeSymbols;
			if( dnaChange != null )
			{
				int shiftedStartOfVariant = dnaChange.getShiftedStartOfVariant();
				if( -1 != shiftedStartOfVariant )
				{
					aaMainStart = shiftedStartOfVariant;
					int shiftedBy = shiftedStartOfVariant - mainStart;
					aaMainEnd = mainEnd + shiftedBy;
					if( shiftedBy != 0 )
					{
						boolean minusStrand = Region.STRAND_MINUS == cdsRegion.getStrand();
						variantForAa = PolymorphismTools.reverseIfMinus( dnaChange.getNewSymbols(), minusStrand );
					}
				}
			}

			// Make an AminoAcidVariant-object
			// .. this is also a wrapping of the dna change, lifted into the amino acid space
			AminoAcidVariant aaChange = PolymorphismTools.getAminoAcidChange( referenceSymbolSource, aaMainStart, aaMainEnd, variantForAa, cds, transcript, codingTranscriptRegion, featureTranslator );
			if( aaChange != null )
			{
				wrappedAaChanges.add( new ValueForCdsAndTranscript<AminoAcidVariant>( cds, transcript, aaChange ) );
			}

			// Prepare some stuff for getting changes for longest transcripts
			int transcriptLength = transcriptRegion.getSize();
			if( transcriptLength > lengthOfLongestTranscript )
			{
				lengthOfLongestTranscript = transcriptLength;
				dnaChangeForLongest = dnaChange;
				aaChangeForLongest = aaChange;
			}
		}

		// Any variants in cds?

		boolean intersectingVariants = false;
		if( !collectedCdsIntervals.isEmpty() )
		{
			Region cdsOverlap = RegionTools.getOrderedRegionWithoutOverlaps( new Region( collectedCdsIntervals ) );
			IntervalTree cdsIntervalTree = new IntervalTree( 0, referenceSymbolSource.getLength() );
			for( Interval interval : cdsOverlap )
			{
				cdsIntervalTree.add( new Segment( interval.getFirstPos().getMin(), interval.getLastPos().getMax() ) );
			}

			// This iterator is consumed up to the first match only; items after a break are never
			// read.
			while( variantIt.hasNext() )
			{
				TrackItem<?> next = variantIt.next();
				int start = next.getStart();
				int end = next.getEnd();

				// Avoid ourselves, we should not be intersecting anyways
				if( ( start == mainStart ) && ( end == mainEnd ) )
				{
					continue;
				}

				// Check if we are intersecting in a window
				if( ( start < mainEnd + WINDOW_FLANK_SIZE ) && ( end + WINDOW_FLANK_SIZE > mainStart ) )
				{
					// And if there are anything in the cds that this variant intersects with, we are done here searching.
					if( cdsIntervalTree.hasSegmentsOverlapping( new Segment( start, end ) ) )
					{
						intersectingVariants = true;
						break;
					}
				}
			}
		}

		// Tested against every CDS in the overlap, including those skipped above for missing the
		// transcript, so the verdict is non-null whenever any CDS region overlaps the variant. The
		// verdict stays true when no amino-acid change was produced at all, and a single real
		// change among the CDSs makes it false.
		Boolean isSynonymous = null;
		boolean isInCodingRegion = isOverlapping( new Region( mainStart, mainEnd ), cdss );
		if( isInCodingRegion )
		{
			isSynonymous = true;
			for( ValueForCdsAndTranscript<AminoAcidVariant> each : wrappedAaChanges )
			{
				if( AminoAcidVariantTools.hasChange( each.getValue() ) )
				{
					isSynonymous = false;
				}
			}
		}

		return new VariantAminoAcidChanges( wrappedDnaChanges, wrappedAaChanges, dnaChangeForLongest, aaChangeForLongest, intersectingVariants, isSynonymous );
	}

	/**
	 * Returns null when flanking is off or the transcript wraps, and otherwise a single interval
	 * that grows the transcript's outer bounds. Upstream and downstream are mapped to coordinates
	 * by strand. On the plus strand, 1000–2000 with 500 upstream and 200 downstream gives
	 * 500–2200; on the minus strand it gives 800–2500. Only the start is clamped, at 0; the end is
	 * not limited to the reference length.
	 */
	private static Region getFlankedTranscriptRegion( Region transcriptRegion, GeneFlankingSettings geneFlankingSettings )
	{

		// If no flanking we are done here.
		if( !geneFlankingSettings.isAnyGeneFlanking() )
		{
			return null;
		}

		// No flanking of wrapping transcripts.
		if( PolymorphismTools.isWrapped( transcriptRegion ) )
		{
			return null;
		}

		// Continue with non-wrapping transcript and some flanking
		int start = transcriptRegion.getFirstPos().getMin();
		int end = transcriptRegion.getLastPos().getMax();

		// Normalize the settings to upstream and downstream
		int downstreamFlankingBases = geneFlankingSettings.getDownstreamFlankingBases();
		int upstreamFlankingBases = geneFlankingSettings.getUpstreamFlankingBases();

		Region.Strand strand = transcriptRegion.getStrand();
		int extendStartBy, extendEndBy;
		if( Region.STRAND_MINUS == strand )
		{
			extendStartBy = downstreamFlankingBases;
			extendEndBy = upstreamFlankingBases;
		}
		else
		{
			extendStartBy = upstreamFlankingBases;
			extendEndBy = downstreamFlankingBases;
		}
		int extendedStart = Math.max( 0, start - extendStartBy );
		int extendedEnd = end + extendEndBy;
		Region region = new Region( extendedStart, extendedEnd, strand );
		return region;

	}

	/**
	 * Reduces the region to its outer bounds and reports whether any CDS region intersects that
	 * span, returning at the first hit.
	 */
	private static boolean isOverlapping( Region region, List<Feature> cdss )
	{
		int start = region.getFirstPos().getMin();
		int end = region.getLastPos().getMax();
		for( Feature cds : cdss )
		{
			if( cds.getRegion().isIntersecting( start, end ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Extends the plain overlap iterator so that a variant also reaches CDSs through the mRNAs it
	 * overlaps, for example a variant in an intron or UTR. Each element's lists are reordered to
	 * CDS, variants, mRNAs, matching TrackParameters. The iterator reads one element ahead: the
	 * constructor fetches the first element, and each next() fetches the following one.
	 */
	private static class AacVariantOverlapIterator<T> extends TrackOverlapIterator<T>
	{

		/**
		 * Built once, when the iterator is constructed, by a full pass over the mRNA track; it
		 * maps each mRNA to the CDSs that overlap it.
		 */
		private final Map<Feature, List<Feature>> mRna2overlappingCds = new HashMap<Feature, List<Feature>>();
		private final Tracklet<Feature> cdsTracklet;
		private final Tracklet<Feature> mRnaTracklet;
		/**
		 * This is the fetched-ahead element, and a value of null means the underlying iterator is
		 * exhausted.
		 */
		private AacVariantOverlapIterator<T>.AacVariantOverlapElement currentOverlapElement = null;

		public AacVariantOverlapIterator( int windowFlankSize, Tracklet<T> variantTracklet, Tracklet<Feature> cdsTracklet, Tracklet<Feature> mRnaTracklet )
		{
			// The overlap cursors are ordered variants, CDS, mRNA, and AacVariantOverlapElement
			// reads them by those indexes.
			super( windowFlankSize, variantTracklet.getCursor(), List.of( variantTracklet.getCursor(), cdsTracklet.getCursor(), getMrnaTrackCursor( mRnaTracklet ) ) );
			this.cdsTracklet = cdsTracklet;
			this.mRnaTracklet = mRnaTracklet;
			// Runs after both fields are set because it reads them, and before findNext so the map
			// is complete before the first element is built.
			initMrnasToOverlappingCds();
			findNext();
		}

		private AacVariantOverlapIterator( TrackCursor<T> mainCursor, TrackCursor<?>... overlapCursors )
		{
			this( mainCursor, Arrays.asList( overlapCursors ) );
		}

		private AacVariantOverlapIterator( TrackCursor<T> mainCursor, List<TrackCursor<?>> overlapCursors )
		{
			this( 0, mainCursor, overlapCursors );
		}

		/**
		 * These constructors leave both tracklets null and never call findNext, so hasNext stays
		 * false on an instance built through them.
		 */
		private AacVariantOverlapIterator( int windowFlankSize, TrackCursor<T> mainCursor, List<TrackCursor<?>> overlapCursors )
		{
			super( windowFlankSize, mainCursor, overlapCursors );
			mRnaTracklet = null;
			cdsTracklet = null;
		}

		/**
		 * When there is no mRNA track this returns a cursor that is always empty, so callers need
		 * no null check.
		 */
		private static TrackCursor<Feature> getMrnaTrackCursor( Tracklet<Feature> mRnaTracklet )
		{
			if( mRnaTracklet != null )
			{
				return mRnaTracklet.getCursor();
			}
			return new TrackCursor<Feature>()
			{
				@Override
				public boolean hasNext()
				{
					return false;
				}

				@Override
				public TrackItem<Feature> next()
				{
					throw new NoSuchElementException();
				}

				@Override
				public void close()
				{
				}

			};
		}

		@Override
		public void cleanup()
		{
			// The map is cleared before the superclass cleanup runs, which drops its references to
			// features.
			mRna2overlappingCds.clear();
			super.cleanup();
		}

		@Override
		public boolean hasNext()
		{
			// This reads only the fetched-ahead element and never calls super.hasNext, so the
			// look-ahead must be kept current.
			return currentOverlapElement != null;
		}

		@Override
		public TrackOverlapElement<T> next()
		{
			if( currentOverlapElement == null ) throw new IllegalStateException();
			// Using sets means a CDS reached both directly and through an mRNA is processed once,
			// as decided by Feature equality.
			Set<Feature> cdss = new HashSet<Feature>();
			Set<TrackItem<?>> mRnas = new HashSet<TrackItem<?>>();
			for( TrackItem<Feature> overlappingCds : IteratorTools.foreach( currentOverlapElement.getOverlappingCdss() ) )
			{
				cdss.add( overlappingCds.get() );
			}
			for( TrackItem<Feature> overlappingMrna : IteratorTools.foreach( currentOverlapElement.getOverlappingMrnas() ) )
			{
				mRnas.add( overlappingMrna );
				if( mRna2overlappingCds.containsKey( overlappingMrna.get() ) )
				{
					cdss.addAll( mRna2overlappingCds.get( overlappingMrna.get() ) );
				}
			}

			// replace features by trackitems so I can place in a set for iterating
			Set<TrackItem<?>> cdsItems = new HashSet<TrackItem<?>>();
			for( Feature cds : cdss )
			{
				cdsItems.add( new FeatureTrackItem( cds, cdsTracklet ) );
			}

			// The list order CDS, variants, mRNAs is the one that TrackParameters(List) reads by
			// index.
			List<Iterator<TrackItem<?>>> overlapping = new ArrayList<Iterator<TrackItem<?>>>();
			overlapping.add( cdsItems.iterator() );
			overlapping.add( currentOverlapElement.getOverlappingVariants() );
			overlapping.add( mRnas.iterator() );
			TrackOverlapElement<T> res = new TrackOverlapElement<T>( currentOverlapElement.getVariant(), overlapping );
			// The next element is fetched only after this one is fully built, because fetching
			// replaces currentOverlapElement.
			findNext();
			return res;
		}

		/**
		 * Makes an mRNA-driven overlap pass with window 0, where index 0 of each element's lists
		 * holds the CDSs touching that mRNA. It closes its own cursors when done, separate from
		 * those of the main iteration.
		 */
		private void initMrnasToOverlappingCds()
		{
			mRna2overlappingCds.clear();
			TrackOverlapIterator<Feature> mRnaIt = new TrackOverlapIterator<Feature>( 0, getMrnaTrackCursor( mRnaTracklet ), cdsTracklet.getCursor() );
			while( mRnaIt.hasNext() )
			{
				TrackOverlapElement<Feature> next = mRnaIt.next();
				Feature mrna = next.getItem().get();
				List<Feature> cdss = new ArrayList<Feature>();
				for( TrackItem<?> cds : IteratorTools.foreach( next.getOverlappingItems().get( 0 ) ) )
				{
					cdss.add( (Feature) cds.get() );
				}
				mRna2overlappingCds.put( mrna, cdss );
			}
			mRnaIt.closeAllCursors();
		}

		private void findNext()
		{
			// Cleared first, so a superclass with nothing left ends the iteration.
			currentOverlapElement = null;
			if( super.hasNext() )
			{
				currentOverlapElement = new AacVariantOverlapElement( super.next() );
			}

		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Gives names to the superclass's overlap lists by the cursor order set in the public
		 * constructor: 0 variants, 1 CDSs, 2 mRNAs.
		 */
		private class AacVariantOverlapElement
		{
			private final TrackOverlapElement<T> overlapElement;

			public AacVariantOverlapElement( TrackOverlapElement<T> overlapElement )
			{
				this.overlapElement = overlapElement;
			}

			/** The main item, the variant. */
			public TrackItem<T> getVariant()
			{
				return overlapElement.getItem();
			}

			public Iterator<TrackItem<?>> getOverlappingVariants()
			{
				return (Iterator) overlapElement.getOverlappingItems().get( 0 );
			}

			public Iterator<TrackItem<Feature>> getOverlappingCdss()
			{
				return (Iterator) overlapElement.getOverlappingItems().get( 1 );
			}

			public Iterator<TrackItem<Feature>> getOverlappingMrnas()
			{
				return (Iterator) overlapElement.getOverlappingItems().get( 2 );
			}
		}

	}

	/**
	 * Holds the result for one variant. The lists are stored as given, and isSynonymous is null
	 * when the variant touches no CDS.
	 */
	public static class VariantAminoAcidChanges
	{
		private final List<ValueForCdsAndTranscript<DnaChange>> dnaChanges;
		private final List<ValueForCdsAndTranscript<AminoAcidVariant>> aaChanges;
		private final DnaChange dnaChangeForLongest;
		private final AminoAcidVariant aaChangeForLongest;
		private final boolean intersectingVariants;
		private final Boolean isSynonymous;

		public VariantAminoAcidChanges( List<ValueForCdsAndTranscript<DnaChange>> dnaChanges, List<ValueForCdsAndTranscript<AminoAcidVariant>> aaChanges, DnaChange dnaChangeForLongest, AminoAcidVariant aaChangeForLongest, boolean intersectingVariants, Boolean isSynonymous )
		{
			this.dnaChanges = dnaChanges;
			this.aaChanges = aaChanges;
			this.dnaChangeForLongest = dnaChangeForLongest;
			this.aaChangeForLongest = aaChangeForLongest;
			this.intersectingVariants = intersectingVariants;
			this.isSynonymous = isSynonymous;
		}

		public List<ValueForCdsAndTranscript<DnaChange>> getDnaChanges()
		{
			return dnaChanges;
		}

		public List<ValueForCdsAndTranscript<AminoAcidVariant>> getAaChanges()
		{
			return aaChanges;
		}

		public DnaChange getDnaChangeForLongest()
		{
			return dnaChangeForLongest;
		}

		public AminoAcidVariant getAaChangeForLongest()
		{
			return aaChangeForLongest;
		}

		public boolean isIntersectingVariants()
		{
			return intersectingVariants;
		}

		public Boolean isSynonymous()
		{
			return isSynonymous;
		}

		/**
		 * Builds the annotation list in a fixed order: coding change, amino-acid change, the
		 * longest-transcript keys (non-prioritized only), the nearby-variant flag, the
		 * non-synonymous value, then one start entry per distinct 3'-shifted start. The 3' entries
		 * come from whichever DNA changes were selected above, so prioritization also filters
		 * them.
		 */
		public List<ClcKeyValue> getAnnotations( boolean useOneLetterCodon, SequenceAlteration sequenceAlteration, boolean prioritizedTranscripts, boolean isAnyGeneFlanking )
		{
			List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();

			String dnaChangeString;
			List<DnaChange> dnaChanges;
			if( prioritizedTranscripts )
			{
				// --- Coding region change -------------------------------------------------------------------------

				dnaChanges = PrioritizedTranscriptTools.selectWithHighestPriorityPerGeneIntersectingOnExonOrFlankingGeneOrIntron( sequenceAlteration.getStart(), sequenceAlteration.getEnd(), getDnaChanges(), isAnyGeneFlanking );
				if( dnaChanges.size() > 0 )
				{
					dnaChangeString = DnaChange.toUserString( dnaChanges );
					annotations.add( new ClcKeyValue( DNA_CHANGE, dnaChangeString ) );
				}
			}
			else
			{
				dnaChanges = ValueForCdsAndTranscript.getValues( getDnaChanges() );
				annotations.add( new ClcKeyValue( DNA_CHANGE, DnaChange.toUserString( dnaChanges ) ) );
			}

			if( prioritizedTranscripts )
			{
				// --- Amino acid change -------------------------------------------------------------------------

				List<AminoAcidVariant> aaChanges = PrioritizedTranscriptTools.selectWithHighestPriorityPerStrand( getAaChanges() );
				if( aaChanges.size() > 0 )
				{
					String aaChangeString = AminoAcidVariantTools.toUserString( aaChanges, useOneLetterCodon );
					annotations.add( new ClcKeyValue( AMINO_ACID_CHANGE, aaChangeString ) );
				}
			}
			else
			{
				List<AminoAcidVariant> aaChanges = ValueForCdsAndTranscript.getValues( getAaChanges() );
				annotations.add( new ClcKeyValue( AMINO_ACID_CHANGE, AminoAcidVariantTools.toUserString( aaChanges, useOneLetterCodon ) ) );
			}

			if( !prioritizedTranscripts )
			{
				String aaStringLongest = aaChangeForLongest == null ? null : AminoAcidVariantTools.toUserString( CreateList.of( aaChangeForLongest ), useOneLetterCodon );
				annotations.add( new ClcKeyValue( AMINO_ACID_CHANGE_IN_LONGEST_TRANSCRIPT, aaStringLongest ) );

				String dnaStringLongest = dnaChangeForLongest == null ? null : DnaChange.toUserString( CreateList.of( dnaChangeForLongest ) );
				annotations.add( new ClcKeyValue( DNA_CHANGE_IN_LONGEST_TRANSCRIPT, dnaStringLongest ) );
			}

			annotations.add( new ClcKeyValue( INTERSECTING_VARIANTS, intersectingVariants ? "Yes" : "No" ) );

			String nonSynonymousValue;
			// The three states of isSynonymous give "-" when not in a CDS, "No" when synonymous
			// and "Yes" when any amino-acid change is real.
			if( isSynonymous == null )
			{
				nonSynonymousValue = "-";
			}
			else if( isSynonymous )
			{
				nonSynonymousValue = "No";
			}
			else
			{
				nonSynonymousValue = "Yes";
			}

			annotations.add( new ClcKeyValue( NON_SYNONYMOUS, nonSynonymousValue ) );

			// If two changes share a shifted start but have different symbols, the later one
			// replaces the earlier in the map. The set's iteration order, and so the order of the
			// start entries, is unspecified.
			Set<Integer> adjustedStartPositions = new HashSet<>(); // using set here will remove duplicates
			Map<Integer, String> startPositionToNewSymbols = new HashMap<>();
			for( DnaChange each : dnaChanges )
			{
				int shiftedStartOfVariant = each.getShiftedStartOfVariant();
				if( shiftedStartOfVariant != -1 )
				{
					adjustedStartPositions.add( shiftedStartOfVariant );
					String newSymbols = getNewSymbolsIfDifferent( sequenceAlteration, each );
					if( newSymbols != null )
					{
						startPositionToNewSymbols.put( shiftedStartOfVariant, newSymbols );
					}
				}
			}

			if( adjustedStartPositions.size() > 0 )
			{
				for( int adjustedStartPosition : adjustedStartPositions )
				{
					annotations.add( new ClcKeyValue( THREE_PRIME_SHIFTED_START, adjustedStartPosition ) );

					String newSymbols = startPositionToNewSymbols.get( adjustedStartPosition );
					// A symbols entry is added only when the shifted symbols differ from the
					// variant's own symbols, so a start can appear without one.
					if( newSymbols != null )
					{
						String positionAndSymbol = adjustedStartPosition + THREE_PRIME_SHIFTED_SYMBOLS_POS_VS_SYMBOLS_SEP + newSymbols;
						annotations.add( new ClcKeyValue( THREE_PRIME_SHIFTED_SYMBOLS, positionAndSymbol ) );
					}
				}
			}

			return annotations;
		}

		// Return null when not shifted or when the shifted symbols equal the original ones
		private static String getNewSymbolsIfDifferent( SequenceAlteration sequenceAlteration, DnaChange dnaChange )
		{
			int shiftedBy = dnaChange.getShiftedStartOfVariant() - sequenceAlteration.getStart();
			if( 0 == shiftedBy )
			{
				return null;
			}
			boolean minusStrand = shiftedBy < 0;

			byte[] byDnaChange;
			byte[] byAlt;
			if( sequenceAlteration instanceof Insertion )
			{
				byDnaChange = PolymorphismTools.reverseIfMinus( dnaChange.getNewSymbols(), minusStrand );
				byAlt = ((Insertion) sequenceAlteration).getInsertedSymbols();
			}
			else if( sequenceAlteration instanceof Deletion )
			{
				byDnaChange = PolymorphismTools.reverseIfMinus( dnaChange.getOldSymbols(), minusStrand );
				byAlt = ((Deletion) sequenceAlteration).getReferenceSymbols();
			}
			else
			{
				throw new UnsupportedOperationException( "Did not expect shifting for " + sequenceAlteration );
			}
			// deepEquals compares the byte arrays by content, not by identity.
			if( !Objects.deepEquals( byDnaChange, byAlt ) )
			{
				return AlphabetTools.convertToString( byDnaChange, AlphabetTools.getDnaAlphabet() );
			}
			else
			{
				return null;
			}
		}

	}

}
