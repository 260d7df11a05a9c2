/*
 * Export plugin that writes structure projects as PDB text. canExport accepts only project types.
 * doExport checks each project against chain and atom limits, writes those within both through a
 * PdbExporter onto the shared output stream, and collects a message for each project it skips.
 * getWarnings exposes the messages from the latest export, and doExport returns false whenever any
 * project was skipped.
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
     * Limits checked before export; a project over either one is skipped with a warning.
     */
    private static final int MAX_CHAINS = 62;
    private static final int MAX_ATOMS = 99999;

    private List<String> warnings = new ArrayList<String>();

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

    public String getDescription() {
        return "Export molecules in PDB format";
    }

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // An empty type array is rejected; every remaining type must be Project or a subtype of
        // it.
        if (Null.isEmpty(objectTypes)) {
            return false;
        }

        for (Class<?> c : objectTypes) {
            if (!Project.class.isAssignableFrom(c)) {
                return false;
            }
        }
        return true;
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"pdb", "ent"}, "Protein Data Bank (.pdb/.ent)");
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> file2ClcObjectId, Activity activity) throws IOException, PersistenceException, InterruptedException {
        // Warnings are per call, so messages from a previous export are dropped.
        warnings.clear();

        double cnt = 0;
        for (ClcObject t : objects) {
            ++cnt;
            // The cast relies on every object being a Project, the only type canExport accepts.
            ExportTarget target = (ExportTarget) t;
            Project project = (Project) target;

            // The chain limit is checked first, so a project over both limits gets only the chain
            // message.
            Optional<String> tooManyChainsWarning = tooManyChainsToExportWarning(project);
            if (tooManyChainsWarning.isPresent()) {
                warnings.add(tooManyChainsWarning.get());
                continue;
            }

            Optional<String> tooManyAtomsWarning = tooManyAtomsToExportWarning(project);
            if (tooManyAtomsWarning.isPresent()) {
                warnings.add(tooManyAtomsWarning.get());
                continue;
            }

            Exporter exporter = new PdbExporter(target);
            exporter.setActivity(activity);
            exporter.writeToStream(out);
            // Example: with 4 objects, progress is 0.5 after the second; a skipped object reaches
            // neither this update nor the stop check.
            activity.setProgress(cnt / objects.length);
            activity.checkStop();
        }
        out.close();

        return warnings.isEmpty();
    }

    public static Optional<String> tooManyChainsToExportWarning(Project project) {
        // Protein and nucleic acid chains share one limit: 40 plus 23 makes 63 and is rejected,
        // while 62 passes.
        int chainCount = project.getProteinChainCount() + project.getNucleicAcidChainCount();
        if (chainCount > MAX_CHAINS) {
            return Optional.of(String.format("Exporting more than %s protein or nucleic acid chains is not supported. Please remove some chains from '%s' before exporting.",
                    MAX_CHAINS,
                    project.getName()));
        }
        return Optional.empty();
    }

    public static Optional<String> tooManyAtomsToExportWarning(Project project) {
        // Atoms are summed over every molecule in the project, whatever its kind.
        int totalAtoms = project.getMolecules().stream().mapToInt(m -> m.getAtoms().size()).sum();
        if (totalAtoms > MAX_ATOMS) {
            return Optional.of(String.format("Found %s atoms in '%s'. Exporting more than %s atoms is not supported. Please lower total number of atoms by removing some molecules before exporting.",
                    totalAtoms,
                    project.getName(),
                    MAX_ATOMS));
        }
        return Optional.empty();
    }

    @Override
    public List<String> getWarnings() {
        // Read-only view of the live list, so it also reflects the clearing done by the next
        // doExport.
        return Collections.unmodifiableList(warnings);
    }
}
