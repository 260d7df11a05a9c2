/*
 * Parameters for adding molecules from one file to a molecule project: the shared import keys plus
 * a single required file key, with the file chooser limited to PDB, Mol2 and MDL Mol extensions.
 * The class key is the fixed ID.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newFileKey;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.io.ClcFileFilter;

/** Parameters for adding molecules from a file to a molecule project */
public class AddMoleculesToProjectParameters extends AbstractImportParameters {
    public static final String ID = "AddMoleculesToProjectParameters";

    /**
     * withMultiplicity(1, 1) requires exactly one file; the filter offers the extensions pdb, ent,
     * mol2, sdf and mol under one description.
     */
    public final FileKey file = newFileKey(this, "file").labelled("File")
            .describedAs("File to import").withMultiplicity(1, 1)
            .filter(new ClcFileFilter(new String[] {"pdb", "ent", "mol2", "sdf", "mol"},
                    "PDB (.pdb/.ent), Mol2 (.mol2), MDL Mol file (.mol/.sdf)")).done();

    public AddMoleculesToProjectParameters(AlgoParameters parameters) {
        super(parameters);
        // Appended after the inherited keys, so file comes last in the container.
        keys.addKeys(file);
    }

    public String getClassKey() {
        return ID;
    }
}
