/*
 * Declares the parameters for translating nucleotide sequences to protein: a genetic code choice,
 * flags for translating or extracting CDS and ORF annotations, and six reading-frame flags, three
 * per strand. All eleven keys live in one KeyContainer that backs defaulting, key listing and
 * history recording. The six frame keys are also held in two ordered per-strand lists, so callers
 * can look one up by strand and frame number, or filter for the ones switched on. Validation
 * extends the base checks with one cross-key rule that requires at least one source of
 * translation.
 */
package com.zalvevio.api.base.algo.translation;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TranslateToProteinParameters extends AlgoParametersInterpreter {
	
	/*
	 * Groups
	 */
	private final ParameterGroup firstStep = ParameterGroup.topLevel("an-unique-id", "parameter locks"); 
	/**
	 * The three child groups split the keys into whole-sequence frames, annotation-based
	 * translation and the genetic code table, all under the firstStep top-level group.
	 */
	private final ParameterGroup frameGroup = ParameterGroup.childOf(firstStep, "Translation of whole sequence"); 
	private final ParameterGroup codingRegionGroup = ParameterGroup.childOf(firstStep, "Translation of coding regions");
	private final ParameterGroup geneticCodeRegionGroup = ParameterGroup.childOf(firstStep, "Genetic code translation table:");
	
	public final GeneticCodeKey geneticCode = Keys.newGeneticCodeKey(this, "geneticCode").withOptionKey("genetic-code").labelled("Genetic code").describedAs("Choose the genetic code used in translation").inGroup(geneticCodeRegionGroup).done();
	public final BooleanKey useCDSTranslation = Keys.newBooleanKey(this, "useCDSTranslation").withOptionKey("cds-translation").labelled("Translate CDS").describedAs("Translate annotations only. All annotations of type CDS will be translated").defaultsTo(false).inGroup(codingRegionGroup).done();
	/**
	 * The cross-key check in validateKeys reads only the two use flags and the frame keys, never
	 * these extract flags.
	 */
	public final BooleanKey extractCDSTranslations = Keys.newBooleanKey(this, "extractCDSTranslations").withOptionKey("extract-cds-translations").defaultsTo(false).labelled("Extract existing translations from annotation").describedAs("Extract the translations provided by the CDS annotation rather than translating the nucleotide sequence.").inGroup(codingRegionGroup).done();
	public final BooleanKey useORFTranslation = Keys.newBooleanKey(this, "useORFTranslation").withOptionKey("orf-translation").labelled("Translate ORF").describedAs("Translate annotations only. All annotations of type ORF will be translated").defaultsTo(false).inGroup(codingRegionGroup).done();
	public final BooleanKey extractORFTranslations = Keys.newBooleanKey(this, "extractORFTranslations").withOptionKey("extract-orf-translations").defaultsTo(false).labelled("Extract existing translations from annotation").describedAs("Extract the translations provided by the ORF annotation rather than translating the nucleotide sequence.").inGroup(codingRegionGroup).done();
		
	
	/**
	 * Only the +1 frame defaults to true, so with all defaults getSelectedReadingFrameKeys returns
	 * a single key and the validation rule passes.
	 */
	public final BooleanKey readingframePlus1 = Keys.newBooleanKey(this, "readingframePlus1").withOptionKey("readingframeplus1").labelled("Reading frame +1").describedAs("Set beginning of reading frame at first nucleotide position").defaultsTo(true).inGroup(frameGroup).done();
	public final BooleanKey readingframePlus2 = Keys.newBooleanKey(this, "readingframePlus2").withOptionKey("readingframeplus2").labelled("Reading frame +2").describedAs("Set beginning of reading frame at second nucleotide position").defaultsTo(false).inGroup(frameGroup).done();
	public final BooleanKey readingframePlus3 = Keys.newBooleanKey(this, "readingframePlus3").withOptionKey("readingframeplus3").labelled("Reading frame +3").describedAs("Set beginning of reading frame at third nucleotide position").defaultsTo(false).inGroup(frameGroup).done();
	public final BooleanKey readingframeMinus1 =  Keys.newBooleanKey(this, "readingframeMinus1").withOptionKey("readingframeminus1").labelled("Reading frame -1").describedAs("Set beginning of reading frame at first nucleotide position on the negative strand").defaultsTo(false).inGroup(frameGroup).done();
	public final BooleanKey readingframeMinus2 =  Keys.newBooleanKey(this, "readingframeMinus2").withOptionKey("readingframeminus2").labelled("Reading frame -2").describedAs("Set beginning of reading frame at second nucleotide position on the negative strand").defaultsTo(false).inGroup(frameGroup).done();
	public final BooleanKey readingframeMinus3 =  Keys.newBooleanKey(this, "readingframeMinus3").withOptionKey("readingframeminus3").labelled("Reading frame -3").describedAs("Set beginning of reading frame at third nucleotide position on the negative strand").defaultsTo(false).inGroup(frameGroup).done();
	
	
	/**
	 * setToDefault, getKeys, getKeyObjects and enrichHistoryEntry all reach the keys only through
	 * this container, so a key missing here is ignored by all four.
	 */
	private final KeyContainer keys = new KeyContainer(geneticCode, useCDSTranslation, extractCDSTranslations, useORFTranslation, extractORFTranslations, readingframePlus1, readingframePlus2, readingframePlus3, readingframeMinus1, readingframeMinus2, readingframeMinus3);

	
	/*
	 * We keep a list for accessing the reading frame keys:
	 */
	private final List<BooleanKey> positiveReadingFrameKeys = CreateList.of(readingframePlus1, readingframePlus2, readingframePlus3);
	/**
	 * Indices 0, 1 and 2 of each list hold frames 1, 2 and 3 of that strand, and
	 * getReadingFrameKey relies on this order when it turns a frame number into an index.
	 */
	private final List<BooleanKey> negativeReadingFrameKeys = CreateList.of(readingframeMinus1, readingframeMinus2, readingframeMinus3);
	
	public TranslateToProteinParameters(AlgoParameters parameters) {
		super(parameters);
	}
	
	@Override
	public void setToDefault() {
		keys.setToDefault();
	}
	

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public String getClassKey() {
		// The fully qualified class name is used as the key, so moving or renaming this class
		// changes the value returned.
		return TranslateToProteinParameters.class.getName();
	}
	
	/**
	 * Returns the list of all reading frame parameters.
	 */
	public Collection<BooleanKey> getAllReadingFrameKeys() {
		// Joins the positive-strand list before the negative-strand list, giving the six frame
		// keys from both lists and nothing else.
		return CreateList.asConcatenationOf(positiveReadingFrameKeys, negativeReadingFrameKeys);
	}
	
	/**
	 * Gets all reading frames (boolean keys) that are to be used in translating the nucleotide sequence.
	 */
	public Collection<BooleanKey> getSelectedReadingFrameKeys() {
		// Keeps only the frame keys whose current boolean value is true; for example, with +1 and
		// -2 switched on, the result holds those two keys, and with every frame off it is empty.
		return IterableTools.getFilteredList(getAllReadingFrameKeys(), new Filter<BooleanKey>() {
			@Override
			public boolean doesInclude(BooleanKey candidate) {
				return candidate.get();
			}
		});
	}
	
	/**
	 * Maps a strand and a frame number counted from 1 to its key, rejecting a null strand and any
	 * number outside 1 to 3 before any list lookup.
	 */
	public BooleanKey getReadingFrameKey(Region.Strand strand, int number) {
		if (strand == null)
			throw new IllegalArgumentException("Strand is null.");
		if (number < 1 || number > 3)
			throw new IllegalArgumentException("Invalid reading frame number '" + number + "'. Valid numbers are 1, 2 and 3.");
		// It is ok to use this since we have just checked the number to be 1,2 or 3: 
		int offset = number - 1; 
		// For example, MINUS with number 3 gives offset 2 and returns readingframeMinus3, while a
		// strand that is neither PLUS nor MINUS falls through to the final exception.
		if (strand.equals(Region.Strand.PLUS))
			return positiveReadingFrameKeys.get(offset);
		else if (strand.equals(Region.Strand.MINUS))
			return negativeReadingFrameKeys.get(offset);
		else
			throw new IllegalArgumentException("Strand must be either PLUS or MINUS.");
	}
	
	
	public void enrichHistoryEntry(HistoryEntry entry) {
		// Hands the entry to the container, which records the keys registered in it.
		keys.enrichHistoryEntry(entry);
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}
	
	@Override
	protected void validateKeys(
			ParameterValidationHandler validatorHandler,
			ApplicationContext applicationContext) {
		// The base checks run first, and the cross-key rule below is added after them.
		super.validateKeys(validatorHandler, applicationContext);
		
		
		// Posts the message only when both annotation flags are off and no frame is selected; with
		// all six frames off but useCDSTranslation on, the check passes, because either annotation
		// flag alone is enough.
		if(!useORFTranslation.get() && !useCDSTranslation.get() && getSelectedReadingFrameKeys().isEmpty()){
			validatorHandler.postInconsistentParameters("Select at least a reading frame or a coding region.");
		}
		
	}
}
