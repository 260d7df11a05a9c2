/*
 * Supplies alignment actions and an alignment wizard prepender through one instance, built by
 * reflection from a fixed implementation class name when this class initializes. Any failure to
 * load, construct or cast that class is logged and leaves getInstance returning null.
 */
package com.zalvevio.api.wb.actions.alignment;

import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.lang.reflect.Constructor;
import java.util.List;

public abstract class AlignmentActionFacade {
	private static final AlignmentActionFacade INSTANCE = createInstance();

	private static AlignmentActionFacade createInstance() {
		try {
			final Class<?> clazz = Class.forName("com.zalvevio.wb.actions.alignment.AlignmentActionFacadeImpl");
			final Constructor<?> constructor = clazz.getDeclaredConstructor();
			return (AlignmentActionFacade) constructor.newInstance();
		} catch (Exception e) {
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.framework.general.AlgorithmFactoryImpl'", e);
		}
		// Returned only after a logged failure, so INSTANCE stays null for every later call.
		return null;
	}

	public static AlignmentActionFacade getInstance() {
		return INSTANCE;
	}

	public abstract AlgoAction getAlignmentAction();

	public abstract AlgoAction getAlignmentOfKnownInputAction(
			List<? extends SequenceSource> sources,
			HistoryEntryEnricher enricher);

	public abstract WizardPrepender getAlignmentWizardPrepender();

}
