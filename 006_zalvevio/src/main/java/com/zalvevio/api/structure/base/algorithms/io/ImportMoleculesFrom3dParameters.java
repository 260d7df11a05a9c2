/*
 * Parameters for importing molecules from 3D files (PDB, Mol2, MDL Mol). Along with the inherited
 * import keys it adds one required file and a choice of output, either a molecule project or a
 * molecule table. Both keys are appended to the shared container after the base keys, so the
 * inherited methods list, reset and record all six. This class declares no topGroup of its own, so
 * outputType shares the "ImportParameters" group with the subset and skip keys.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newEnumKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newFileKey;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/** Parameters for importing molecules from 3D files */
public class ImportMoleculesFrom3dParameters extends AbstractImportParameters {
    public static final String ID = "import_molecules_from_3d_parameters";

    public final FileKey file = newFileKey(this, "file")
            .labelled("File")
            .describedAs("File to import")
            .withMultiplicity(1, 1)
            .filter(new ClcFileFilter(new String[]{"pdb", "ent", "mol2", "sdf", "mol"},
                    "PDB (.pdb/.ent), Mol2 (.mol2), MDL Mol file (.mol/.sdf)"))
            .done();

    /**
     * toString returns the display name, so MoleculeProject shows as "Molecule Project"; the
     * descriptions suggest a table for more than about 1000 ligands.
     */
    public enum OutputType implements Named, Described {

        MoleculeProject("Molecule Project", "For importing macro molecules (proteins, DNA, RNA) and a small set of ligands."),
        MoleculeTable("Molecule Table", "Use 'MoleculeTable' when importing large number of ligands (e.g. > 1000).");

        private final String name;
        private final String description;

        OutputType(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Defaults to MoleculeProject and can be set through the option key outputtype.
     */
    public final EnumKey<OutputType> outputType =
            newEnumKey(this, "outputType", OutputType.class)
                    .labelled("Output")
                    .describedAs("Output as either a Molecule Project or a Molecule Table")
                    .withOptionKey("outputtype")
                    .defaultsTo(OutputType.MoleculeProject).inGroup(topGroup)
                    .done();

    public ImportMoleculesFrom3dParameters(AlgoParameters parameters) {
        super(parameters);
        // Added in this order after the inherited keys, so the container lists file and then
        // outputType at the end.
        keys.addKeys(file, outputType);
    }

    public String getClassKey() {
        return ID;
    }

}
