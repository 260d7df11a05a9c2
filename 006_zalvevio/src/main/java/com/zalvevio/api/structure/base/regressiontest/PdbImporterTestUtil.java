/*
 * Supports regression tests over PDB files: imports a file into a Project with secondary structure
 * assigned, compares the project's structural signature against stored reference lines, and checks
 * import results such as disconnected molecules or atoms with unknown elements. Reference lines
 * are loaded from a per-branch text file into a static map keyed by project name, and every
 * comparison method reads that map, so importSignatures must run first. Directory settings are
 * kept in user Preferences for this package, and new signature lines can be written to a sibling
 * file through createSignaturesFileWriter.
 */
package com.zalvevio.api.structure.base.regressiontest;

import com.zalvevio.api.structure.base.algorithms.secondarystructure.DSSPPredictor;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.Importer;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

public final class PdbImporterTestUtil {
    /**
     * Preference keys; a value that was never set reads back as the empty string.
     */
    private static final String PDB_DIRECTORY = "PdbDirectory";
    private static final String DATA_ROOT_DIRECTORY = "DataRootDirectory";
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(PdbImporterTestUtil.class);
    /**
     * Shared static store filled by importSignatures: the key is the text before the first ';' of
     * a line, and the value is the whole trimmed line.
     */
    private static final Map <String, String> SIGNATURES = new HashMap <String, String>();

    //--- Hidden constructor ------------

    private PdbImporterTestUtil() { }

    //--- Public methods ------------

    public static String getRootDirectory() {
        return PREFERENCES.get(DATA_ROOT_DIRECTORY, "");
    }

    public static String getPdbDirectory() {
        return PREFERENCES.get(PDB_DIRECTORY, "");
    }

    public static void setRootDirectory(String directory) {
        PREFERENCES.put(DATA_ROOT_DIRECTORY, directory);
    }

    public static void setPdbDirectory(String directory) {
        PREFERENCES.put(PDB_DIRECTORY, directory);
    }

    /**
     * Returns the live map rather than a copy, so changes made by a caller affect every later
     * comparison.
     */
    public static Map<String, String> getSignatures() {
        return SIGNATURES;
    }

    /**
     * Returns null if reading fails; otherwise each protein gets DSSP secondary structure, and the
     * project is named after the file, which is the key used to look up its stored signature.
     */
    public static Project getProject(File file) {
        // Logging is switched off before the import and is not switched back on here.
        Logger.disableAllLogging();
        Project project = new Project();
        Importer pdbImporter = new PdbImporter(project);
        try {
            pdbImporter.readFromFile(file);
        } catch (IOException e) {
            System.out.println("Errors reading PDB file: " + file.getName());
            e.printStackTrace();
            return null;
        }

        for (Protein protein : project.getProteins()) {
            DSSPPredictor predictor = new DSSPPredictor(protein);
            predictor.predict();
        }
        String name = file.getName();
        project.setName(name);
        return project;
    }

    //--- Private methods ------------

    private static String getBranch() {
        // Reads the 'branch' environment variable and falls back to 'trunk' when it is unset; for
        // example, branch=dev selects signatures_dev.txt.
        String branch = System.getenv("branch");
        return (branch == null) ? "trunk" : branch;
    }

    /**
     * file is used as a directory. When the branch file is missing, this falls back to
     * signatures_trunk.txt without checking that it exists; importSignatures performs that check.
     */
    private static String getSignatureFile(File file) throws IOException {
        String signatureFilePath = file.getCanonicalPath() + File.separator + "signatures_" + getBranch() + ".txt";
        if (!new File(signatureFilePath).exists()) {
            System.out.println("No branch specific signature file found for branch " + getBranch() + ". Trying 'trunk' instad.");
            signatureFilePath = file.getCanonicalPath() + File.separator + "signatures_trunk.txt";
        }
        return signatureFilePath;
    }

    public static Writer createSignaturesFileWriter(File file) throws IOException {
        // Output goes next to the signature file with the suffix .last_regressiontest, encoded as
        // UTF-8; the caller owns the writer and must close it.
        String name = file.getCanonicalPath() + File.separator + "signatures_" + getBranch() + ".txt.last_regressiontest";
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(name), "utf-8"));
    }

    public static void importSignatures(File file) throws IOException {
        // Cleared first so entries from an earlier import do not survive.
        SIGNATURES.clear();

        String signatureFilePath = "";
        try {
            signatureFilePath = getSignatureFile(file);
            // Reached only when both the branch file and the trunk fallback are missing.
            if (!new File(signatureFilePath).exists()) throw new IOException("No signature file found: " + signatureFilePath);
        } catch (IOException e) {
            throw e;
        }

        BufferedReader in = new BufferedReader(new FileReader(signatureFilePath));
        String str = in.readLine();
        while(str != null){
            // Every line must contain ';', because indexOf otherwise returns -1 and substring
            // throws; a blank line throws the same way. For 'x.pdb;P(1,2,3,4)' the key is 'x.pdb'.
            String sigName = str.substring(0,str.indexOf(";"));
            SIGNATURES.put(sigName.trim(), str.trim());
            str = in.readLine();
        }
        in.close();

         System.out.println("Found " + SIGNATURES.size() +" signatures in: " + signatureFilePath +"\n");

    }


    /**
     * Compares the whole line, including the 'name;' prefix, so the stored line must match the
     * chosen variant; returns false when the map has no entry for the project name.
     */
    public static boolean isSignatureValid(Project project, boolean appendHydrogens) {
        if (SIGNATURES.containsKey(project.getName())) {
            String currentSignature = "";
            if (appendHydrogens) {
                currentSignature = ProjectSignatureTestUtil.getSignatures(project);
            } else {
                currentSignature = ProjectSignatureTestUtil.getSignaturesWithoutHydrogens(project);
            }
            return currentSignature.equals(SIGNATURES.get(project.getName()));
        }
        return false;
    }

    /**
     * Produces a line in the same format importSignatures reads back, keyed by the project name
     * before the ';'.
     */
    public static String createSignatureLine(Project project, boolean appendHydrogens) {
        if (appendHydrogens) {
            return ProjectSignatureTestUtil.getSignatures(project);
        } else {
            return ProjectSignatureTestUtil.getSignaturesWithoutHydrogens(project);
        }
    }

    public static String getComparisonMessage(Project project) {
        if (SIGNATURES.containsKey(project.getName())) {
            // %n inserts the platform line separator; the stored line is shown next to both
            // computed variants.
            return String.format("Database signature: %s%nSignature (H): %s%nSignature (No H): %s ",
                    SIGNATURES.get(project.getName()),
                    ProjectSignatureTestUtil.getSignatures(project),
                    ProjectSignatureTestUtil.getSignaturesWithoutHydrogens(project));
        }
        return "Signature not found in database";
    }

    public static boolean isSignatureValid(Project project) {
        // Accepts a stored line in either form, for example 'x.pdb;P(1,10,80,160)' or
        // 'x.pdb;P(1,10,80)' for the same protein.
        return isSignatureValid(project, true) || isSignatureValid(project, false);
    }

    public static boolean isSignatureAvailable(Project project) {
        return SIGNATURES.containsKey(project.getName());
    }

    /**
     * Returns if any molecule in the project - which is not a Protein or NucleicAcid - is disconnected.
     *
     * @param project Project to check
     * @return if any non-protein molecule is disconnected
     */
    public static boolean isMoleculeDisconnected(Project project) {
        for (Molecule molecule : project.getMolecules()) {
            if (!(molecule instanceof Protein) && !(molecule instanceof NucleicAcid)) {
                if (!molecule.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if any ATOM has UNKNOWN element except from proteins and nucleicAcids.
     * Proteins and nucleic acids are excluded.
     *
     * @param project    Project to check
     * @return true if any atom, the project, apart from proteins and nucleic acids, has an unknown element, otherwise false.
     */
    public static boolean isUnknownAtomElementFound(Project project) {
        for (Molecule molecule : project.getMolecules()) {
            if (!(molecule instanceof Protein) && !(molecule instanceof NucleicAcid)) {
                for (Atom atom : molecule.getAtoms()) {
                    if (atom.getElement() == Element.UNKNOWN) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one protein or nucleic chain has no residue that is not custom; a
     * chain with no residues also counts, since onlyCustom starts as true.
     */
    public static boolean isCustomResiduesOnly(Project project) {
        for (Protein protein : project.getProteins()) {
            for (Chain chain : protein.getChains()) {
                boolean onlyCustom = true;
                for (Residue residue : chain.getResidues()) {
                    if (!residue.isCustomType()) {
                        onlyCustom = false;
                    }
                }
                if (onlyCustom) {
                    return true;
                }
            }
        }

        for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
            for (NucleicChain chain : nucleicAcid.getChains()) {
                boolean onlyCustom = true;
                for (Nucleotide nucleotide : chain.getNucleotides()) {
                    if (!nucleotide.isCustomType()) {
                        onlyCustom = false;
                    }
                }
                if (onlyCustom) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the sequence identifier of the first residue of each non-empty chain, proteins
     * first and then nucleic acids, in iteration order; empty chains add nothing.
     */
    public static List<Integer> getStartingResidueIdentifiers(Project project) {
        List<Integer> startIndices = new ArrayList();

        for (Protein protein : project.getProteins()) {
            for (Chain chain : protein.getChains()) {
                if(!chain.getResidues().isEmpty()) {
                    startIndices.add(chain.getResidues().get(0).getSequenceIdentifier());
                }
            }
        }

        for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
            for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
                if(!nucleicChain.getResidues().isEmpty()) {
                    startIndices.add(nucleicChain.getResidues().get(0).getSequenceIdentifier());
                }
            }
        }
        return startIndices;
    }
}
