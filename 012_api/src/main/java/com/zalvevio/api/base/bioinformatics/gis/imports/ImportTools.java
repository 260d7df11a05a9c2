package com.zalvevio.api.base.bioinformatics.gis.imports;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportTools {
    /**
     * Matches a whole name that is a number, x, y, m or mt, optionally after "chr", ignoring case;
     * group 2 holds the id, e.g. "chrMT" gives "MT". The "chromosome_" prefix is not accepted
     * here.
     */
    private static final Pattern BASIC_PATTERN = Pattern.compile("(|chr)([0-9]+|x|y|m(t?))", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is exactly six digits; a version suffix such as ".10" is accepted and ignored.
     */
    private static final Pattern NC_PATTERN = Pattern.compile("NC_([0-9]{6})(\\.[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final String[] DEFAULT_PREFIXES = {"", "chr", "chromosome_"};
    /**
     * This method tries to figure out generic human chromosome names from the original
     * name of the chromosome.
     *
     * @param originalChromosomeName the originalChromosomeName
     * @return null if no mapping could be found, otherwise the simple bio base name, e.g. chr1
     */
    public static String getBioBaseChromosomeName(String originalChromosomeName) {
        // Only the HUMAN mapping is used here: "10", "chr10" and "NC_000010.10" all give "chr10",
        // and "mt" gives "chrM".
        String canonical = getCanonicalNameSpecies(originalChromosomeName, Species.HUMAN);
        if (canonical == null) {
            return null;
        }
        return "chr"+canonical.toUpperCase();
    }
    /**
     * Attempts to obtain a chromosome with a given name called realChromosomeName within the genome.
     * It will return the chromosome if they match in any of the following ways:
     * (1) if they are identical, ignoring case
     * (2) if they both start with the prefix "chr" or "chromosome_" followed by the same name, ignoring case
     * (3) if they map to the same species specific chromosome-name, for instance human
     *     chromosome 10 can be found as "chr10" and "NC_000010.10".
     */
    public static Chromosome getChromosome(Genome genome, Species species, String realChromosomeName) {
        // The generic synonyms of every chromosome are tried before any species mapping, so a
        // direct name match wins over an NC match.
        for (Chromosome c: genome) {
            Set<String> possibleSynonymNames = ImportTools.getGenericSynonymousChromosomeNames(c.getName());
            // realChromosomeName must not be null; the synonyms are lower case, so this lookup
            // ignores case.
            if (possibleSynonymNames.contains(realChromosomeName.toLowerCase())) {
                return c;
            }
        }
        if (species != null) {
            String chromosome = getCanonicalNameSpecies(realChromosomeName, species);
            if (chromosome != null) {
                for (Chromosome c: genome) {
                    // Both names are reduced to the same canonical id, e.g. "NC_000010.10" and
                    // "chr10" both give "10".
                    if (chromosome.equals(getCanonicalNameSpecies(c.getName(), species))) {
                        return c;
                    }
                }
            }
        }
        return null;

    }
    /**
     * Determines if a chromosome name, realChromosomeName, matches the name of the
     * chromosome c.
     *
     * It will return true if they match in any of the following ways:
     * (1) if they are identical, ignoring case
     * (2) if they both start with the prefix "chr" or "chromosome_" followed by the same name, ignoring case
     * (3) if they map to the same species specific chromosome-name, for instance human
     *     chromosome 10 can be found as "chr10" and "NC_000010.10".
     *
     * @param c the chromosome of the real genome.
     * @param realChromosomeName the chromosome that has been saved.
     * @return false if the names do not match
     */
    public static boolean nameMatchesChromosome(Chromosome c, Species species, String realChromosomeName) {
        String chromosomeNameToCheck = c.getName();
        return chromosomeNamesMatches(chromosomeNameToCheck, realChromosomeName, species);
    }

    /**
     * Same rules as getChromosome for one pair of names; a null species limits matching to the
     * generic synonyms.
     */
    public static boolean chromosomeNamesMatches(String chromosomeNameToCheck, String realChromosomeName, Species species) {
        Set<String> possibleSynonymNames = ImportTools.getGenericSynonymousChromosomeNames(chromosomeNameToCheck);
        if (possibleSynonymNames.contains(realChromosomeName.toLowerCase())) {
            return true;
        }
        if (species != null) {
            String chromosome = getCanonicalNameSpecies(chromosomeNameToCheck, species);
            // Two names that both fail to map never match, and chromosome is checked for null
            // before equals is called on it.
            if (chromosome != null && chromosome.equals(getCanonicalNameSpecies(realChromosomeName, species))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lower case names that are treated as synonyms of the given
     * chromosome name, with and without the default prefixes.
     *
     * @param chromosomeName the raw chromosomeName
     * @return the synonymous names
     */
    private static Set<String> getGenericSynonymousChromosomeNames(String chromosomeName) {
        String canonicalName = getCanonicalNameGeneric(chromosomeName);
        Set<String> result = new HashSet<String>();
        if (canonicalName != null) {
            result.add(canonicalName);
            for (String prefix: DEFAULT_PREFIXES) {
                result.add(prefix+canonicalName);
            }
            // m and mt are treated alike, so "chrM" yields m, chrm, chromosome_m, mt, chrmt and
            // chromosome_mt.
            if ("m".equalsIgnoreCase(canonicalName)) {
                for (String prefix: DEFAULT_PREFIXES) {
                    result.add(prefix+"mt");
                }
            }
        } else {
            // A name the pattern rejects is kept whole in lower case with each prefix added, e.g.
            // "Contig7" gives contig7, chrcontig7 and chromosome_contig7.
            String lowerCaseName = chromosomeName.toLowerCase();
            for (String prefix: DEFAULT_PREFIXES) {
                result.add(prefix+lowerCaseName);
            }
        }
        return result;
    }

    private static String getCanonicalNameGeneric(String chromosomeName) {
        Matcher match = BASIC_PATTERN.matcher(chromosomeName);
        if (match.matches()) {
            String id = match.group(2).toLowerCase();
            if ("mt".equalsIgnoreCase(id)) {
                return "m";
            }
            return id;
        }
        return null;
    }
    /**
     * Plain names resolve without using the species; only NC accessions use it. Gives null for a
     * null species or an unrecognised name.
     */
    private static String getCanonicalNameSpecies(String chromosomeName, Species species) {
        if (species == null) {
            return null;
        }
        Matcher match = BASIC_PATTERN.matcher(chromosomeName);
        if (match.matches()) {
            String id = match.group(2).toLowerCase();
            if ("mt".equalsIgnoreCase(id)) {
                id = "m";
            }
            return id;
        }
        match = NC_PATTERN.matcher(chromosomeName);
        if (match.matches()) {
            String ncValue = match.group(1).toLowerCase();
            // May still be null when the species has no mapping for this number.
            return species.getCanonicalNameFromNcValue(ncValue);
        }
        return null;
    }
}
