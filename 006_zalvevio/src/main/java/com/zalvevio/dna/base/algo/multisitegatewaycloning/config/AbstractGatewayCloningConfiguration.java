/*
 * Holds the name, description, type and site table shared by gateway cloning configurations, and
 * leaves primers, flankers, thresholds, vector limits and suicide gene data to subclasses.
 * Subclasses fill the table during construction through putSite. The per-reaction getters and
 * getAllSites read it back as sets of site lists. sortByAmbiguity is a static helper that orders
 * sites by length and then by a log-scaled ambiguity score built from the DNA alphabet.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.config;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract super class that takes care of all the boilerplate code for gateway configurations.
 * Subclasses must define the behavior of maximumMismatches(), minimumSimilarity(),
 * getForwardPrimers(), getReversePrimers(), forwardPrimerFlanker(), reversePrimerFlanker(), and the
 * maximum number of source and target vectors involved in each reaction.
 */
public abstract class AbstractGatewayCloningConfiguration implements GatewayCloningConfiguration {

    private final String name;
    private final String description;
    private final String type;
    /**
     * Sites keyed first by role plus reaction index (Source1, Target1, Result1 ...)
     * and then by site key; each entry holds the list of sites for that key.
     */
    protected final Map<String, Map<String, List<AttSite>>> sites;

    protected AbstractGatewayCloningConfiguration(final String name, final String description, final String type) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.sites = new HashMap<>();
    }

    /**
     * Creates the role-and-reaction map and the per-group list on first use, then appends to the
     * list. For role "Source", reaction 2 and group "k", the site lands in sites["Source2"]["k"].
     * Repeated calls with the same arguments add the site again, so a list can hold duplicates.
     */
    protected void putSite(String role, String group, int reaction, AttSite site) {
        String key = role + reaction;
        if (!sites.containsKey(key)) {
            sites.put(key, new HashMap<String, List<AttSite>>());
        }
        if (!sites.get(key).containsKey(group)) {
            sites.get(key).put(group, new ArrayList<AttSite>());
        }
        sites.get(key).get(group).add(site);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public Set<List<AttSite>> getSourceSites(int reaction) {
        // Requires that putSite has stored at least one Source site for this reaction; otherwise
        // the lookup gives null and the HashSet constructor throws NullPointerException. Lists
        // with equal contents collapse into one set element, because List equality compares
        // contents.
        return new HashSet<List<AttSite>>(this.sites.get("Source" + reaction).values());
    }

    @Override
    public Set<List<AttSite>> getTargetSites(int reaction) {
        // Same lookup and precondition as getSourceSites, using the "Target" prefix.
        return new HashSet<List<AttSite>>(this.sites.get("Target" + reaction).values());
    }

    @Override
    public Set<List<AttSite>> getResultSites(int reaction) {
        // Same lookup and precondition as getSourceSites, using the "Result" prefix.
        return new HashSet<List<AttSite>>(this.sites.get("Result" + reaction).values());
    }

    @Override
    public Set<List<AttSite>> getAllSites() {
        // Unions the group lists of every role and reaction, so a list with the same contents
        // under two keys appears once.
        Set<List<AttSite>> all = new HashSet<>();
        for (String key : this.sites.keySet()) {
            Map<String, List<AttSite>> map = this.sites.get(key);
            all.addAll(map.values());
        }
        return all;
    }

    /**
     * Sorts in place: longer symbol strings come first, and among equal lengths the higher
     * ambiguity score comes first. Example: "AN" precedes "AR" because log 4 exceeds log 2, and
     * "ACGT" precedes both because it is longer.
     */
    public static void sortByAmbiguity(List<AttSite> sites) {
        Collections.sort(sites, new Comparator<AttSite>() {

            @Override
            public int compare(AttSite a, AttSite b) {
                // longest sites first
                if (a.symbols.length() != b.symbols.length()) {
                    return b.symbols.length() - a.symbols.length();
                }
                // and then high ambig sites get priority over low ambig sites
                // i.e insert sites in descending order of ambiguity
                double ambiguityA = calculateLogAmbiguity(a.symbols);
                double ambiguityB = calculateLogAmbiguity(b.symbols);
                return Double.compare(ambiguityB, ambiguityA);
            }
        });
    }

    /**
     * Sums the natural log of the rank of each symbol whose alphabet index is above 3, so other
     * symbols add nothing and the score is the log of the product of ranks. Example: "RN" scores
     * log 2 + log 4 = log 8.
     */
    private static double calculateLogAmbiguity(String s) {
        double ambiguityLogSum = 0.0;
        for(byte b : AlphabetTools.convertToBytes(s, AlphabetTools.getDnaAlphabet())) {
            if (b > 3) {
                ambiguityLogSum += Math.log(ambiguityRank[b]);
            }
        }
        return ambiguityLogSum;
    }

    /**
     * Indexed by alphabet symbol index. Following the IUPAC codes, two-base codes rank 2,
     * three-base codes rank 3 and N ranks 4; indices not set in the static block stay 0.
     */
    private static int[] ambiguityRank = new int[AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()];
    static {
        Alphabet dna = AlphabetTools.getDnaAlphabet();
        ambiguityRank[dna.getSymbolIndex('R')] = 2;
        ambiguityRank[dna.getSymbolIndex('Y')] = 2;
        ambiguityRank[dna.getSymbolIndex('M')] = 2;
        ambiguityRank[dna.getSymbolIndex('K')] = 2;
        ambiguityRank[dna.getSymbolIndex('S')] = 2;
        ambiguityRank[dna.getSymbolIndex('W')] = 2;
        ambiguityRank[dna.getSymbolIndex('B')] = 3;
        ambiguityRank[dna.getSymbolIndex('D')] = 3;
        ambiguityRank[dna.getSymbolIndex('H')] = 3;
        ambiguityRank[dna.getSymbolIndex('V')] = 3;
        ambiguityRank[dna.getSymbolIndex('N')] = 4;
    }


}
