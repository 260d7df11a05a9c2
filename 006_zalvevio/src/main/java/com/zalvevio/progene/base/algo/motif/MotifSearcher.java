/*
 * Finds motif hits in one sequence and reports them to a MotifSearchCallback. search reads the
 * search type from the parameters: a motif list is walked entry by entry, while a single search
 * string is handled either as a simple motif or as a regular expression. Simple motifs go through
 * PatternSearch with the configured accuracy and are reported one hit at a time through handleHit.
 * Regular expressions are matched here with java.util.regex at accuracy 1.0 and reported in one
 * handleHits call per motif. The activity passed in provides child progress for simple motifs and
 * is polled for stop requests.
 */
package com.zalvevio.progene.base.algo.motif;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifList;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.motif.MotifType;
import com.zalvevio.api.clc.datatypes.bioinformatics.patterns.SequenceWrapper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchAccuracy;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchParameters;
import com.zalvevio.api.progene.base.algo.motif.MotifSearchType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class MotifSearcher {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MotifSearcher");
    private final Activity progressMeasurer;
    private final MotifSearchParameters parameters;
    private final ApplicationContext context;

    public MotifSearcher(Activity progressMeasurer, ApplicationContext context,
                         MotifSearchParameters parameters) {
        this.progressMeasurer = progressMeasurer;
        this.parameters = parameters;
        this.context = context;
    }

    public void search(Sequence sequence, MotifSearchCallback callback)
            throws PersistenceException, InterruptedException, AlgoException {
        MotifSearchType searchType = parameters.motifSearchTypeKey.get();
        if (searchType == MotifSearchType.MOTIF_LIST) {
            MotifList ml = (MotifList) parameters.motifListKey.getClcObject(context);
            List<String> motifs = ml.getMotifs();
            List<String> types = ml.getTypes();
            List<String> names = ml.getNames();
            List<String> descriptions = ml.getDescriptions();
            // k indexes the four parallel lists of the motif list, so names, descriptions and
            // motifs each need at least as many entries as types. k is also the motif index given
            // to the callback, and it advances even for types that match none of the three
            // branches.
            int k = 0;
            for (String type : types) {
                final String name = names.get(k);
                final String desc = descriptions.get(k);
                final String motif = motifs.get(k);
                if (MotifType.getType(type).equals(MotifType.SIMPLE)) {
                    // Each simple motif gets an equal slice of progress, e.g. 0.25 of the activity
                    // when the list has four entries; regular-expression motifs get no child
                    // activity.
                    handleSimpleMotif(k,
                            callback,
                            sequence,
                            motif,
                            name, desc, progressMeasurer.getChildActivity(1. / types.size()));
                } else if (MotifType.getType(type).equals(MotifType.JAVA)) {
                    // In a motif list, an invalid JAVA or PROSITE expression aborts the whole
                    // search with an AlgoException. Syntax errors that only appear at compile time
                    // are logged instead.
                    if (!MotifTools.isJava(motif)) {
                        throw new AlgoException("Motif \"" + motif + "\" is not a valid JAVA regular expression!");
                    }
                    handleAdvMotif(k, callback, sequence, motif, name, desc);
                } else if (MotifType.getType(type).equals(MotifType.PROSITE)) {
                    if (!MotifTools.isProsite(motif)) {
                        throw new AlgoException("Motif \"" + motif + "\" is not a valid PROSITE regular expression!");
                    }
                    // PROSITE entries are converted by MotifTools.transform into the regular
                    // expression that is actually matched.
                    handleAdvMotif(k, callback, sequence, MotifTools.transform(motif), name, desc);
                }
                k++;
            }
        } else {

            // A single search string also serves as the hit name, has no description, and uses
            // motif index 0.
            final String searchString = parameters.searchStringKey.get();

            if (searchType == MotifSearchType.SIMPLE) {
                // The simple case uses the whole activity for progress rather than a child slice.
                handleSimpleMotif(0, callback, sequence, searchString, searchString, null, progressMeasurer);
            } else {
                final String text = getTransformedText(searchString);
                handleAdvMotif(0, callback, sequence, text, searchString, null);
            }

        }
    }

    /**
     * Removes every space. Only for the PROSITE search type, and only when the result is valid
     * PROSITE, is it converted to a regular expression. For example, "AT G" becomes "ATG", and an
     * invalid PROSITE string is passed on as a plain regular expression.
     */
    private String getTransformedText(String searchString) {

        final String result = searchString.replace(" ", "");

        if (parameters.motifSearchTypeKey.get() == MotifSearchType.PROSITE
                && MotifTools.isProsite(result)) {
            return MotifTools.transform(result);
        }
        // Not a prosite pattern, return it with spaces removed
        return result;
    }

    /**
     * Both the expression and the sequence text are upper-cased before matching. A syntax error is
     * logged and the method returns without calling the callback, so that motif reports nothing.
     * Hits from both strands are collected and handed over in a single handleHits call, which
     * happens even when the list is empty.
     */
    public void handleAdvMotif(int motifIndex, MotifSearchCallback callback, Sequence sequence, String regEx,
                               String name, String description) throws InterruptedException, PersistenceException {
        checkStop();
        Pattern pattern;
        try {
            pattern = Pattern.compile(regEx.toUpperCase());
        } catch (PatternSyntaxException e) {
            LOGGER.error("Couldn't handle motif named '" + name + "' due to syntax error in regular expression: '"
                    + regEx + "'. Exception thrown by the pattern compile follows below.", e);
            return;
        }

        // Handle sequence (and reverse complement)
        final List<Sequence> seqList = new ArrayList<Sequence>();
        seqList.add(sequence);

        Sequence reverseComplement = null;
        // The reverse complement is scanned only for nucleotide sequences when the negative-strand
        // option is on.
        if (parameters.includeNegativeStrandKey.get() &&
                sequence instanceof NucleotideSequence) {
            reverseComplement = SequenceTools.getReverseComplement(sequence);
            seqList.add(reverseComplement);
        }

        List<SequenceWrapper> tmp = new ArrayList<SequenceWrapper>();
        for (int j = 0; j < seqList.size(); j++) {
            Sequence seq = seqList.get(j);

            final int length = seq.getLength();
            Matcher matcher = pattern.matcher(seq.getString().toUpperCase());
            int startIndex = 0;
            // Restarting find one past the previous match start catches overlapping hits, e.g.
            // "AA" in "AAA" at starts 0 and 1, and stops zero-length matches from repeating. The
            // bound check keeps find from getting a start beyond the text length, which
            // Matcher.find(int) rejects.
            while (startIndex <= length && matcher.find(startIndex)) {
                checkStop();
                SequenceWrapper sw = null;
                // Regex hits always get accuracy 1.0 and refer to the original sequence. For a
                // reverse-complement hit, the span [start, end) in a sequence of length L becomes
                // [L - end, L - start). With L = 10, a hit at 2 to 5 is reported at 5 to 8 with
                // the reverse flag set.
                if (j == 0) {
                    sw = new SequenceWrapper(1.,
                            matcher.start(),
                            matcher.end(),
                            sequence,
                            false);
                } else if (j == 1) {
                    // Matches on the reverse complement are mapped back to forward coordinates
                    sw = new SequenceWrapper(1.,
                            seq.getLength() - matcher.end(),
                            seq.getLength() - matcher.start(),
                            sequence,
                            true);
                }

                sw.setName(name);
                sw.setDescription(description);

                tmp.add(sw);
                // Manually increment start index in case of 0 length motifs. Otherwise we get into an infinite loop.
                startIndex = matcher.start() + 1;
            }
        }

        if (reverseComplement != null) {
            reverseComplement.increaseUsage();
            reverseComplement.decreaseUsage();
        }
        callback.handleHits(motifIndex, sequence.getId(), tmp);
    }

    /**
     * Searches the sequence for a simple motif and reports each match to the callback.
     */
    public void handleSimpleMotif(int motifIndex, MotifSearchCallback callback, Sequence ss, String motifString,
                                  String name, String description, Activity measurer)
            throws PersistenceException, AlgoException, InterruptedException {
        //check that the motif only contains allowed characters
        Alphabet alphabet;
        // Protein sequences are checked against the protein alphabet, and every other sequence
        // against the DNA alphabet.
        if (ss instanceof ProteinSequence) {
            alphabet = AlphabetTools.getProteinAlphabet();
        } else {
            alphabet = AlphabetTools.getDnaAlphabet();
        }
        for (char c : motifString.toCharArray()) {
            // A single character outside the alphabet makes this motif report nothing, with no
            // error raised.
            if (alphabet.getResidueIndex(c) < 0) {
                return;
            }
        }
        // PatternSearch is given the normalized accuracy along with the negative-strand and
        // exclude-N options; its matches only get their name and description filled in here.
        PatternSearch patternSearcher = new PatternSearch(alphabet,
                motifString,
                ((MotifSearchAccuracy) parameters.accuracyKey.get()).getNormalizedValue(),
                ((Boolean) parameters.includeNegativeStrandKey.get()),
                parameters.excludeNMatchesKey.get());
        List<SequenceWrapper> matches = patternSearcher.getMatches(ss, measurer);
        checkStop();
        //set names and descriptions
        Iterator<SequenceWrapper> iter = matches.iterator();
        while (iter.hasNext()) {
            checkStop();
            SequenceWrapper sw = iter.next();
            sw.setName(name);
            sw.setDescription(description);
            // Each match is reported on its own, so the result builder appends it to that
            // sequence's list.
            callback.handleHit(motifIndex, sw);
        }
    }

    /**
     * A null activity turns stop checks off rather than failing.
     */
    private void checkStop() throws InterruptedException {
        if (progressMeasurer != null) {
            progressMeasurer.checkStop();
        }
    }
}
