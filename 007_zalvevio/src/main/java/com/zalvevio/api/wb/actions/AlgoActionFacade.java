/*
 * Gives workbench code access to preset algorithm actions, such as alignment, assembly,
 * translation, conversions, reverse complement and statistics, through one shared instance. That
 * instance is built by reflection from a fixed implementation class name while this class
 * initializes, so this class needs no compile-time reference to the implementation. If loading or
 * building it fails, the error is logged and getInstance returns null from then on.
 */
package com.zalvevio.api.wb.actions;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.lang.reflect.Constructor;
import java.util.List;

public abstract class AlgoActionFacade {
	/**
	 * id returns its argument unchanged, so each key equals its literal: ALIGNMENT is "alignment".
	 */
	public static final String ALIGNMENT = id("alignment");
	public static final String ALIGNMENT_OF_KNOWN_INPUT = id("alignment_of_known_input");
	public static final String OPEN_READING_FRAMES_KEY = id("open_reading_frames");
	public static final String SECONDARY_PEAK_CALLING_KEY = id("secondary_peak_calling");
	public static final String ASSEMBLE_SEQUENCES_KEY = id("assemble_sequences");
	public static final String REFERENCE_ASSEMBLE_KEY = id("reference_assemble_sequences");
	public static final String TRANSLATE_TO_PROTEIN_KEY = id("translate_to_protein");
	public static final String CONVERT_TO_DNA_KEY = id("convert_to_dna");
	public static final String CONVERT_TO_RNA_KEY = id("convert_to_rna");
	public static final String REVERSE_COMPLEMENT_KEY = id("reverse_complement");
	public static final String REVERSE_SEQUENCE_KEY = id("reverse_sequence");
	public static final String SEQUENCE_STATISTICS_KEY = id("create_sequence_statistics");

	/**
	 * Static fields initialize in textual order, so every key above is already set when
	 * createInstance runs.
	 */
	private static final AlgoActionFacade INSTANCE = createInstance();

	private static AlgoActionFacade createInstance() {
		try {
			final Class<?> clazz = Class.forName("com.zalvevio.wb.actions.AlgoActionFacadeImpl");
			final Constructor<?> constructor = clazz.getDeclaredConstructor();
			// The implementation needs an accessible no-argument constructor and must extend this
			// class; if either is missing, the exception is caught below.
			return (AlgoActionFacade) constructor.newInstance();
		} catch (Exception e) {
			ClcLogger.Core.error("Error instantiation 'com.zalvevio.wb.actions.AlgoActionFacadeImpl'", e);
		}
		// Reached only after a failure, which leaves INSTANCE null because nothing retries the
		// creation.
		return null;
	}

	public static AlgoActionFacade getInstance() {
		return INSTANCE;
	}

	public abstract AlgoAction getAlignmentAction();

	public abstract AlgoAction getAlignmentOfKnownInputAction(
			List<? extends SequenceSource> sources,
			HistoryEntryEnricher enricher);

	public abstract AlgoAction getOpenReadingFramesAction();

	public abstract AlgoAction getSecondaryPeakCallingAction();

	public abstract AlgoAction getAssembleSequencesAction();

	public abstract AlgoAction getAssembleSequencesToReferenceAction();

	public abstract AlgoAction getTranslateToProteinAction();

	public abstract AlgoAction getConvertToDnaAction();

	public abstract AlgoAction getConvertToRnaAction();

	public abstract AlgoAction getReverseComplementAction();

	public abstract AlgoAction getSequenceStatisticsAction();

	private static final String id(String s) {
		return s;
	}
}
