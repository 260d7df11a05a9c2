/*
 * Generates structures for one input file into a fresh Project named by the caller. call checks
 * for stop, reads the conformation, skip and generator-type settings, and maps the generator type
 * onto StructureGenerator's enum, using NONE for any other value. It then creates a generator for
 * the given location and runs it on the file with the configured file name and line number,
 * returning project, warnings and skip count as a GenerateStructuresResult. The file is deleted in
 * a finally block on every path, so callers must not use it after the task runs.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters;
import com.zalvevio.api.structure.base.datatypes.Project;

import java.io.File;
import java.util.concurrent.Callable;

public class GenerateStructuresTask implements Callable<GenerateStructuresResult> {

    private final String name;
    private final String location;
    private final File file;
    private final Activity activity;
    private final ImportMoleculesFrom1d2dParameters parameters;
    private final int lineNumber;

    public GenerateStructuresTask(String name, String location, File file, Activity activity, ImportMoleculesFrom1d2dParameters parameters, int lineNumber) {
        this.name = name;
        this.location = location;
        this.file = file;
        this.activity = activity;
        this.parameters = parameters;
        this.lineNumber = lineNumber;
    }


    @Override
    public GenerateStructuresResult call() throws InterruptedException, AlgoException {
        StructureGenerator sg = null;

        try {
            // This sits inside the try, so a stop request still reaches the finally block and
            // deletes the file.
            activity.checkStop();

            ImportMoleculesFrom1d2dParameters.ConformationsReturned conformationsReturned = (ImportMoleculesFrom1d2dParameters.ConformationsReturned) parameters.conformationsReturned.get();
            boolean skipMoleculesWithIssues = (Boolean) parameters.skipMoleculesWithIssues.get();
            ImportMoleculesFrom1d2dParameters.GeneratorType type = (ImportMoleculesFrom1d2dParameters.GeneratorType) parameters.structureGeneratorType.get();
            StructureGenerator.StructureGeneratorType generator = StructureGenerator.StructureGeneratorType.NONE;
            if (type == ImportMoleculesFrom1d2dParameters.GeneratorType.BALLOON) {
                generator = StructureGenerator.StructureGeneratorType.BALLOON;
            } else if (type == ImportMoleculesFrom1d2dParameters.GeneratorType.OPENBABEL) {
                generator = StructureGenerator.StructureGeneratorType.OPENBABEL;
            }

            Project project = new Project();
            project.setName(name);

            sg = StructureGenerator.create(location, generator, project, conformationsReturned, skipMoleculesWithIssues);

            // When the generator cannot be created, the result carries the empty project, a
            // warning naming the generator type and a skip count of 0.
            if (sg == null) {
                String warning = "Error generating structures: could not execute generator: " + generator;
                return new GenerateStructuresResult(project, warning, 0);
            }

            boolean success = sg.generateFromFile(file, ((ClcUrlBean) parameters.file.get()).getName(), lineNumber);

            String warnings = "";
            // && binds tighter than ||. Warnings are taken when generation failed, or when it
            // succeeded with no molecules while skipping is off. Success with no molecules and
            // skipping on gives an empty warning.
            if (!success || project.getMolecules().isEmpty() && !skipMoleculesWithIssues) {
                warnings = sg.getWarningMessage();
            }

            // Reached only when the generator was created; the null-generator path returns without
            // setting progress.
            activity.setProgress(1.0);
            return new GenerateStructuresResult(project, warnings, sg.getSkippedMoleculesWithIssuesCount());

        } finally {
            // The boolean result of delete is ignored, so a failed deletion goes unreported.
            file.delete();
        }
    }
}
