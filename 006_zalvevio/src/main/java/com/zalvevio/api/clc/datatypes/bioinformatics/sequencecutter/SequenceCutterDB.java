package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Generates and provides data structures required for managing and using {@link SequenceCutter}s.
 */
public final class SequenceCutterDB {

	/**
	 * This must stay declared above INSTANCE. The holder logs while the class is being
	 * initialized, and a logger declared below it would still be null at that point.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Enzymes");

    /**
     * The data structures initialized here are loaded from Ressource files.
     * Or in the custom case in preference files.
     */
    static EnzymeRessourcesProvider enzymeRessourcesProvider;

    static SequenceCutterMapHolder sequenceCutterMapHolder;

    /**
     * Supplies, for each map key, the resources in the order they are read. Later entries override
     * earlier ones for the same name or code.
     */
    interface EnzymeRessourcesProvider {
        Map<String,List<URL>> getEnzymeResources();
    }
    
    /**
     * Groups data structures required for managing and using {@link SequenceCutter}s. They are filled from the
     * enzyme resources when the holder is constructed.
     */
    private static final class SequenceCutterMapHolder {
        /**
         * Insertion order is kept, so cutters are listed in the order they were first loaded.
         */
        final Map<String, SequenceCutter> sequenceCutterMap = new LinkedHashMap<String, SequenceCutter>();
        final Map<SequenceCutter, List<SequenceCutter>> compatibleByCutterMap = new LinkedHashMap<SequenceCutter, List<SequenceCutter>>();
        final Map<String, List<SequenceCutter>> compatibleByPatternMap = new LinkedHashMap<String, List<SequenceCutter>>();

        private SequenceCutterMapHolder() {
            // The default provider is created only when none is set, and it is then kept in the
            // static field.
            if (enzymeRessourcesProvider == null) {
                enzymeRessourcesProvider = new EnzymeRessourcesProviderImplementation();
            }
            try {
                initSequenceCutterMap(sequenceCutterMap, enzymeRessourcesProvider.getEnzymeResources().get("cutterMapKey"));
            } catch (IOException ex) {
				// Each step fails on its own: the error is logged and the following steps run on
				// whatever was loaded so far.
				LOGGER.error("", ex);
            }
            try {
                initPopularity(sequenceCutterMap, enzymeRessourcesProvider.getEnzymeResources().get("popularityMapKey"));
            } catch (IOException ex) {
            	LOGGER.error("", ex);
            }
            Map<String, String> suppliersMap = new LinkedHashMap<String, String>();
            try {
            	//  obs: the ordering of these initXXX methods matter
            	initSupplierMap(suppliersMap, enzymeRessourcesProvider.getEnzymeResources().get("supplierMapKey"));
            } catch (IOException ex) {
            	LOGGER.error("", ex);
            }
            try {
            	initExtraInfo(sequenceCutterMap, suppliersMap, enzymeRessourcesProvider.getEnzymeResources().get("extrainfoMapKey"));
            } catch (IOException ex) {
            	LOGGER.error("", ex);
            }
            try {
            	initStarActivity(sequenceCutterMap, suppliersMap, enzymeRessourcesProvider.getEnzymeResources().get("staractivityMapKey"));
            } catch (IOException ex) {
            	LOGGER.error("", ex);
            }
            
            Collection<SequenceCutter> cutters = sequenceCutterMap.values();
            initCompatibleEnds(cutters, calculateOverhangs(cutters), compatibleByCutterMap, compatibleByPatternMap);
        }
    }

    /**
     * Built once when this class is initialized.
     */
    private static final SequenceCutterMapHolder INSTANCE = new SequenceCutterMapHolder();

    private static SequenceCutterMapHolder getSequenceCutterMapHolder() {
        return INSTANCE;
    }

    /**
     * Get the SequenceCutter object for the cutter named by given string.
     *
     * @param name The name of the cutter.
     * @return The SequenceCutter object for the cutter named by given string.
     */
    public static SequenceCutter getSequenceCutter(String name) {
        // Exact, case-sensitive match on the loaded name. Returns null when the name is unknown.
        return getSequenceCutterMapHolder().sequenceCutterMap.get(name);
    }

    /**
     * Get the SequenceCutter object for the cutters named by given strings.
     *
     * @param names The names of the cutters.
     * @return An array of SequenceCutter objects for the cutters named by given strings.
     */
    public static SequenceCutter[] getSequenceCutters(String[] names) {
        SequenceCutter[] scs = new SequenceCutter[names.length];

        boolean hasNulls = false;
        for (int i = 0; i < scs.length; i++) {
            scs[i] = getSequenceCutter(names[i]);
            if (scs[i] == null) {
                hasNulls = true;
            }
        }
        if (hasNulls) {
            // Names with no cutter are dropped, so the result can be shorter than names, and an
            // index no longer matches the name at the same index.
            scs = (SequenceCutter[]) ArrayTools.removeNulls(scs);
        }
        return scs;
    }

    /**
     * Get all sequence cutters in the database.
     *
     * @return All sequence cutters in the database.
     */
    public static SequenceCutter[] getAllSequenceCutters() {
        // Every pattern length is at least 0, so this returns every loaded cutter in load order.
        return getSequenceCutters(0);
    }

    /**
     * Get an array of all sequence cutters in the database having a pattern length of at least <code>minLgt</code>.
     *
     * @param minLgt The minimum pattern length.
     * @return An array of sequence cutters.
     */
    public static SequenceCutter[] getSequenceCutters(int minLgt) {
        final Map<String, SequenceCutter> db = getSequenceCutterMapHolder().sequenceCutterMap;
        final List<SequenceCutter> tmp = new ArrayList<SequenceCutter>();

        for (SequenceCutter cutter : db.values()) {
            if (minLgt <= cutter.getPattern().length()) {
                tmp.add(cutter);
            }
        }
        return tmp.toArray(new SequenceCutter[tmp.size()]);
    }

    /**
     * Get an array of all sequence cutters in the database having a pattern length of at least <code>minLgt</code>.
     *
     * @param minLgt     The minimum pattern length.
     * @param blunt      Include cutters producing blunt ends if <code>true</code>.
     * @param overhang3  Include cutters producing 3' overhangs if <code>true</code>.
     * @param overhang5  Include cutters producing 5' overhangs if <code>true</code>.
     * @return An array of sequence cutters.
     */
    public static SequenceCutter[] getSequenceCutters(int minLgt, boolean blunt, boolean overhang3, boolean overhang5) {
        final Map<String, SequenceCutter> db = getSequenceCutterMapHolder().sequenceCutterMap;
        final List<SequenceCutter> tmp = new ArrayList<SequenceCutter>();

        for (SequenceCutter cutter : db.values()) {
            if (minLgt <= cutter.getPattern().length()) {
                // A cutter is kept if it can yield any one of the selected end types. With all
                // three flags false the result is empty.
                if ((blunt && cutter.canYieldBluntEnd()) || (overhang3 && cutter.canYield3Overhang()) || (overhang5 && cutter.canYield5Overhang())) {
                    tmp.add(cutter);
                }
            }
        }
        return tmp.toArray(new SequenceCutter[tmp.size()]);
    }

    /**
     * Read the enzyme resources (the bundled <code>link_emboss_e</code> and, if it exists, the custom file
     * <code>link_emboss_e_custom</code>) and store the cutters cutting once on each strand in <code>result</code>.
     * <p/>
     * File format, one enzyme per line:<br/>
     * <p/>
     * FIELD  NUMBER          MEANING<br/>
     * Field 1                Enzyme name - Text<br/>
     * Field 2                Recognition pattern - Text<br/>
     * Field 4                Number of cuts - Number<br/>
     * Field 6 and on         Cut positions, alternating between the two strands - Number<br/>
     * </p>
     */
    private static void initSequenceCutterMap(Map<String, SequenceCutter> result, List<URL> enzymeResources) throws IOException {
        final int fieldName = 0;
        final int fieldPattern = 1;
        final int fieldNumCuts = 3;
        final int fieldFirstCut = 5;

        boolean foundFirstEntry = false;
        int zeroCutters = 0;
        int otherIgnoredCutters = 0;

        for(URL resource : enzymeResources) {
            BufferedReader in = new BufferedReader(new InputStreamReader(resource.openStream()));
            try {
                StreamTokenizer st = new StreamTokenizer(in);
                st.parseNumbers();
                // Line ends are returned as '\n' tokens, and each line is one enzyme entry.
                st.eolIsSignificant(true);
                st.commentChar('#');

                String name = null;
                String pattern = null;
                List<Integer> cut1 = new ArrayList<Integer>();
                List<Integer> cut2 = new ArrayList<Integer>();
                int numcuts = 0;
                //  •PROCESS
                int field = 0;
                for (int token = st.nextToken(); token != StreamTokenizer.TT_EOF; token = st.nextToken()) {
                    switch (token) {
                        case StreamTokenizer.TT_NUMBER:
                            // Fields from the sixth on alternate between strands: odd field
                            // indexes (5, 7, ...) go to cut1 and even ones (6, 8, ...) go to cut2.
                            // A zero position is never stored. A negative position is moved one
                            // toward zero, so -3 becomes -2. Without that, the numbering that
                            // skips 0 would leave a gap of one between the negative and positive
                            // sides.
                            int pos = (int) Math.round(st.nval);
                            if (field >= fieldFirstCut) {
                                if (field % 2 == 0) {
                                    if (pos != 0) {
                                        pos += (pos < 0 ? 1 : 0);
                                        cut2.add(pos);
                                    }
                                } else {
                                    if (pos != 0) {
                                        pos += (pos < 0 ? 1 : 0);
                                        cut1.add(pos);
                                    }
                                }
                            } else if (field == fieldNumCuts) {
                                numcuts = pos;
                            }
                            field++;
                            break;
                        case StreamTokenizer.TT_WORD:
                            foundFirstEntry = true;
                            if (field == fieldName) {
                                name = st.sval;
                            } else if (field == fieldPattern) {
                                pattern = st.sval.toLowerCase();
                            }
                            field++;
                            break;
                        case '\n':
                            // Newlines before the first word in any resource are ignored, so
                            // leading blank or comment lines are not counted as enzymes. The flag
                            // is never reset, not even between resources.
                            if (foundFirstEntry) {
                                //  •SKIP CERTAIN TYPES
                                if (numcuts == 0) {
                                    zeroCutters++;
                                } else if (!(numcuts != 2 || cut1.size() != 1 || cut2.size() != 1)) {
                                    // Resources are read in list order, so a later file, such as
                                    // the custom one, replaces a bundled entry of the same name.
                                    // The LinkedHashMap keeps the entry at its first insertion
                                    // position.
                                    result.put(name, makeSequenceCutter(name, pattern, cut1, cut2, numcuts));
                                } else {
                                    otherIgnoredCutters++;
                                }
                                //  •CLEAN UP
                                cut1.clear();
                                cut2.clear();
                                field = 0;
                            }
                            break;
                    }
                }

                // result and both ignore counters grow across resources, so each resource logs
                // running totals.
                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Loaded %,d restriction enzymes", result.size()));
                    if (0 < zeroCutters) {
                        LOGGER.info(String.format("Ignored %,d restriction enzymes with no defined cuts", zeroCutters));
                    }
                    if (0 < otherIgnoredCutters) {
                        LOGGER.info(String.format("Ignored %,d other restriction enzymes not cutting once on each strand", otherIgnoredCutters));
                    }
                }
            } catch (Exception ee) {
                // A parse error stops only this resource. Entries already put into result stay.
                LOGGER.error("Failed to parse custom SequenceCutterMap", ee);
            } finally {
            	if (in != null) { in.close(); }
            }
        }
    }

    /**
     * Get the list of SequenceCutters compatible to <code>cutter</code>.
     *
     * @param cutter The cutter the return value must be compatible to.
     * @return The list of SequenceCutters compatible to <code>cutter</code>.
     */
    public static List<SequenceCutter> getCompatibleCutters(SequenceCutter cutter) {
        // The stored list itself is returned, so changes made by a caller show up in later calls.
        // The empty fallback is immutable.
        final List<SequenceCutter> result = getSequenceCutterMapHolder().compatibleByCutterMap.get(cutter);
        if (result == null) {
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Get the list of SequenceCutters that yield an overhang of a given pattern.
     *
     * @param overhangPattern The pattern of the produced overhang.
     * @return The list of SequenceCutters that yield an overhang of a given pattern.
     */
    public static List<SequenceCutter> getCompatibleCutters(String overhangPattern) {
        // Keys are stored lowercased, so the lookup is case-insensitive. A null pattern throws.
        final List<SequenceCutter> result = getSequenceCutterMapHolder().compatibleByPatternMap.get(overhangPattern.toLowerCase());
        if (result == null) {
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Initialize maps linking cutters to compatible cutters.
     *
     * @param cutters            The cutters for which compatible mappings are initialized.
     * @param overhangMap        The cutters partitioned by the size of their overhangs. * See #calculateOverhangs
     * @param compatibleByCutter A List of cutters compatible to <code>cutter</code> is mapped by the key
     *                           <code>cutter</code> in this map.
     * @param compatibleByPattern The produced mapping maps overhang patterns to compatible enzymes.
     */
    private static void initCompatibleEnds(Collection<SequenceCutter> cutters, Map<Integer, List<SequenceCutter>> overhangMap,
                                                  Map<SequenceCutter, List<SequenceCutter>> compatibleByCutter, Map<String, List<SequenceCutter>> compatibleByPattern) {
        Alphabet dna = AlphabetTools.getDnaAlphabet();
        for (SequenceCutter currentCutter1 : cutters) {
            final String overhang = currentCutter1.getOverhang();
            // Cutters reporting "<NA>" have no overhang and get no compatibility entries.
            if (!overhang.equals("<NA>")) {
                byte[] symbols1 = AlphabetTools.convertToBytes(overhang, dna);
                final String lowerCaseOverhang = overhang.toLowerCase();
                // This is decided once, before the candidates are scanned. Only the first cutter
                // met with a given overhang (compared case-insensitively) fills the pattern list,
                // and later cutters with the same overhang leave it unchanged.
                final boolean updateCompatibleByPattern = !compatibleByPattern.containsKey(lowerCaseOverhang);

                final String overhangType = currentCutter1.getOverhangType();
                // Candidates come only from the bucket of the same overhang length, which keeps
                // symbols1 and symbols2 the same length in the loop below. The bucket also holds
                // currentCutter1 itself.
                final List<SequenceCutter> compatibleEnzymesCandidates = overhangMap.get(overhang.length());
                if (compatibleEnzymesCandidates != null) {
                    for (int i = 0, n = compatibleEnzymesCandidates.size(); i < n; i++) {
                        SequenceCutter currentCandidate = compatibleEnzymesCandidates.get(i);
                        if (overhangType.equals(currentCandidate.getOverhangType())) {
                            boolean equalOverhangs = true;

                            byte[] symbols2 = AlphabetTools.convertToBytes(currentCandidate.getOverhang(), dna);
                            for (int k = 0; k < symbols1.length; k++) {
                                // Two symbols match when either one is gte the other, so the test
                                // does not depend on which overhang comes first.
                                if (!(dna.gte(symbols1[k], symbols2[k]) || dna.gte(symbols2[k], symbols1[k]))) {
                                    equalOverhangs = false;
                                    break;
                                }
                            }
                            if (equalOverhangs) {
                                List<SequenceCutter> tmp1 = compatibleByCutter.get(currentCutter1);
                                if (tmp1 == null) {
                                    tmp1 = new ArrayList<SequenceCutter>();
                                    compatibleByCutter.put(currentCutter1, tmp1);
                                }
                                tmp1.add(currentCandidate);
                                if(updateCompatibleByPattern) {
                                    List<SequenceCutter> tmp2 = compatibleByPattern.get(lowerCaseOverhang);
                                    if(tmp2 == null) {
                                        tmp2 = new ArrayList<SequenceCutter>();
                                        compatibleByPattern.put(lowerCaseOverhang, tmp2);
                                    }
                                    tmp2.add(currentCandidate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculate the overhang of all cutters and set it on the corresponding SequenceCutter objects.
     * SequenceCutters cutting outside their recognition pattern are not considered. Build a map with
     * key = overhang size and value = list of cutters with this size of overhang.
     */
    private static Map<Integer, List<SequenceCutter>> calculateOverhangs(Collection<SequenceCutter> cutters) {
        final Map<Integer, List<SequenceCutter>> overhangsLengthToEnzyme = new LinkedHashMap<Integer, List<SequenceCutter>>();
        for (SequenceCutter currentCutter : cutters) {
            final String pattern = currentCutter.getPattern();
            // Only cutters whose cuts on both strands fall within 0..pattern length get an
            // overhang. All other cutters keep whatever getOverhang reported before.
            final boolean leftCutEndIsNegative = (currentCutter.getMinMinusPosition() < 0) | (currentCutter.getMinPlusPosition() < 0);
            final boolean rightCutEndIsTooFar = (currentCutter.getMaxMinusPosition() > pattern.length())
                    | (currentCutter.getMaxPlusPosition() > pattern.length());

            if (!leftCutEndIsNegative & !rightCutEndIsTooFar) {
                // Loading keeps only cutters with one cut per strand, so this loop runs once per
                // cutter. With more cuts, the last overhang set would win and the cutter would be
                // listed once per cut.
                for (int i = 0; i < currentCutter.getCutsOnPlusStrand().length; i++) {
                    final int maxCut = Math.max(currentCutter.getCutsOnMinusStrand()[i], currentCutter.getCutsOnPlusStrand()[i]);
                    final int minCut = Math.min(currentCutter.getCutsOnMinusStrand()[i], currentCutter.getCutsOnPlusStrand()[i]);
                    // min/max makes strand order irrelevant. For example, on a pattern of length
                    // 6, cuts at 1 and 5 give substring(1,5): four letters, filed under key 4.
                    // Equal cuts give an empty overhang filed under key 0.
                    final String overhang = pattern.substring(minCut, maxCut);
                    currentCutter.setOverhang(overhang);
                    List<SequenceCutter> cutterList = overhangsLengthToEnzyme.get(overhang.length());
                    if (cutterList == null) {
                        cutterList = new ArrayList<SequenceCutter>();
                        overhangsLengthToEnzyme.put(overhang.length(), cutterList);
                    }
                    cutterList.add(currentCutter);
                }
            }
        }
        return overhangsLengthToEnzyme;
    }

    /**
     * Read the local file <code>link_emboss_s</code> and store the information in a HashMap.
     * <p/>
     * File format: a one-letter supplier code followed by the supplier name on each line;
     * blank lines and lines starting with <code>#</code> are skipped.
     * </p>
     */
    private static void initSupplierMap(Map<String, String> map, List<URL> list) throws IOException {
        for(URL resource : list) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(resource.openStream()));
                String line = br.readLine();
                while (line != null) {
                    if (line.trim().equals("")) {
                        line = br.readLine();
                        continue;
                    }
                    // Only the untrimmed line is tested for "#", so a comment marker after leading
                    // spaces is parsed as an entry.
                    if (line.startsWith("#")) {
                        line = br.readLine();
                        continue;
                    }
                    line = line.trim();
                    // After trimming, the first character is the code and the rest, trimmed, is
                    // the supplier name. "B  Some name" gives "B" mapped to "Some name". A later
                    // file replaces a code that is already present.
                    String supplier = line.substring(1).trim();
                    String code = line.substring(0, 1).trim();
                    map.put(code, supplier);
                    line = br.readLine();
                }
            } catch (Exception ee) {
                LOGGER.error("Failed to parse custom SupplierMap", ee);
            }
        }
    }

    /**
     * Read the local file <code>link_emboss_r</code>, store the information for each cutter into the corresponding SequenceCutter,
     * and then read the custom file <code>link_emboss_r_custom</code> which is not mandatory.
     * <p/>
     * File format: after the header lines starting with <code>#</code>, each entry holds one per line the name,
     * organism, isos, methylation as <code>base(type),base(type)</code>, source and the supplier codes;
     * an entry ends with a line starting with <code>//</code>.
     * </p>
     */
    private static void initExtraInfo(Map<String, SequenceCutter> cutterMap, Map<String, String> supplierMap, List<URL> list) throws IOException {

        String name = "";
        String organism = "";
        String source = "";
        String isos = "";
        List<String> suppliers = new ArrayList<String>();
        int mBase3 = 0;
        int mType3 = 0;
        int mType5 = 0;
        int mBase5 = 0;

        for (URL resource: list) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(resource.openStream()));

                // The very first line is consumed without being checked. The loop then reads on to
                // the first line not starting with "#", which becomes the first line of the first
                // entry. If there is no such line, nothing is processed.
                String line = br.readLine();
                while ((line = br.readLine()) != null) {
                    if (!line.startsWith("#")) {
                        break;
                    }
                }

                //  •PROCESS
                int nr = 1;
                while (line != null) {
                    // Lines are numbered by their position within an entry: 1 name, 2 organism, 3
                    // isos, 4 methylation, 5 source, 6 suppliers. Further lines are ignored until
                    // the "//" line.
                    while (!line.startsWith("//")) {
                        line = line.trim();
                        switch (nr) {
                            case 1:
                                name = line;
                                break;
                            case 2:
                                organism = line;
                                break;
                            case 3:
                                isos = line;
                                break;
                            case 4:
                                if (StringTools.isNotEmpty(line)) {
                                    String[] res = line.split(",");

                                    // The first part is the 5' value and the optional second part
                                    // the 3' value, each written as base(type). "2(5)" gives base
                                    // 2 and type 5. A base starting with "?" leaves the base as it
                                    // was, which is 0 after the reset below.
                                    String[] res2 = res[0].split("\\(");
                                    res2[1] = res2[1].replace(')', ' ').trim();
                                    if (!res2[0].startsWith("?")) {
                                        mBase5 = Integer.parseInt(res2[0]);
                                    }
                                    mType5 = Integer.parseInt(res2[1]);

                                    if (res.length > 1) {
                                        res2 = res[1].split("\\(");
                                        res2[1] = res2[1].replace(')', ' ').trim();
                                        if (!res2[0].startsWith("?")) {
                                            mBase3 = Integer.parseInt(res2[0].trim());
                                        }
                                        mType3 = Integer.parseInt(res2[1]);
                                    }
                                }
                                break;
                            case 5:
                                source = line;
                                break;
                            case 6:
                                if (0 < line.length()) {
                                    // Every character is a separate supplier code. A code missing
                                    // from supplierMap adds a null entry.
                                    for (int i = 0; i < line.length(); i++) {
                                        char ch = line.charAt(i);
                                        String sup = supplierMap.get(String.valueOf(ch));
                                        suppliers.add(sup);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        nr++;

                        line = br.readLine();
                        if (line == null) {
                            // At end of file inside an entry, the collected values are still
                            // applied to the cutter below.
                            break;
                        }
                        line = line.trim();
                    }
                    //  apply the collected entry to its cutter, if known
                    SequenceCutter sc = cutterMap.get(name);
                    // Entries naming a cutter that was not loaded are dropped.
                    if (sc != null) {
                        sc.setOrganism(organism);
                        sc.setSource(source);
                        sc.setIsos(isos);
                        sc.setSuppliers(suppliers);
                        sc.setMethylation_3(mBase3, mType3);
                        sc.setMethylation_5(mBase5, mType5);
                    }
                    // clean up
                    suppliers.clear();
                    nr = 1;
                    mType5 = 0;
                    mType3 = 0;
                    mBase3 = 0;
                    mBase5 = 0;
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                }
            } catch (Exception ee) {
                LOGGER.error("Failed to parse custom ExtraInfoMap", ee);
            }
        }
    }

    /**
     * Read the popularity file <code>enzymehits.txt</code> first, then if exists the custom file
     * <code>enzymehits_custom.txt</code>.
     */
    private static void initPopularity(Map<String, SequenceCutter> map, List<URL> list) throws IOException {
        for (URL resource : list) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(resource.openStream()));

                String line = br.readLine();
                List<NameAndPop> nameAndPops = new ArrayList<NameAndPop>();
                while (line != null) {
                    if (line.trim().equals("")) {
                        line = br.readLine();
                        continue;
                    }
                    // Each line is a name and an integer count separated by whitespace. A line
                    // without a count throws, and the rest of that resource is skipped.
                    String[] split = line.split("\\s+");
                    int tmp = Integer.parseInt(split[1]);
                    NameAndPop np = new NameAndPop(split[0], tmp);
                    nameAndPops.add(np);
                    line = br.readLine();
                }
                // compareTo orders by descending pop, so the highest counts get the lowest rank.
                // The sort is stable, so equal counts keep file order.
                Collections.sort(nameAndPops);
                int i = 0;
                for (NameAndPop elm : nameAndPops) {
                    SequenceCutter sc = map.get(elm.name);
                    if (sc != null) {
                        // The rank counts only names found in the cutter map. Ranks 0-9 get 5,
                        // 10-19 get 4, 20-49 get 3 and 50-99 get 2; lower-ranked cutters are not
                        // touched. Each resource is ranked on its own, so a custom file overwrites
                        // popularity for the cutters it names.
                        if (i < 10) {
                            sc.setPopularity(5);
                        } else if (i < 20) {
                            sc.setPopularity(4);
                        } else if (i < 50) {
                            sc.setPopularity(3);
                        } else if (i < 100) {
                            sc.setPopularity(2);
                        }
                        i++;
                    }
                }
            } catch (Exception ee) {
                LOGGER.error("Failed to parse custom PopularityMap", ee);
            }
        }
    }

    private static final class NameAndPop implements Comparable<NameAndPop> {
        public final String name;
        public final int pop;

        public NameAndPop(String name, int pop) {
            this.name = name;
            this.pop = pop;
        }

        @Override
        public int compareTo(NameAndPop o) {
            return o.pop - pop;
        }
    }

    /**
     * Read the local file <code>enzymestaractivity.txt</code> and update the information in the SequenceCutter
     * objects, and if exists the custom file <code>enzymestaractivity_custom.txt</code>.
     * <p/>
     * File format: a line holding <code>&lt;1&gt;</code> names the enzyme; a line holding <code>&lt;5&gt;</code>
     * starts its references, which continue up to a line holding <code>&lt;&gt;</code>.
     * </p>
     */
    private static void initStarActivity(Map<String, SequenceCutter> map, Map<String, String> suppliersMap, List<URL> list) throws IOException {
        for (URL resource : list) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(resource.openStream()));

                String line = br.readLine();
                SequenceCutter sc = null;
                final String lineSeparator = Platform.getLineSeparator();
                while (line != null) {
                    if (line.indexOf("<1>") != -1) {
                        // If nothing follows the marker, split returns one element, and indexing
                        // [1] throws. The rest of the resource is then skipped.
                        String enzymeName = line.split("<1>")[1].trim();
                        sc = map.get(enzymeName);
                        if (sc != null) {
                            sc.setStarActivity("Yes");
                        }
                    }
                    // The text after <5> is stored as is. Each following line up to the <> line is
                    // appended with "; " and a line separator, so "<5>A", "B", "<>" give "AB; "
                    // plus a separator.
                    if (line.indexOf("<5>") != -1) {
                        StringBuffer refs = new StringBuffer();
                        String references = line.split("<5>")[1].trim();
                        refs.append(references);
                        line = br.readLine();
                        while (line != null && line.indexOf("<>") == -1) {
                            refs.append(line + "; " + lineSeparator);
                            line = br.readLine();
                        }
                        if (sc != null) {
                            sc.setStarActivityReferences(refs.toString());
                            // References are applied once per <1> entry. A second <5> block before
                            // the next <1> is read but discarded.
                            sc = null;
                        }
                        // The loop continues without reading, so the line that ended the
                        // references, or null at end of file, is examined again by the outer loop.
                        continue;
                    }
                    line = br.readLine();
                }
            } catch (Exception ee) {
                LOGGER.error("Failed to parse custom SequenceCutterMap", ee);
            }
        }
    }

    private static SequenceCutter makeSequenceCutter(String name, String pattern, List<Integer> l1, List<Integer> l2, int numCuts) {
        int[] cut1 = new int[l1.size()];
        int[] cut2 = new int[l2.size()];
        for (int i = 0; i < cut1.length; i++) {
            cut1[i] = l1.get(i);
        }
        for (int i = 0; i < cut2.length; i++) {
            cut2[i] = l2.get(i);
        }
        return new SequenceCutter(name, pattern, cut1, cut2, numCuts);
    }
    
    private static final class EnzymeRessourcesProviderImplementation implements EnzymeRessourcesProvider {

        /**
         * Returns a URL only for an existing, readable regular file. A missing file gives null
         * silently; the other failures are logged.
         */
        private URL verifyFile(File file) { 
            if(file.exists()) {
                if(file.isFile()) {
                    if(file.canRead()) {
                        try {
                            URL url = file.toURI().toURL();
                            return url;
                        } catch (MalformedURLException ex) {
                            LOGGER.error(file.getName() + " exists, but a valid URL could not be extracted '", ex);
                            return null;
                        }
                    } else {
                        LOGGER.error("Custom file " + file.getName() + " exists, but is not readable");
                    }
                } else {
                    LOGGER.error("'" + file.getPath() + "' is not a file");
                }
            }
            return null;
	}

        @Override
        public Map<String, List<URL>> getEnzymeResources() {
            // These keys must equal the literals the holder uses to fetch each list, and the
            // *_MAP_KEY constants below hold the same strings.
            final Map<String,List<URL>> urlMap = new HashMap<String,List<URL>>();

            ClassLoader cl = Thread.currentThread().getContextClassLoader();
			final String settingsPathString = LocationManagerFactory.getInstance().getStaticSettingsLocation();
            // cuttermap
			List<URL> enzymeResources = new ArrayList<URL>();

			URL resource = cl.getResource("restriction/link_emboss_e");
			enzymeResources.add(resource);
			
			// Custom files are looked for in the static settings location under "rebase". They are
			// appended after the bundled resource, so their entries are read last.
			File extraFile = new File(settingsPathString + File.separator + "rebase" + File.separator + CUTTER_CUSTOM_FILE);
            
	        URL custom = verifyFile(extraFile);
	        if(custom != null) {
	        	enzymeResources.add(custom);
	    	} 
	        urlMap.put("cutterMapKey", enzymeResources);
	        // popularity
			List<URL> popularityResources = new ArrayList<URL>();

			URL resource1 = cl.getResource("restriction/enzymehits.txt");
			popularityResources.add(resource1);
			
			File extraFile1 = new File(settingsPathString + File.separator + "rebase" + File.separator + POPULARITY_CUSTOM_FILE);
            
	        URL custom1 = verifyFile(extraFile1);
	        if(custom1 != null) {
	        	popularityResources.add(custom1);
	    	} 
	        urlMap.put("popularityMapKey", popularityResources);
	        // suppliers
			List<URL> suppliersResources = new ArrayList<URL>();

			URL resource2 = cl.getResource("restriction/link_emboss_s");
			suppliersResources.add(resource2);
			
			File extraFile2 = new File(settingsPathString + File.separator + "rebase" + File.separator + SUPPLIERS_CUSTOM_FILE);
            
	        URL custom2 = verifyFile(extraFile2);
	        if(custom2 != null) {
	        	suppliersResources.add(custom2);
	    	} 
	        urlMap.put("supplierMapKey", suppliersResources);
	        // extrainfo
			List<URL> extrainfoResources = new ArrayList<URL>();

			URL resource3 = cl.getResource("restriction/link_emboss_r");
			extrainfoResources.add(resource3);
			
			File extraFile3 = new File(settingsPathString + File.separator + "rebase" + File.separator + EXTRA_INFO_CUSTOM_KEY);
            
	        URL custom3 = verifyFile(extraFile3);
	        if(custom3 != null) {
	        	extrainfoResources.add(custom3);
	    	} 
	        urlMap.put("extrainfoMapKey", extrainfoResources);
	        // staractivity
			List<URL> staractivityResources = new ArrayList<URL>();

			URL resource4 = cl.getResource("restriction/enzymestaractivity.txt");
			staractivityResources.add(resource4);
			
			File extraFile4 = new File(settingsPathString + File.separator + "rebase" + File.separator + STARACTIVITY_CUSTOM_FILE);
            
	        URL custom4 = verifyFile(extraFile4);
	        if(custom4 != null) {
	        	staractivityResources.add(custom4);
	    	} 
	        urlMap.put("staractivityMapKey", staractivityResources);
	        
	        return urlMap;
        }
    }
    
    /**
     * These are compile-time constants, so the provider can use them even though they are declared
     * below INSTANCE and are read during class initialization.
     */
    public static final String CUTTER_MAP_KEY = "cutterMapKey";
    public static final String CUTTER_CUSTOM_FILE = "link_emboss_e_custom";
    public static final String POPULARITY_MAP_KEY = "popularityMapKey";
    public static final String POPULARITY_CUSTOM_FILE = "enzymehits_custom.txt";
    public static final String SUPPLIERS_MAP_KEY = "supplierMapKey";
    public static final String SUPPLIERS_CUSTOM_FILE = "link_emboss_s_custom";
    public static final String EXTRA_INFO_MAP_KEY = "extrainfoMapKey";
    public static final String EXTRA_INFO_CUSTOM_KEY = "link_emboss_r_custom";
    public static final String STARACTIVITY_MAP_KEY = "staractivityMapKey";
    public static final String STARACTIVITY_CUSTOM_FILE = "enzymestaractivity_custom.txt";
}
