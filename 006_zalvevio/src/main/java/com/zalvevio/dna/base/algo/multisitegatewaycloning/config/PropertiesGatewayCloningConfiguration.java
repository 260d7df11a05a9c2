/*
 * Builds a gateway cloning configuration from a Properties object and parses every site value
 * eagerly in the constructor. It throws ParseException when a required key is missing or a site
 * line is malformed. The Reactions list sets the reaction order. For each reaction and each role
 * (Source, Target, Result), keys are resolved through three levels of comma-separated lists down
 * to site definition lines, which become AttSite objects stored through putSite. Sites whose line
 * mentions primer together with forward or reverse are also collected as primers, while vector
 * limits are read per reaction from the kept Properties when asked.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.config;

import com.zalvevio.dna.base.algo.multisitegatewaycloning.util.AttSite;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesGatewayCloningConfiguration extends AbstractGatewayCloningConfiguration {

    private static final String KEY_NAME = "Name";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_REACTIONS = "Reactions";
    private static final String KEY_FWD_PRIMER_FLANKER = "ForwardPrimerFlanker";
    private static final String KEY_REV_PRIMER_FLANKER = "ReversePrimerFlanker";
    private static final String KEY_MINIMUM_SIMILARITY = "MinimumSimilarity";
    private static final String KEY_MAXIMUM_MISMATCHES = "MaximumMismatches";
    private static final String KEY_MAXIMUM_SOURCE_VECTORS = "MaximumSourceVectors";
    private static final String KEY_MAXIMUM_TARGET_VECTORS = "MaximumTargetVectors";
    private static final String KEY_SUICIDE_GENE_NAME = "SuicideGeneName";
    private static final String KEY_SUICIDE_GENE_SEQUENCE = "SuicideGeneSequence";

    /**
     * Kept so that maximumSourceVectors and maximumTargetVectors can read per-reaction keys after
     * construction.
     */
    private final Properties properties;
    /**
     * Reaction names in file order; position 0 corresponds to reaction index 1 everywhere else.
     */
    private final List<String> reactions;
    private Set<AttSite> forwardPrimers;
    private Set<AttSite> reversePrimers;
    private String forwardPrimerFlanker;
    private String reversePrimerFlanker;
    private float minimumSimilarity;
    private int maximumMismatches;
    private String suicideGeneName;
    private String suicideGeneSequence;

    public PropertiesGatewayCloningConfiguration(Properties props) throws ParseException {
        super(props.getProperty(KEY_NAME), props.getProperty(KEY_DESCRIPTION),
                props.getProperty(KEY_TYPE));

        this.properties = props;
        // An empty Reactions value yields one empty name rather than an empty list, because
        // splitting "" on commas returns one element.
        this.reactions = Collections.unmodifiableList(Arrays.asList(this.getTrimmedList(props, KEY_REACTIONS)));
        this.forwardPrimers = new HashSet<>();
        this.reversePrimers = new HashSet<>();

        // The flankers and both suicide gene keys are required: getValue throws ParseException if
        // any of them is missing.
        this.forwardPrimerFlanker = getValue(props, KEY_FWD_PRIMER_FLANKER);
        this.reversePrimerFlanker = getValue(props, KEY_REV_PRIMER_FLANKER);
        // Missing keys default to similarity 1.0 and zero mismatches. A present but malformed
        // number throws NumberFormatException, not ParseException.
        this.minimumSimilarity = props.containsKey(KEY_MINIMUM_SIMILARITY) ? Float.parseFloat(getValue(props, KEY_MINIMUM_SIMILARITY)) : 1.0f;
        this.maximumMismatches = props.containsKey(KEY_MAXIMUM_MISMATCHES) ? Integer.parseInt(getValue(props, KEY_MAXIMUM_MISMATCHES)) : 0;
        this.suicideGeneName = getValue(props, KEY_SUICIDE_GENE_NAME);
        this.suicideGeneSequence = getValue(props, KEY_SUICIDE_GENE_SEQUENCE);

        // Shares one AttSite per site key across all reactions and roles, so the primer sets are
        // filled only when a key is first seen.
        Map<String, AttSite> alreadyDefined = new HashMap<>();
        int reactionIndex = 1;
        for (String reaction : this.reactions) {
            for (String role : new String[]{"Source", "Target", "Result"}) {

                // For reaction "X" and role Source the key is "XSource". Its value lists keys
                // whose own values list canonical site keys.
                Set<String> listsOfListKeys = this.getTrimmedListAsSet(props, (reaction + role));
                // These are HashSets, so duplicate keys collapse and the iteration order, and with
                // it the order in which sites are appended, does not follow the file.
                Collection<String> canonicalSiteKeys = getAllValuesTrimmed(props, listsOfListKeys);
                for (String canonicalSiteKey : canonicalSiteKeys) {

                    // Each canonical key's value lists the concrete site keys, whose values are
                    // the definition lines.
                    Collection<String> siteKeys = getTrimmedListAsSet(props, canonicalSiteKey);
                    for (String siteKey : siteKeys) {
                        String line = getValue(props, siteKey);
                        // The line must contain "|" and a 5' or 3' marker; any other line aborts
                        // the whole configuration.
                        if (!isSiteDefinition(line)) {
                            throw new ParseException("Invalid site definition: " + line, 0);
                        }
                        AttSite site;
                        if (alreadyDefined.containsKey(siteKey)) {
                            site = alreadyDefined.get(siteKey);
                        } else {
                            site = createSite(siteKey, line);
                            // Matched case-insensitively anywhere in the line. A line mentioning
                            // both forward and reverse counts only as forward.
                            if (line.toLowerCase().contains("primer")) {
                                if (line.toLowerCase().contains("forward")) {
                                    this.forwardPrimers.add(site);
                                } else if (line.toLowerCase().contains("reverse")) {
                                    this.reversePrimers.add(site);
                                }
                            }
                            alreadyDefined.put(siteKey, site);
                        }
                        // The site key serves as the group, so each site key gets its own list
                        // under this role and reaction.
                        putSite(role, siteKey, reactionIndex, site);
                    }
                }
            }
            // Advanced after all three roles, giving the 1-based index used in keys such as
            // "Source1".
            reactionIndex++;
        }
    }

    /**
     * Union of the trimmed list values of every key; any missing key throws ParseException.
     */
    private Set<String> getAllValuesTrimmed(Properties props, Collection<String> keys) throws ParseException {
        Set<String> values = new HashSet<>();
        for (String key : keys) {
            values.addAll(getTrimmedListAsSet(props, key));
        }
        return values;
    }

    private Set<String> asSet(Collection<String> c) {
        return new HashSet<String>(c);
    }

    private Set<String> getTrimmedListAsSet(Properties props, String key) throws ParseException {
        return asSet(Arrays.asList(getTrimmedList(props, key)));
    }

    /**
     * Example: " a , b " splits into " a " and " b ", which trim to "a" and "b"; getValue has
     * already removed any quotes.
     */
    private String[] getTrimmedList(Properties props, String key) throws ParseException {
        String[] values = getList(props, key);
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            trimmed[i] = values[i].trim();
        }
        return trimmed;
    }

    private String[] getList(Properties props, String key) throws ParseException {
        return getValue(props, key).split(",");
    }

    /**
     * Expects "name, cut, prefix|overhang|suffix". For example, "S, 5', AA A|CC|GG" gives prefix
     * "AAA", overhang "CC", suffix "GG" and a five-prime overhang. Spaces are removed only from
     * the sequence, segments past the third are ignored, and a cut without 5' counts as not
     * five-prime. Fewer than three comma segments or fewer than two bars throw
     * ArrayIndexOutOfBoundsException.
     */
    private AttSite createSite(String key, String line) {
        String[] segments = line.split(",");
        String name = segments[0].trim();
        String cut = segments[1].trim();
        String seq = segments[2].trim().replace(" ", "");
        String[] parts = seq.split("\\|");
        String prefix = parts[0];
        String overhang = parts[1];
        String suffix = parts[2];
        boolean cutProducesFivePrimeOverhang = cut.contains("5'");
        return new AttSite(key, name, prefix, overhang, suffix,
                cutProducesFivePrimeOverhang);
    }

    /**
     * The markers may appear anywhere in the line, not only in the segments createSite reads them
     * from.
     */
    private static boolean isSiteDefinition(String s) {
        boolean b = s.contains("|")
                && (s.contains("5'") || s.contains("3'"));
        return b;
    }

    /**
     * Removes every double quote, not only the surrounding ones, then trims.
     */
    private static String getValue(final Properties props, final String key)
            throws ParseException {
        if (!props.containsKey(key) || props.get(key) == null) {
            throw new ParseException("No value is associated with the key '" + key + "'", 0);
        }
        String value = props.getProperty(key);
        if (value != null) {
            value = value.replace("\"", "").trim();
        }
        return value;
    }

    @Override
    public String forwardPrimerFlanker() {
        return this.forwardPrimerFlanker;
    }

    @Override
    public String reversePrimerFlanker() {
        return this.reversePrimerFlanker;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public float minimumSimilarity() {
        return this.minimumSimilarity;
    }

    @Override
    public int maximumMismatches() {
        return this.maximumMismatches;
    }

    @Override
    public Set<AttSite> getForwardPrimers() {
        return Collections.unmodifiableSet(this.forwardPrimers);
    }

    @Override
    public Set<AttSite> getReversePrimers() {
        return Collections.unmodifiableSet(this.reversePrimers);
    }

    @Override
    public int maximumSourceVectors(int reaction) {
        // reaction is 1-based, and a value outside 1 to the number of reactions throws
        // IndexOutOfBoundsException. A missing limit key means no limit (Integer.MAX_VALUE), and
        // an unparseable value gives -1.
        String reactionName = this.reactions.get(reaction - 1);
        String key = reactionName + KEY_MAXIMUM_SOURCE_VECTORS;
        if (!this.properties.containsKey(key)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(getValue(this.properties, key));
        } catch (NumberFormatException e) {
        } catch (ParseException e) {
        }
        return -1;
    }

    @Override
    public int maximumTargetVectors(int reaction) {
        // Same key scheme and return rules as maximumSourceVectors, using the MaximumTargetVectors
        // suffix.
        String reactionName = this.reactions.get(reaction - 1);
        String key = reactionName + KEY_MAXIMUM_TARGET_VECTORS;
        if (!this.properties.containsKey(key)) {
            return Integer.MAX_VALUE;
        }
        try {
            String value = getValue(this.properties, key);
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
        } catch (ParseException ex) {
        }
        return -1;
    }

    @Override
    public String getSuicideGeneName() {
        return this.suicideGeneName;
    }

    @Override
    public String getSuicideGeneSequence() {
        return this.suicideGeneSequence;
    }
}
