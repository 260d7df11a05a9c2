package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convenience methods for working with proteases.
 *
 */
public class ProteaseTools {

    /**
     * Stays null until the first getProteases call, and again after a failed load, so the next
     * call retries.
     */
    private static Protease[] proteases = null;

    /**
     * Retrieve a static array of predefined proteases, read from the
     * resource <code>proteases/proteases.txt</code> on first use.
     *
     * @return A list of predefined proteases
     * @throws IOException if the protease resource cannot be read
     */
    public static Protease[] getProteases() throws IOException {
        if (proteases == null) {
            init();
        }
        return proteases;
    }

    /**
     * Each line is "name ; regex ; cut" with spaces around the semicolons ignored. A line with
     * fewer than three fields or a non-integer cut throws, and a missing resource fails on the
     * null URL.
     */
    private static void init() throws IOException {
        URL url = Thread.currentThread().getContextClassLoader().getResource("proteases/proteases.txt");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
        List<Protease> proteases = new ArrayList<Protease>();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            String[] split = line.split("\\s*;\\s*");
            String name = split[0];
            String regular = split[1];
            int cut = Integer.parseInt(split[2]);
            Protease protease = new Protease(name, cut, regular);
            proteases.add(protease);
        }
        bufferedReader.close();

        // Assigned only after the whole file has parsed, so a partial list is never published.
        ProteaseTools.proteases = proteases.toArray(new Protease[proteases.size()]);

    }

    /**
     * Creates a list of <code>ProtCleavage</code> values from some input parameters from a <code>ProteinSequence</code>.
     *
     * @param proteases Check for being a cutter from these enzymes. This will construct a cut site specific for the
     * enzyme.
     * @param sequence The sequence to cut.
     * @param minimum Only regard cuts valid if there are more than or equal to
     * this number of cuts.
     * @param maximum Only regard cuts valid if there are at most this number of
     * cuts.
     * @return A list with proteolytic cleavage sites in the Protein Sequence,
     * sorted according to the start position in the Protein Sequence. Cuts of an
     * enzyme whose number of cuts is not within the specified limits are left out.
     */
    public static List<ProtCleavage> getCuts(Protease[] proteases, String sequence,
            int minimum, int maximum) {
        List<ProtCleavage> cuts = new ArrayList<ProtCleavage>();

        for (int p = 0; p < proteases.length; p++) {
            String proteaseReg = proteases[p].getRegEx();
            Pattern pattern = Pattern.compile(proteaseReg);
            // Matching runs on the upper-cased sequence, so protease patterns must be written in
            // upper case to match.
            Matcher matcher = pattern.matcher(sequence.toUpperCase());

            List<ProtCleavage> local = new ArrayList<ProtCleavage>();
            int start = 0;
            while (matcher.find(start)) {

                // The stored position is the match start. The protease's cut offset stays in the
                // Protease and is not added here.
                int cutPos = matcher.start();

                // Length covers the whole match:
                int len = matcher.end() - cutPos;

                // A cut has been found:
                ProtCleavage curCut = new ProtCleavage(cutPos, len, proteases[p]);

                // Check if the cut site is valid:
                boolean validCut = true;

                // Do not include hits at end of sequence:
                if (matcher.end() >= sequence.length() - 1
                        && proteases[p].getCut() == 0) {
                    // With a cut offset of 0, a match ending at the last or second-to-last residue
                    // is rejected. For a length of 10, an end of 9 or 10 is dropped.
                    validCut = false;
                }

                // Do not include hits where the cut takes place before the start:
                if (matcher.end() <= proteases[p].getCut()) {
                    // For example, with a cut offset of 3, a match ending at 3 or earlier is
                    // dropped.
                    validCut = false;
                }

                // If valid cut, add to the list:
                if (validCut) {
                    local.add(curCut);
                }

                // Restarting one past the match start finds overlapping sites. A match at 5 is
                // followed by a search from 6.
                start = matcher.start() + 1;
            }
            // Local cuts only added to general list if they do not conflict with the number of cuts:
            if (local.size() >= minimum && local.size() <= maximum) {
                cuts.addAll(local);
            }
        }

        // Sort the hits according to their start position:
        Collections.sort(cuts, new Comparator<ProtCleavage>() {
            @Override
            public int compare(final ProtCleavage ra, final ProtCleavage rb) {
                // Positions are non-negative, so the subtraction cannot overflow. The sort is
                // stable, so cuts at the same position keep protease order.
                return ra.position - rb.position;
            }
        });

        return cuts;

    }
}
