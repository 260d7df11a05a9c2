/*
 * Parameters for importing molecules from 1D/2D files (SMILES, Mol2, MDL Mol), which also select
 * how 3D structures are produced. Besides the inherited import keys it adds the file, the
 * generator type, hidden executable locations for Balloon and OpenBabel, a molecule name prefix,
 * the number of conformations per molecule and a thread count, all appended to the shared
 * container. History recording is overridden so the OpenBabel location is never written to a
 * history entry. The generator and location keys sit in the HIDDEN group, so only the prefix and
 * conformation choice appear in this class's visible group.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import static com.zalvevio.api.base.algorithm.parameter.ParameterGroup.HIDDEN;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newEnumKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newFileKey;
import static com.zalvevio.api.base.algorithm.parameter.keys.Keys.newStringKey;
import static com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters.newAvailableThreadsKey;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;

/** Parameters for importing molecules from 1D/2D files */
public class ImportMoleculesFrom1d2dParameters extends AbstractImportParameters {
    public static final String ID = "import_molecules_from_1d2d_parameters";
    private static final boolean IS_OPENBABEL_SUPPORTED = false;
    /**
     * Hides the inherited topGroup, so moleculeNamePrefix and conformationsReturned go into a
     * group titled "ImportMoleculesFrom1d2dParameters", while the inherited subset and skip keys
     * stay in the "ImportParameters" group.
     */
    private final ParameterGroup topGroup = ParameterGroup.topLevel("ImportMoleculesFrom1d2dParameters", "Parameters");

    /**
     * Unlike the 3D imports, the filter accepts smi instead of pdb and ent; exactly one file is
     * required.
     */
    public final FileKey file = newFileKey(this, "file").labelled("File")
            .describedAs("File to import").withMultiplicity(1, 1)
            .filter(new ClcFileFilter(new String[] {"smi", "mol2", "sdf", "mol"},
                    "SMILES (.smi), Mol2 (.mol2), MDL Mol file (.mol/.sdf)")).done();

    /**
     * Empty by default and placed in HIDDEN, so it is set through the option key rather than shown
     * with the visible parameters.
     */
    public final StringKey openBabelLocation =
            newStringKey(this, "openBabelLocation")
                    .withOptionKey("openbabel-location")
                    .labelled("OpenBabel location")
                    .describedAs("Location of OpenBabel executable")
                    .defaultsTo("").inGroup(HIDDEN)
                    .done();

    public final StringKey balloonLocation =
            newStringKey(this, "balloonLocation")
                    .withOptionKey("balloon-location")
                    .labelled("Balloon location")
                    .describedAs("Location of Balloon executable")
                    .defaultsTo("").inGroup(HIDDEN)
                    .done();

    /**
     * Display name and description come from the constructor; toString returns the display name,
     * so lists that rely on toString show "Balloon" or "OpenBabel" rather than the constant name.
     */
    public enum GeneratorType implements Named, Described {
        BALLOON("Balloon", "Use Balloon if multiple conformations should be created."),
        OPENBABEL("OpenBabel", "OpenBabel structure generator.");

        private final String name;
        private final String description;

        GeneratorType(String name, String description) {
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
     * Hidden like the location keys, so unless the option key 3dgen is given the default BALLOON
     * stays in effect.
     */
    public final EnumKey<GeneratorType> structureGeneratorType =
            newEnumKey(this, "structureGeneratorType", GeneratorType.class)
                    .labelled("3D Structure Generator")
                    .describedAs("3D structure generator used")
                    .withOptionKey("3dgen")
                    .defaultsTo(GeneratorType.BALLOON).inGroup(HIDDEN)
                    .done();

    /**
     * Used only when the file gives no name for a molecule; defaults to "Compound".
     */
    public final StringKey moleculeNamePrefix = newStringKey(this, "moleculeNamePrefix")
            .withOptionKey("moleculename-prefix")
            .labelled("Molecule name (prefix)")
            .describedAs("Prefix molecule name used if no name is provided in file")
            .defaultsTo("Compound").inGroup(topGroup)
            .done();

    /**
     * As with GeneratorType, toString yields the long display name, such as "Generate one
     * conformation per molecule" for SINGLE.
     */
    public enum ConformationsReturned implements Named, Described {
        SINGLE("Generate one conformation per molecule", "Use to return best found 'low-energy' conformation."),
        MULTIPLE("Generate an ensemble of low-energy conformations", "Use to explore different conformations.");

        private final String name;
        private final String description;

        ConformationsReturned(String name, String description) {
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

    public final EnumKey<ConformationsReturned> conformationsReturned =
            newEnumKey(this, "conformationsReturned", ConformationsReturned.class)
            .labelled("Conformations returned")
                    .describedAs("Conformations returned for each molecule")
                    .withOptionKey("conformations-returned")
                    .defaultsTo(ConformationsReturned.SINGLE)
            .inGroup(topGroup)
            .done();

    /**
     * Built by the shared thread-count helper in AvailableThreadsParameters rather than by a
     * builder chain here.
     */
    public final IntegerKey keyThreads = newAvailableThreadsKey(this);

    public ImportMoleculesFrom1d2dParameters(AlgoParameters parameters) {
        super(parameters);
        // Appended after the four inherited keys, so the container lists those first and then
        // these seven in this order.
        keys.addKeys(file,
                structureGeneratorType,
                balloonLocation,
                openBabelLocation,
                moleculeNamePrefix,
                conformationsReturned,
                keyThreads);
    }

    public String getClassKey() {
        return ID;

    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /** Remove openbabel-location from history */
    @Override
    public void enrichHistoryEntry(HistoryEntry entry) {

        // The test uses the key name "openBabelLocation", not its option key "openbabel-location";
        // ignoring case means any casing of that name is skipped, while every other key, inherited
        // ones included, is recorded one by one.
        for (Key<?> k: keys.getKeys()) {
            if (!k.getKey().equalsIgnoreCase("openBabelLocation")) {
                k.enrichHistoryEntry(entry);
            }
        }
    }
}
