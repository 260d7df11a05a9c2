package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All maps are built together on first use. Every getter is synchronized on the class, so init
 * never runs twice at the same time.
 */
final class FeatureTypeTools {

    private static Map<String, String> genBankToClcMap;
    private static Map<String, String> swissProtToClcMap;
    private static Map<String, String> vectorNtiToClcMap;
    private static Map<String, String> clcToGenbankMap;
    private static Map<String, String> clcToSwissProtMap;

    /**
     * Set only after every map is built. If init throws, this stays false and the next getter call
     * rebuilds everything.
     */
    private static boolean isReady = false;

    /**
     * Avoid instantiation.
     *
     */
    private FeatureTypeTools() {
    }
    
    /**
     * Returns a map that allows translation from CLC feature type name to GenBank
     * feature type name.
     * @return the conversion map
     * @throws IOException if the underlying map cannot be loaded
     */
    public static synchronized Map<String, String> getClcToGenbankMap() throws IOException {
        if (!isReady) {
            init();
        }
        return clcToGenbankMap;
    }
    
    /**
     * Returns a map that allows translation from CLC feature type name to SwissProt
     * feature type name.
     * @return the conversion map
     * @throws IOException if the underlying map cannot be loaded
     */
    public static synchronized Map<String, String> getClcToSwissProtMap() throws IOException {
        if (!isReady) {
            init();
        }
        return clcToSwissProtMap;
    }
    
    /**
     * Returns a map that allows translation from GenBank feature type name to CLC
     * feature type name.
     * @return the conversion map
     * @throws IOException if the underlying map cannot be loaded
     */
    public static synchronized Map<String, String> getGenBankToClcMap() throws IOException {
        if (!isReady) {
            init();
        }
        return genBankToClcMap;
    }
    
    /**
     * Returns a map that allows translation from SwissProt feature type name to CLC
     * feature type name.
     * @return the conversion map
     * @throws IOException if the underlying map cannot be loaded
     */
    public static synchronized Map<String, String> getSwissProtToClcMap() throws IOException {
        if (!isReady) {
            init();
        }
        return swissProtToClcMap;
    }
    
    /**
     * Returns a map that allows translation from VectorNTI feature type name to CLC
     * feature type name.
     * @return the conversion map
     * @throws IOException if the underlying map cannot be loaded
     */
    public static synchronized Map<String, String> getVectorNtiToClcMap() throws IOException {
        if (!isReady) {
            init();
        }
        return vectorNtiToClcMap;
    }
    
    /**
     * Lazy loads all the conversion files and sets up the conversion maps.
     * @throws IOException
     */
    private static void init() throws IOException {
        clcToGenbankMap = new HashMap<String, String>();
        clcToSwissProtMap = new HashMap<String, String>();
        genBankToClcMap = new HashMap<String, String>();
        swissProtToClcMap = new HashMap<String, String>();
        vectorNtiToClcMap = new HashMap<String, String>();
        
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // If the resource is missing, getResource returns null and openStream fails with a
        // NullPointerException, not an IOException.
        URL resource = cl.getResource("featuretypes/featuremap.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(resource.openStream()));
        String line;
        while ((line = br.readLine()) != null) {
            // A line must have exactly three fields, clc;genbank;swissprot, or it is skipped.
            // split drops trailing empty fields, so "a;b;" gives 2 fields and is skipped.
            String[] splits = line.split(";");
            if (splits.length!=3) // fail
                continue;
            String clc = StringTools.removeQuotes(splits[0]);
            String gb = StringTools.removeQuotes(splits[1]);
            String sp = StringTools.removeQuotes(splits[2]);

            // A key seen a second time is mapped to null, which marks it as ambiguous. containsKey
            // stays true, so any further repeats also leave it null.
            if (clcToGenbankMap.containsKey(clc)) {
                clcToGenbankMap.put(clc, null);
            }
            else {
                clcToGenbankMap.put(clc, gb);
            }
            
            if (genBankToClcMap.containsKey(gb)) {
                genBankToClcMap.put(gb, null);
            }
            else {
                genBankToClcMap.put(gb, clc);
            }
            
            if (clcToSwissProtMap.containsKey(clc)) {
                clcToSwissProtMap.put(clc, null);
            }
            else {
                clcToSwissProtMap.put(clc, sp);
            }
            
            if (swissProtToClcMap.containsKey(sp)) {
                swissProtToClcMap.put(sp, null);
            }
            else {
                swissProtToClcMap.put(sp, clc);
            }
        }
        // The maps are wrapped as read-only before isReady is set, so callers can only read them.
        clcToGenbankMap = Collections.unmodifiableMap(clcToGenbankMap);
        clcToSwissProtMap = Collections.unmodifiableMap(clcToSwissProtMap);
        genBankToClcMap = Collections.unmodifiableMap(genBankToClcMap);
        swissProtToClcMap = Collections.unmodifiableMap(swissProtToClcMap);
        vectorNtiToClcMap = Collections.unmodifiableMap(vectorNtiToClcMap);
        isReady = true;
    }
}
