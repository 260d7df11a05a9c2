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
 * A library of proteases is read in and parsed to Protease objects
 *
 */
public class ProteaseTools {
    /**
     * Loaded on first request, then the same array is returned on every later call.
     */
    private static Protease[] proteases = null;

    /**
     * Get all enzymes we have so far
     * 
     * @throws IOException
     * @return proteases
     */
    public static Protease[] getProteases() throws IOException {
        if (proteases == null) {
            init();
        }
        return proteases;
    }	

    /**
     * Reading the lines and produce Protease objects
     */
    private static void init() throws IOException {
        // Read in the proteases. First we get the stream.

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The file is looked up through the calling thread's context class loader.
        URL resource = cl.getResource("proteases/proteases.txt");
        BufferedReader in = new BufferedReader(new InputStreamReader(resource.openStream()));

        List<Protease> tmp = new ArrayList<Protease>();
        String line = null;
        while ( (line = in.readLine() ) != null ) {				
            // Each line must be "name ; regex ; cut" with an integer cut; whitespace around the
            // semicolons is dropped. A line with fewer fields or a non-integer cut throws and
            // stops loading.
            String[] split = line.split("\\s*;\\s*"); // split on ;
            String name = split[0];
            String regEx = split[1];
            int cut = Integer.parseInt(split[2]);
            tmp.add(new Protease( name, cut, regEx) );
        }
        in.close();
        proteases = tmp.toArray(new Protease[tmp.size()]);
    }	

    /**
     * Identify the position in the protein sequence to where we cut according to the list of proteases.
     * 
     * @param proteases cutting sites
     * @param seqString protein sequence
     * @param minCuts minimum number of cuts
     * @param maxCuts maximum number of cuts
     * @return list of ProtCleavage
     */
    public static List<ProtCleavage> getCuts(Protease[] proteases, String seqString, int minCuts, int maxCuts) {

        List<ProtCleavage> results = new ArrayList<ProtCleavage>();	// stores the list of hits for each and all cutters that we search		

        for ( int i = 0; i < proteases.length; i++ ) {

            // Setup the new matcher
            Pattern p = Pattern.compile(proteases[i].getRegEx());
            // Matching uses the upper-cased sequence, so patterns should use upper-case residue
            // letters.
            Matcher m = p.matcher(seqString.toUpperCase());

            List<ProtCleavage> tmpList = new ArrayList<ProtCleavage>();

            // Add each match for a certain protease
            int pos;
            // Restarting one past the previous match start also finds overlapping matches.
            for ( int start = 0; m.find(start); start = (pos + 1) ) {
                pos = m.start();
                int length = m.end() - pos;
                ProtCleavage pc = new ProtCleavage(pos, length, proteases[i]);
                // The cut point must fall after the sequence start, and with cut 0 the match must
                // end at least two residues before the sequence end.
                if ( ((m.end() < seqString.length() - 1) || (proteases[i].getCut() != 0) ) 
                    && (m.end() > proteases[i].getCut()) ) {
                    tmpList.add(pc);
                }
            } 
            // The cut-count limits apply per protease: a protease with too few or too many sites
            // contributes none of its sites.
            if ( (tmpList.size() >= minCuts) && (tmpList.size() <= maxCuts) ) {
                results.addAll(tmpList);
            }
        }

        // Sort all cleavages by position (N-End to C-End)

        Collections.sort(results, new Comparator<ProtCleavage>() {
            @Override
            public int compare(ProtCleavage first, ProtCleavage second) { 
                // Ordered by match start; the table model walks cleavages in this order.
                // Subtraction is enough here because positions are non-negative.
                return (first.position - second.position);
            }
        } );
        return results;
    }	
}
