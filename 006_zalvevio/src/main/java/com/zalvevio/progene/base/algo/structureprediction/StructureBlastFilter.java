/*
 * Reads BLAST alignments of a protein sequence against a structure database and picks structure
 * templates from them; all members are static. filterCandidateStructures walks every output,
 * iteration, hit and HSP, drops HSPs that fail the resolution, identity or E-value cutoffs, scores
 * the rest with a weighted template-quality mean and prunes same-accession duplicates. filter
 * instead keeps HSPs whose alignment covers an amino-acid variant and returns the highest-scoring
 * one. For each ligand het ID that the structure links to the variant's residues, filter also
 * pushes the best-scoring match into the caller's GeneInteractingMoleculesPdbMatch, named from
 * DrugBank data or the structure's het records. Both paths split the hit accession into a
 * four-character structure key and a chain; the key looks up resolution and R-free in the supplied
 * entry map.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.blast.BlastHitIF;
import com.zalvevio.api.base.algorithm.blast.BlastHspIF;
import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
import com.zalvevio.api.base.algorithm.blast.BlastOutputIF;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.progene.base.algo.pdbblastdb.DrugBankEntry;
import com.zalvevio.progene.base.algo.pdbblastdb.SequenceToStructureDatabaseEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public final class StructureBlastFilter {
    static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, StructureBlastFilter.class);
    /**
     * Weights of the five terms in getTemplateQualityScore; they sum to 9, which is also the
     * divisor, so identity and E-value each make up a third of the final score.
     */
    private static final double IDENTITY_WEIGHT = 3;
    /**
     * Used only as a rejection cutoff in ignoreHit: identity below 20 percent drops the HSP, and
     * this value plays no part in scoring.
     */
    private static final double IDENTITY_THRESHOLD = 20;
    private static final double EVALUE_WEIGHT = 3;
    private static final double COVERAGE_WEIGHT = 1.5;
    private static final double RESOLUTION_WEIGHT = 1;
    private static final double RVALUEFREE_WEIGHT = 0.5;
    /**
     * The E-value, resolution and R-free limits act as the worst value in getScore, so each term
     * scores 1 at zero and falls linearly to 0 at its limit; E-value and resolution are also hard
     * cutoffs, but R-free never rejects a hit.
     */
    private static final double EVALUE_THRESHOLD = 0.0001;
    private static final double RESOLUTION_THRESHOLD = 4;
    private static final double RVALUEFREE_THRESHOLD = 0.6;

    private static final boolean OUTPUT_DEBUG_INFO = false;

    /**
     * A het synonym or name is not used as a display name if it contains lowercase n or a, digits
     * followed by an optional space and a dash, a comma or capital N followed by a dash, a tilde,
     * an apostrophe, an opening brace or an opening bracket.
     */
    private static final Pattern CHEMICAL_NAME_PATTERN = Pattern.compile("[na]|\\d+\\s*-|[,N]-|~|'|\\{|\\[");

    /**
     * Only static helpers exist, so instances are never created.
     */
    private StructureBlastFilter() { }

    /**
     * Returns the PdbMatches from the BLAST result that pass the resolution, identity and E-value criteria,
     * or an empty list if no hits are deemed good enough.
     */
    public static List<PdbMatch> filterCandidateStructures(BlastResult blastResult, String sequence, Map<String, SequenceToStructureDatabaseEntry> databaseEntries) {
        List<PdbMatch> results = new ArrayList<PdbMatch>();

        IoList<? extends BlastOutputIF> blastOutputs = blastResult.getBlastOutputList().asList();
        // One hit with several HSPs adds its matches one after another, so they share an accession
        // and sit next to each other in the list.
        for (BlastOutputIF blastOutput : blastOutputs) {
            BlastIterationIF[] iterations = blastOutput.getIterations();

            for (BlastIterationIF iteration : iterations) {
                BlastHitIF[] hits = iteration.getHits();
                for (BlastHitIF hit : hits) {
                    BlastHspIF[] hsps = hit.getHsps();
                    String description = hit.getDef();
                    String accession = hit.getAccession();
                    for (BlastHspIF hsp : hsps) {
                        double eValue = hsp.getEvalue();
                        double hitIdentity = hsp.getIdentityPercent();

                        // A short accession aborts the whole call with an exception rather than
                        // skipping the hit, because the key and chain below need characters 0 to 3
                        // and from index 5 onward.
                        if (accession.length() < 6) {
                            throw new IllegalStateException("Ignoring hit with invalid accession: " + accession);
                        }

                        // Index 4 is skipped and the rest is the chain: for example, 1ABC_B gives
                        // chain B, while 1ABC_AA gives AA, which the next block turns into a.
                        String chain = accession.substring(5, accession.length());

                        if (chain.length() == 2) {
                            // we only have chain A-Z
                            chain = chain.substring(0, 1).toLowerCase();
                        }

                        String pdbKey = accession.substring(0, 4);
                        SequenceToStructureDatabaseEntry entry = databaseEntries.get(pdbKey);

                        // The assert only fires when assertions are enabled; otherwise a key
                        // absent from databaseEntries leaves entry null and the next line throws a
                        // NullPointerException.
                        assert entry != null;
                        double resolution = entry.getResolution();
                        double rValueFree = entry.getRvalueFree();

                        // Filtering comes before scoring, so a PdbMatch is built only for HSPs
                        // with resolution at most 4, identity at least 20 and E-value at most
                        // 0.0001.
                        if (ignoreHit(resolution, hitIdentity, eValue)) {
                            continue;
                        }

                        // Coverage is a percentage of the query length: a hit sequence of length
                        // 120 with 20 gaps against a 200-residue query gives 100 * 100 / 200 = 50.
                        double coverage = (100 * (hsp.getHseq().length() - hsp.getGaps())) / (double) sequence.length();

                        double templateQuality = getTemplateQualityScore(resolution, hitIdentity, eValue, rValueFree, coverage);

                        PdbMatch match = new PdbMatch(pdbKey, chain, hsp.getQseq(), hsp.getHseq(), hsp.getQueryFrom(), hsp.getHitFrom(), description, hitIdentity, eValue, templateQuality, coverage);

                        results.add(match);
                    }
                }
            }
        }

        // Pruning runs only after every HSP has been collected, on the list in loop order.
        pruneIdenticalAccessionMatches(results);

        return results;
    }

    /**
     * Each later match in a run of consecutive equal accessions is compared with the run's first
     * match, and the one with the higher E-value is marked, or the later one on a tie. For
     * example, E-values 1e-10 then 1e-8 for the same accession mark the second. Matches that share
     * an accession but are not adjacent are never compared.
     */
    private static void pruneIdenticalAccessionMatches(List<PdbMatch> results) {
        // remove those with identical accession and higher E-value
        List<PdbMatch> removedEntries = new ArrayList<PdbMatch>();
        PdbMatch previous = null;
        for (PdbMatch match : results) {
            if (previous == null || !previous.getAccession().equals(match.getAccession())) {
                // check next match
                previous = match;
                continue;
            }

            // check which one has the highest evalue and mark that for removal
            if (match.getEvalue() >= previous.getEvalue()) {
                removedEntries.add(match);
            } else {
                removedEntries.add(previous);
            }
        }

        // Removal happens after the loop because removing inside the for-each would throw
        // ConcurrentModificationException.
        results.removeAll(removedEntries);
    }

    /**
     * Returns true as soon as one cutoff fails; values exactly at a limit pass, and a NaN argument
     * passes because every comparison with NaN is false.
     */
    private static boolean ignoreHit(double resolution, double hitIdentity, double eValue) {
        if (resolution > RESOLUTION_THRESHOLD) {
            return true;
        }

        if (hitIdentity < IDENTITY_THRESHOLD) {
            return true;
        }

        if (eValue > EVALUE_THRESHOLD) {
            return true;
        }

        return false;
    }

    /**
     * Maps a value linearly from 1 at zero to 0 at worstValue; for example, resolution 2.0 against
     * 4 gives (4 - 2) / 4 = 0.5. Values above worstValue and NaN both give 0.
     */
    private static double getScore(double value, double worstValue) {
        if (value > worstValue) {
            return 0.0;
        } else if (Double.compare(value, Double.NaN) == 0) {
            return 0.0;
        } else {
            return (worstValue - value) / worstValue;
        }
    }

    /**
     * Turns a percentage into a fraction, so 80 gives 0.8; it is also used for coverage, and the
     * range check runs only with assertions enabled.
     */
    private static double getIdentityScore(double value) {
        assert value >= 0 && value <= 100;
        return value / 100;
    }

    /**
     * Worked example: resolution 2.0 scores 0.5, identity 80 scores 0.8, an E-value of 1e-10
     * scores about 1, R-free 0.3 scores 0.5 and coverage 50 scores 0.5. The weighted sum is 0.5 +
     * 2.4 + 3 + 0.25 + 0.75 = 6.9, and 6.9 divided by 9 is about 0.77.
     */
    private static double getTemplateQualityScore(double resolution, double identity, double eValue, double rValueFree, double coverage) {
        double resolutionScore = getScore(resolution, RESOLUTION_THRESHOLD);
        double eValueScore = getScore(eValue, EVALUE_THRESHOLD);
        double rValueFreeScore = getScore(rValueFree, RVALUEFREE_THRESHOLD);
        double identityScore = getIdentityScore(identity);
        double coverageScore = getIdentityScore(coverage);

        double score = resolutionScore * RESOLUTION_WEIGHT +
                identityScore * IDENTITY_WEIGHT +
                eValueScore * EVALUE_WEIGHT +
                rValueFreeScore * RVALUEFREE_WEIGHT +
                coverageScore * COVERAGE_WEIGHT;
                // Dividing by the weight total of 9 makes the result a weighted mean, which lies
                // between 0 and 1 whenever every term score does.
                score /= (EVALUE_WEIGHT + IDENTITY_WEIGHT + RESOLUTION_WEIGHT + RVALUEFREE_WEIGHT + COVERAGE_WEIGHT);

        return score;
    }

    /**
     * Returns the highest-quality match whose HSP covers the variant, or null when none does. As a
     * side effect it adds to interactingMolecules one InteractingMoleculesPdbMatch per het ID,
     * each built from the best-scoring HSP that links that ligand to the variant's residues.
     * Unlike filterCandidateStructures, only the E-value cutoff applies here, so resolution and
     * identity never exclude a hit.
     */
    public static PdbMatch filter(BlastResult blastResult, String geneName, String sequence, AminoAcidVariant aac, Map<String, SequenceToStructureDatabaseEntry> databaseEntries, Map<String, DrugBankEntry> drugBankEntries, GeneInteractingMoleculesPdbMatch interactingMolecules) {
        IoList<? extends BlastOutputIF> blastOutputs = blastResult.getBlastOutputList().asList();

        // Holds the best match so far for each het ID; an entry is replaced only by a strictly
        // higher template quality, so on ties the earliest HSP wins.
        Map<String, InteractingMoleculesPdbMatch> hetIdToBestFoundMatch = new HashMap<String, InteractingMoleculesPdbMatch>();

        PdbMatch bestFoundMatch = null;
        // The null test on bestFoundMatch, not this starting score, lets the first covering HSP
        // through; later HSPs replace it only with a strictly higher quality.
        double bestTemplateScore = Double.MIN_VALUE;

        for (BlastOutputIF blastOutput : blastOutputs) {
            BlastIterationIF[] iterations = blastOutput.getIterations();
            for (BlastIterationIF iteration : iterations) {
                BlastHitIF[] hits = iteration.getHits();
                for (BlastHitIF hit : hits) {
                    BlastHspIF[] hsps = hit.getHsps();

                    for (BlastHspIF hsp : hsps) {
                        double eValue = hsp.getEvalue();

                        if (eValue > EVALUE_THRESHOLD) {
                            // ignore hits with too high evalue
                            continue;
                        }

                        // Coverage, accession parsing and scoring run only for HSPs whose aligned
                        // region has residues at the variant positions; the other HSPs are skipped
                        // silently.
                        if (isVariantCoveredByBlastHit(aac, hsp)) {
                            double coverage = (100 * (hsp.getHseq().length() - hsp.getGaps())) / (double) sequence.length();

                            String longAccession = hit.getAccession();
                            String description = hit.getDef();
                            double hitIdentity = hsp.getIdentityPercent();

                            // As in filterCandidateStructures, a short accession aborts the whole
                            // call.
                            if (longAccession.length() < 6) {
                                throw new IllegalStateException("Ignoring hit with invalid accession: " + longAccession);
                            }

                            String chain = longAccession.substring(5, longAccession.length());

                            if (chain.length() == 2) {
                                // we only have chain A-Z
                                chain = chain.substring(0, 1).toLowerCase();
                            }

                            String accession = longAccession.substring(0, 4);

                            SequenceToStructureDatabaseEntry entry = databaseEntries.get(accession);
                            double resolution = entry.getResolution();
                            double rValueFree = entry.getRvalueFree();

                            double templateQuality = getTemplateQualityScore(resolution, hitIdentity, eValue, rValueFree, coverage);

                            // Ligand lookup runs for every covering HSP, not only the current best
                            // one, because each het ID keeps its own best HSP.
                            Set<String> interactingMoleculesFound = findInteractingMolecules(entry, aac, hsp, chain);

                            if (bestFoundMatch == null || templateQuality > bestTemplateScore) {
                                bestFoundMatch = new PdbMatch(accession, chain, hsp.getQseq(), hsp.getHseq(), hsp.getQueryFrom(), hsp.getHitFrom(), description, hitIdentity, eValue, templateQuality, coverage);
                                bestTemplateScore = templateQuality;
                            }

                            for (String hetId : interactingMoleculesFound) {

                                if (!hetIdToBestFoundMatch.containsKey(hetId) || templateQuality > hetIdToBestFoundMatch.get(hetId).getTemplateQuality()) {
                                    // check if hetId names exists in database


                                    String genericName = "";
                                    String brandName = "";

                                    // Without a DrugBank entry for this het ID, both names and the
                                    // ID list stay empty, so the name falls back to the
                                    // structure's het records and the HTML holds no links.
                                    List<String> drugBankIds = new ArrayList<String>();

                                    if (drugBankEntries.containsKey(hetId)) {
                                        DrugBankEntry dbe = drugBankEntries.get(hetId);

                                        drugBankIds = dbe.getDrugBankIds();
                                        brandName = dbe.getBrandName().toUpperCase();
                                        genericName = dbe.getGenericName().toUpperCase();
                                    }

                                    String moleculeName = getInteractingMoleculeName(entry, hetId, genericName, brandName);

                                    String drugBankIdsHtmlFormatted = formatDrugBankIdsToHtml(drugBankIds);

                                    // This PdbMatch carries only alignment data; the quality,
                                    // E-value and description go to the
                                    // InteractingMoleculesPdbMatch that wraps it.
                                    PdbMatch match = new PdbMatch(accession, chain, hsp.getQseq(), hsp.getHseq(), hsp.getQueryFrom(), hsp.getHitFrom());

                                    InteractingMoleculesPdbMatch interactingMoleculesMatch = new InteractingMoleculesPdbMatch(geneName, sequence, match, eValue, description, entry.getOrganism(chain), hetId, aac, templateQuality, moleculeName, drugBankIdsHtmlFormatted);

                                    hetIdToBestFoundMatch.put(hetId, interactingMoleculesMatch);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Candidates are sorted by template quality, highest first, before being appended, because
        // a HashMap iterates in no defined order.
        List<InteractingMoleculesPdbMatch> hitCandidates = new ArrayList<InteractingMoleculesPdbMatch>(hetIdToBestFoundMatch.values());
        Collections.sort(hitCandidates, new Comparator<InteractingMoleculesPdbMatch>() {

            @Override
            public int compare(InteractingMoleculesPdbMatch o1, InteractingMoleculesPdbMatch o2) {
                return Double.compare(o2.getTemplateQuality(), o1.getTemplateQuality());
            }

        });

        for (InteractingMoleculesPdbMatch im : hitCandidates) {
            interactingMolecules.addInteractingMoleculePdbMatch(im);
        }

        return bestFoundMatch;
    }

    /**
     * Wraps the IDs in one html element, each as a DrugBank link whose text is the ID, separated
     * by single spaces; an empty list yields only the opening and closing html tags.
     */
    private static String formatDrugBankIdsToHtml(List<String> drugBankIds) {
        StringBuilder html = new StringBuilder();

        html.append("<html>");
        for (int i = 0; i < drugBankIds.size(); i++) {
            String id = drugBankIds.get(i);

            html.append("<a href=\"http://www.drugbank.ca/drugs/" + id + "\">" + id + "</a>");
            if (i < drugBankIds.size() - 1) {
                html.append(" ");
            }
        }
        html.append("</html>");

        return html.toString();
    }

    /**
     * Picks a display name in this order: generic name with the brand in parentheses, then either
     * name alone, then the het synonym record, then the het name record. Each record is used only
     * if it is non-empty, has no CHEMICAL_NAME_PATTERN match and holds at most one dash; otherwise
     * an empty string is returned.
     */
    private static String getInteractingMoleculeName(SequenceToStructureDatabaseEntry entry, String hetId, String genericName, String brandName) {
        String hetnam = entry.getHetNamRecord(hetId);
        String hetsyn = entry.getHenSynRecord(hetId);

        // For example, brand ABC#2 becomes ABC; a brand starting with # becomes empty and so
        // counts as absent below.
        if (brandName.contains("#")) {
            // cut off from the # sign
            brandName = brandName.substring(0, brandName.indexOf("#"));
        }

        if (!genericName.isEmpty()) {
            if (!brandName.isEmpty()) {
                String genericAndBrandName = genericName + " (" + brandName + ")";
                return genericAndBrandName;
            } else {
                return genericName;
            }
        } else {
            if (!brandName.isEmpty()) {
                return brandName;
            }
        }

        // now consider hetsyn
        Matcher hetsynMatcher = CHEMICAL_NAME_PATTERN.matcher(hetsyn);
        if (!hetsyn.isEmpty() && !hetsynMatcher.find()) {
            // Two or more dashes reject the record: ALPHA-BETA passes, but A-B-C does not.
            if (StringUtils.countMatches(hetsyn, "-") < 2) {
                return hetsyn;
            }
        }

        // hetnam
        Matcher hetnameMatcher = CHEMICAL_NAME_PATTERN.matcher(hetnam);
        if (!hetnam.isEmpty() && !hetnameMatcher.find()) {
            if (StringUtils.countMatches(hetnam, "-") < 2) {
                return hetnam;
            }
        }

        return "";
    }

    /**
     * Maps the variant's first residue to an alignment column, then to a residue position in the
     * structure chain. It then collects the het IDs of ligands the entry reports for each residue
     * of the variant span, and the set drops IDs reported for more than one residue.
     */
    static Set<String> findInteractingMolecules(SequenceToStructureDatabaseEntry entry, AminoAcidVariant aav, BlastHspIF hsp, String chainId) {
        // Both alignment starts are made zero-based so they can be subtracted from the variant
        // start.
        int hitFrom = hsp.getHitFrom() - 1;
        int queryFrom = hsp.getQueryFrom() - 1;

        int aavStart = aav.getSequenceAlteration().getStart();
        int aavEnd = aav.getSequenceAlteration().getEnd() - 1; // end is exclusive

        // Each query gap met before the variant residue adds one column, so hitOffset ends as that
        // residue's alignment column. For example, variantOffset 3 with query AB-CDE stops after D
        // with hitOffset 4, which is D's column.
        int variantOffset = aavStart - queryFrom;
        int hitOffset = variantOffset;
        int observedResidues = 0;
        String querySequence = hsp.getQseq();
        for (int i = 0; i < querySequence.length() && observedResidues < variantOffset + 1; i++) {
            char symbol = querySequence.charAt(i);
            if (symbol == '-') {
                hitOffset++;
            } else {
                observedResidues++;
            }
        }

        // Counting the non-gap hit characters before hitOffset gives how many structure residues
        // precede the variant; hit ABCD-F with hitOffset 4 gives 4, so with a zero-based hitFrom
        // of 20 the start is 24.
        String hitSequence = hsp.getHseq();
        int hitGaps = 0;
        int observedHitResidues = 0;
        for (int i = 0; i < hitOffset; i++) {
            char symbol = hitSequence.charAt(i);
            if (symbol == '-') {
                hitGaps++;
            } else {
                observedHitResidues++;
            }
        }

        int residuesOffsetStart = hitFrom + observedHitResidues;
        // Holds because every column before hitOffset is either a hit gap or a hit residue.
        assert residuesOffsetStart == hitOffset + hitFrom - hitGaps;

        Set<String> ligandNames = new HashSet<String>();

        // Span length from the exclusive end: start 10 and end 12 give aavEnd 11, which is two
        // residues.
        int numberOfResiduesInVariant = (aavEnd - aavStart) + 1;
        for (int i = 0; i < numberOfResiduesInVariant; i++) {
            // Positions advance by one per variant residue from the mapped start, whatever gaps
            // lie inside the span.
            List<String> ligandsFound = entry.getHetIdsForLigandsInteractingWithResidue(chainId, residuesOffsetStart + i);
            for (String ligand : ligandsFound) {
                ligandNames.add(ligand);
            }
        }
        return ligandNames;
    }

    /**
     * Returns true if a PDB hit has a residue in a position that varies from the reference sequence.
     */
    static boolean isVariantCoveredByBlastHit(AminoAcidVariant aav, BlastHspIF hsp) {
        // Both alignment bounds become zero-based and inclusive, ready to compare with the variant
        // span.
        int queryFrom = hsp.getQueryFrom() - 1;
        int queryTo = hsp.getQueryTo() - 1;

        AminoAcidSequenceAlteration alt = aav.getSequenceAlteration();

        // start and end are 1-incrementing residue numbers
        int aavStart = alt.getStart();
        int aavEnd = alt.getEnd() - 1;

        boolean indel = false;

        // Indel-like changes widen the span so the checks below target flanking anchor residues.
        // Insertions and duplications move the end two further; deletions and length-changing
        // replacements move the start back one and the end forward one. For example, a deletion
        // with start 50 and end 52 spans 50 to 51 and widens to 49 to 52.
        if (alt instanceof AminoAcidInsertion || alt instanceof AminoAcidDuplication) {
            indel = true;
            aavEnd = aavEnd + 2;
        } else if (alt instanceof AminoAcidDeletion) {
            indel = true;
            aavStart = aavStart - 1;
            aavEnd = aavEnd + 1;
        } else if (alt instanceof AminoAcidReplacement) {
            // A replacement counts as an indel only when its reference and alternative symbol
            // counts differ.
            if (AminoAcidVariantUtils.getReferenceSymbols(aav).length != AminoAcidVariantUtils.getAlternativeSymbols(aav).length) {
                indel = true;
                aavStart = aavStart - 1;
                aavEnd = aavEnd + 1;
            }
        }

        // Check that all amino acids in the variation have counterparts in the PDB structure
        if (aavStart >= queryFrom && aavEnd <= queryTo) {
            int numberOfResiduesToCheck;
            int residueStartIndex;

            // For indels only the two anchor residues at the widened ends are checked; for other
            // changes every residue in the span is checked.
            if (indel) {
                numberOfResiduesToCheck = 1;
                residueStartIndex = aavStart;
                boolean startAnchorExists = checkHitSequenceForResidues(residueStartIndex, numberOfResiduesToCheck, queryFrom, hsp.getQseq(), hsp.getHseq());
                // end anchor
                residueStartIndex = aavEnd;
                numberOfResiduesToCheck = 1;
                boolean endAnchorExists = checkHitSequenceForResidues(residueStartIndex, numberOfResiduesToCheck, queryFrom, hsp.getQseq(), hsp.getHseq());
                if (!startAnchorExists || !endAnchorExists) {
                    return false;
                }
            } else {
                numberOfResiduesToCheck = (aavEnd - aavStart) + 1;
                residueStartIndex = aavStart;
                boolean residuesFound = checkHitSequenceForResidues(residueStartIndex, numberOfResiduesToCheck, queryFrom, hsp.getQseq(), hsp.getHseq());
                if (!residuesFound) {
                    return false;
                }
            }
        } else {
            // A span reaching outside the aligned query range is never covered, whatever the gaps.
            return false;
        }


        return true;
    }

    /**
     * Finds the alignment column of the query residue at residueStartIndex the same way
     * findInteractingMolecules does. It then requires that many consecutive columns from there to
     * be non-gap in the hit, returning false at the first gap.
     */
    private static boolean checkHitSequenceForResidues(int residueStartIndex, int numberOfResidues, int queryFrom, String querySequence, String hitSequence) {
        // key question: given a residue position in the reference, how many residues does the database hit have?
        int variantOffset = residueStartIndex - queryFrom;
        int hitOffset = variantOffset;
        int observedResidues = 0;
        for (int i = 0; i < querySequence.length() && observedResidues < variantOffset + 1; i++) {
            char symbol = querySequence.charAt(i);
            if (symbol == '-') {
                // there is a gap in the reference -> increase offset
                hitOffset++;
            } else {
                // no gap, continue counter
                observedResidues++;
            }
        }
        // hitOffset should now be valid and help us find the corresponding position in the sequence hit

        // check for gaps
        for (int j = 0; j < numberOfResidues; j++) {
            if (hitSequence.charAt(hitOffset + j) == '-') {
                return false;
            }
        }
        return true;
    }
}
