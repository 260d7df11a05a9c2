/*
 * Parses the descriptive header records of a PDB file (TITLE, AUTHOR, JRNL, HETSYN and HETNAM)
 * from a shared StructureLineIterator and keeps their text for later lookup. Each package-level
 * parse method repeats a private field parser that consumes a run of consecutive lines of one
 * record type, joins fixed column ranges from them, and leaves the iterator on the first line of
 * another type. The caller must therefore invoke these methods while the iterator sits on the
 * matching record. getCitation combines the stored journal, or else the author and title, with the
 * entry ID into a readable reference.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.StructureLineIterator;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.Existence;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.StringType;

import java.util.HashMap;
import java.util.Map;

import static com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.ID_CODE_DEFAULT_NAME;
import static com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.PARSE_ERROR;

class PdbMetadataImporter {
    
    /* Parses the TITLE, AUTHOR, JRNL, HETSYN and HETNAM fields from a PDB.
     */
    
    private static final String TO_BE_PUBLISHED = "TO BE PUBLISHED";
    
    private final IssueList warnings = new IssueList();
    private final StructureLineIterator pdbImporter;
    private final String idCode;
    /**
     * Last record type matched by expect; passed on so that the end of a run of mandatory lines
     * does not raise a warning.
     */
    private String currentRecord = ""; // Current parsed record (ATOM, HEADER, ...)
    /**
     * Passed to parseString; versions above 220 treat a blank field as missing.
     */
    private int pdbVersion = 0;
    
    // Citation relevant information
    private String author;
    /**
     * Stays null unless a JRNL record with at least one AUTH line was parsed.
     */
    private String journal;
    private String title;
    
    // Maps from hetID to synonyms and to names
    private Map<String, String> hetIdToSynonyms = new HashMap<String, String>();
    private Map<String, String> hetIdToHetNames = new HashMap<String, String>();
    
    PdbMetadataImporter(StructureLineIterator importer, String idCode, int pdbVersion) {
        pdbImporter = importer;
        this.idCode = idCode;
        this.pdbVersion = pdbVersion;
    }
    
    void parseAuthor() {
        while (parseAuthorField()) {
        }
    }
    
    String getTitle() {
        return title;
    }

    void parseJournal() {
        while (parseJournalField()) {
        }
    }
    
    void parseTitle() {
        while (parseTitleField()) {
        }
    }
    
    private boolean parseTitleField() {
        if (!expect("TITLE", Existence.MANDATORY_BUT_ALLOW_MISSING))
            return false;
        
        StringBuilder sb = new StringBuilder();
        // Columns 11-80 hold the text; continuation lines below are joined with one space.
        sb.append(parseString("title", 11, 80, StringType.ALLOW_EMPTY).trim());
        readLine();
        while (expect("TITLE", Existence.MANDATORY_BUT_ALLOW_MISSING)) {
            String subtitle = parseString("title", 11, 80, StringType.ALLOW_EMPTY).trim();
            sb.append(" " + subtitle); // Note the extra whitespace
            readLine();
        }
        
        title = sb.toString();
        return true;
    }
    
    private boolean parseAuthorField() {
        if (!expect("AUTHOR", Existence.MANDATORY_BUT_ALLOW_MISSING))
            return false;
        
        StringBuilder sb = new StringBuilder();
        sb.append(parseString("authorList", 11, 80, StringType.ALLOW_EMPTY).trim());
        readLine();
        while (expect("AUTHOR", Existence.MANDATORY_BUT_ALLOW_MISSING)) {
            sb.append(parseString("authorList", 11, 80, StringType.ALLOW_EMPTY).trim());
            readLine();
        }
        
        // AUTHOR lines are joined with no separator and then given a space after each comma, e.g.
        // "A.B.C,D.E.F" becomes "A.B.C, D.E.F".
        author = sb.toString().replace(",", ", ");
        return true;
    }
    
    private boolean parseJournalField() {
        // JRNL is optional, so an entry without it raises no warning and leaves journal null.
        if (!expect("JRNL", Existence.OPTIONAL))
            return false;
        
        // These are journal relevant information (taken "as is" from the PDB file. Note that some capitalizing might need to be done.)
        String subRecord = parseString("JRNL subrecord", 13, 16, StringType.NOT_EMPTY).trim().toUpperCase();
        // This helper takes 0-based indices directly, so (19, 80) reads 1-based columns 20-80; the
        // subrecord name is read from columns 13-16.
        String entry = safeSubString(pdbImporter.getCurrentLine(), 19, 80).trim();
        String authors = "";
        // The first JRNL line is expected to be AUTH. If it is not, a warning is issued, but AUTH
        // lines further down still add to authors.
        if (subRecord.equals("AUTH"))
            authors += entry;
        else
            warnings.add(new Issue(PARSE_ERROR, "First subrecord in JRNL record should be AUTH. Found " + subRecord + " . Ignoring JRNL record.").setLocation(pdbImporter.getLocation()));
        readLine();

        String title = "";
        String publicationName = "";
        String volume = "";
        String firstPage = "";
        String publicationYear = "";
        
        while (expect("JRNL", Existence.OPTIONAL)) {
            String currentLine = pdbImporter.getCurrentLine();
            subRecord = parseString("JRNL subrecord", 13, 16, StringType.NOT_EMPTY).trim().toUpperCase();
            entry = safeSubString(currentLine, 19, 80).trim();
            if (subRecord.equals("AUTH"))
                authors += entry;
            else if (subRecord.equals("TITL")) {
                // A space must separate these.
                if (!title.isEmpty() && !title.endsWith(" ") && !entry.startsWith(" "))
                    title += " ";
                // Adds a space only when neither side already has one at the join, so wrapped
                // title lines keep word breaks.
                title += entry;
            }
            else if (subRecord.equals("REF")) {
                // An unpublished reference has no volume, page or year details
                if (entry.toUpperCase().contains(TO_BE_PUBLISHED)) {
                    // An unpublished reference replaces any name gathered so far; volume, page and
                    // year stay as they were.
                    publicationName = TO_BE_PUBLISHED;
                }
                else {
                    // Reads the name from columns 20-47 and collects it across REF lines. Only
                    // when columns 50-51 read "V." are the volume (52-55), first page (57-61) and
                    // year (63-66) read, and a later such line overwrites them.
                    publicationName += safeSubString(currentLine, 19, 47).trim();
                    String volumeAvailable = safeSubString(currentLine, 49, 51).trim();
                    if (volumeAvailable.toUpperCase().equals("V.")) {
                        volume = safeSubString(currentLine, 51, 55).trim();
                        firstPage = safeSubString(currentLine, 56, 61).trim();
                        publicationYear = safeSubString(currentLine, 62, 66).trim();
                    }
                }
            }
            readLine();
        }
        
        // Without any AUTH text, journal is left unchanged, but the JRNL lines have still been
        // consumed and true lets the outer loop stop on the next call.
        if (authors.isEmpty())
            return true;
        
        // Example: authors "A.B,C.D", year "2001", title "SOME TITLE", name "JOURNAL", volume
        // "310" and page "1" give "A.B, C.D (2001). SOME TITLE. JOURNAL 310:1."
        StringBuilder sb = new StringBuilder();
        sb.append(authors.replace(",", ", "));
        if (!publicationYear.isEmpty())
            sb.append(" (" + publicationYear + ")");
        sb.append(". ");
        sb.append(title);
        if (!title.endsWith("."))
            sb.append(".");
        sb.append(" " + publicationName);
        if (!volume.isEmpty()) {
            sb.append(" " + volume);
            if (!firstPage.isEmpty()) {
                sb.append(":" + firstPage);
            }
        }
        sb.append(".");
        journal = sb.toString();
        return true;
    }
    
    /** Returns a citation String with the PDB ID and the found author, journal, and title information. The citation does not include an ending line break.
     * If nothing was found, the text "No reference information was found in the PDB file." follows the PDB ID line.
     * */
    String getCitation() {
        StringBuilder sb = new StringBuilder();
        String pdbKey = idCode;
        // The placeholder ID used when no real ID was found is replaced by a neutral phrase.
        if (idCode.equals(ID_CODE_DEFAULT_NAME))
            pdbKey = " unknown identifier";
        sb.append("Reference for PDB ID: " + pdbKey + System.lineSeparator());
        // A full journal is preferred over just author+title. So we use it if it exists.
        if (!Null.isEmpty(journal))
            sb.append(StringTools.capitalizeWords(journal.toLowerCase()));
        else if (!Null.isEmpty(author) && !Null.isEmpty(title)) {
            // Record text is upper case, so it is lowercased before capitalizeWords reformats it.
            sb.append(StringTools.capitalizeWords(author.toLowerCase()) + ". ");
            sb.append(StringTools.capitalizeWords(title.toLowerCase()));
            // Checks the original title; lowercasing does not change a trailing period.
            if (!title.endsWith("."))
                sb.append(".");
        }
        else
            sb.append("No reference information was found in the PDB file.");
        
        return sb.toString();
    }

    /**
     * Indices are 0-based and passed straight through, unlike parseString, which decrements its
     * start column.
     */
    private String safeSubString(String currentLine, int i, int j) {
        return AbstractImporter.safeSubString(currentLine, i, j);
    }
    
    private String parseString(String name, int from, int to, StringType type) {
        // Columns are 1-indexed and inclusive, e.g. 16..70 reads substring(15, 70).
        return PdbImporterUtils.parseString(pdbImporter, currentRecord, name, from, to, type, pdbVersion);
    }
    
    private boolean expect(String recordType, Existence existence) {
        // currentRecord changes only on a match.
        if (PdbImporterUtils.expect(pdbImporter, currentRecord, recordType, existence, warnings)) {
            currentRecord = recordType;
            return true;
        }
        return false;
    }
    
    private void readLine() {
        pdbImporter.readLine();
    }
    
    IssueList getWarnings() {
        return warnings;
    }

    Map<String, String> getSynonyms() {
        return hetIdToSynonyms;
    }

    Map<String, String> getHetNames() {
        return hetIdToHetNames;
    }

    public void parseSynonyms() {
        while( parseSynonymsField() ) { }
    }

    /**
     * HETSYN is optional. Within one run, lines with the same het ID extend one entry, and a line
     * with a new ID starts a separate entry.
     */
    private boolean parseSynonymsField() {
        if (!expect("HETSYN", Existence.OPTIONAL))
            return false;
        
        // Read het identifier (like HEM)
        String hetName = parseString("het identifier", 12, 14, StringType.ALLOW_EMPTY).trim();

        // Read Synonyms
        String synonyms = parseString("synonym", 16, 70, StringType.ALLOW_EMPTY).trim();
        // The first line of a run overwrites any value already stored under this ID.
        hetIdToSynonyms.put(hetName, synonyms);
        
        readLine();
        while (expect("HETSYN", Existence.OPTIONAL)) {
            hetName = parseString("het identifier", 12, 14, StringType.ALLOW_EMPTY).trim();
            synonyms = parseString("synonym", 16, 70, StringType.ALLOW_EMPTY).trim();
            if (hetIdToSynonyms.containsKey(hetName)) {
                String previousSynonyms = hetIdToSynonyms.get(hetName);
                // The new line's text is appended directly after the earlier text, with no
                // separator added.
                synonyms = previousSynonyms + synonyms;
            }
            hetIdToSynonyms.put(hetName, synonyms);
            
            readLine();
        }
        return true;
    }

    public void parseHetNames() {
        while( parseHetNameField() ) { }
    }

    private boolean parseHetNameField() {
        // Same scheme as parseSynonymsField: het ID from columns 12-14 and name from columns
        // 16-70.
        if (!expect("HETNAM", Existence.OPTIONAL))
            return false;
        
        // Read het identifier (like HEM)
        String hetId = parseString("het identifier", 12, 14, StringType.ALLOW_EMPTY).trim();

        // Read name
        String name = parseString("het name", 16, 70, StringType.ALLOW_EMPTY).trim();
        hetIdToHetNames.put(hetId, name);
        
        readLine();
        while (expect("HETNAM", Existence.OPTIONAL)) {
            hetId = parseString("het identifier", 12, 14, StringType.ALLOW_EMPTY).trim();
            name = parseString("het name", 16, 70, StringType.ALLOW_EMPTY).trim();
            if (hetIdToHetNames.containsKey(hetId)) {
                String previousName = hetIdToHetNames.get(hetId);
                // The name continues on this line and is appended directly with no separator.
                name = previousName + name;
            }
            hetIdToHetNames.put(hetId, name);
            
            readLine();
        }
        return true;
    }
    
}
