/*
 * Imports molecules from one user-chosen file into either a new Project or a large molecule table,
 * and posts that object as the algorithm's output. calculate reads the parameters, picks the
 * output container, and chooses an importer from the file's extension. It then configures the
 * importer's limits, issue skipping and progress activity, and reads the file into the container.
 * Finally it counts what arrived, builds a description and history entry, and stamps name,
 * description and history on the container. Any failure before the import ends (unsupported
 * extension or IOException) posts a message and returns without output.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dParameters;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dParameters.OutputType;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.ImportTarget;
import com.zalvevio.api.structure.base.io.Importer;
import com.zalvevio.api.structure.base.io.Mol2Importer;
import com.zalvevio.api.structure.base.io.SdfImporter;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Algorithm for importing molecules from a file.
 * 
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportMoleculesFrom3dAlgo extends Algo implements NoInputAlgo
{

    // Class fields
    // ----------------------------------------------------------------------
    public static long algoVersionUID = 193591254344152L;
    /**
     * Cap passed to the importer only when the output is a Project, so a project never holds more
     * than this many imported molecules.
     */
    private static final int MAX_MOLECULES_TO_IMPORT = 200;

    // Constructor and factory methods
    // ----------------------------------------------------------------------
    public ImportMoleculesFrom3dAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
    }

    // Implementation of Algo
    // ----------------------------------------------------------------------
    @Override
    public String getName() {
        return "Import Molecules with 3D Coordinates";
    }

    @Override
    public String getClassKey() {
        return "import_molecules_from_3d";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException,
            InterruptedException {
        setCurrentActivity("Importing molecules from file");

        // Build objects
        // ---------------------------------------------------------------------------------------------
        final ImportMoleculesFrom3dParameters params = new ImportMoleculesFrom3dParameters(getParameters());
        final File file = params.file.getFile();
        String name = file.getName();
        // The object name is everything before the first dot, e.g. "ligands.v2.sdf" gives
        // "ligands"; a name without a dot is kept whole.
        if (name.indexOf('.') >= 0)
            name = name.substring(0, name.indexOf('.'));

        // Both container types act as ImportTarget for the importer and are later cast to
        // ClcObject, so either choice goes through the same import and labelling path.
        ImportTarget target;
        OutputType output = params.outputType.get();
        if (output == OutputType.MoleculeProject) {
            target = new Project();
        } else {
            target = LargeMoleculeTable.create("", DataHeader.EMPTY_HEADER);
        }
        Importer importer = null;

        // The subset range is read for every file, but only the Mol2 and SDF/Mol branches below
        // pass it to their importer; PDB input ignores it.
        boolean useSubsetSelection = params.useSubsetSelection.get();
        int selectionFrom = params.selectionFrom.get();
        int selectionTo = params.selectionTo.get();

        // The extension test below works on the lowercased name's ending without a dot, so
        // "1ABC.PDB" and "x.ent" both take the PDB branch; each branch sets the importer, the type
        // label used in the description and the history text.
        String history = "";
        String fileType = "";

        // Do actual import
        // ---------------------------------------------------------------------------------------------
        if (file.getName().toLowerCase().endsWith("pdb") || file.getName().toLowerCase().endsWith("ent")) {
            importer = new PdbImporter(target);
            fileType = "PDB";
            history = "Imported PDB file: " + name;
        } else if (file.getName().toLowerCase().endsWith("mol2")) {
            importer = new Mol2Importer(target);
            if (useSubsetSelection)
                ((Mol2Importer)importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
            fileType = "Mol2";
            history = "Imported Mol2 file: " + name;
        } else if (file.getName().toLowerCase().endsWith("sdf") || file.getName().toLowerCase().endsWith("mol")) {
            importer = new SdfImporter(target);
            if (useSubsetSelection)
                ((SdfImporter)importer).setSubsetSelectionIndices(selectionFrom, selectionTo);
            fileType = "SDF/Mol";
            history = "Imported SDF/Mol file: " + name;
        } else {
            // No importer was created, so returning here is needed; the code below calls the
            // importer without a null check.
            handler.postMessage("Cannot import molecules from file: " + file.getName() + " (file extension not supported)", this);
            return;
        }
        
        //impose import limit if the target is a project
        if(output == OutputType.MoleculeProject){
            importer.setMaxMoleculesToImport(MAX_MOLECULES_TO_IMPORT);
        }
        
        boolean skipMoleculesWithIssues = params.skipMoleculesWithIssues.get();
        importer.setSkipMoleculesWithIssues(skipMoleculesWithIssues);
        // Sharing this algorithm's activity lets the importer report progress and see cancellation
        // through the same object.
        importer.setActivity(getActivity());
        
        try {
            // The importer fills the target chosen above in place; the target is read afterwards,
            // not a return value.
            importer.readFromFile(file);
        } catch (final IOException e) {
            handler.postMessage("Error importing molecules from file: " + e.getMessage(), this);
            return;
        }

        // Make up description message
        // ---------------------------------------------------------------------------------------------
        int moleculesImported = 0;
        // Counting depends on the container type; a target of neither type would leave the count
        // at 0.
        if(target instanceof Project){
            Project p = (Project)target;
            moleculesImported = p.getMolecules().size();
        } else if(target instanceof MoleculeTable){
            MoleculeTable mt = (MoleculeTable)target;
            moleculesImported = mt.getMoleculeCount();
        }
        // With 5 molecules and an SDF file this yields "Imported 5 structures from SDF/Mol", using
        // TextUtils.pluralize to resolve the "(s)".
        String description = TextUtils.pluralize("Imported %s structure(s) from ", moleculesImported) + fileType;
        
        int skippedMolecules = importer.getSkippedMoleculesWithIssuesCount();
        if(skippedMolecules > 0){
            // Singular and plural wording are written out separately, e.g. 3 skipped gives " (3
            // molecules raising import or preparation issues were ignored)".
            if (skippedMolecules == 1) {
                description += " (1 molecule raising import or preparation issues was ignored)";
            } else {
                description += " (" + skippedMolecules + " molecules raising import or preparation issues were ignored)";
            }
        }

        handler.postStatus(description, this);

        // Set up output object
        // ---------------------------------------------------------------------------------------------
        final HistoryEntry historyEntry = new HistoryEntry(history, getApplicationContext());
        params.enrichHistoryEntry(historyEntry);
        if (importer instanceof PdbImporter) {
            // For PDB input the history comment is the description, a blank line, then the PDB
            // importer's own comment; other formats store the description alone.
            historyEntry.setComment(description + System.lineSeparator() + System.lineSeparator() + ((PdbImporter)importer).getHistoryEntryComment());
        } else {
            historyEntry.setComment(description);
        }
        // Name, description and history are set together between startNoUndoBlock and
        // endNoUndoBlock, so the calls are grouped as one unit on the new object.
        ClcObject o = (ClcObject)target;
        o.startNoUndoBlock();
        o.setName(name);
        o.setDescription(description);
        o.addHistory(historyEntry);
        o.endNoUndoBlock();

        // Exactly one object, the filled container, is posted as output.
        handler.postOutputObjects(Collections.<ClcObject> singletonList(o), this);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // The base parameter object is wrapped by the typed parameter class, which writes this
        // algorithm's default values into it before it is returned.
        AlgoParameters result = super.createNewDefaultParameterObject();
        new ImportMoleculesFrom3dParameters(result).setToDefault();
        return result;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        // Parameters are always interpreted through the same typed wrapper that calculate uses.
        return new ImportMoleculesFrom3dParameters(parameters);
    }

}
