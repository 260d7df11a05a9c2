/*
 * Reads molecules from one file with 3D coordinates into either a new Project or a new large
 * molecule table, depending on the output-type parameter. calculate reads the parameters and
 * builds the empty target. It picks a reader from the file-name ending and configures it: subset
 * range for Mol2 and SDF/Mol, a 200-molecule cap for projects, skipping of problem molecules and a
 * shared activity. It then reads the file and counts what arrived in the target. Finally it posts
 * a status line, names the object after the file stem, attaches a history entry and posts the
 * object as the only output. An unsupported ending or an IOException posts a message and returns
 * without posting any object.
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
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom3dParameters;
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
 * An algorithm for importing molecules from files containing 3d coordinates (e.g. PDB, SDF, Mol or Mol2 data).
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class Import3dMoleculesAlgo extends Algo implements NoInputAlgo {

    public static long algorithmId = 193591254344152L;

    public Import3dMoleculesAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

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

    /**
     * Every early return happens before postOutputObjects, so an unsupported ending or a read
     * error leaves the caller with a message and no object.
     */
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        
        // Retrieve user parameters:
        setCurrentActivity("Importing molecules from file");
        final ImportMoleculesFrom3dParameters parameters = new ImportMoleculesFrom3dParameters(getParameters());
        final File importFile = parameters.file.getFile();
        
        // Keep a reference to the original file name for later:
        String fileName = importFile.getName();
        // Keeps only the part before the first dot, so "1abc.model.pdb" becomes "1abc". A name
        // with no dot is kept whole. This stem becomes the object's name and the end of the
        // history title.
        if (fileName.indexOf('.') >= 0) {
            fileName = fileName.substring(0, fileName.indexOf('.'));
        }

        // The output object is a Project or a molecule table, depending on the chosen output type:
        final ImportMoleculesFrom3dParameters.OutputType outputType = (ImportMoleculesFrom3dParameters.OutputType)parameters.outputType.get();
        final AbstractClcObject item;
        if (outputType == ImportMoleculesFrom3dParameters.OutputType.MoleculeProject) {
            item = new Project();
        }
        else {
            // Both targets are later cast to ImportTarget and ClcObject, so each output type must
            // implement both.
            item = LargeMoleculeTable.create("", DataHeader.EMPTY_HEADER);
        }

        // Prepare for the import proper:
        Importer importer = null;
        // These unboxing casts throw NullPointerException if a parameter holds null. The range is
        // read even when subset selection is off, and it is only passed on for Mol2 and SDF/Mol.
        boolean useSubsetSelection = (Boolean)parameters.useSubsetSelection.get();
        int selectionStart = (Integer)parameters.selectionFrom.get();
        int selectionEnd = (Integer)parameters.selectionTo.get();

        // These stay empty only when no format matched, and that path returns before they are
        // used.
        String formatName = "";
        String objectName = "";
        String objectDescription = "";

        // Endings are compared case-insensitively on the whole file name, without requiring a dot.
        // "X.PDB" and "x.ent" go to the PDB reader, "a.mol2" goes to Mol2, and "a.sdf" or "a.mol"
        // goes to the SDF reader.
        try {

            // Get the correct importer based on the file type:
            if (importFile.getName().toLowerCase().endsWith("pdb") || importFile.getName().toLowerCase().endsWith("ent")) {
                importer = new PdbImporter((ImportTarget) item);
                formatName = "PDB";
                objectName = "Imported PDB file: " + fileName;
            } else if (importFile.getName().toLowerCase().endsWith("mol2")) {
                importer = new Mol2Importer((ImportTarget) item);
                if (useSubsetSelection) {
                    ((Mol2Importer) importer).setSubsetSelectionIndices(selectionStart, selectionEnd);
                }
                formatName = "Mol2";
                objectName = "Imported Mol2 file: " + fileName;
            } else if (importFile.getName().toLowerCase().endsWith("sdf") || importFile.getName().toLowerCase().endsWith("mol")) {
                importer = new SdfImporter((ImportTarget) item);
                if (useSubsetSelection) {
                    ((SdfImporter) importer).setSubsetSelectionIndices(selectionStart, selectionEnd);
                }
                formatName = "SDF/Mol";
                objectName = "Imported SDF/Mol file: " + fileName;
            } else {
                // Any other ending returns here, before any file content is read.
                outputHandler.postMessage("Cannot import molecules from file: " + importFile.getName() + " (file extension not supported)", this);
                return;
            }

            // For molecule project outputs the import is restricted to 200 molecules:
            if (outputType == ImportMoleculesFrom3dParameters.OutputType.MoleculeProject) {
                // Only projects are capped, at 200 molecules. Tables get no cap from this method.
                importer.setMaxMoleculesToImport(200);
            }
            importer.setSkipMoleculesWithIssues((Boolean) parameters.skipMoleculesWithIssues.get());
            // The importer is given this algorithm's activity, so the activity text set at the
            // start applies while it reads.
            importer.setActivity(this.getActivity());
            
            // Read the molecules from the file:
            importer.readFromFile(importFile);

        } catch (IOException ex) {
            // Only IOException is caught. The partly filled item is dropped and no status or
            // history is written.
            outputHandler.postMessage("Error importing molecules from file: " + ex.getMessage(), this);
            return;
        }

        // Create status message to show to user:
        int nrOfImportedMolecules = 0;
        // The count comes from the filled item, not from the importer. The table branch counts
        // only if the created table is a MoleculeTable; otherwise the count stays 0.
        if (item instanceof Project) {
            nrOfImportedMolecules = ((Project) item).getMolecules().size();
        }
        else if (item instanceof MoleculeTable) {
            nrOfImportedMolecules = ((MoleculeTable) item).getMoleculeCount();
        }

        String statusMessage = TextUtils.pluralize("Imported %s structure(s) from ", nrOfImportedMolecules) + formatName;

        // The singular or plural wording is chosen by hand. A count of 1 gives "(1 molecule ...
        // was ignored)", a count of 3 gives "(3 molecules ... were ignored)", and 0 adds nothing.
        if (importer.getSkippedMoleculesWithIssuesCount() > 0) {
            String issue = "";
            if (importer.getSkippedMoleculesWithIssuesCount() == 1) {
                issue = " (1 molecule raising import or preparation issues was ignored)";
            } else {
                issue = " (" + importer.getSkippedMoleculesWithIssuesCount() + " molecules raising import or preparation issues were ignored)";
            }
            statusMessage += issue;
        }

        // Post to user the nr of structures imported to the tool panel:
        outputHandler.postStatus(statusMessage, this);

        // Append history entry to object:
        HistoryEntry historyEntry = new HistoryEntry(objectName, getApplicationContext());
        // The parameters record their values into the entry before its comment is set.
        parameters.enrichHistoryEntry(historyEntry);
        objectDescription = statusMessage;

        // Only PDB imports append the importer's own comment, after a blank line. The object's
        // description keeps just the status message.
        if (importer instanceof PdbImporter) {
            objectDescription += System.lineSeparator() + System.lineSeparator() + ((PdbImporter) importer).getHistoryEntryComment();
        }

        historyEntry.setComment(objectDescription);
        
        // Set the name, description and history of the imported object:
        ClcObject clcObject = (ClcObject) item;
        // The start and end calls must stay paired around these setup edits. The object name is
        // the file stem, not the longer history title.
        clcObject.startNoUndoBlock();
        clcObject.setName(fileName);
        clcObject.setDescription(statusMessage);
        clcObject.addHistory(historyEntry);
        clcObject.endNoUndoBlock();
        
        // Post the object to the tool panel:
        outputHandler.postOutputObjects(Collections.singletonList(clcObject), this);

    }

    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        // Defaults are written through an interpreter built on params, and params itself is
        // returned rather than the interpreter.
        AlgoParameters params = super.createNewDefaultParameterObject();
        ImportMoleculesFrom3dParameters importParams = new ImportMoleculesFrom3dParameters(params);
        importParams.setToDefault();
        return params;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // calculate, the defaults and this hook all use the same parameter interpreter type, so
        // they read the same keys.
        return new ImportMoleculesFrom3dParameters(parameters);
    }
}
