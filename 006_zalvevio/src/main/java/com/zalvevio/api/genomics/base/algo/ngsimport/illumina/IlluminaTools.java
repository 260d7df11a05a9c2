/*
 * Helpers for the Illumina import. The check methods return the files or pairs that are not FASTQ,
 * or that do not fit together as pairs, instead of throwing, and leave the error reporting to
 * callers. The remaining static helpers use regular expressions to find, read or strip the lane
 * and read markers in file names. For lane and read markers the last match in the name is the one
 * used.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class which manages review of input for the Illumina data import.
 *
 */
public final class IlluminaTools {
    
    /**
     * Lane marker followed by a read marker at the very end of a name, with an optional numeric
     * part, as in "sample_L001_R1_001".
     */
    private static final Pattern ILLUMINA_NAME_PATTERN = Pattern.compile("_L\\d+_R[1|2](_\\d+)?$");
    
    /**
     * Read marker at the end of a name with an optional number, for example "_R2_001" in
     * "s_L001_R2_001".
     */
    private static final Pattern SUFFIX_PATTERN = Pattern.compile("_R[1|2](_\\d+)?$");
    private static final Pattern LANE_PATTERN = Pattern.compile("_L\\d+");
    private static final Pattern READ_PATTERN = Pattern.compile("_R[1|2]");
    
    private IlluminaTools() {
        
    }
    
    /**
     * Checks if the files are FASTQ files. The files that are not are returned.
     */
    public static List<File> checkIlluminaAssignments(List<File> files) {
        return checkFastQAssignments(files);
    }

    /**
     * Checks if the files are FASTQ files. The files that are not are returned.
     */
    public static List<File> checkIlluminaFastQAssignments(List<File> files) {
        return checkFastQAssignments(files);
    }

    public static List<Pair<File, File>> checkIlluminaPairAssignments(List<Pair<File, File>> pairs) {
        return checkSolexaPairAssignments(pairs);
    }

    /**
     * Returns the files that are not recognized as FASTQ files.
     */
    private static List<File> checkFastQAssignments(List<File> files) {
        List<File> problematicFiles = new ArrayList<File>();
        for (File file : files) {
            if (!NgsImportHelper.isFastQFile(file, null)) {
                problematicFiles.add(file);
            }
        }
        return problematicFiles;
    }

    private static List<Pair<File, File>> checkSolexaPairAssignments(List<Pair<File, File>> pairs) {
        List<Pair<File, File>> problematicPairs = new ArrayList<Pair<File, File>>();
        for (Pair<File, File> pair : pairs) {
            File f1 = pair.left();
            File f2 = pair.right();
            if (!isFastQPairsAssignmentCorrect(f1, f2)) {
                problematicPairs.add(pair);
            }
        }
        return problematicPairs;
    }

    /**
     * If the first file reads as FASTQ with the "/1" marker, the second must read with "/2" or
     * "/3". Otherwise both must be plain FASTQ and the first must not carry "/2".
     */
    private static boolean isFastQPairsAssignmentCorrect(File r1, File r2) {
        if (NgsImportHelper.isFastQFile(r1, "/1")) {
            return NgsImportHelper.isFastQFile(r2, "/2") || NgsImportHelper.isFastQFile(r2, "/3");
        }
        return NgsImportHelper.isFastQFile(r1, null) && NgsImportHelper.isFastQFile(r2, null) && !NgsImportHelper.isFastQFile(r1, "/2");
    }
    
        
    
    /**
     * Returns the last lane marker, such as "_L002", or null when the name has none.
     */
    static String getLane(String name) {
        return findLastMatch(LANE_PATTERN.matcher(name)).left();
    }
    
    static String removeLane(String name) {
        return removeLastMatch(name, LANE_PATTERN.matcher(name));
        
    }
    
    
    static String getRead(String name) {
        return findLastMatch(READ_PATTERN.matcher(name)).left();
    }
    
    static String removeRead(String name) {
        return removeLastMatch(name, READ_PATTERN.matcher(name));
    }

    //returns a pair with the last matched string and its index, or a (null, -1) pair.
    private static Pair<String, Integer> findLastMatch(Matcher matcher) {
        String lastMatch = null;
        int index = -1;
        // Every match is visited so the values left at the end belong to the last one.
        while (matcher.find()) {
            lastMatch = matcher.group();
            index = matcher.start();
        }
        return Pair.of(lastMatch, index);
    }
    
    /**
     * Cuts only the last match. For example, removeLane("x_L001_L002_R1") drops "_L002" and gives
     * "x_L001_R1"; a name with no match comes back unchanged.
     */
    private static String removeLastMatch(String name, Matcher matcher) {
        Pair<String, Integer> lastMatch = findLastMatch(matcher);
        
        if (lastMatch.left() != null) {
            return remove(name, lastMatch.right(), lastMatch.left().length());
        } else {
            return name;
        }
    }
    
    private static String remove(String name, int index, int length) {
        return name.substring(0, index) + name.substring(index + length, name.length());
        
    }



    
    static boolean matchesIlluminaPattern(String name) {
        return ILLUMINA_NAME_PATTERN.matcher(name).find();
    }
    
    
    /**
     * A trailing suffix is cut from its start onward: "s_L001_R1_001" gives "s_L001". Otherwise
     * the last read marker anywhere in the name is removed: "s_R1_L001" gives "s_L001".
     */
    public static String removeSuffix(String name) {
        Matcher matcher = SUFFIX_PATTERN.matcher(name);
        if (matcher.find()) {
            return name.substring(0, matcher.start());
        }
        return removeRead(name);
    }

}
