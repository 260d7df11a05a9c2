/*
 * Reads the first track from the input iterator and rebuilds it chromosome by chromosome, turning
 * each variant into a new MappingVariant with the same sequence alteration, zygosity and linkage
 * group. For each db_xref value and each annotation of the source variant, shouldRemove checks its
 * key against the configured prefixes under the chosen removal type, and the entry is added to the
 * new variant exactly when that call returns true. Mapping statistics are copied when the source
 * is itself a MappingVariant. The finished track, named after the input with "(filtered)"
 * appended, gets a history entry listing both parameters and is posted once.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Copies each variant of a track, keeping or dropping its db_xref entries and annotations
 * depending on the configured keys and removal type.
 */
@Streaming @NonExclusive(minThreads = 1, maxThreads = 1)
public class RemoveInformationFromVariants extends Algo {

	public static final ChannelDescription<VariantTrack> inputChannel = ChannelDescription.create("Variant Track", VariantTrack.class, "input-track-removal");
	public static final ChannelDescription<VariantTrack> outputChannel = ChannelDescription.create("Filtered Variant Track", VariantTrack.class, "output-track-removal");

	public static long revision = 2101684287l;

	public RemoveInformationFromVariants(ApplicationContext appContext) {
		super(appContext);
		addInputChannel(inputChannel.createDefaultInputChannel());
		addOutputChannel(outputChannel.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return "Remove Information from Variants";
	}

	@Override
	public String getClassKey() {
		return "remove_information_from_variants";
	}
	
	/**
	 * Only counts, coverage, quality, frequency and probability are copied here; db_xrefs and
	 * annotations are handled separately in calculate.
	 */
	private void copyStatistics(MappingVariant inputVariant, MappingVariant resultVariant) {
		resultVariant.setCount(inputVariant.getCount());
		resultVariant.setCoverage(inputVariant.getCoverage());
		resultVariant.setAverageQuality(inputVariant.getAverageQuality());
		resultVariant.setForwardCount(inputVariant.getForwardCount());
		resultVariant.setFrequency(inputVariant.getFrequency());
		resultVariant.setProbability(inputVariant.getProbability());
		resultVariant.setReverseCount(inputVariant.getReverseCount());
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters result = super.createNewDefaultParameterObject();
		// setToDefault writes the default values through the interpreter into result, which is the
		// object returned.
		RemoveInformationFromVariantsParameter caller = new RemoveInformationFromVariantsParameter(result);
		caller.setToDefault();
		return result;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new RemoveInformationFromVariantsParameter(parameters);
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		Iterator<VariantTrack> iter = (Iterator<VariantTrack>) getInputObjectsIterator();
		// Only the first input track is read; next() is called once, without a hasNext() check.
		final VariantTrack inputTrack = iter.next();
		
		// select up the algorithm parameters
		RemoveInformationFromVariantsParameter caller = new RemoveInformationFromVariantsParameter(getParameters());
		// toBeRemoved holds case-insensitive key prefixes; removeKey chooses whether a prefix
		// match or a miss makes shouldRemove return true.
		final List<String> toBeRemoved = caller.annotationsToRemoveKey.getAll();
		final RemoveInformationFromVariantsParameter.RemoveType removeKey = caller.removeTypeKey.get();
		
		// apply over all Variant objects in the Track
		final VariantTrackBuilder variantTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(inputTrack.getName() + "(filtered)", inputTrack.getGenome());
		// Counts variants across all chromosomes, not per chromosome, and is used only to throttle
		// progress updates.
		int xml_id_counter = 0;
	
		// Progress is measured in genome bases, using accumulativeLength of the finished
		// chromosomes plus the current variant's start; this loop reports into a child activity
		// weighted 0.5.
		long totalLength = inputTrack.getGenome().getLength();
		long accumulativeLength = 0;
		Activity activity = getActivity();
		Activity trackActivity = activity.getChildActivity(0.5);
		
		for(Chromosome chromosome : inputTrack.getGenome()) {
			VariantTrackletBuilder  variantTrackletBuilder = createTrackletBuilder(chromosome);
			final VariantTracklet tracklet = inputTrack.getTracklet(chromosome);
			for (TrackCursor cursor = tracklet.getCursor(); cursor.hasNext(); ) {
				TrackItem trackItem = cursor.next();
				Variant object =  (Variant)trackItem.get();
				// Progress and stop checks run on every 10000th variant, starting with the first;
				// for example, after a finished 1,000,000-base chromosome, a variant starting at
				// 500 in a 3,000,000-base genome gives (1,000,000 + 500) / 3,000,000, about 0.333.
				if ((xml_id_counter % 10000) == 0) { trackActivity.setProgress((accumulativeLength + trackItem.getStart()) / (double)totalLength); trackActivity.checkStop(); }

				MappingVariant result = new MappingVariant(object.getSequenceAlteration(), object.getZygosity(), object.getLinkageGroup());
				// Other variant types leave the new MappingVariant's statistics at whatever its
				// constructor sets.
				if (object instanceof MappingVariant) copyStatistics((MappingVariant)object, result);
				
				// apply over all db_xref objects
				for(String value : (Set<String>) (Set) object.getDbXrefs() ) {
					// The raw value is wrapped as a db_xref key-value so QualifierRecognizer can
					// extract the key matched against the prefixes; the original value is what
					// gets added.
					String key = QualifierRecognizer.getDbXrefKey(new ClcKeyValue("db_xref", value)); 
					if (shouldRemove(toBeRemoved, key, removeKey)) {
						result.addDbXref(value);
					}
				}

				// apply over all the qualifiers in the Variant
				final NoRemovalIterator qualifierIterator = object.getAnnotationIterator();
				while(qualifierIterator.hasNext()) {
					final ClcKeyValue entry = (ClcKeyValue)qualifierIterator.next();
					final Object key = entry.getKey();

					boolean remove = shouldRemove(toBeRemoved, key, removeKey);
					// Annotations keep their original key and value when added.
					if (remove) result.addAnnotation(key, entry.getValue());
				}
				// Add possible edited state
				variantTrackletBuilder.add(result);
				xml_id_counter++;
			}
			
			// Uses the tracklet's length, so progress after each chromosome counts all its bases
			// even if its last variant started earlier.
			accumulativeLength += (long) tracklet.getLength();
			trackActivity.setProgress(accumulativeLength / (double)totalLength);
			variantTrackBuilder.add(variantTrackletBuilder.finish());
		}
		
		final VariantTrack result = variantTrackBuilder.finish();
		addHistoryEntry(inputTrack, result, caller);
		post(outputChannel, outputHandler, result);
	}

	/**
	 * A key matches when its text, lowercased, starts with any lowercased entry; String.valueOf
	 * turns a null key into "null". With entries ["db"], the key "dbSNP" matches, so POSITIVE
	 * returns true and NEGATIVE false; with an empty list nothing matches, so only NEGATIVE
	 * returns true. Any other RemoveType value returns false.
	 */
	private boolean shouldRemove(final List<String> toBeRemoved, final Object key, RemoveInformationFromVariantsParameter.RemoveType removeKey) {
		boolean contained = IterableTools.satisfyAny(toBeRemoved, new Predicate<String>() {
			@Override
			public boolean isSatisfiedBy(String o) {
				return String.valueOf(key).toLowerCase().startsWith(o.toLowerCase());
			}
		});

		if (contained && removeKey == RemoveInformationFromVariantsParameter.RemoveType.POSITIVE) return true;
		if (!contained && removeKey == RemoveInformationFromVariantsParameter.RemoveType.NEGATIVE) return true;
		return false;
	}

	private void addHistoryEntry(VariantTrack inputTrack, VariantTrack resultTrack, RemoveInformationFromVariantsParameter caller) {
		resultTrack.startNoUndoBlock();
		// The history entry refers to the input track and records the user-facing text of both
		// parameters.
		HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(inputTrack, this);
		historyEntry.addParameterEntry(caller.annotationsToRemoveKey.getShortDescription(), caller.annotationsToRemoveKey.getUserString());
		historyEntry.addParameterEntry(caller.removeTypeKey.getShortDescription(), caller.removeTypeKey.getUserString());
		resultTrack.addHistory(historyEntry);
		resultTrack.endNoUndoBlock();
	}

	private VariantTrackletBuilder createTrackletBuilder(Chromosome chromosome) {
		VariantTrackletBuilder variantTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
		return variantTrackletBuilder;
	}
}
