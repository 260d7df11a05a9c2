/*
 * Generates 3D coordinates for molecules by running an external executable on an input file, then
 * loads the Mol2 file it writes into a shared target Project. Instances come only from create,
 * which checks that the path is executable and the type is supported. Each generateFromFile call
 * runs the process, imports its output with Mol2Importer, and, for .sdf or .mol input, copies the
 * input's data fields onto the project's molecules. The skipped-molecule count, the process output
 * log and the warning message are kept on the instance across calls, and callers read them through
 * the getters.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.structure.base.algorithms.io.ImportMoleculesFrom1d2dParameters.ConformationsReturned;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.Importer;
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
 * Runs an external structure generator (Balloon or OpenBabel) to infer the 3D shape of molecules imported from
 * 1D/2D files.
 *
 */
public final class StructureGenerator {
    
    /**
     * Returns true once the output is imported, false on any IOException from the process or the
     * reads; the generated file is deleted in both cases. originalFilename and lineNumber are used
     * only to word the warning message.
     */
    public boolean generateFromFile(File inputFile, String originalFilename, int lineNumber) {
        
        //do the actual generation
        File out = null;
        try {
            out = runGenerator(inputFile, originalFilename, lineNumber);
            //add the generated structure to the project
            Importer importer = new Mol2Importer(target);
            importer.setSkipMoleculesWithIssues(skipMoleculesWithIssues);
            importer.readFromFile(out);
            
            //if originated from .sdf/.mol, grab the associated structure data
            if(inputFile.getName().toLowerCase().endsWith(".sdf") || inputFile.getName().toLowerCase().endsWith(".mol")){
                addOptionalDataFromSdf(inputFile);
            }
            // Skipped molecules are added to the running total only when skipping is enabled;
            // otherwise the count stays unchanged.
            if(skipMoleculesWithIssues){
                moleculesWithIssuesSkipped = moleculesWithIssuesSkipped + 
                        importer.getSkippedMoleculesWithIssuesCount();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally{
            if(out != null){
                out.delete();
            }
        }
    }
    
    /**
     * Reads the SDF data blocks: a line starting with ">" opens a block, and the lines after it,
     * up to a blank line, form its value. A single value line becomes an Integer, or else a
     * Double, or else stays text, so "42" gives 42 and "3.5" gives 3.5. Several lines are joined
     * with spaces, e.g. "a" and "b" give "a b", and an empty block gives an empty string. A block
     * still open when the file ends is not stored.
     */
    private void addOptionalDataFromSdf(File inputFile) throws IOException{
        List<Object> moleculeData = new ArrayList<Object>();
        List<String> moleculeDataHeader = new ArrayList<String>();
        
        List<String> dataLines = new ArrayList<String>();
        String dataHeader = "";
        boolean dataHeaderFound = false;
        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        String line;
        while((line = br.readLine()) != null){
            if(dataHeaderFound){
                if(line.trim().isEmpty()){
                    dataHeaderFound = false;
                    boolean numeric = true;
                    Object numericalValue = null;
                    if(dataLines.size() == 1){
                        try{
                            numericalValue = Integer.parseInt(dataLines.get(0));
                        } 
                        catch (NumberFormatException nfe){
                           try{
                                numericalValue = Double.parseDouble(dataLines.get(0));
                           }
                           catch (NumberFormatException nfe2){
                               numeric = false;
                           }
                        }
                    } else {
                        numeric = false;
                    }
                    
                    final String headerName = dataHeader.trim();
                    moleculeDataHeader.add(headerName);
                    if(numeric){
                        moleculeData.add(numericalValue);
                    } else{ //join all lines into a string
                        StringJoiner sj = new StringJoiner(" ");
                        for(String s : dataLines){
                            sj.append(s);
                        }
                        moleculeData.add(sj.toString());
                    }
                    continue;
                } else{
                    dataLines.add(line);
                    continue;
                }
                
            } else if(line.startsWith(">")){
                dataHeader = line;
                Matcher bracketMatcher = SDF_BRACKET_PATTERN.matcher(dataHeader);
                if(bracketMatcher.find()){
                    // The greedy pattern spans from the first '<' to the last '>', so "> <LogP>"
                    // gives "LogP", and this substring drops those two brackets.
                    dataHeader = dataHeader.substring(bracketMatcher.start() + 1, 
                            bracketMatcher.end() - 1);
                } else {
                    Matcher dtMatcher = SDF_DT_PATTERN.matcher(dataHeader);
                    if(dtMatcher.find()){
                        // With no angle brackets, the first "DT" plus any digits is used as the
                        // name, e.g. "> DT12" gives "DT12"; failing that, every ">" is removed.
                        dataHeader = dtMatcher.group();
                    } else{
                        dataHeader = dataHeader.replace(">", "");
                    }
                }
                dataHeader = dataHeader.trim();
                dataLines.clear();
                dataHeaderFound = true;
            }
        }
        br.close();
        // Fields from every block in the file sit in one list, and every molecule currently in the
        // target gets them, including molecules added by earlier calls.
        for(Molecule m : target.getMolecules()){
            //create object graph copy
            MoleculeData md = new MoleculeData(moleculeData, new DataHeader(moleculeDataHeader));
            m.setMoleculeData(md.createDeepCopy());
        }
    }
    
    /**
     * Return the number of molecules skipped because of import issues
     * 
     * @return
     *          Number of molecules with import issues never added to project.
     */
    public int getSkippedMoleculesWithIssuesCount(){
        return moleculesWithIssuesSkipped;
    }
    
    public String getWarningMessage(){
        return warningMessage;
    }
    
    public String getErrorLog(){
        return errorLog.toString();
    }

    /**
     * Writes the output next to the input: "mol_3.sdf" becomes "mol_3_output.mol2". deleteOnExit
     * is a fallback; generateFromFile deletes the file as soon as it has been read.
     */
    private File runGenerator(File inputFile, String originalFilename, int lineNumber) throws IOException{
        final String inputExtension = "." + FilenameUtils.getExtension(inputFile.getName()).toLowerCase();
        final String outputFilename = inputFile.getName().replace(inputExtension, "_output.mol2");
        final File outputFile =  new File(inputFile.getParentFile(), outputFilename);
        outputFile.deleteOnExit();
        
        ProcessBuilder pb = null;
        if(generator == StructureGeneratorType.OPENBABEL){
            // The input format flag is built from the extension, so ".sdf" becomes "-isdf".
            final String inputFormat = inputExtension.replace(".", "-i");
            pb = new ProcessBuilder(location, inputFormat, inputFile.getAbsolutePath(), "-oml2", "-O", outputFile.getAbsolutePath(), "--gen3D");
        } else if(generator == StructureGeneratorType.BALLOON){
            List<String> sb = new ArrayList<String>();
            sb.add(location);
            sb.add("-b");
            sb.add("-c5");
            if(conformationsReturned == ConformationsReturned.SINGLE)
                sb.add("--singleconf");
            sb.add(inputFile.getAbsolutePath());
            sb.add(outputFile.getAbsolutePath());
            pb = new ProcessBuilder(sb);
        }
        // The NONE type builds no command and ends here with an IllegalArgumentException, which is
        // not caught by generateFromFile's IOException handler.
        if(pb == null){
            throw new IllegalArgumentException("Unknown structure generator specified: " + generator.toString());
        }
        
        Logger.clcInfo("Starting a new ProcessBuilder: " + pb.command());
        // Stderr is merged into stdout, so a single read loop gathers all process output, and
        // reading to end of stream waits until the process closes it.
        pb.redirectErrorStream(true);
        runningProcess = pb.start();
        
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(runningProcess.getInputStream()));
        String line;
        while((line = reader.readLine()) != null){
            if(line.trim().isEmpty()){
                continue;
            }
            errorLog.append(line + System.getProperty("line.separator"));
        }
        reader.close();
        // Any non-blank output in the log is treated as a failed generation; SMILES input is
        // quoted in the warning, other input is identified by file and line.
        if(!errorLog.toString().isEmpty()){
            if(inputExtension.endsWith(".smi")){
                warningMessage = "Could not generate valid structure from SMILES input: " + getSmilesFromFile(inputFile);
            } else{
                warningMessage = "Could not generate valid structure for molecule imported from file: " + originalFilename + " (line: " + lineNumber + ")";
            }
        }
        // The process is destroyed only after its output stream has ended.
        runningProcess.destroy();
        return outputFile;
    }
    
    /**
     * Returns the file's non-blank lines, each followed by the platform line separator, for use in
     * the warning text.
     */
    private String getSmilesFromFile(File f) throws IOException{
        BufferedReader br = new BufferedReader(new FileReader(f));
        StringBuilder sb = new StringBuilder();
        String text;
        while((text = br.readLine()) != null){
            if(!text.trim().isEmpty()){
                sb.append(text);
                sb.append(System.getProperty("line.separator"));
            }
        }
        br.close();
        return sb.toString();
    }

    /**
     * Running total of molecules the Mol2 import skipped, summed over all generateFromFile calls
     * on this instance.
     */
    private int moleculesWithIssuesSkipped = 0;
    /**
     * Null until a run produces output; each later warning replaces the previous one.
     */
    private String warningMessage;
    private Process runningProcess;
    /**
     * Non-blank process output lines from every run on this instance, appended in order.
     */
    private final StringBuilder errorLog;
    private final ConformationsReturned conformationsReturned;
    private final String location;
    private final StructureGeneratorType generator;
    private final Project target;
    private final boolean skipMoleculesWithIssues;
    /**
     * Header patterns used by addOptionalDataFromSdf: a name inside angle brackets, or a "DT" tag
     * with optional digits.
     */
    private static final Pattern SDF_BRACKET_PATTERN = Pattern.compile("<(.*)>");
    private static final Pattern SDF_DT_PATTERN = Pattern.compile("DT(\\d*)");
    
    //"Valid" enumeration of generator types
    public static enum StructureGeneratorType{
        /**
         * NONE is not in STRUCTURE_GENERATORS, so create returns null for it.
         */
        BALLOON, OPENBABEL, NONE;
        
        @Override
        public String toString(){
            if(this == BALLOON)
                return "Balloon";
            else if(this == OPENBABEL)
                return "OpenBabel";
            else
                return "None";
        }
    }
    
    /**
     * Private, so create, with its executable and type checks, is the only way to get an instance.
     */
    private StructureGenerator(String location, StructureGeneratorType generator,
            Project target, ConformationsReturned conformationsReturned, boolean skipMoleculesWithIssues){
        this.location = location; 
        this.generator = generator;
        this.target = target;
        this.conformationsReturned = conformationsReturned;
        this.skipMoleculesWithIssues = skipMoleculesWithIssues;
        errorLog = new StringBuilder();
    }
    
    
    /**
     * Create a structure generator with the specified location and type.
     * @param location
     * @param generator
     * @param target
     * @param conformationsReturned
     * @param skipMoleculesWithIssues
     * @return the generator, or null if the location is not executable or the type is not supported
     */
    public static StructureGenerator create(String location, StructureGeneratorType generator,
            Project target, ConformationsReturned conformationsReturned, boolean skipMoleculesWithIssues){
        File f = new File(location);
        // A missing path fails canExecute, so nonexistent locations also return null here.
        if (!f.canExecute() || f.isDirectory()){
            //fail because this generator is not executable
            return null;
        }
        if(STRUCTURE_GENERATORS.contains(generator)){
            StructureGenerator sg = new StructureGenerator(location, generator, target, conformationsReturned, skipMoleculesWithIssues);
            return sg;
        }
        return null;
    }
    
    /**
     * Returns false no matter which executables are present.
     */
    public static Boolean isOpenBabelSupported(){
        return false;
    }

    /**
     * The supported types that create accepts, BALLOON and OPENBABEL, wrapped so callers cannot
     * change the set.
     */
    public static final Collection<StructureGeneratorType> STRUCTURE_GENERATORS = Collections.unmodifiableCollection(EnumSet.of(
            StructureGeneratorType.BALLOON, StructureGeneratorType.OPENBABEL
    ));
      
}
