/*
 * Imports a primer file as a feature track without taking any input objects. calculate reads the
 * format, file and reference from PrimerImportParameters, picks a parsing strategy for the format,
 * and imports the file against the reference's genome. It then attaches a history entry and posts
 * the track as output. Each private helper builds a fresh interpreter over getParameters() to read
 * its single value.
 */
package com.zalvevio.plugins.primertrim.algos;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.plugins.primertrim.parameters.PrimerImportParameters;
import com.zalvevio.plugins.primertrim.parameters.PrimerImportParameters.PrimerFormat;
import com.zalvevio.plugins.primertrim.tools.importer.GenericPrimerCreatorStrategy;
import com.zalvevio.plugins.primertrim.tools.importer.PrimerCreatorStrategy;
import com.zalvevio.plugins.primertrim.tools.importer.PrimerImporterFacade;
import com.zalvevio.plugins.primertrim.tools.importer.QiagenPrimerCreatorStrategy;

import java.io.File;
import java.io.IOException;

/**
 * Runs with exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class PrimerImportAlgo extends Algo implements NoInputAlgo {
    public final static double VERSION = 0.1;
    public final static String CLASS_KEY = "primer_pair_import";
	public static long algoVersionUID = 2388973L;

	public PrimerImportAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public String getName() {
		return "Primer Pair Import";
	}
	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}
	@Override
	public double getVersion() {
		return VERSION;
	}
	@Override
	protected AlgoParametersInterpreter getInterpreter(
			AlgoParameters parameters) {
		return new PrimerImportParameters(parameters);
	}
	@Override
	public void calculate(OutputHandler handler,
			CallableExecutor objectModificationExecutor) throws AlgoException,
			InterruptedException {
		// The strategy is resolved before the file or reference is read, so an unsupported format
		// fails first.
		PrimerCreatorStrategy strategy = getPrimerStrategy();
	    File primerFile = getPrimerFile();
		SymbolTrack reference = getReference();
		FeatureTrack track;
		try {
			track = PrimerImporterFacade.importPrimerFile(primerFile, reference.getGenome(), strategy);
		} catch (IOException e) {
			// I/O failures while importing are rethrown as AlgoException.
			throw new AlgoException(e);
		}
		// History is attached before the track is posted, so the output carries the parameters
		// used.
		addHistoryTo(track);
		handler.postOutputObjects(track, this);
	}
	/**
	 * Builds an entry referring to this algorithm and adds every parameter value to it; the
	 * addition is wrapped in an undo-and-event block so it forms a single step.
	 */
	private void addHistoryTo(ClcObject track) {
		HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(track, this);
		new PrimerImportParameters(getParameters()).enrichHistoryEntryWithAllParameters(he, getApplicationContext());
		track.startUndoAndEventBlock("Adding history");
		track.addHistory(he);
		track.endUndoAndEventBlock();
	}
	private File getPrimerFile() {
		return new PrimerImportParameters(getParameters()).primerFile.getFile();
	}
	private SymbolTrack getReference() {
		// The cast relies on referenceKey allowing only SymbolTrack objects.
		return (SymbolTrack)new PrimerImportParameters(getParameters()).referenceKey.getClcObject(getApplicationContext());
	}
	/**
	 * GENERIC_FORMAT and QIAGEN_FORMAT each map to their own strategy; any other value, including
	 * null, throws UnsupportedOperationException.
	 */
	private PrimerCreatorStrategy getPrimerStrategy() {
		PrimerFormat primerFormat = (PrimerFormat) new PrimerImportParameters(
				getParameters()).primerFormatKey.get();
		if (primerFormat == PrimerFormat.GENERIC_FORMAT) {
			return new GenericPrimerCreatorStrategy();
		} else if (primerFormat == PrimerFormat.QIAGEN_FORMAT) {
			return new QiagenPrimerCreatorStrategy();
		} else {
			throw new UnsupportedOperationException("The Primer Format in parameters not supported");
		}
	}

}
