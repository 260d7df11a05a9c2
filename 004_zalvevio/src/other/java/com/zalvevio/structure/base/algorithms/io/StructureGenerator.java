/*
 * Produces 3D structures by running one of two external generator programs on an input file and
 * reading the resulting Mol2 file into a shared Project. create checks that the path is an
 * executable non-directory and that the type is supported, and returns null otherwise. Each
 * importGeneratedStructure call launches the process on one file and imports the temporary Mol2
 * result. For SDF/Mol input it also copies data items onto the project's molecules, then adds
 * skipped counts and deletes the temporary file. Generator output accumulates in an instance-wide
 * buffer, and any text in it sets an error message that callers read afterwards.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters;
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

/**
 * The class is final and its constructor is private, so instances come only from create.
 */
public final class StructureGenerator {
    public static Boolean alwaysFalse() {
        return false;
    }

    /**
     * toString gives display names. NONE is not in supportedGenerators, so create never builds a
     * generator of that type.
     */
    public enum GeneratorType {
        BALLOON, OPENBABEL, NONE;

        @Override
        public String toString() {
            
            if (this == BALLOON) {
                return "Balloon";
            }
            else if (this == OPENBABEL) {
                return "OpenBabel";
            }
            else {
                return "None";
            }
            
        }
        
    };
    
    /**
     * Read-only view over an EnumSet holding the two runnable types; create tests membership
     * against it.
     */
    public static final Collection<GeneratorType> supportedGenerators = Collections.unmodifiableCollection(
            EnumSet.of(GeneratorType.BALLOON, GeneratorType.OPENBABEL));

    /**
     * The match is greedy: "> <PSA> (1)" captures "PSA", but "> <a> <b>" captures "a> <b".
     */
    private static final Pattern angleBracketPattern = Pattern.compile("<(.*)>");
    /**
     * Matches "DT" followed by any number of digits, including none, so "> DT12" yields "DT12".
     */
    private static final Pattern dataTagPattern = Pattern.compile("DT(\\d*)");

    private final String executablePath;
    private final GeneratorType generatorType;
    /**
     * Shared target: each import adds to this project, and readDataItems overwrites the data of
     * all its molecules.
     */
    private final Project project;
    private final ConformationsReturned conformationsReturned;
    private final boolean skipMoleculesWithIssues;
    /**
     * Grows across all calls, and only while skipping is enabled.
     */
    private int skippedMoleculesCount = 0;
    /**
     * Holds the non-blank lines printed by the generator across every call on this instance; it is
     * never cleared.
     */
    private final StringBuilder output;
    /**
     * Null until a run prints output. After that it is only overwritten, never reset to null.
     */
    private String errorMessage;
    private Process process;
    
    
    private StructureGenerator(String executablePath, GeneratorType type, Project project, ConformationsReturned returned, boolean skipMols) {
        this.executablePath = executablePath;
        this.generatorType = type;
        this.project = project;
        this.conformationsReturned = returned;
        this.skipMoleculesWithIssues = skipMols;
        output = new StringBuilder();
    }

    /**
     * Returns null when the path is not executable, is a directory, or the type is not BALLOON or
     * OPENBABEL, so callers must check for null.
     */
    public static StructureGenerator create(String path, GeneratorType type, Project project, ConformationsReturned returned, boolean skipMols) {
        File exe = new File(path);
        if (!exe.canExecute() || exe.isDirectory())
        {
            return null;
        }
        
        return supportedGenerators.contains(type) ? new StructureGenerator(path, type, project, returned, skipMols) : null;
    }

    /**
     * Returns false only on IOException. An error message set by the generator run does not change
     * the result, so callers must check getErrorMessage separately. line and lineNumber only feed
     * that message.
     */
    public boolean importGeneratedStructure(File structure, final String line, final int lineNumber) {
        // This is the temporary file, and it shadows the output buffer field. It stays null if
        // generation throws, so finally then deletes nothing.
        File output = null;
        
        try {
            // Generate the 3D structure file and import it with a Mol2 importer:
            output = generateStructureFile(structure, line, lineNumber);   
            final Mol2Importer importer = new Mol2Importer(project);
            
            importer.setSkipMoleculesWithIssues(skipMoleculesWithIssues);
            importer.readFromFile(output);
            
            // If the original structure was an SDF or MOL file, read data items as well:
            if (structure.getName().toLowerCase().endsWith(".sdf") || structure.getName().toLowerCase().endsWith(".mol")) {
                // Data items are read from the original input file, not from the generated Mol2.
                // The ".sdf" or ".mol" suffix is matched in any case.
                this.readDataItems(structure);
            }

            if (skipMoleculesWithIssues) {
               skippedMoleculesCount += importer.getSkippedMoleculesWithIssuesCount();
            }
        }
        catch (IOException ex) {
            return false;
        }
        finally {
            // The temporary file is removed whether or not the import succeeded, and deleteOnExit
            // was already registered for it.
            if (output != null) {
                output.delete();
            }
        }
        
        return true;
        
    }

    /**
     * Parses SDF-style data items: a line starting with '>' names an item, and the lines up to the
     * next blank line are its content. keys and values grow in step, one pair per closed item. The
     * same pair is given to every molecule in the project, including molecules from earlier
     * imports. An item still open at end of file is not stored.
     */
    private void readDataItems(File structure) throws IOException {
        List<Object> values = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        List<String> content = new ArrayList<>();

        String name = "";
        // True while collecting an item's content. Lines outside items that do not start with '>'
        // are ignored.
        boolean readData = false;
        
        final BufferedReader br = new BufferedReader(new FileReader(structure));
        String str;

        // Read the input structure file, line by line:
        for (str = br.readLine(); str != null; str = br.readLine()) {

            // Data items begin with a '>' line and end with a blank line;
            // populate the keys and values using their content:
            if (readData) {

                // A blank or whitespace-only line closes the item.
                if (str.trim().isEmpty()) {
                    readData = false;
                    Object value = null;
                    boolean success = true;

                    // A numeric value is only accepted if all content is on one line:
                    if (content.size() == 1) {
                        // Single-line content is tried as an Integer, then as a Double: "42" gives
                        // 42, "3.5" gives 3.5 and "abc" falls back to text. Content with zero or
                        // several lines always becomes text.
                        try {
                            value = Integer.parseInt(content.get(0));
                        } catch (NumberFormatException ex) {
                            try {
                                value = Double.parseDouble(content.get(0));
                            } catch (NumberFormatException e) {
                                success = false;
                            }
                        }
                    }
                    else {
                        success = false;
                    }

                    // A key is added for every closed item, so repeated names give repeated keys.
                    keys.add(name.trim());
                    if (success) {
                        values.add(value);
                    }
                    else {

                        // Format the content for this item as a string to
                        // add to the data table:
                        StringJoiner joiner = new StringJoiner(" ");

                        // Multi-line content is joined with single spaces, so the lines "a" and
                        // "b" become "a b".
                        for (String line : content) {
                            joiner.append(line);
                        }

                        values.add(joiner.toString());
                    }

                }
                else {

                    // Collect the content lines of the current data item:
                    content.add(str);
                }
            }
            else {
                // Inside an item, lines starting with '>' are plain content; only here do they
                // open a new item.
                if (str.startsWith(">")) {
                    Matcher angleMatcher = angleBracketPattern.matcher(str);

                    // Try and read the data name from various possible aspects of the line:
                    if (angleMatcher.find()) {
                        // Drops the surrounding angle brackets from the matched text.
                        name = str.substring(angleMatcher.start() + 1, angleMatcher.end() - 1);
                    } else {
                        Matcher dtMatcher = dataTagPattern.matcher(str);

                        if (dtMatcher.find()) {
                            name = dtMatcher.group();
                        } else {
                            // Without brackets or a DT tag every '>' is removed, so "> weight"
                            // becomes "weight" after trimming.
                            name = str.replace(">", "");
                        }

                    }

                    name = name.trim();
                    // Clears the previous item's lines so they do not carry into this one.
                    content.clear();
                    readData = true;
                }
            }
        }

        br.close();

        // Finally, set the generated molecule data items for each molecule in the
        // imported project:
        for (Molecule m : project.getMolecules()) {
            // Each molecule gets its own deep copy of one MoleculeData built from the collected
            // lists, replacing its existing data.
            m.setMoleculeData(new MoleculeData(values,  new DataHeader(keys)).createDeepCopy());
        }
    }

    public int getSkippedMoleculesCount() {
        return skippedMoleculesCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getOutput() {
        return output.toString();
    }
    
    /**
     * For "mol.sdf" the extension is ".sdf" and the output is "mol_output.mol2" beside the input.
     * replace changes every occurrence of the extension in the name. With no parent directory, a
     * null parent makes File resolve the bare name.
     */
    private File generateStructureFile(File structure, final String line, final int lineNumber) throws IOException {
        String extension = "." + FilenameUtils.getExtension(structure.getName()).toLowerCase();
        File tempFile = new File(structure.getName().replace(extension, "_output.mol2"));
        tempFile = new File(structure.getParentFile(), tempFile.getName());
        tempFile.deleteOnExit();

        // Prepare the external process (i.e. the command used to start it):
        ProcessBuilder pb;
        if (generatorType == GeneratorType.OPENBABEL) {
            // Turns the extension into the input-format flag: ".sdf" becomes "-isdf" and ".smi"
            // becomes "-ismi".
            String inputFormat = extension.replace(".", "-i");        
            pb = new ProcessBuilder(executablePath, inputFormat, structure.getAbsolutePath(), "-oml2", "-O", tempFile.getAbsolutePath(), "--gen3D");
        }
        else if (generatorType == GeneratorType.BALLOON) {
            // Argument order is the executable, "-b", "-c5", an optional "--singleconf" when a
            // single conformation is requested, then the input and output paths.
            ArrayList<String> commands = new ArrayList<>();
            commands.add(executablePath);
            commands.add("-b");
            commands.add("-c5");
            if (conformationsReturned == ImportMoleculesFrom1d2dParameters.ConformationsReturned.SINGLE) {
                commands.add("--singleconf");
            }
            commands.add(structure.getAbsolutePath());
            commands.add(tempFile.getAbsolutePath());
            
            pb = new ProcessBuilder(commands);
        }
        else {
            pb = null;
        }
        
        // Thrown for a type that has no command, such as NONE.
        if (pb == null) {
            throw new IllegalArgumentException("Unknown structure generator specified: " + generatorType.toString());
        }
        Logger.clcInfo("Starting a new ProcessBuilder: " + pb.command());
        // Merging stderr into stdout lets one reader drain both streams, so the child cannot block
        // on an unread error stream.
        pb.redirectErrorStream(true);

        process = pb.start();
        String s;
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // Capture any output messages from the executable:
        for (s = output.readLine(); s != null; s = output.readLine()) {
            // Blank lines are dropped; every other line counts as output.
            if (!s.trim().isEmpty()) {
                this.output.append(s + System.getProperty("line.separator"));
            }
        }

        output.close();

        // Output from the executable is taken as a sign that no valid
        // structure could be generated:
        if (!this.output.toString().isEmpty()) {
            // Any buffered text sets the error, including output from an earlier call on this
            // instance. SMILES input is quoted in full, while other inputs cite the caller's line
            // and line number.
            if (extension.endsWith(".smi")) {
                errorMessage = "Could not generate valid structure from SMILES input: " + this.readFileContents(structure);
            } else {
                errorMessage = "Could not generate valid structure for molecule imported from file: " + line + " (line: " + lineNumber + ")";
            }
        }

        // Called after the stream has ended. The temporary file is returned whether or not an
        // error message was set.
        process.destroy();
        return tempFile;
    }

    /**
     * Returns the non-blank lines of the file, each followed by the system line separator.
     */
    private String readFileContents(File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuilder builder = new StringBuilder();
        String currentLine;
        
        for (currentLine = br.readLine(); currentLine != null; currentLine = br.readLine()) {
            if (!currentLine.trim().isEmpty()) {
                builder.append(currentLine);
                builder.append(System.getProperty("line.separator"));
            }
        }

        br.close();
        return builder.toString();
    }

}
