/*
 * Reads the COMPND lines and then the SOURCE lines of a PDB file from a shared
 * StructureLineIterator. For each record it joins columns 11-80 of its lines into one string and
 * splits that string into key/value pairs. The COMPND pairs build a map from each MOL_ID number to
 * a molecule name and its chain IDs. The SOURCE pairs give an organism per MOL_ID, which is then
 * copied onto every chain of the matching compound, so parse() must start with the iterator on the
 * first COMPND line and fill compoundInfos before the SOURCE step. Format problems are collected
 * as warnings.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.io.StructureLineIterator;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.Existence;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.StringType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.PARSE_ERROR;

/**
 * Parses COMPND records (including SOURCE records) from the pdb file.
 */
class PdbCompoundImporter {
    
    /**
     * Warning texts used by both record parsers; the first is used whenever a key cannot be tied
     * to a known MOL_ID.
     */
    private static final String MISSING_MOL_ID_ENTRY = "Compound name info not found. Does the COMPND record have a MOL_ID entry?";
    private static final String MISSING_CHAIN_ENTRY = "Chain info not found. Does the COMPND record have a CHAIN entry or are some of the COMPND lines missing a ';'?";
    
    private final IssueList warnings = new IssueList();
    private final StructureLineIterator pdbImporter;
    /**
     * Keyed by MOL_ID number; parseCompnd fills it, and parseSource and getCompoundNameForChain
     * read it.
     */
    private final Map<Integer, CompoundInfo> compoundInfos = new HashMap<Integer, CompoundInfo>();
    /**
     * Filled only by parseSource; chains of a compound whose organism is empty get no entry.
     */
    private final Map<String, String> chainIdToOrganism = new HashMap<String, String>();
    /**
     * The last record type that expect matched. When a run of lines ends, the "Mandatory field
     * missing" warning fires only if the expected type differs from this one, so leaving a COMPND
     * run is silent but a file with no SOURCE line is reported.
     */
    private String currentRecord = "";
    private int pdbVersion = 0;
    
    /**
     * MOL_ID of the latest COMPND entry, or -1 before any; a MOLECULE or CHAIN seen while it is -1
     * yields MISSING_MOL_ID_ENTRY.
     */
    private int currentCompound = -1;
    
    PdbCompoundImporter(StructureLineIterator importer, int pdbVersion) {
        pdbImporter = importer;
        this.pdbVersion = pdbVersion;
    }
    
    void parse() {
        // Each call consumes one run of consecutive matching lines and returns false once the
        // current line is of another type.
        while (parseCompnd()) {
        }
        while (parseSource()) {
        }
    }
    
    /** Parses a field like "MOL_ID: 1; MOLECULE: APAF-1; ..." into a list of (KEY, VALUE) pairs. Escaped "\:" and "\;" within values are replaced by spaces. */
    private List<List<String>> parseSpecificationList(String s, String recordName) {
        // Escaped separators must not split the field, so they are blanked out.
        s = s.replace("\\:", " ");
        s = s.replace("\\;", " ");
        
        // Example: "MOL_ID: 1; MOLECULE: APAF-1;" splits into "MOL_ID: 1" and " MOLECULE: APAF-1".
        // A trailing empty piece is dropped by String.split. The limit of 2 on the ":" split keeps
        // any later colons inside the value.
        String[] split = s.split(";");
        List<List<String>> list = new ArrayList();
        for (int i = 0; i < split.length; i++) {
            String[] pair = split[i].split(":", 2);
            List<String> subList = new ArrayList<String>();
            // A piece with no colon, such as a blank between ";;" or text after a missing ';', is
            // reported and left out, so every returned entry has exactly two elements.
            if (pair.length != 2) {
                String warning = pair[0] + " entry might be wrong: unexpected term in " + recordName + " field: " + split[i];
                warnings.add(new Issue(PARSE_ERROR, warning).setLocation(pdbImporter.getLocation()));
            }
            else {
                String key = pair[0].trim();
                String value = pair[1].trim();
                subList.add(key);
                subList.add(value);
                list.add(subList);
            }
        }
        return list;
    }
    
    private boolean parseSource() {
        if (!expect("SOURCE", Existence.MANDATORY_BUT_ALLOW_MISSING))
            return false;
        
        // Read whole source record and store as a concatenated string without any newlines.
        StringBuilder sb = new StringBuilder();
        // SOURCE lines are appended with no separator between them, unlike COMPND continuation
        // lines.
        sb.append(parseString("sourceList", 11, 80, StringType.ALLOW_EMPTY).trim());
        readLine();
        while (expect("SOURCE", Existence.MANDATORY_BUT_ALLOW_MISSING)) {
            sb.append(parseString("sourceList", 11, 80, StringType.ALLOW_EMPTY).trim());
            readLine();
        }
        
        Map<Integer, String> sourceInfos = new HashMap<Integer, String>();
        List<List<String>> items = parseSpecificationList(sb.toString(), "SOURCE");
        // This local shadows the field, so MOL_ID tracking for SOURCE starts again at -1 and
        // leaves the COMPND state untouched.
        int currentCompound = -1;
        for (List<String> pair : items) {
            if (pair.get(0).equals("MOL_ID")) {
                String e = pair.get(1);
                int i = Integer.parseInt(e);
                // A repeated MOL_ID does not switch the current compound; later keys keep
                // attaching to the previous id.
                if (!sourceInfos.containsKey(i)) {
                    sourceInfos.put(i, "");
                    currentCompound = i;
                }
            }
            else if (pair.get(0).equals("ORGANISM_SCIENTIFIC")) {
                String e = pair.get(1);
                if (e != null) {
                    
                    if (sourceInfos.containsKey(currentCompound))
                        sourceInfos.put(currentCompound, e.trim());
                    else {
                        warnings.add(new Issue(PARSE_ERROR, MISSING_MOL_ID_ENTRY).setLocation(pdbImporter.getLocation()));
                    }
                    
                }
                else {
                    warnings.add(new Issue(PARSE_ERROR, "Could not parse organism (scientific) entry: " + sb.toString()).setLocation(pdbImporter.getLocation()));
                }
            }
        }
        
        // Get the chains associated with each compound
        for (Integer id : sourceInfos.keySet()) {
            // Links the two records by MOL_ID number. Example: SOURCE "MOL_ID: 1;
            // ORGANISM_SCIENTIFIC: HOMO SAPIENS" together with COMPND "MOL_ID: 1; CHAIN: A, B"
            // maps A and B to HOMO SAPIENS.
            if (compoundInfos.containsKey(id)) {
                String organism = sourceInfos.get(id);
                // Not all sources are given as "ORGANISM_SCIENTIFIC". Ignore those.
                if (organism.isEmpty())
                    continue;
                
                // chains stays null when the COMPND entry for this id had no CHAIN key.
                if (compoundInfos.get(id).chains != null)
                    for (String chainId : compoundInfos.get(id).chains)
                        chainIdToOrganism.put(chainId, organism);
                else
                    warnings.add(new Issue(PARSE_ERROR, MISSING_CHAIN_ENTRY).setLocation(pdbImporter.getLocation()));
            }
            else
                warnings.add(new Issue(PARSE_ERROR, MISSING_MOL_ID_ENTRY).setLocation(pdbImporter.getLocation()));
        }
        return true;
    }

    
    private boolean parseCompnd() {
        if (!expect("COMPND", Existence.MANDATORY_BUT_ALLOW_MISSING))
            return false;
        
        // Read whole compound record and store as a concatenated string without any newlines.
        StringBuilder sb = new StringBuilder();
        String temp = parseString("specificationList", 11, 80, StringType.ALLOW_EMPTY).trim();
        sb.append(temp);
        readLine();
        while (expect("COMPND", Existence.MANDATORY_BUT_ALLOW_MISSING)) {
            // A continuation line without any colon (the check covers the whole line, including
            // the record name) is taken as a wrapped value and gets a space so words don't fuse. A
            // line that starts a new key is appended directly and relies on the ';' at the end of
            // the previous line.
            if (!pdbImporter.getCurrentLine().contains(":"))
                sb.append(" ");
            sb.append( parseString("specificationList", 11, 80, StringType.ALLOW_EMPTY).trim() );
            readLine();
        }
        
        List<List<String>> items = parseSpecificationList(sb.toString(), "COMPND");
        for (List<String> pair : items) {
            if (pair.get(0).equals("MOL_ID")) {
                String e = pair.get(1);
                int i = Integer.parseInt(e);
                // A CompoundInfo is created only the first time an id appears.
                if (!compoundInfos.containsKey(i)) {
                    CompoundInfo c = new CompoundInfo();
                    compoundInfos.put(i, c);
                    currentCompound = i;
                }
            }
            else if (pair.get(0).equals("MOLECULE")) {
                String e = pair.get(1);
                if (e != null) {
                    CompoundInfo compoundInfo = compoundInfos.get(currentCompound);
                    if (compoundInfo == null)
                    	warnings.add(new Issue(PARSE_ERROR, MISSING_MOL_ID_ENTRY).setLocation(pdbImporter.getLocation()));
                    else
                    	compoundInfo.name = e.trim();
                }
                else {
                    warnings.add(new Issue(PARSE_ERROR, "Could not parse molecule name: " + sb.toString()).setLocation(pdbImporter.getLocation()));
                }
            }
            else if (pair.get(0).equals("CHAIN")) {
                String e = pair.get(1);
                // Example: "A, B" becomes {"A", "B"}. A second CHAIN key for the same compound
                // replaces the earlier list.
                String[] ss = e.split(",");
                String[] cleaned = new String[ss.length];
                for (int i = 0; i < cleaned.length; i++)
                    cleaned[i] = ss[i].trim();
                
                CompoundInfo compoundInfo = compoundInfos.get(currentCompound);
                if (compoundInfo == null)
                	warnings.add(new Issue(PARSE_ERROR, MISSING_MOL_ID_ENTRY).setLocation(pdbImporter.getLocation()));
                else
                	compoundInfos.get(currentCompound).chains = cleaned;
            }
        }
        return true;
    }
    
    private String parseString(String name, int from, int to, StringType type) {
        // Columns are 1-indexed and inclusive, so 11..80 reads substring(10, 80).
        return PdbImporterUtils.parseString(pdbImporter, currentRecord, name, from, to, type, pdbVersion);
    }
    
    private boolean expect(String recordType, Existence existence) {
        // currentRecord changes only on a match, which keeps the silent end-of-run behaviour
        // described above.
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

    // Mapping of chain IDs to the organism name
    Map<String, String> getOrganismMapping() {
        return chainIdToOrganism;
    }
   
    // Returns the compound name of the given chain ID, or null if none is known
    String getCompoundNameForChain(String chainID) {
        // Scans every compound. Compounds without a name are skipped, so another compound listing
        // the same chain can still answer. If several named compounds list the chain, the HashMap
        // iteration order decides which one wins.
        for (CompoundInfo ci : compoundInfos.values())
            if (ci.chains != null)
                for (String s : ci.chains)
                    if (s.equals(chainID) && ci.name != null)
                        return ci.name;
        return null;
    }
    
    private static class CompoundInfo {
        /**
         * Set from a MOLECULE key; null if none was given.
         */
        String name;
        String[] chains;
    }
    
}
