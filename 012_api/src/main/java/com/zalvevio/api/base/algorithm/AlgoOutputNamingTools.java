package com.zalvevio.api.base.algorithm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Tools for handling algorithm output names, e.g. for autotagging
 */
public class AlgoOutputNamingTools {
    /**
     * There are 3 parts of an algorithm output name:
     * * The base string (.*?) (non-greedy)
     * * An (optional) tag list: a space followed by one or more tags within one pair of parentheses (separated by ", "), e.g. " (tag1, tag2, tag3)"
     * * A version part, e.g. "-3-1"
     */
    private static final String BASE = "(.*?)";
    /**
     * Group 2 is the empty string, not null, when a name has no tag list; a tag list cannot
     * contain ')'.
     */
    private static final String TAG_LIST = "((?: \\([^)]+\\))?)";
    /**
     * Zero or more "-digits" runs, e.g. "-3-1".
     */
    private static final String VERSION = "((?:-\\d+)*)";
    /**
     * The base is non-greedy, so "reads (trim)-2" splits into "reads", " (trim)" and "-2".
     */
    private static final Pattern NAME = Pattern.compile(BASE + TAG_LIST + VERSION);


    private AlgoOutputNamingTools() {

    }



    public static String createTaggedName(String inputName, String tag) {
        // Appends " (tag)" as is, without looking for an existing tag list.
        return inputName + extendTagList("", tag);
    }


    /**
     * Retags the input with a given tag. Any existing tag list is stripped
     * to yield the "real" input name and then the given tag is appended to the "real" input name.
     *
     * @param inputName An input name to retag
     * @param newTag A new tag
     * @return An input name with the proposed tag.
     */
    public static String createRetaggedName(String inputName, String newTag) {
        final String base;
        final String version;

        Matcher m = NAME.matcher(inputName);
        if (m.matches()) {
            String tagList = m.group(2);
            // Without a tag list, a trailing version stays in the base: "name-3" becomes "name-3
            // (new)", while "name (old)-3" becomes "name (new)-3".
            if (tagList.length() == 0) {
                version = "";
                base = m.group(1) + m.group(3);
            } else {
                base = m.group(1);
                version = m.group(3);
            }
        } else {
            /*
             * No match this cannot happen (the outer parenthesis covers whole strings)
             */
            base = inputName;
            version = "";
        }
        return base + extendTagList("", newTag) + version;
    }


    public static String createExtraTaggedName(String inputName, String extraTag) {

        final String noTagList;
        final String base;
        final String version;

        Matcher m = NAME.matcher(inputName);
        if (m.matches()) {
            // Holds the existing tag list, so "name (a)-3" plus "b" gives "name (a, b)-3".
            noTagList = m.group(2);
            if (noTagList.length() == 0) {
                version = "";
                base = m.group(1) + m.group(3);
            } else {
                base = m.group(1);
                version = m.group(3);
            }
        } else {
            /*
             * No match this cannot happen (the outer parenthesis covers whole strings)
             */
            base = inputName;
            noTagList = "";
            version = "";
        }
        return base + extendTagList(noTagList, extraTag) + version;
    }

    public static String extractBaseString(String name) {
        /*
         * Get the base name without tagging and version
         */
        String base;
        Matcher m = NAME.matcher(name);
        if (m.matches()) {
            // Drops both the tag list and the version: "name (a)-3" and "name-3" both give "name".
            base = m.group(1);
        } else {
            /*
             * No match this cannot happen (the outer parenthesis covers whole strings)
             */
            base = name;
        }
        return base;
    }


    public static String extractTagsString(String name) {
        String tagList;
        Matcher m = NAME.matcher(name);
        if (m.matches()) {
            tagList = m.group(2);
        } else {
            /*
             * No match this cannot happen (the outer parenthesis covers whole strings)
             */
            return "";
        }

        // Trim removes only the leading space, so " (a, b)" gives "(a, b)".
        return tagList.trim();
    }

    public static List<String> extractTags(String name) {
        String tagList;
        Matcher m = NAME.matcher(name);
        if (m.matches()) {
            tagList = m.group(2);
        } else {
            /*
             * No match this cannot happen (the outer parenthesis covers whole strings)
             */
            return Collections.emptyList();
        }

        // A present tag list is at least " (x)", which is four characters, so a length above 3
        // means tags exist.
        if (3 < tagList.length()) {
            /*
             * There is one ore more tags
             *
             * Remove ' (' and ')'
             */
            tagList = tagList.substring(2, tagList.length() - 1);

            // A tag that itself contains ", " comes back split in two.
            String[] tags = tagList.split(", ");

            // The list is fixed-size, and the empty result is immutable.
            return Arrays.asList(tags);
        }
        return Collections.emptyList();
    }

    /**
     * tagList must be empty or end with ")", e.g. " (a)" plus "b" gives " (a, b)".
     */
    private static String extendTagList(String tagList, String tag) {
        if (tagList.length() == 0) {
            return " (" + tag + ")";
        } else {
            return tagList.substring(0, tagList.length() - 1) + ", " + tag + ")";
        }
    }
}
