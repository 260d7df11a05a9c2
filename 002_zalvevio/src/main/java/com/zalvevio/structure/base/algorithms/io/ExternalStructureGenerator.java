/*
 * Runs an external 3D structure generator on a molecule file, reads the mol2 file it writes into a
 * project, and for SDF or MOL sources copies the file's SD data fields onto the project's
 * molecules. Instances come only from create, which rejects paths that are not executable and
 * unsupported types. importFile calls runGenerator, imports its result with Mol2Importer, runs
 * attachSdfProperties, and then deletes the temporary output. Generator console text builds up in
 * output, non-blank text sets errorMessage, and skipped-molecule counts add up across imports.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters.ConformationsReturned;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.Mol2Importer;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.StringJoiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public final class ExternalStructureGenerator {

    /**
     * Only these types pass create; NONE is left out, so runGenerator's unknown-type branch is not
     * reached through create.
     */
    public static final Collection<GeneratorType> SUPPORTED_GENERATORS =
            Collections.unmodifiableCollection(EnumSet.of(GeneratorType.BALLOON, GeneratorType.OPENBABEL));

    public enum GeneratorType {
        BALLOON, OPENBABEL, NONE;

        @Override
        public String toString() {
            if(this == BALLOON) {
                return "Balloon";
            } else if(this == OPENBABEL) {
                return "OpenBabel";
            } else {
                return "None";
            }
        }
    };

    private final String executablePath;
    private final GeneratorType generatorType;
    private final Project project;
    private final ConformationsReturned conformationsReturned;
    private final boolean skipMoleculesWithIssues;
    /**
     * Set by each runGenerator call and destroyed once that run's output stream has been read to
     * the end.
     */
    private Process process;
    /**
     * Never cleared, so console text from every generator run on this instance accumulates here.
     */
    private final StringBuilder output;
    /**
     * Null until a run prints non-blank output; later runs overwrite it, but a quiet run does not
     * reset it.
     */
    private String errorMessage;
    private int skippedMoleculesCount = 0;

    /**
     * Greedy, so the name runs from the first '<' to the last '>' on the header line, e.g. ">
     * <MW>" gives "MW".
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<(.*)>");
    /**
     * Matches "DT" followed by any digits, e.g. "DT12" from the header "> DT12".
     */
    private static final Pattern DATA_TYPE_PATTERN = Pattern.compile("DT(\\d*)");

    private ExternalStructureGenerator(String executablePath, GeneratorType type, Project project, ConformationsReturned conformationsReturned, boolean skipMoleculesWithIssues) {
        this.executablePath = executablePath;
        this.generatorType = type;
        this.project = project;
        this.conformationsReturned = conformationsReturned;
        this.skipMoleculesWithIssues = skipMoleculesWithIssues;
        this.output = new StringBuilder();
    }

    public static ExternalStructureGenerator create(String executablePath, GeneratorType type, Project project, ConformationsReturned conformationsReturned, boolean skipMoleculesWithIssues) {

        //Check if executable is found and executable
        File executable = new File(executablePath);
        // canExecute is also false for a missing file; failure gives null rather than an
        // exception, so callers must check for null.
        if(!executable.canExecute() || executable.isDirectory()) { return null; }

        //Check if external executable type is supported
        if(!SUPPORTED_GENERATORS.contains(type)) { return null; }

        return new ExternalStructureGenerator(executablePath, type, project, conformationsReturned, skipMoleculesWithIssues);
    }

    /**
     * Hard-wired to false whatever the instance state.
     */
    public static Boolean isEnabled() {
        return false;//Disabled by default
    }

    /**
     * Returns true once the generator ran and its mol2 was read, and false on any IOException;
     * generator error text does not make it false and is only kept for getErrorMessage.
     */
    public boolean importFile(File source, String moleculeName, int importOrder) {

        File result = null;

        try {

            result = runGenerator(source, moleculeName, importOrder);

            //Read result to project
            Mol2Importer importer = new Mol2Importer(project);

            importer.setSkipMoleculesWithIssues(skipMoleculesWithIssues);//Setting the skip building molecules with issues

            importer.readFromFile(result);
            // The lowercased name is checked, so "A.SDF" also gets its data fields attached.
            if(source.getName().toLowerCase().endsWith(".sdf") || source.getName().toLowerCase().endsWith(".mol")) {
                attachSdfProperties(source);
            }

            //Getting the number of molecules skipped due to issues building them
            if(skipMoleculesWithIssues) {
                // Counts add up across successive importFile calls on this instance.
                skippedMoleculesCount += importer.getSkippedMoleculesWithIssuesCount();
            }

            return true;
        } catch(IOException ex) {
            //Generation or import failed
        } finally {
            // result stays null only when runGenerator threw, so no output file path exists to
            // delete.
            if(result != null) {
                result.delete();
            }
        }

        return false;
    }

    /**
     * Reads SD data blocks: a line starting with '>' opens a field named from its header, and the
     * lines after it up to the next blank line are its value. Every field in the file adds exactly
     * one entry to headers and one to data, so the two lists stay index-aligned.
     */
    private void attachSdfProperties(File source) throws IOException {
        List<Object> data = new ArrayList<Object>();
        List<String> headers = new ArrayList<String>();
        List<String> currentField = new ArrayList<String>();
        boolean creatingField = false;
        String line;
        String fieldName = "";

        BufferedReader reader = new BufferedReader(new FileReader(source));

        while((line = reader.readLine()) != null) {
            if(creatingField) {
                if(!line.trim().isEmpty()) {
                    currentField.add(line);
                } else {
                    creatingField = false;
                    Number value = null;
                    boolean numeric = false;

                    // Only single-line values are tried as numbers: "42" becomes Integer 42, "3.5"
                    // fails as Integer and becomes Double 3.5, and "abc" stays text. Multi-line
                    // values always become text.
                    if(currentField.size() == 1) {

                        try {
                            value = Integer.parseInt(currentField.get(0));
                            numeric = true;
                        } catch(NumberFormatException ex) {
                            try {
                                value = Double.parseDouble(currentField.get(0));
                                numeric = true;
                            } catch(NumberFormatException ex2) {
                                numeric = false;
                            }
                        }

                    }

                    headers.add(fieldName.trim());

                    if(numeric) {

                        data.add(value);

                    } else {
                        //Value did not parse as numeric value

                        StringJoiner fieldText = new StringJoiner(" ");

                        // Lines are joined with single spaces, e.g. "a" and "b" give "a b".
                        for (String currentFieldText : currentField) {
                            fieldText.append(currentFieldText);
                        }

                        data.add(fieldText.toString());

                    }
                }
            } else if(line.startsWith(">")) {
                // A header line counts only while no field is open; a field still open at end of
                // file is never stored.
                creatingField = true;

                Matcher titleMatcher = TITLE_PATTERN.matcher(line);
                Matcher dataTypeMatcher = DATA_TYPE_PATTERN.matcher(line);
                if(titleMatcher.find()) {
                    // Equals group(1), the text between the outer brackets.
                    fieldName = line.substring(titleMatcher.start() + 1, titleMatcher.end() - 1);
                } else if(dataTypeMatcher.find()) {
                    fieldName = dataTypeMatcher.group();
                } else {
                    //Fallback to just taking everything else than >
                    fieldName = line.replace(">", "");
                }
                fieldName = fieldName.trim();

                // One list is reused for every field, so the previous field's lines must be
                // dropped here.
                currentField.clear();
            }
        }

        reader.close();

        List<? extends Molecule> molecules = project.getMolecules();

        // Every molecule now in the project, not only those read from this file, gets its own deep
        // copy of the same data.
        for (Molecule molecule : molecules) {
            MoleculeData moleculeData = new MoleculeData(data, new DataHeader(headers));

            molecule.setMoleculeData(moleculeData.createDeepCopy());
        }

    }

    public int getSkippedMoleculesCount() {
        return skippedMoleculesCount;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getOutput() {
        return this.output.toString();
    }

    /**
     * Has the generator write "<name>_output.mol2" next to the source, e.g. "x.sdf" gives
     * "x_output.mol2", and returns that file even if the program wrote nothing.
     */
    private File runGenerator(File source, String moleculeName, int importOrder) throws IOException {

        //Get file type from input source
        String extension = "." + FilenameUtils.getExtension(source.getName()).toLowerCase();

        //Set up output file to read from
        String outputName = FilenameUtils.removeExtension(source.getName()) + "_output.mol2";
        File outputFile = new File(source.getParentFile(), outputName);
        // A backup for JVM exit; importFile deletes the file as soon as it has been read.
        outputFile.deleteOnExit();

        //Set up process
        ProcessBuilder processBuilder = null;

        if(this.generatorType == GeneratorType.OPENBABEL) {

            // Turns the extension into an input-format flag, e.g. ".sdf" becomes "-isdf".
            String inputOption = extension.replace(".", "-i");
            processBuilder = new ProcessBuilder(executablePath, inputOption, source.getAbsolutePath(), "-oml2", "-O", outputFile.getAbsolutePath(), "--gen3D");

        } else if(generatorType == GeneratorType.BALLOON) {

            List<String> args = new ArrayList<String>();
            args.add(executablePath);

            args.add("-b");

            args.add("-c5");

            // The single-conformation flag is added only for SINGLE; other settings keep the
            // generator's default.
            if(conformationsReturned == ConformationsReturned.SINGLE) {
                args.add("--singleconf");
            }

            args.add(source.getAbsolutePath());
            args.add(outputFile.getAbsolutePath());

            processBuilder = new ProcessBuilder(args);
        }

        if(processBuilder == null) {
            throw new IllegalArgumentException("Unknown structure generator specified: " + generatorType.toString());
        }

        Logger.clcInfo("Starting a new ProcessBuilder: " + processBuilder.command());

        // Merges stderr into stdout, so one reader drains both and error text also lands in
        // output.
        processBuilder.redirectErrorStream(true);

        process = processBuilder.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;

        while((line = input.readLine()) != null) {
            // Blank lines are dropped, so a run that prints only blank lines leaves output empty
            // and sets no error.
            if(line.trim().isEmpty()) { continue; }
            output.append(line + System.getProperty("line.separator"));
        }

        input.close();

        //Any output from the generator is treated as an error
        if(!output.toString().isEmpty()) {

            // Because output is never cleared, once any run has printed text every later run also
            // reaches this branch; the extension is lowercased, so ".SMI" also counts as SMILES.
            if(extension.endsWith(".smi")) {
                //This is a SMILES molecule
                errorMessage = "Could not generate valid structure from SMILES input: " + readNonBlankLines(source);

            } else {
                //Not a SMILES molecule
                errorMessage = "Could not generate valid structure for molecule imported from file: " + moleculeName + " (line: " + importOrder + ")";

            }

        }

        // Reached only after the process's output stream has hit end of input.
        process.destroy();

        return outputFile;
    }

    /**
     * Builds the SMILES error message from the file's non-blank lines, each followed by the
     * platform line separator.
     */
    private String readNonBlankLines(File source) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(source));

        String line;

        StringBuilder lines = new StringBuilder();

        while((line = reader.readLine()) != null) {
            if(line.trim().isEmpty()) { continue; }
            lines.append(line);
            lines.append(System.getProperty("line.separator"));
        }

        reader.close();

        return lines.toString();
    }

}
