/*
 * Exports Project objects as PDB by handing each one to PdbExporter, all writing into the same
 * stream. Before writing, each project is checked against a chain limit and then an atom limit. A
 * project that breaks a limit is skipped and a warning is recorded instead. The export reports
 * success only when no warning was recorded, and the warnings stay readable afterwards through
 * getWarnings.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.pdb.PdbExporter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PdbExportPlugin extends ExportPlugin implements WarningAble {

    public static final String PLUGIN_GROUP = "free";
    private static final String ID = "pdb_export";
    /**
     * The combined limit on protein and nucleic acid chains per project, and the limit on atoms
     * summed over all molecules.
     */
    private static final int MAX_CHAINS = 62;
    private static final int MAX_ATOMS = 99_999;
    private List<String> warnings = new ArrayList<>();

    @Override
    public String getName() {
        return "PDB";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getDescription() {
        return "Export molecules in PDB format";
    }

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // Fails on a null or empty array. Otherwise every type must be Project or one of its
        // subclasses.
        if (Null.isEmpty(objectTypes)) return false;
        for (Class<?> objectType : objectTypes) {
            if (!Project.class.isAssignableFrom(objectType)) return false;
        }
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"pdb", "ent"}, "Protein Data Bank (.pdb/.ent)");
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties,
            Activity activity) throws IOException, PersistenceException, InterruptedException {
        // Clear warnings left from earlier calls
        warnings.clear();
        // Counts objects as a double so the progress fraction is not truncated: after the second
        // of three objects it is 2/3, about 0.667.
        double i = 0f;
        for (ClcObject o : objects) {
            i++;
            ExportTarget target = (ExportTarget) o;
            Project project = (Project) target;
            // Only one warning per project: the atom limit is checked only when the chain limit
            // passes.
            Optional<String> tooManyChainsToExportWarning = tooManyChainsToExportWarning(project);
            if (tooManyChainsToExportWarning.isPresent()) {
                warnings.add(tooManyChainsToExportWarning.get());
            } else {
                Optional<String> tooManyAtomsToExportWarning = tooManyAtomsToExportWarning(project);
                if (tooManyAtomsToExportWarning.isPresent()) {
                    warnings.add(tooManyAtomsToExportWarning.get());
                } else {
                    PdbExporter exporter = new PdbExporter(target);
                    exporter.setActivity(activity);
                    // Each exporter writes into the same stream, so accepted projects follow one
                    // another in the output.
                    exporter.writeToStream(stream);
                    // Progress and the stop check run only for exported objects, so a skipped
                    // project leaves progress unchanged.
                    activity.setProgress(i / objects.length);
                    activity.checkStop();
                }
            }
        }
        // The stream is closed after all objects, whether or not any project was skipped.
        stream.close();
        // If no warnings, then export was successful
        return warnings.isEmpty();
    }

    public static Optional<String> tooManyChainsToExportWarning(Project project) {
        // With 40 protein chains and 23 nucleic acid chains the total is 63, which is above the
        // limit and gives a warning. A total of exactly 62 passes.
        int numberOfChains = project.getProteinChainCount() + project.getNucleicAcidChainCount();
        return numberOfChains > MAX_CHAINS ?
                Optional.of(String.format("Exporting more than %s protein or nucleic acid chains is not supported. "
                                + "Please remove some chains from '%s' before exporting.",
                                MAX_CHAINS, project.getName())) :
                Optional.empty();
    }

    public static Optional<String> tooManyAtomsToExportWarning(Project project) {
        // Counts atoms over all molecules of the project. A total of 100,000 gives a warning,
        // while 99,999 passes.
        int totalNumberOfAtoms = project.getMolecules().stream().mapToInt(m -> m.getAtoms().size()).sum();
        return totalNumberOfAtoms > MAX_ATOMS ?
                Optional.of(String.format("Found %s atoms in '%s'. "
                                + "Exporting more than %s atoms is not supported. "
                                + "Please lower total number of atoms by removing some molecules before exporting.",
                                totalNumberOfAtoms, project.getName(), MAX_ATOMS)) :
                Optional.empty();
    }

    @Override
    public List<String> getWarnings() {
        // A read-only view of the live list, so its contents change when the next doExport clears
        // and refills it.
        return Collections.unmodifiableList(warnings);
    }

}
