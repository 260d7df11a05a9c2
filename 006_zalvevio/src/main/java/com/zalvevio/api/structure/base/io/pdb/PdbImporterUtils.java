package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.StructureLineIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Utility methods and types shared by the PDB importer classes.
 */
final class PdbImporterUtils {
    
    static final String ID_CODE_DEFAULT_NAME = "Noname";
    static final String BLANK_INSERTION_CODE = "";
    
    /** String constant used for errors in the format of the PDB file. */
    static final String FORMAT_ERROR = "PDB format error";
    
    /** String constant used for errors in the parsing of the PDB file. */
    static final String PARSE_ERROR = "Parse error";
    
    /**
     * Static helpers only. The class is never instantiated.
     */
    private PdbImporterUtils() { }
    
    /** The type of a fixed value in the PDB format. */
    static enum StringType { NOT_EMPTY, ALLOW_EMPTY }
    
    /** Existence of a field in a record. Determines which warnings are issued if the field is missing. */
    static enum Existence {
        
        /** A missing field results in a format warning. */
        MANDATORY,
        /** Field can be missing; a warning is issued unless it was the previous record. */
        MANDATORY_BUT_ALLOW_MISSING,
        /** Only match if present. */
        OPTIONAL,
        /** Existence for deprecated fields. Treated as optional. */
        DEPRECATED }
    
    /**
     * Returns an integer parsed from a given field on the specified line.
     * Fields are 1-indexed when listed in the PDB specification, but
     * this method will treat them as 0-indexed as required by Java's substring.
     * @param sli The reference to the input stream and the current PDB file line
     * @param currentRecord The current record (such as "ATOM"). Is only used for warning messages.
     * @param name The name of the PDB field to parse
     * @param from Start index position where to parse from; 1-indexed. An issue is raised if it does not parse.
     * @param to End index position where to parse from; 1-indexed. An issue is raised if it does not parse.
     * @return an integer parsed in the given ranges specified.
     */
    static int parseInteger(StructureLineIterator sli, String currentRecord, String name, int from, int to) {
        
        // Converts the 1-indexed inclusive start to Java's 0-indexed start. The inclusive end then
        // serves as the exclusive end, so columns 11-80 become substring(10, 80).
        from--;
        // A field that fails to parse gives 0, which callers cannot tell apart from a real 0.
        int i = 0; // Returned if parsing fails
        String sub = "";
        try {
            sub = AbstractImporter.safeSubString(sli.getCurrentLine(), from, to).trim();
            i = Integer.parseInt(sub);
        }
        catch (NumberFormatException e) {
            String warning = String.format("In %s record: expected integer '%s' record at pos %d-%d, found %s", currentRecord, name, from, to, sub);
            sli.getWarnings().add(new Issue(PARSE_ERROR, warning).setLocation(sli.getLocation()));
        }
        return i;
    }
    
    /** Returns substring at the given position in the input string. Positions can be missing without resulting in an error. Can be at the end of a line.
     * @param sli The reference to the input stream and the current PDB file line
     * @param currentRecord The current record (such as "ATOM"). Is only used for warning messages.
     * @param name The name of the PDB field to parse
     * @param from Start index position where to parse from; 1-indexed. An issue is raised if it does not parse.
     * @param to End index position where to parse from; 1-indexed. An issue is raised if it does not parse.
     * @param type Type (can be empty or not).
     * @param pdbVersion The PDB format version; blank values are only reported for versions above 220.
     * @return a string parsed at the given position.
     */
    static String parseString(StructureLineIterator sli, String currentRecord, String name, int from, int to, StringType type, int pdbVersion) {
        // Same column conversion as parseInteger.
        from--;
        String sub = "";
        sub = AbstractImporter.safeSubString(sli.getCurrentLine(), from, to);
        // A blank field only counts as missing for versions above 220, and it is only reported for
        // NOT_EMPTY. The substring is returned unchanged in every case.
        if (sub == null || (sub.trim().isEmpty() && pdbVersion > 220)) {
            if (type == StringType.NOT_EMPTY) {
                String warning = String.format("PDB parser couldn't parse %s record: expected a string '%s' at pos %d-%d, found nothing.", currentRecord, name, from, to);
                sli.getWarnings().add(new Issue(PARSE_ERROR, warning).setLocation(sli.getLocation()));
            }
            
        }
        return sub;
    }
    
    /** Returns true only if the current line has the record type referred to in the parameter table.
     * @param sli The reference to the input stream and the current PDB file line
     * @param currentRecord The current record (such as "ATOM"). Is only used for warning messages.
     * @param record Identifier of the record to match (ATOM, TER, FOO, DUMMY)
     * @param type Determines what to do if the record is not found.
     * @return true only if the current line has the record type referred to.
     * @param warnings Warning structure to fill
     */
    static boolean expect(StructureLineIterator sli, String currentRecord, String record, Existence type, IssueList warnings) {
        boolean found = false;
        // A null current line, for example at end of input, never matches.
        if (sli.getCurrentLine() != null) {
            // This is a prefix match on the start of the line, so callers pass the record name as
            // it appears in columns 1-6.
            found = sli.getCurrentLine().startsWith(record);
        }
        // Deprecated records are matched like optional ones and never produce a warning.
        if (type == Existence.DEPRECATED)
            type = Existence.OPTIONAL;
        if (found)
            return true;
        
        if (type == Existence.MANDATORY) {
            warnings.add(new Issue(FORMAT_ERROR, "Could not parse '" + AbstractImporter.safeSubString(sli.getCurrentLine(), 0, 6) + "'. Expected optional fields or the mandatory field: " + record).setLocation(sli.getLocation()));
            return false;
        }
        else if (type == Existence.MANDATORY_BUT_ALLOW_MISSING) {
            // When the record just parsed is the one expected, this is simply the end of its
            // block, so no warning is issued.
            if (!currentRecord.equals(record))
                warnings.add(new Issue(FORMAT_ERROR, "Mandatory field missing: " + record).setLocation(sli.getLocation()));
            return false;
        }
        else if (type == Existence.OPTIONAL) {
            return false;
        }
        else {
            // Unreachable with the current Existence constants.
            assert false;
            return false;
        }
    }
    
    /** Adds the given molecule warning (mw) to the given molecule mw list (molecule2mw). */
    static void addToMoleculeWarningsMap(Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap, Molecule molecule, MoleculeIssue mw) {
        // The list for a molecule is created on its first issue.
        if (!moleculeWarningsMap.containsKey(molecule))
            moleculeWarningsMap.put(molecule, new ArrayList<MoleculeIssue>());
        moleculeWarningsMap.get(molecule).add(mw);
    }
    
}
