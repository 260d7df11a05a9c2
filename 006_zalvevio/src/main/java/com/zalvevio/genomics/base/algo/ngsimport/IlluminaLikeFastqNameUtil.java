/*
 * Groups FASTQ files by Illumina-style names. getFileGroupsByNames checks the count, then either
 * pairs files whose names differ only in an _R1/_R2 token or makes one group per file, and
 * optionally merges groups whose names differ only in an _L<digits> lane token. Files are reached
 * only through nameFunction, so any file type can be grouped. Group names are built from the
 * NgsImportHelper.getObjectName result with those tokens removed.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.util.string.StringSorter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IlluminaLikeFastqNameUtil {

    /**
     * The greedy prefix makes the pattern match the last _R1 or _R2 that is followed by an
     * underscore or the end. For example, "S1_L001_R1_001" splits into "S1_L001", "_R1" and
     * "_001".
     */
    private static final Pattern BASE_NAME_PATTERN = Pattern.compile("^(.+)(_R[12])(_.+)?$");
    private final static int BASE_NAME_PREFIX_GROUP = 1;
    private final static int BASE_NAME_SUFFIX_GROUP = 3;

    /**
     * For example, "S1_L001_001" splits into "S1", "_L001" and "_001".
     */
    private static final Pattern BASE_NAME_WITH_LANE_PATTERN = Pattern.compile("^(.+)(_L\\d+)(_.+)?$");
    private final static int BASE_NAME_WITH_LANE_PREFIX_GROUP = 1;
    private final static int BASE_NAME_WITH_LANE_SUFFIX_GROUP = 3;

    public static <F> List<Pair<String, List<F>>> getFileGroupsByNames(
            List<F> files,
            boolean paired,
            boolean joinLanes,
            Function<F, String> nameFunction
    ) throws AlgoWarningException {

        /*
        Check number of files etc
         */
        String asBaseValidationMessage = FastqNgsImportValidateUtils.validateBase(files, paired);
        // The count check runs before any name parsing, so an empty or odd paired selection is
        // reported first.
        if( asBaseValidationMessage != null ) throw new AlgoWarningException(asBaseValidationMessage);

        List<Pair<String, List<F>>> fileGroups;

        if (paired) {
            fileGroups = getFileGroupsPaired(files, nameFunction);
        }
        else {
            fileGroups = getFileGroupsUnpaired(files, nameFunction);
        }

        // Lanes are merged after pairing, so the pairs "S1_L001_001" and "S1_L002_001" both become
        // "S1_001", one group of four files.
        if (joinLanes) {
            fileGroups = updateFileGroupsForLanes(fileGroups, nameFunction);
        }

        return fileGroups;
    }

    public static <F> List<Pair<String, List<F>>> getFileGroupsPaired(
            List<F> files,
            Function<F, String> nameFunction
    ) throws AlgoWarningException {

        /*
        Paired mode, we try to
        pair files based on common ancestor in basename of the files
        We fail if we do not find common groups.
         */
        MapOfLists<String, F> basePairNameToPair = MapOfLists.createEmpty();

        for (F file : files) {
            String name = nameFunction.apply(file);

            // The group key is built from the getObjectName result, not from the raw name.
            String baseName = NgsImportHelper.getObjectName(name);

            // Throws when a name has no read token, so one bad name stops the whole pairing.
            String basePairName = removeReadNumberFromBaseName(baseName);

            basePairNameToPair.add(basePairName, file);
        }

        Map<String, List<F>> map = basePairNameToPair.asMap();

        /*
        Every common ancestor must have exactly two files
         */
        List<Pair<String, List<F>>> fileGroups = new ArrayList<>(map.size());
        for (Map.Entry<String, List<F>> entry : map.entrySet()) {
            String basePairName = entry.getKey();
            List<F> filesInPair = entry.getValue();

            // A group with only R1 or only R2, or with three files sharing a base, fails here, for
            // example a missing "S1_R2" file giving a count of 1.
            if (filesInPair.size() != 2)
                throw new AlgoWarningException("Expected exactly two files in a pair, got " + filesInPair.size() + " for " + basePairName);

            // The order within a pair comes from the names, not from selection order; importFastqs
            // reads the first file as read 1.
            List<F> ordered = StringSorter.getSorted(filesInPair,nameFunction);

            fileGroups.add(Pair.of(basePairName, ordered));
        }
        return fileGroups;
    }

    public static <F> List<Pair<String, List<F>>> getFileGroupsUnpaired(
            List<F> files,
            Function<F, String> nameFunction
    ) {
        /*
        Unpaired mode, simple
         */
        List<Pair<String, List<F>>> fileGroups = new ArrayList<>(files.size());
        for ( F file : files ) {
            String name = nameFunction.apply( file );
            String baseName = NgsImportHelper.getObjectName(name);
            // Each file forms its own group, even when two files give the same base name.
            List<F> singletonFile = Collections.singletonList(file);
            fileGroups.add(Pair.of(baseName, singletonFile));
        }
        return fileGroups;
    }

    public static <F> List<Pair<String, List<F>>> updateFileGroupsForLanes(
            List<Pair<String, List<F>>> originalFileGroups,
            Function<F, String> nameFunction
    ) {

        List<Pair<String, List<F>>> notLaned = new ArrayList<>();
        MapOfLists<String, F> joinedNameToFiles = MapOfLists.createEmpty();

        /*
        First we deconstruct the groups into laneGroups or nonLaneGroups
         */
        for( Pair<String, List<F>> fileGroup : originalFileGroups ) {
            String groupName = fileGroup.left();

            Matcher matcher = BASE_NAME_WITH_LANE_PATTERN.matcher(groupName);
            // matches() requires the whole group name to fit the lane pattern.
            if( matcher.matches() ) {

                //Remove the lane part
                String joinedName = removeLaneNumberFromBaseName(groupName);
                // Files from every group that shares the lane-free name are collected under that
                // name.
                joinedNameToFiles.addAll(joinedName, fileGroup.right());
            }
            else {
                notLaned.add(fileGroup);
            }
        }

        /*
        Then we glue the laneGroups back together
        we sort them and create completely new groups!
         */
        Map<String, List<F>> map = joinedNameToFiles.asMap();

        /*
        If there are no laned files, do nothing
         */
        if (map.size() == 0) return originalFileGroups;

        List<Pair<String, List<F>>> newFileGroups = new ArrayList<>(map.size() + notLaned.size());


        for (Map.Entry<String, List<F>> entry : map.entrySet()) {
            String joinedName = entry.getKey();
            List<F> filesToJoin = entry.getValue();
            // For paired groups importFastqs reads consecutive files as pairs, so the order this
            // sort produces decides which files are read together.
            List<F> ordered = StringSorter.getSorted(filesToJoin,nameFunction);
            newFileGroups.add(Pair.of(joinedName, ordered));
        }

        // Groups without a lane token follow all the merged groups.
        newFileGroups.addAll(notLaned);

        return newFileGroups;
    }

    public static String removeReadNumberFromBaseName(String baseName) throws AlgoWarningException {
        Matcher matcher = BASE_NAME_PATTERN.matcher(baseName);

        // Fails for names without an _R1 or _R2 that is followed by an underscore or the end, for
        // example "sample_1" or "S1_R1x".
        if (!matcher.find())
            throw new AlgoWarningException("File name: " + baseName +
                    " has a wrong format, so paired-status cannot be determined. The name should contain \"_R1\" or \"_R2\".");

        // The replacement "$1$3" drops the read token; when group 3 did not take part, nothing is
        // substituted for it, so "S1_R2" becomes "S1".
        return matcher.replaceFirst("$" + BASE_NAME_PREFIX_GROUP + "$" + BASE_NAME_SUFFIX_GROUP);
    }

    public static String removeLaneNumberFromBaseName(String baseName) {
        Matcher matcher = BASE_NAME_WITH_LANE_PATTERN.matcher(baseName);
        // Without a match the name comes back unchanged; the only caller shown calls this after
        // matches() succeeded. For example, "S1_L001_001" becomes "S1_001".
        return matcher.replaceFirst("$" + BASE_NAME_WITH_LANE_PREFIX_GROUP + "$" + BASE_NAME_WITH_LANE_SUFFIX_GROUP);
    }
}
