/*
 * Generates 3D structures for one imported file as a Callable that can run as its own task. call
 * maps the generator choice from the parameters onto ExternalStructureGenerator and creates a
 * generator that writes into a fresh, named Project. It imports the temporary file, passing
 * maxAttempts, and packs the project, an error text and the skipped-molecule count into an
 * ImportResult. The temporary file is deleted however call ends.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters;
import com.zalvevio.api.structure.base.datatypes.Project;

import java.io.File;
import java.util.concurrent.Callable;

public class StructureGeneratorTask implements Callable<ImportResult> {
	private final String projectName;
	private final String inputPath;
	private final File tempFile;
	private final Activity activity;
	private final ImportMoleculesFrom1d2dParameters params;
	private final int maxAttempts;

	public StructureGeneratorTask(String projectName, String inputPath, File tempFile, Activity activity, ImportMoleculesFrom1d2dParameters params, int maxAttempts) {
		this.projectName = projectName;
		this.inputPath = inputPath;
		this.tempFile = tempFile;
		this.activity = activity;
		this.params = params;
		this.maxAttempts = maxAttempts;
	}

	@Override
	public ImportResult call() throws InterruptedException, AlgoException {
        try {
			// A pending stop request is honoured before any work starts.
			activity.checkStop();

			ImportMoleculesFrom1d2dParameters.ConformationsReturned conformers = params.conformationsReturned.get();
			boolean brokenMolsIncluded = params.skipMoleculesWithIssues.get();
			ImportMoleculesFrom1d2dParameters.GeneratorType genTypeParam = params.structureGeneratorType.get();
			// Any generator choice other than the two matched below stays NONE.
			ExternalStructureGenerator.GeneratorType gentType = ExternalStructureGenerator.GeneratorType.NONE;
			if (genTypeParam == ImportMoleculesFrom1d2dParameters.GeneratorType.BALLOON) {
				gentType = ExternalStructureGenerator.GeneratorType.BALLOON;
			} else if (genTypeParam == ImportMoleculesFrom1d2dParameters.GeneratorType.OPENBABEL) {
				gentType = ExternalStructureGenerator.GeneratorType.OPENBABEL;
			}
			Project prj = new Project();
			prj.setName(projectName);
			ExternalStructureGenerator gen = ExternalStructureGenerator.create(
					inputPath, gentType, prj, conformers, brokenMolsIncluded);
			// When no generator can be created, the result carries the empty project, an error
			// label and a count of zero instead of an exception.
			if (gen == null) {
				String errorMessage = "Error generating structures: could not execute generator: " + gentType;
				return new ImportResult(prj, errorMessage, 0);
			}
			ClcUrlBean file = params.file.get();
			// The temporary file is what gets imported; the name from the file parameter is passed
			// alongside it.
			boolean success = gen.importFile(tempFile, file.getName(), maxAttempts);
			String info = "";
			// The label stays empty on success; it takes the generator's error message when import
			// failed, or when no molecule was produced and brokenMolsIncluded is false.
			if (!success || (prj.getMolecules().isEmpty() && !brokenMolsIncluded)) {
				info = gen.getErrorMessage();
			}
			activity.setProgress(1);
			return new ImportResult(prj, info, gen.getSkippedMoleculesCount());
		} finally {
			// This runs on every exit, including the early return and exceptions, so the temporary
			// file is deleted however the task ends.
			tempFile.delete();
		}

	}

}
