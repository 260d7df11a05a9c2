/*
 * Reads structure text line by line into a buffer project, records problems as issues and hands
 * the buffered molecules to an import target. readFromFile or readFromStream wraps the input,
 * optionally with activity tracking, and calls the subclass's parse(), which pulls lines through
 * readLine() and getCurrentLine(). copyToImportTarget() then filters or attaches the collected
 * warnings, gives the buffer to the target and clears the buffer and warnings for the next batch.
 * Static and protected helpers classify residue names and flag 2D coordinates or overlapping
 * atoms, adding MoleculeIssue entries whose location comes from the current file name and line
 * count.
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

public abstract class AbstractImporter
    implements Importer, StructureLineIterator
{

    private static final Pattern NUCLEIC_ACID_NAME =
        Pattern.compile("(DU|DC|DG|DT|DA|DI|A|C|G|U|I)");

    /**
     * isCofactor matches this against at most the first three characters of a name, so one-letter
     * entries such as V match only a name that is exactly V.
     */
    private static final Pattern COFACTOR_NAME =
        Pattern.compile("(" +
            "1FH|1PE|2FH|ACT|ACY|ADP|AMP|ANP|ATP|BME|CBM|CIT|CLA|CO3|COA|DDH|DHE|DMS|EDO|EOH|FAD|FES|FMN|FMT|FS4|GDP|GOL|HAS|HDD|HDE|HDM|HEA|HEB|HEC|HEM|HEO|HES|HEV|HEX|IMD|IPA|MPD|MRD|NAD|NAP|NDP|NO3|PEG|PG4|PGE|PLP|PO4|SF4|SO4|SRM|TRS|V|" +
            "6HE|7HE|CCH|CLN|FDD|FDE|FEC|FMI|HCO|HE6|HFM|HIF|HKL|HME|ISW|MH0|OBV|POR|UFE|VEA|VER|HE5|ZNH|ZEM|2GO)");

    private static final String ATOMCLASH_ERROR = "Atom clash error";

    /**
     * Collects parsed molecules between calls to copyToImportTarget, which empties it after the
     * target has taken them.
     */
    protected Project bufferProject = new Project();
    /**
     * Set by readLine on an IOException; once inError is true no further lines are read.
     */
    protected String error;
    protected boolean inError;
    protected String currentLine;
    /**
     * Counts calls to reader.readLine(), including the one that returns null at end of stream;
     * getLocation reports it.
     */
    protected int lineNumber;
    protected String currentFile = "";
    protected BufferedReader reader;
    protected IssueList warnings = new IssueList();
    protected int maxMoleculesToImport = 0;
    protected boolean skipMoleculesWithIssues;
    /**
     * Added to on each copyToImportTarget call while skipping is on; nothing in this class resets
     * it.
     */
    protected int moleculesWithIssuesSkipped = 0;

    /* The import target */
    private ImportTarget target;

    private Activity activity;

    public void setMaxMoleculesToImport(int max)
    {
        maxMoleculesToImport = max;
    }

    protected AbstractImporter(ImportTarget target)
    {
        this.target = target;
    }

    /**
     * Turning skipping on also disables the warning list's maximum-issue check.
     */
    public void setSkipMoleculesWithIssues(boolean skipMoleculesWithIssues)
    {
        this.skipMoleculesWithIssues = skipMoleculesWithIssues;
        warnings.setDisableMaxIssuesCheck(skipMoleculesWithIssues);
    }

    public int getSkippedMoleculesWithIssuesCount()
    {
        return moleculesWithIssuesSkipped;
    }


    /** {@inheritDoc} */
    public void setActivity(final Activity activity)
    {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    public ImportTarget getImportTarget()
    {
        return target;
    }

    /** Reads the next line from the reader. */
    public void readLine()
    {
        // After a read failure currentLine keeps its previous value, so callers must check inError
        // to tell a failure from a repeated line.
        if (inError)
        {
            return;
        }
        try
        {
            currentLine = reader.readLine();
            ++lineNumber;
        }
        catch (IOException e)
        {
            error = e.toString();
            inError = true;
        }
    }

    /** Get the current line.
     * @return the current line.
     */
    public String getCurrentLine()
    {
        return currentLine;
    }

    /**
     * Clamps end to the string length and start to end, e.g. ("abc", 1, 10) gives "bc" and ("abc",
     * 5, 10) gives ""; a negative start still makes substring throw.
     */
    public static String safeSubString(String s, int start, int end)
    {
        if (s == null)
        {
            return null;
        }
        if (end > s.length())
        {
            end = s.length();
        }
        if (start > end)
        {
            start = end;
        }
        return s.substring(start, end);
    }

    /**
     * Moves the current batch to the target; with skipping on, every molecule named by a
     * MoleculeIssue is dropped instead of the issues being attached.
     */
    protected final void copyToImportTarget()
    {
        assert warnings.isConsistent(bufferProject) : "Inconsistent warnings";

        if (skipMoleculesWithIssues)
        {
            // Taken before removal so the difference gives the skipped count, e.g. 10 molecules
            // with 3 flagged leaves 7 and adds 3.
            int numberOfMoleculesBeforeFiltering = bufferProject.getMolecules().size();

            // local copy of the molecules taken before any are removed
            Set<Molecule> set = new HashSet<Molecule>(bufferProject.getMolecules());

            for (Issue warning : warnings.getIssues())
            {
                if (warning instanceof MoleculeIssue)
                {
                    MoleculeIssue mw = (MoleculeIssue)warning;
                    if (set.contains(mw.getMolecule()))
                    {
                        bufferProject.removeMolecule(mw.getMolecule());
                    }
                }
            }
            moleculesWithIssuesSkipped += numberOfMoleculesBeforeFiltering - bufferProject.getMolecules().size();
        }
        else
        {
            // Without skipping, molecules with issues stay in and the issue list goes along with
            // the project.
            bufferProject.setIssueList(warnings);
        }

        for (Molecule m : bufferProject.getMolecules())
        {
            // Molecules never given data get an empty list with the empty header, so the target
            // does not receive null molecule data.
            if (m.getMoleculeData() == null)
            {
                m.setMoleculeData(new MoleculeData(new ArrayList(), DataHeader.EMPTY_HEADER));
            }
        }

        bufferProject.clearVisualizationProjectItemIDs();
        // The buffer is cleared only after the target has imported it, so the same Project
        // instance is reused for the next batch.
        target.importParts(bufferProject);
        bufferProject.clear();

        // Emptied so issues from this batch are not applied to molecules of the next one.
        warnings.getIssues().clear();

        if (target instanceof IssueProvider)
        {
            IssueProvider ip = (IssueProvider)target;
            IssueProvider.State.set(ip, IssueProvider.State.CREATED_THIS_SESSION);
        }
    }

    /**
     * Read from this file.
     * Simply converts the file to a stream and calls readFromStream().
     *
     * @exception IOException thrown if the file cannot be read.
     */
    public void readFromFile(final File file)
        throws IOException
    {
        Logger.clcInfo("AbstractImporter started reading file: " + file.getAbsolutePath());
        // The stream is also closed when readFromStream closes the reader that wraps it.
        InputStream is = new FileInputStream(file);
        readFromStream(is, file.getName());
        is.close();
    }

    /**
     * Read from this stream. Calls parse() to do the real work.
     *
     * @exception IOException thrown if the stream cannot be read.
     */
    public void readFromStream(final InputStream stream, final String fileName)
        throws IOException
    {
        Logger.clcInfo("AbstractImporter started reading from stream. Assigned name " + fileName);
        // Stored before parsing so every issue location made during parse() names this input.
        currentFile = fileName;
        if (activity != null)
        {
            // With an activity set, the stream is wrapped in an ActivityInputStream tied to that
            // activity.
            reader = new BufferedReader(new InputStreamReader(new ActivityInputStream(stream, activity)));
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(stream));
        }
        try
        {
            parse();
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    public String getLocation()
    {
        // Gives text such as "[a.pdb:12]" for the file name and current line count.
        return "[" + currentFile + ":" + lineNumber + "]";
    }

    public IssueList getWarnings()
    {
        return warnings;
    }

    protected abstract void parse();

    /**
     * Checks if the given heterogen (residue) name is a cofactor.
     * Whitespace is removed and only the first three characters are compared.
     *
     * @param name the name to check.
     * @return true if the name is found in the list of cofactor names, false otherwise.
     */
    protected boolean isCofactor(final String name)
    {
        // All whitespace is removed and the name uppercased first, e.g. " hem x" becomes "HEMX",
        // is cut to "HEM" and matches; a null name throws.
        String type = name.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
        if (type.length() > 3)
        {
            type = type.substring(0, 3);
        }
        Matcher m = COFACTOR_NAME.matcher(type);
        return m.matches();
    }

    /**
     * Checks if the given residue name is found in the standard list of nucleic acid names.
     * The name is trimmed and must match one of the names exactly, so e.g. 'T' does not match 'THY'.
     *
     * @param s the name to check.
     * @return true if the name is found in the approved list of nucleic acid names, false otherwise.
     */
    public static boolean isNucleicAcidName(final String s)
    {
        // Leading and trailing spaces are ignored, so " DA " matches while "THY" does not.
        Matcher m = NUCLEIC_ACID_NAME.matcher(s.trim());
        return m.matches();
    }

    public static boolean isAminoAcidName(String s)
    {
        // Any name that ResidueType maps to something other than CUSTOM after uppercasing counts
        // as an amino acid.
        return ResidueType.fromString(s.toUpperCase(Locale.ENGLISH)) != ResidueType.CUSTOM;
    }

    protected boolean hasHydrogens(final Molecule m)
    {
        for (Atom a : m.getAtoms())
        {
            if (a.isH())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only bonds between two non-hydrogen atoms and calls the layout 2D when more than a
     * quarter of them are shorter than 1.1; with integer division, 10 heavy bonds give a limit of
     * 2 so 3 short bonds return true, and an empty list returns false.
     */
    protected boolean isMoleculeConformation2d(List<Bond> bonds)
    {
        int shortBonds = 0;
        int heavyBonds = 0;
        for (Bond b : bonds)
        {
            if (!b.getAtom1().isH() && !b.getAtom2().isH())
            {
                ++heavyBonds;
                if (Vector3.length(b.getAtom1().getPosition(), b.getAtom2().getPosition()) < 1.1)
                {
                    ++shortBonds;
                }
            }
        }
        if (shortBonds > (heavyBonds / 4))
        {
            return true;
        }
        return false;
    }

    protected void checkForClashingAtoms(final Molecule m)
    {
        // A single atom cannot clash; very large molecules are skipped below with only a log
        // message.
        if (m.getAtoms().size() == 1)
        {
            return;
        }

        if (m.getBoundingBox().getMaxRadius() > 200.0)
        {
            Logger.clcWarn("Silently ignored clashing atom check for: " + m.getDisplayName()
                + " due to boundingbox size: " + m.getBoundingBox());
            return;
        }

        // Indices are built first because clash grouping and duplicate suppression below rely on
        // getIndex().
        m.buildIndices();

        ProximitySearch<Atom> searcher;
        // Fewer than 20 atoms use a plain search, larger molecules a uniform grid with cell size
        // 4.0.
        if (m.getAtoms().size() < 20)
        {
            searcher = new NaiveProximitySearch<Atom>();
        }
        else
        {
            searcher = new UniformGridProximitySearch<Atom>(4.0);
        }

        List<Vector3> positions = new ArrayList<Vector3>(m.getAtoms().size());
        for (Atom a : m.getAtoms())
        {
            positions.add(a.getPosition());
        }

        // The position list is built in atom order so each position pairs with its atom.
        searcher.setPositions(positions, m.getAtoms());

        // an issue is reported only once per lowest atom index of a clashing group
        Set<Integer> issuesReportedByLowestAtomId = new HashSet<Integer>();

        for (Atom a : m.getAtoms())
        {
            double radius = 0.6;
            // findApproximate may return atoms beyond the radius, so each neighbor is rechecked by
            // squared distance against 0.36.
            List<Atom> neighbors = searcher.findApproximate(a.getPosition(), radius);
            double radiusSqr = 0.6 * 0.6;
            List<Atom> found = new ArrayList<Atom>();
            // The lowest index in a clashing group identifies it, e.g. atoms 3 and 7 overlapping:
            // atom 3 reports with key 3, then atom 7 also finds key 3 and is not reported again.
            int lowestIndex = a.getIndex();
            for (Atom n : neighbors)
            {
                if (a.getIndex() != n.getIndex()
                    && a.getPosition().subtractBy(n.getPosition()).sqrLength() < radiusSqr)
                {
                    found.add(n);
                    if (n.getIndex() < lowestIndex)
                    {
                        lowestIndex = n.getIndex();
                    }
                }
            }
            if (!found.isEmpty() && !issuesReportedByLowestAtomId.contains(lowestIndex))
            {
                String warning = "Atoms sterically overlap.";
                MoleculeIssue mi = new MoleculeIssue(ATOMCLASH_ERROR, warning)
                    .setLocation(getLocation())
                    .addAtom(a).setMolecule(m);
                for (Atom n : found)
                {
                    mi.addAtom(n);
                }
                // Each issue carries its molecule, which lets copyToImportTarget drop that
                // molecule when skipping is on.
                warnings.add(mi);
                issuesReportedByLowestAtomId.add(lowestIndex);
            }
        }
    }
}
