/*
 * Builds lookup tables between CLC feature type names and GenBank and Swiss-Prot names, read from
 * a class path resource and kept as shared static state. Each public getter is synchronized on the
 * class and calls init on first use, so later calls just return the stored maps. If init throws,
 * isReady stays false and the next getter call reads the resource again from scratch.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class FeatureTypeTools {
    private static Map<String, String> genBankToClcMap;
    private static Map<String, String> swissProtToClcMap;
    private static Map<String, String> vectorNtiToClcMap;
    private static Map<String, String> clcToGenbankMap;
    private static Map<String, String> clcToSwissProtMap;
    /**
     * Set only as the last step of init, after every map field holds its read-only view.
     */
    private static boolean isReady = false;
    private static final String resourceName = "";

    private FeatureTypeTools() {
    }

    /**
     * Keys that appeared on more than one resource line map to null, so get returning null can
     * mean absent or ambiguous; containsKey tells these apart.
     */
    public static synchronized Map<String, String> getClcToGenbankMap() throws IOException {
        if (!isReady) {
            init();
        }

        return clcToGenbankMap;
    }

    public static synchronized Map<String, String> getClcToSwissProtMap() throws IOException {
        if (!isReady) {
            init();
        }

        return clcToSwissProtMap;
    }

    public static synchronized Map<String, String> getGenBankToClcMap() throws IOException {
        if (!isReady) {
            init();
        }

        return genBankToClcMap;
    }

    public static synchronized Map<String, String> getSwissProtToClcMap() throws IOException {
        if (!isReady) {
            init();
        }

        return swissProtToClcMap;
    }

    public static synchronized Map<String, String> getVectorNtiToClcMap() throws IOException {
        if (!isReady) {
            init();
        }

        return vectorNtiToClcMap;
    }

    /**
     * Fresh maps are created on each call, so a retry after an IOException keeps nothing from the
     * failed attempt.
     */
    private static void init() throws IOException {
        clcToGenbankMap = new HashMap<>();
        clcToSwissProtMap = new HashMap<>();
        genBankToClcMap = new HashMap<>();
        swissProtToClcMap = new HashMap<>();
        vectorNtiToClcMap = new HashMap<>();
        URL resource = Thread.currentThread().getContextClassLoader().getResource(resourceName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));

        String line;
        while((line = reader.readLine()) != null) {
            String[] split = line.split("");
            // Only lines that split into exactly three parts are used, read as CLC, GenBank and
            // Swiss-Prot names in that order; other lines are skipped silently.
            if (split.length == 3) {
                String clc = StringTools.removeQuotes(split[0]);
                String genbank = StringTools.removeQuotes(split[1]);
                String swissProt = StringTools.removeQuotes(split[2]);
                // A key seen more than once has no unique mapping and is set to null
                if (clcToGenbankMap.containsKey(clc)) {
                    clcToGenbankMap.put(clc, null);
                } else {
                    clcToGenbankMap.put(clc, genbank);
                }

                // Each direction tracks repeats of its own key only: rows (a, x, p) and (b, x, q)
                // give x mapped to null here, while clcToGenbankMap keeps a to x and b to x.
                if (genBankToClcMap.containsKey(genbank)) {
                    genBankToClcMap.put(genbank, null);
                } else {
                    genBankToClcMap.put(genbank, clc);
                }

                if (clcToSwissProtMap.containsKey(clc)) {
                    clcToSwissProtMap.put(clc, null);
                } else {
                    clcToSwissProtMap.put(clc, swissProt);
                }

                if (swissProtToClcMap.containsKey(swissProt)) {
                    swissProtToClcMap.put(swissProt, null);
                } else {
                    swissProtToClcMap.put(swissProt, clc);
                }
            }
        }

        // Callers of the getters receive these unmodifiable views, so they can't alter the shared
        // tables.
        clcToGenbankMap = Collections.unmodifiableMap(clcToGenbankMap);
        clcToSwissProtMap = Collections.unmodifiableMap(clcToSwissProtMap);
        genBankToClcMap = Collections.unmodifiableMap(genBankToClcMap);
        swissProtToClcMap = Collections.unmodifiableMap(swissProtToClcMap);
        vectorNtiToClcMap = Collections.unmodifiableMap(vectorNtiToClcMap);
        isReady = true;
    }

}
