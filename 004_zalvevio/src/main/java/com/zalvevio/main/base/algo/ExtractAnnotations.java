/*
 * Cuts out the regions of annotations found on input sequences, sequence lists, or feature,
 * variant and statistical comparison tracks, and gathers them into one new sequence list.
 * checkParametersAndInput rejects mixed or unsupported inputs and demands a compatible reference
 * SymbolTrack when tracks are given. calculate first calls readSearchSettings, then turns each
 * input into a lazy stream of AnnotationRecord through annotationsOf, filtered by type and search
 * text in filterAnnotations. Each kept record becomes a flanked, clipped subsequence that
 * buildName names and that gets a history entry. Track records take their bases from
 * per-chromosome reference sequences cached in sequenceCache, which are released only after every
 * input has been consumed.
 */
package com.zalvevio.main.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.algo.extract_annotations.ExtractAnnotationsParameters;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractAnnotations extends Algo 
{
	public static final String CLASS_KEY="extract_annotations";
	public static long serialVersionUID = 5254382131480714510L;
	/**
	 * Accepts any ClcObject; the allowed input types are enforced in checkParametersAndInput and
	 * annotationsOf, not by the channel type.
	 */
	public static final ChannelDescription<ClcObject> INPUT_CHANNEL=new ChannelDescription<>("Sequences or annotation tracks", "Sequences or annotation tracks", ClcObject.class, "input-extract-annotations");
	/**
	 * Receives the result list only when at least one subsequence was extracted.
	 */
	public static final ChannelDescription<SequenceList> OUTPUT_CHANNEL=new ChannelDescription<>("Extracted Sequences", "Extracted Sequences", SequenceList.class, "extracted-extract-annotations");
	
	/**
	 * Set by readSearchSettings only when a reference parameter exists; getChromosomeSequence and
	 * getChromosomeOffset dereference it for every track record, so track inputs depend on
	 * validation having required a reference.
	 */
	private SymbolTrack referenceTrack=null;
	/**
	 * Lower-cased, trimmed terms; all of them must match a record, and an empty list lets every
	 * record pass the text test.
	 */
	private List<String> searchStrings;
	/**
	 * Lower-cased, trimmed type names; an empty set disables the type test.
	 */
	private Set<String> annotationTypes;
	/**
	 * Bases added before and after each region, applied in calculate only when at least one of the
	 * two is positive.
	 */
	private int flankingBefore;
	private int flankingAfter;
	
	/**
	 * These flags pick which parts buildName joins into each extracted sequence name.
	 */
	private boolean includeName;
	private boolean includeType;
	private boolean includeRegion;
	private boolean includeOriginName;
	private boolean includeChromosome;
	
	/**
	 * Keyed by the reference genome's compatible chromosome, so each chromosome sequence is built
	 * once per run and shared by all records on it.
	 */
	private Map<Chromosome, Sequence> sequenceCache=new HashMap<>();
	/**
	 * Built lazily on first use and kept for the run; maps each reference chromosome to the summed
	 * length of the chromosomes before it.
	 */
	private Map<Chromosome, Long> chromosomeOffsets=null;
	/**
	 * Holds the cached chromosome sequences until calculate disposes them at the end.
	 */
	final TemporaryObjectManager temporaryObjects = new TemporaryObjectManager();
	/**
	 * Registers the one input channel and one output channel this algorithm reads and posts to.
	 */
	public ExtractAnnotations(ApplicationContext context) 
	{
		super(context);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	public String getName() 
	{
		return "Extract Annotations";
	}

	
	@Override
	public String getClassKey() 
	{
		return CLASS_KEY;
	}

	
	@Override
	public double getVersion() 
	{
		return (double)1.30;
	}

	/**
	 * Wraps the raw parameters in a fresh typed view on each call; validation, readSearchSettings
	 * and getInterpreter all go through it.
	 */
	protected ExtractAnnotationsParameters toParameters(AlgoParameters params)
	{
		return new ExtractAnnotationsParameters(params);
	}

	/**
	 * Reports problems to target; unsupported types and incompatible track genomes stop the check
	 * at once, while mixing tracks with sequences or nucleotides with proteins is reported and the
	 * loop continues.
	 */
	@Override
	public void checkParametersAndInput(Target<String> target) 
	{
		// Stays null until the first input decides whether this run works on tracks or on
		// sequences.
		Boolean trackSelected=null;
		
		//Check that inputs contain tracks and/or sequences.
		//Check that if inputs are trackItems, they have compatible genomes.
		//Check that if inputs are sequences, they are of the same nucleotide type.		
		if(!getInputObjectsIterator().hasNext())
			target.put("There must be at least 1 input");
		else
		{
			// Null until the first SequenceSource fixes the expected alphabet for all later ones.
			Boolean sequencesAreNucleotides=null;
			// Holds the first track's genome; a non-null value after the loop means at least one
			// track was given, which triggers the reference check.
			Genome genome=null;

			for (ClcObject obj : IteratorTools.foreach(getInputObjectsIterator()))
			{
				if(!((obj instanceof Sequence)||(obj instanceof SequenceList)||(obj instanceof VariantTrack)||(obj instanceof FeatureTrack)||(obj instanceof StatisticalComparisonTrack)))
				{
					target.put("Inputs must be either (1) Sequence and/or SequenceList, or the input must be (2) VariantTrack and/or FeatureTrack");
					return;
				}
				else
				{
					// True for any Track subclass, so feature, variant and statistical comparison
					// tracks count as one input kind.
					boolean trackItem = Track.class.isAssignableFrom(obj.getClass());
					if(trackSelected==null)
						trackSelected=trackItem;
					else if (trackSelected != trackItem)
						target.put("Inputs must be either (1) Sequence and/or SequenceList, or the input must be (2) VariantTrack and/or FeatureTrack");
					
					if (trackItem)
					{
						Genome g=((Track)obj).getGenome();
						
						if(genome==null)
						{
							genome=((Track)obj).getGenome();
						}
						else if(!g.isCompatible(genome))
						{
							target.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
							return;
						}
					}
					
					
					// Only sequence-like inputs are tested for alphabet; tracks are skipped here.
					if(obj instanceof SequenceSource)
					{
						boolean isNucleotides = SequenceTools.isNucleotide(obj);
						if(sequencesAreNucleotides==null)
							sequencesAreNucleotides=isNucleotides;
						else if (sequencesAreNucleotides != isNucleotides)
							target.put("Nucleotide sequences and protein sequences cannot be mixed");
					}
				}
			}

			if (genome != null)
			{
				ExtractAnnotationsParameters params=toParameters(getParameters());
				if(params.referenceSequence.get()==null)
					target.put("You must include a reference sequence if a Track is part of the input");
				else 
				{
					List<ClcObject> clcObjects = params.referenceSequence.getClcObjects(getApplicationContext());
					// Anything other than exactly one resolved object is reported.
					if(clcObjects.size()!=1)
						target.put("There must be at most 1 reference sequence");
					else
					{
						ClcObject obj = clcObjects.get(0);
						// The reference must be a SymbolTrack because getChromosomeSequence reads
						// its tracklets as symbol sources.
						if(!(obj instanceof SymbolTrack))
							target.put("The reference sequence must be of type SymbolTrack");
						else
						{
							SymbolTrack st=(SymbolTrack)obj;
							if(!st.getGenome().isCompatible(genome))
								target.put("The reference sequence must be compatible with the inputs");
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one output list across all inputs; records are produced lazily, so chromosome
	 * sequences are created only for chromosomes that actually carry annotations.
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException 
	{
		SequenceListBuilder builder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		int numExtracted = 0;
		// Must run before any record is produced, because the filter reads searchStrings and
		// annotationTypes and track records read referenceTrack.
		readSearchSettings();
		
		Activity activity = getActivity();
		// Materialised into a list so its size can divide progress; with 4 inputs each child
		// activity gets 0.25 of the total.
		List<ClcObject> objects = IteratorTools.getList(getInputObjectsIterator());
		for(ClcObject object : objects)
		{

			activity.setCurrentActivity(object.getName());
			Activity thisObjectActivity = activity.getChildActivity(1.0/objects.size());
			for(AnnotationRecord annotation : IteratorTools.foreach(annotationsOf(object)))
			{
				Sequence sourceSequence = annotation.sequence;
				Region region = annotation.region;

				// With flanks, the region is widened within the sequence length; otherwise it is
				// only clipped to 0..length. A null result means nothing usable remains, and that
				// record is skipped.
				Region expanded = (flankingBefore>0 || flankingAfter > 0)?RegionTools.getExpandedRegion(region, flankingBefore, flankingAfter, sourceSequence.getLength()):
					RegionTools.getBounded(region, 0, sourceSequence.getLength());
				if(expanded != null)
				{
					Sequence extracted=sourceSequence.getSubsequence(expanded);
					// Renaming and the history entry are grouped in one no-undo block on the new
					// subsequence.
					extracted.startNoUndoBlock();
					extracted.setName(buildName(annotation));
					HistoryEntry historyEntry=new HistoryEntry("Extracted annotation from " + annotation.sourceName, getApplicationContext());
					historyEntry.addReferredObject(annotation.source);
					// Chromosome is null for records from plain sequences and sequence lists, so
					// only track records get this entry.
					if(annotation.chromosome!=null)
						historyEntry.addParameterEntry("Original annotation chromosome",annotation.chromosome.getName());
					historyEntry.addParameterEntry("Original annotation region", annotation.region.toUserString());					
					extracted.addHistory(historyEntry);
					extracted.endNoUndoBlock();
					
					builder.addSequence(extracted);
					numExtracted++;
					// Progress follows the record's relativePosition, a fraction of the current
					// input between 0 and 1.
					thisObjectActivity.setProgress(annotation.relativePosition);
				}
				// Checked for every record, kept or not, so a stop request is noticed even during
				// long runs of non-matching records.
				thisObjectActivity.checkStop();
			}
			
			thisObjectActivity.setProgress(1.0);
		}
		
		
		// Release happens only after all inputs are done, since records from any track input may
		// still point at a cached chromosome sequence.
		for (Sequence seq : sequenceCache.values())
		{
			seq.decreaseUsage();
			temporaryObjects.deregisterClcObject(seq);
		}
		temporaryObjects.disposeAll();
		
		
		SequenceList list=builder.finish();
		// With no matches, only a message is posted and nothing goes to the output channel.
		if(list.size()==0)
		{
			handler.postMessage("No matching annotations found", this);
			activity.setProgress(1.0);
		}
		else
		{
			list.startNoUndoBlock();
			list.setName("Extracted annotations");		
			addHistoryEntry(numExtracted, list);
			list.endNoUndoBlock();
			activity.setProgress(1.0);
			handler.postOutputObjects(CreateList.of(list), this);
			postToChannel(OUTPUT_CHANNEL, list);
		}
	}
	
	// Add information for the history entry
	private void addHistoryEntry(int numExtracted, SequenceList output) 
	{		
		HistoryEntry historyEntry=AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(output, this);		
		historyEntry.addParameterEntry("Number of extracted elements", "" + numExtracted);

		AlgoHistoryTools.enrich(historyEntry, this);		
		output.addHistory(historyEntry);
	}
	
	/**
	 * Copies parameters into fields once per run; calculate calls it before iterating inputs.
	 */
	private void readSearchSettings()
	{
		ExtractAnnotationsParameters params=toParameters(getParameters());
		if(params.referenceSequence.get()!=null)
			referenceTrack=(SymbolTrack)params.referenceSequence.getClcObject(getApplicationContext());
		
		List<String> searchStrings=new ArrayList<>();
		// An empty search string is cleared before getAll is read, so it is not turned into a
		// search term.
		if (params.searchString.get()!=null && params.searchString.get().equals(""))
			params.searchString.put(null);
		for(String s : params.searchString.getAll())
			searchStrings.add(s.toLowerCase().trim());
		this.searchStrings=searchStrings;
		

		
		params.annotationTypes.getAll();
		Set<String> parameterAnnotations = new HashSet<>();
		if (params.annotationTypes.get()!=null)
		{
			// A single value holding commas is split by hand; for example "gene, CDS" becomes
			// "gene" and " CDS", then {"gene", "cds"} after lower-casing and trimming.
			List<String> types = params.annotationTypes.get().contains(",")? Arrays.asList(params.annotationTypes.get().split(",")):params.annotationTypes.getAll();
			for(String s : types)
				parameterAnnotations.add(s.toLowerCase().trim());
		}
		
		annotationTypes = parameterAnnotations;
		flankingBefore = params.flankingBefore.get();
		flankingAfter = params.flankingAfter.get();

		includeName=params.includeName.get();
		includeType=params.includeType.get();
		includeRegion=params.includeRegion.get();
		includeChromosome=params.includeChromosome.get();
		includeOriginName=params.includeOriginName.get();
	}
		
	/**
	 * Each chosen part is written with a leading space, and the first space is dropped at the end;
	 * with only name and type enabled, name "abc" and type "gene" give "abc gene". With no part
	 * chosen, the name is empty.
	 */
	private String buildName(AnnotationRecord annotation)
	{
		StringBuilder sb = new StringBuilder();
		
		if(includeName)
		{
			sb.append(' ');
			sb.append(annotation.name);			
		}
		if(includeOriginName)
		{
			sb.append(' ');
			sb.append(annotation.sourceName);			
		}
		// Type and chromosome can be null, so they are only added when present; name, origin and
		// region are appended unconditionally.
		if(includeType && annotation.type!=null)
		{
			sb.append(' ');
			sb.append(annotation.type);
		}
		
		if(includeRegion)
		{
			sb.append(' ');
			sb.append(annotation.region.toUserString());
		}
		
		if(includeChromosome && annotation.chromosome!=null)
		{
			sb.append(' ');
			sb.append(annotation.chromosome.getName());
		}
		
		if(sb.length()>0)
			sb.deleteCharAt(0);
		
		return sb.toString();		
	}
	
	/**
	 * Picks the record source by runtime type; a type outside these five throws instead of
	 * yielding an empty iterator.
	 */
	private Iterator<AnnotationRecord> annotationsOf(final ClcObject object)
	{
		if(object instanceof Sequence)
			return sequenceAnnotations((Sequence)object);
		if(object instanceof SequenceList)
			return sequenceListAnnotations((SequenceList)object);
		if(object instanceof FeatureTrack)
			return featureTrackAnnotations((FeatureTrack)object);
		if(object instanceof VariantTrack)
			return variantTrackAnnotations((VariantTrack)object);
		if(object instanceof StatisticalComparisonTrack)
			return statisticalTrackAnnotations((StatisticalComparisonTrack)object);
		
		throw new InvalidParameterException("Unsupported type");
	}
	
	/**
	 * Wraps the feature iterator lazily and passes it through the filter. relativePosition is the
	 * feature's first position over the sequence length, so a feature starting at 250 on a
	 * 1000-base sequence gives 0.25.
	 */
	private Iterator<AnnotationRecord> sequenceAnnotations(final Sequence seq)
	{
		return filterAnnotations(new Iterator<AnnotationRecord>() {
			private Iterator<Feature> features=seq.getFeatureIterator();
			@Override
			public boolean hasNext()
			{
				return features.hasNext();
			}

			@Override
			public AnnotationRecord next() 
			{
				final Feature feature = features.next();
				// The annotations Iterable asks the feature for a new iterator each time, so the
				// filter can scan it once per search string.
				return new AnnotationRecord(seq, seq.getName(), seq, null, feature.getRegion(), feature.getName(), feature.getType(), (double)feature.getRegion().getFirstPos().getMin()/(double)seq.getLength(), 
						new Iterable<ClcKeyValue>() {

							@Override
							public Iterator<ClcKeyValue> iterator()
							{
								return feature.getAnnotationIterator();
							}

					
				});
			}

			@Override
			public void remove() 
			{
				throw new UnsupportedOperationException();
			}
			}
		);
	}
	
	/**
	 * Chains the already filtered records of each sequence in list order. seqNumber is raised when
	 * a sequence is mapped, and each of its records gets seqNumber / list size as its position;
	 * the 3rd of 4 sequences reports 0.75.
	 */
	private Iterator<AnnotationRecord> sequenceListAnnotations(final SequenceList seqList)
	{
		final AtomicInteger seqNumber = new AtomicInteger(0);
		Iterator<Iterator<AnnotationRecord>> extracts= IteratorTools.getMappedIterator(sequenceIterator(seqList.getSequenceIterator()), new Mapper<Sequence, Iterator<AnnotationRecord>>() {

			@Override
			public Iterator<AnnotationRecord> getMappingOf(Sequence arg)
			{
				seqNumber.incrementAndGet();
				return IteratorTools.getMappedIterator(sequenceAnnotations(arg), new Mapper<AnnotationRecord, AnnotationRecord>() {

					@Override
					public ExtractAnnotations.AnnotationRecord getMappingOf(AnnotationRecord arg)
					{
						return new AnnotationRecord(arg.source, arg.sourceName, arg.sequence, arg.chromosome, arg.region, arg.name, arg.type, (double)seqNumber.get()/(double)seqList.size(), arg.annotations);
					}
					
				});
			}
		});
		
		return Comprehension.flattenIteratorOfIterators(extracts);
	}
	
	/**
	 * Walks the genome's chromosomes in order with one open cursor at a time. hasNext moves past
	 * empty chromosomes and closes each exhausted cursor before opening the next, so callers must
	 * call hasNext before next. The cursor is null when the genome has no chromosomes.
	 */
	private <T> Iterator<AnnotationRecord> trackAnnotations(final Track<T> track, final Mapper<TrackItem<T>, AnnotationRecord> returnMapper)
	{
		return filterAnnotations(new Iterator<AnnotationRecord>() {
			private Iterator<Chromosome> chromosomes=track.getGenome().getChromosomes().iterator();
			private TrackCursor<T> cursor = chromosomes.hasNext()? track.getTracklet(chromosomes.next()).getCursor(): null;
			@Override
			public boolean hasNext() 
			{
				if (cursor == null)
					return false;
				
				// Skip chromosomes without items
				while(!cursor.hasNext())
				{
					if (!chromosomes.hasNext())
						return false;
					else
					{
						cursor.close();
						cursor=track.getTracklet(chromosomes.next()).getCursor();
					}
				}

				return cursor.hasNext();
			}

			@Override
			public AnnotationRecord next() 
			{
				return returnMapper.getMappingOf(cursor.next());
			}

			@Override
			public void remove() 
			{
				throw new UnsupportedOperationException();
			}});
	}
	
	private Iterator<AnnotationRecord> featureTrackAnnotations(final FeatureTrack featureTrack)
	{
		return trackAnnotations(featureTrack, new Mapper<TrackItem<Feature>, AnnotationRecord>() {

			@Override
			public AnnotationRecord getMappingOf(TrackItem<Feature> arg)
			{
				// relativePosition places the item within the whole genome; with chromosomes of
				// 1000 and 500 bases, an item starting at 200 on the second gives (1000 + 200) /
				// 1500 = 0.8.
				final Chromosome chromosome = arg.getTracklet().getChromosome();
				final Feature feature = arg.get();
				double relativePosition = (double)(getChromosomeOffset(chromosome)+arg.getStart())/(double)featureTrack.getGenome().getLength();
				return new AnnotationRecord(featureTrack, featureTrack.getName(), getChromosomeSequence(chromosome), chromosome, feature.getRegion(), feature.getName(), feature.getType(), relativePosition, new Iterable<ClcKeyValue>() {

					@Override
					public Iterator<ClcKeyValue> iterator()
					{
						return feature.getAnnotationIterator();
					}
					
				});
				
			}
				
		});
	}
	
	private Iterator<AnnotationRecord> variantTrackAnnotations(final VariantTrack variantTrack)
	{
		return trackAnnotations(variantTrack, new Mapper<TrackItem<Variant>, AnnotationRecord>() {

			@Override
			public AnnotationRecord getMappingOf(TrackItem<Variant> arg)
			{
				final Chromosome chromosome = arg.getTracklet().getChromosome();
				final Variant variant = arg.get();
				// The variant's alteration supplies the region, the name and the type string used
				// by the filter and by buildName.
				Region region = new Region(variant.getSequenceAlteration().getStart(), variant.getSequenceAlteration().getEnd());
				String name = variant.getSequenceAlteration().getAlterationString();
				double relativePosition = (double)(getChromosomeOffset(chromosome)+arg.getStart())/(double)variantTrack.getGenome().getLength();
				return new AnnotationRecord(variantTrack, variantTrack.getName(), getChromosomeSequence(chromosome), chromosome, region, name, variant.getSequenceAlteration().getType().toString(), relativePosition, new Iterable<ClcKeyValue>() {

					@Override
					public Iterator<ClcKeyValue> iterator()
					{
						return variant.getAnnotationIterator();
					}
					
				});
				
			}
				
		});
	}
	
	private Iterator<AnnotationRecord> statisticalTrackAnnotations(final StatisticalComparisonTrack track)
	{
		return trackAnnotations(track, new Mapper<TrackItem<StatisticalComparisonTrackItem>, AnnotationRecord>() {

			@Override
			public AnnotationRecord getMappingOf(TrackItem<StatisticalComparisonTrackItem> arg)
			{
				final Chromosome chromosome = arg.getTracklet().getChromosome();
				final StatisticalComparisonTrackItem item = arg.get();
				Region region = item.getRegion();
				String name = item.getName();
				double relativePosition = (double)(getChromosomeOffset(chromosome)+arg.getStart())/(double)track.getGenome().getLength();
				// Every item gets the fixed type "Statistical Comparison", so a type filter must
				// contain "statistical comparison" for these records to pass.
				return new AnnotationRecord(track, track.getName(), getChromosomeSequence(chromosome), chromosome, region, name, "Statistical Comparison", relativePosition, new Iterable<ClcKeyValue>() {

					@Override
					public Iterator<ClcKeyValue> iterator()
					{
						return item.getAnnotationIterator();
					}
					
				});
				
			}
				
		});
	}
	
	/**
	 * The type test runs first and is exact after lower-casing. Each search term must then appear,
	 * ignoring case, in the record name or in some String-valued annotation; for example "kin"
	 * matches a feature named "Kinase".
	 */
	private Iterator<AnnotationRecord> filterAnnotations(Iterator<AnnotationRecord> iterator)
	{
		return IteratorTools.getFilteredIterator(iterator, new Filter<AnnotationRecord>() {

			@Override
			public boolean doesInclude(AnnotationRecord obj)
			{
				if (annotationTypes.size()>0 && !annotationTypes.contains(obj.type.toLowerCase()))
					return false;
				
				if (searchStrings.size() == 0)
					return true;
				
				// Every search string must occur in the name or in a string annotation value
				for (String searchStr : searchStrings)
				{
					if (!obj.name.toLowerCase().contains(searchStr))
					{
						boolean includedFromAnnotations = false;
						for (ClcKeyValue kv : obj.annotations)
							if (kv.getValue() instanceof String)
								if (kv.getValue().toString().toLowerCase().contains(searchStr))
								{
									includedFromAnnotations = true;
									break;
								}
						if (!includedFromAnnotations)
							return false;
					}
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Maps the track chromosome to the reference genome's compatible chromosome and returns the
	 * cached sequence, creating it on first use with its usage raised and registered for disposal.
	 */
	private Sequence getChromosomeSequence(Chromosome chr)
	{
		Chromosome compatibleChr = referenceTrack.getGenome().getCompatibleChromosome(chr);
		if(!sequenceCache.containsKey(compatibleChr))
		{
			Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence((SymbolSource)(referenceTrack.getTracklet(compatibleChr)).asSymbolSource());
			sequence.increaseUsage();
			sequenceCache.put(compatibleChr, sequence);
			temporaryObjects.registerClcObject(sequence);
			return sequence;
		}
		
		return sequenceCache.get(compatibleChr);
	}
	
	/**
	 * Offsets follow reference genome order; with chromosomes of 1000, 500 and 300 bases they are
	 * 0, 1000 and 1500. Lookup goes through the compatible chromosome, so track and reference
	 * chromosome objects need not be identical.
	 */
	private long getChromosomeOffset(Chromosome chr)
	{
		if (chromosomeOffsets==null)
		{
			chromosomeOffsets = new HashMap<>();
			long pos = 0;
			for (Chromosome chrx : referenceTrack.getGenome().getChromosomes())
			{
				chromosomeOffsets.put(chrx, pos);
				pos += (long)chrx.getLength();
			}
		}
		
		return chromosomeOffsets.get(referenceTrack.getGenome().getCompatibleChromosome(chr));
	}
	
	/**
	 * Adapts MovableSequenceIterator to a plain Iterator so IteratorTools can map over it; remove
	 * is not supported.
	 */
	private Iterator<Sequence> sequenceIterator(final MovableSequenceIterator it)
	{
		return new Iterator<Sequence>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Sequence next() {
					return it.next();
			}

			@Override
			public void remove() 
			{
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * Interprets parameters through the same typed view used everywhere else in this class.
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params)
	{
		return toParameters(params);
	}
	
	/**
	 * One annotation, ready to extract: source and sourceName describe the input object, sequence
	 * is the sequence the region is cut from (the input sequence itself or a cached reference
	 * chromosome), and region is in that sequence's coordinates.
	 */
	private class AnnotationRecord
	{
		public final Region region;
		public final Chromosome chromosome;
		public final Sequence sequence;
		public final String name;
		public final ClcObject source;
		public final String sourceName;
		public final String type;
		public final double relativePosition;
		/**
		 * Re-iterable view of the annotation's key-value pairs, scanned by the search filter.
		 */
		public final Iterable<ClcKeyValue> annotations;
		
		public AnnotationRecord(ClcObject source ,String sourceName ,Sequence sequence, Chromosome chromosome, Region region, String name, String type, double relativePosition, Iterable<ClcKeyValue> annotations)
		{
			this.region=region;
			this.chromosome=chromosome;
			this.sequence=sequence;
			this.name=name;
			this.source=source;
			this.sourceName=sourceName;
			this.type=type;
			this.relativePosition = relativePosition;
			this.annotations=annotations;
		}
		
		@Override
		public String toString()
		{
			return String.format("name=%s, region=%s, type=%s, chromosome=%s, origin=%s, sequence=%s",name,region.toString(),type,chromosome,sourceName,sequence.getName());			
		}
		
	}
}
