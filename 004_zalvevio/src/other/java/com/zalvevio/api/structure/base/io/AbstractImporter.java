/*
 * Base for line-based structure importers. readFromStream wraps the input in a buffered reader,
 * optionally through an ActivityInputStream for progress, and calls the subclass's parse, which
 * pulls lines with readLine and fills bufferProject and warnings. copyToImportTarget then hands
 * the buffered molecules to the import target and empties both for the next batch. The line
 * counter, current file name and error state are shared by readLine, getLocation and the issues
 * created here. Helper checks classify residue labels, detect flat coordinates and report
 * overlapping atoms.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.IssueProvider;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.NaiveProximitySearch;
import com.zalvevio.api.structure.base.utils.ProximitySearch;
import com.zalvevio.api.structure.base.utils.UniformGridProximitySearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractImporter implements Importer, StructureLineIterator {

    /**
     * Matched against the trimmed label as a whole and case-sensitively, so a lowercase label such
     * as "dg" does not match.
     */
    private final static Pattern NUCLEIC_ACID_NAME = Pattern
            .compile("(DU|DC|DG|DT|DA|DI|A|C|G|U|I)");

    /**
     * Compared with labels that isCofactor has stripped of whitespace, uppercased and cut to at
     * most three characters.
     */
    private static final Pattern COFACTOR_NAME = Pattern
            .compile("(1FH|1PE|2FH|ACT|ACY|ADP|AMP|ANP|ATP|BME|CBM|CIT|CLA|CO3|COA|DDH|DHE|" +
                    "DMS|EDO|EOH|FAD|FES|FMN|FMT|FS4|GDP|GOL|HAS|HDD|HDE|HDM|HEA|HEB|HEC|" +
                    "HEM|HEO|HES|HEV|HEX|IMD|IPA|MPD|MRD|NAD|NAP|NDP|NO3|PEG|PG4|PGE|PLP|" +
                    "PO4|SF4|SO4|SRM|TRS|V|6HE|7HE|CCH|CLN|FDD|FDE|FEC|FMI|HCO|HE6|HFM|HIF|" +
                    "HKL|HME|ISW|MH0|OBV|POR|UFE|VEA|VER|HE5|ZNH|ZEM|2GO)");

    private static final String ATOMCLASH_ERROR = "Atom clash error";
    protected Project bufferProject = new Project();
    protected BufferedReader reader;
    protected String currentFile = "";
    protected String currentLine;
    protected int lineNumber;
    protected IssueList warnings = new IssueList();
    protected String error;
    protected boolean inError;

    /**
     * Only stored here; this class never reads it, so any limit is up to subclasses.
     */
    protected int maxMoleculesToImport = 0;
    protected boolean skipMoleculesWithIssues;
    protected int moleculesWithIssuesSkipped = 0;

    private ImportTarget target;
    private Activity activity;

    protected AbstractImporter(ImportTarget t) {
        target = t;
    }

    @Override
    public void setMaxMoleculesToImport(int maxToImport) {
        maxMoleculesToImport = maxToImport;
    }

    @Override
    public void setSkipMoleculesWithIssues(boolean skipMoleculesWithIssues) {
        this.skipMoleculesWithIssues = skipMoleculesWithIssues;
        // When skipping, issues are used to drop molecules rather than being attached, so the
        // issue list's max-issues check is turned off.
        warnings.setDisableMaxIssuesCheck(skipMoleculesWithIssues);
    }

    @Override
    public int getSkippedMoleculesWithIssuesCount() {
        return moleculesWithIssuesSkipped;
    }

    @Override
    public void setActivity(Activity a) {
        activity = a;
    }

    @Override
    public ImportTarget getImportTarget() {
        return target;
    }

    @Override
    public void readLine() {
        // After a read failure no further reads happen; currentLine keeps its last value and error
        // holds the exception text.
        if (inError) {
            return;
        }
        try {
            // At end of input currentLine becomes null but lineNumber still advances, so
            // getLocation then reports one past the last line.
            currentLine = reader.readLine();
            lineNumber++;
        } catch (IOException e) {
            error = e.toString();
            inError = true;
        }
    }

    @Override
    public String getCurrentLine() {
        return currentLine;
    }

    /**
     * Performs a safe substring of the string.
     * If the index is greater than the strings' length, then a substring to
     * the strings' length is returned.
     * If the start index is larger than the end index, then the empty string is
     * returned.
     */
    public static String safeSubString(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        // Example: ("ABCDE", 2, 9) clamps end to 5 and returns "CDE"; ("ABCDE", 7, 9) also moves
        // start to 5 and returns "".
        if (end > s.length()) {
            end = s.length();
        }
        if (start > end) {
            start = end;
        }
        return s.substring(start, end);
    }

    protected final void copyToImportTarget() {
        assert warnings.isConsistent(bufferProject) : "Inconsistent warnings";
        // In skip mode every molecule named by a MoleculeIssue is removed from the buffer and the
        // issues are not attached; otherwise the whole issue list goes onto the project.
        if (skipMoleculesWithIssues) {
            int before = bufferProject.getMolecules().size();
            // Snapshot taken before any removal, so only issues whose molecule was in the buffer
            // at the start trigger a removal.
            Set<Molecule> molecules = new HashSet<Molecule>(bufferProject.getMolecules());
            for (Issue w : warnings.getIssues()) {
                if (w instanceof MoleculeIssue) {
                    MoleculeIssue mw = (MoleculeIssue) w;
                    if (molecules.contains(mw.getMolecule())) {
                        bufferProject.removeMolecule(mw.getMolecule());
                    }
                }
            }
            // Example: 10 molecules before and 7 after add 3 to the count, which accumulates over
            // every call on this importer.
            moleculesWithIssuesSkipped += before - bufferProject.getMolecules().size();
        } else {
            bufferProject.setIssueList(warnings);
        }

        // Ensure every molecule has molecule data
        for (Molecule m : bufferProject.getMolecules()) {
            if (m.getMoleculeData() == null) {
                m.setMoleculeData(new MoleculeData(new ArrayList<>(), DataHeader.EMPTY_HEADER));
            }
        }

        // Remove any visualization ids
        bufferProject.clearVisualizationProjectItemIDs();

        // The target receives the buffer's contents; the buffer and warnings are then emptied so
        // the next call starts from nothing.
        target.importParts(bufferProject);
        bufferProject.clear();
        warnings.getIssues().clear();

        if (target instanceof IssueProvider) {
            IssueProvider.State.set((IssueProvider) target, IssueProvider.State.CREATED_THIS_SESSION);
        }
    }

    @Override
    public void readFromFile(File file) throws IOException {
        Logger.clcInfo("AbstractImporter started reading file: " + file.getAbsolutePath());
        InputStream stream = new FileInputStream(file);
        // The file name, not the full path, becomes currentFile and so appears in issue locations.
        readFromStream(stream, file.getName());
        stream.close();
    }

    @Override
    public void readFromStream(InputStream stream, String name) throws IOException {
        Logger.clcInfo("AbstractImporter started reading from stream. Assigned name " + name);
        currentFile = name;

        if (activity != null) {
            // The progress wrapper sits closest to the raw stream, so it counts raw bytes and can
            // abort reading through the activity's stop check.
            reader = new BufferedReader(new InputStreamReader(new ActivityInputStream(stream, activity)));
        } else {
            reader = new BufferedReader(new InputStreamReader(stream));
        }

        try {
            parse();
        } finally {
            // Closing the reader also closes the wrapped stream, and this happens even when parse
            // throws.
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public String getLocation() {
        return "[" + currentFile + ":" + lineNumber + "]";
    }

    @Override
    public IssueList getWarnings() {
        return warnings;
    }

    protected abstract void parse();

    protected boolean isCofactor(String componentID) {
        // Example: " hem " becomes "HEM" and matches; "HEMX" is cut to "HEM" and also matches, so
        // only the first three characters count.
        String label = componentID.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
        if (label.length() > 3) {
            label = label.substring(0, 3);
        }
        return COFACTOR_NAME.matcher(label).matches();
    }

    public static boolean isNucleicAcidName(String label) {
        Matcher m = NUCLEIC_ACID_NAME.matcher(label.trim());
        return m.matches();
    }

    public static boolean isAminoAcidName(String aminoAcidName) {
        // Uppercasing lets lowercase names match; any name ResidueType maps to CUSTOM counts as
        // not an amino acid.
        return ResidueType.fromString(aminoAcidName.toUpperCase(Locale.ENGLISH)) != ResidueType.CUSTOM;
    }

    protected boolean hasHydrogens(Molecule m) {
        for (Atom a : m.getAtoms()) {
            if (a.isH()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats coordinates as flat when more than a quarter of the bonds between heavy atoms are
     * shorter than 1.1; any bond touching a hydrogen is ignored.
     */
    protected boolean isMoleculeConformation2d(List<Bond> bonds) {
        int nbrNotTooLong = 0;
        int nbrBonds = 0;
        for (Bond b : bonds) {
            if (b.getAtom1().isH() || b.getAtom2().isH()) {
                continue;
            }
            nbrBonds++;
            if (Vector3.length(b.getAtom1().getPosition(), b.getAtom2().getPosition()) < 1.1) {
                nbrNotTooLong++;
            }
        }
        // Integer division: with 10 heavy-atom bonds the threshold is 2, so 3 short bonds give
        // true; with no such bonds 0 > 0 gives false.
        if (nbrNotTooLong > nbrBonds / 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one MoleculeIssue per group of atoms lying closer than 0.6 to one another, tagged with
     * the current file location.
     */
    protected void checkForClashingAtoms(Molecule molecule) {
        if (molecule.getAtoms().size() == 1) {
            return; // One atom cant clash
        }

        // Very spread-out molecules are not checked at all; only a log line records it.
        if (molecule.getBoundingBox().getMaxRadius() > 200) {
            Logger.clcWarn("Silently ignored clashing atom check for: " + molecule.getDisplayName() +
                    " due to boundingbox size: " + molecule.getBoundingBox());
            return;
        }

        // Run before the loop, which compares atoms and deduplicates groups by getIndex.
        molecule.buildIndices();

        ProximitySearch<Atom> searcher;
        // Below 20 atoms a naive search is used; larger molecules use a uniform grid built with
        // the argument 4.
        if (molecule.getAtoms().size() < 20) {
            searcher = new NaiveProximitySearch<Atom>();
        } else {
            searcher = new UniformGridProximitySearch<Atom>(4);
        }

        List<Vector3> vs = new ArrayList<Vector3>(molecule.getAtoms().size());
        for (Atom a : molecule.getAtoms()) {
            vs.add(a.getPosition());
        }

        searcher.setPositions(vs, molecule.getAtoms());

        // Lowest atom indices of clash groups already reported
        Set<Integer> seen = new HashSet<Integer>();
        for (Atom a : molecule.getAtoms()) {
            // The search may return candidates beyond 0.6, so each one is rechecked below against
            // the exact squared distance 0.36.
            List<Atom> apprClash = searcher.findApproximate(a.getPosition(), 0.6);
            double clashDistSquare = 0.6 * 0.6;

            List<Atom> clashingAtoms = new ArrayList<Atom>();
            int minIndex = a.getIndex();
            for (Atom b : apprClash) {
                // The query atom finds itself, so it is skipped by index.
                if (a.getIndex() == b.getIndex()) {
                    continue;
                }
                double sqrDist = a.getPosition().subtractBy(b.getPosition()).sqrLength();
                if (sqrDist < clashDistSquare) {
                    clashingAtoms.add(b);
                    if (b.getIndex() < minIndex) {
                        minIndex = b.getIndex();
                    }
                }
            }
            // Each clash group is keyed by its lowest index, so it is reported once. Example:
            // atoms 3 and 7 overlap; visiting 3 gives key 3 and reports both, and visiting 7 also
            // gives key 3 and is skipped.
            if (!clashingAtoms.isEmpty() && !seen.contains(minIndex)) {
                seen.add(minIndex);
                MoleculeIssue clashIssue = new MoleculeIssue(AbstractImporter.ATOMCLASH_ERROR,
                        "Atoms sterically overlap."
                ).setLocation(getLocation())
                        .addAtom(a).setMolecule(molecule);
                for (Atom dist : clashingAtoms) {
                    clashIssue.addAtom(dist);
                }
                this.warnings.add(clashIssue);
            }
        }
    }
}
