/*
 * Parses a search string into plain keywords, negated words and column:value pairs, then tests
 * text against them by case-insensitive substring search. The constructor splits the string with
 * quote and backslash handling and sorts each segment into one of three collections, which
 * getKeywords and the matches overloads then read. getKeywords and the plain-values matches throw
 * IllegalStateException for settings they cannot handle. matchesByFirstLetters ignores the parsed
 * parts and compares the raw string with the initials of a text.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for handling search strings (when used for searching within a tables/lists)
 */
public class SearchStringHelper {

    private static final char SPACE = ' ';
    private static final char ESCAPE = '\\';
    private static final char SINGLE_QUOTE = '\'';
    private static final char DOUBLE_QUOTE = '"';

    private static final String NEGATE = "-";
    private static final String COLUMN_INDICATOR = ":";

    /**
     * Marks a row as rejected. Once set, no later column raises it again.
     */
    private static final int SCORE_MISMATCH = -1;
    /**
     * With no plain keywords, a row that passes the negation and column checks still gets a
     * positive score.
     */
    private static final int SCORE_NO_KEYWORDS = 1;

    private final String searchString;
    private final boolean supportsNegation;
    private final boolean supportColumns;

    private final Set<String> keyWords;
    private final Set<String> badWords;
    private final Map<String, String> columnWords;

    public SearchStringHelper(String searchString, boolean supportColumns) {
        this(searchString, supportColumns, true);
    }

    public SearchStringHelper(String searchString, boolean supportColumns, boolean supportsNegation) {
        this.searchString = searchString;
        this.supportColumns = supportColumns;
        this.supportsNegation = supportsNegation;

        keyWords = new HashSet<>();
        badWords = new HashSet<>();
        columnWords = new HashMap<>();

        // For the input -old name:Bob 'two words' with negation and columns on, the segments are
        // -old, name:Bob and two words. They go to badWords as old, to columnWords as name to Bob,
        // and to keyWords as two words.
        Collection<String> segments = split(searchString);
        for (String s : segments) {
            int indexOfColon = s.indexOf(COLUMN_INDICATOR);

            // Negation is tested first, so -name:x is a negated word. A lone - is dropped. A colon
            // at index 0, as in :x, leaves the segment a keyword.
            if (supportsNegation && s.startsWith(NEGATE)) {
                if (s.length() > 1) {
                    badWords.add(s.substring(1).toLowerCase());
                }
            } else if (indexOfColon > 0 && supportColumns) {
                String firstPart = s.substring(0, indexOfColon);
                String lastPart = s.substring(indexOfColon + 1);
                // Keys and values keep their case here, and matching lowercases both. A repeated
                // column name keeps only its last value, and name: maps to an empty value.
                columnWords.put(firstPart, lastPart);
            } else {
                keyWords.add(s.toLowerCase());
            }
        }
    }

    /**
     * Allowed only when neither negation nor columns are enabled, so every parsed segment is in
     * keyWords. It returns an unmodifiable copy.
     */
    public Collection<String> getKeywords() {
        if (!supportsNegation && !supportColumns) {
            assert badWords.isEmpty() : badWords;
            assert columnWords.isEmpty() : columnWords;
            return List.copyOf(keyWords);
        } else {
            throw new IllegalStateException("getKeywords() is not allowed since negation and/or comlumns are supported");
        }
    }

    public boolean matches(String... values) {
        return matches(Arrays.asList(values));
    }

    /**
     * Fails as soon as any value contains a negated word. Otherwise every keyword must occur in at
     * least one value: keywords ab and cd match values ab1 and xcd. With no keywords and no
     * negated words it returns true, even for an empty collection.
     */
    public boolean matches(Collection<String> values) {
        if (supportColumns) {
            throw new IllegalStateException("This can only be used if columns are not supported");
        }
        Set<String> foundKeywords = new HashSet<>();
        for (String value : values) {
            String lc = value.toLowerCase();

            for (String badWord : badWords) {
                if (lc.contains(badWord)) {
                    return false;
                }
            }

            for (String keyWord : keyWords) {
                if (lc.contains(keyWord)) {
                    foundKeywords.add(keyWord);
                }

            }
        }
        return foundKeywords.size() == keyWords.size();
    }

    /**
     * Any column containing a negated word, or a present column whose value lacks its column word,
     * fixes the score at SCORE_MISMATCH. Otherwise each satisfied column word and each keyword hit
     * adds one. The row matches if the score is positive and every keyword occurs in some column.
     * An empty column list gives false because the score stays 0.
     */
    public boolean matches(List<SearchableColumn> columns) {
        Set<String> foundKeywords = new HashSet<>();

        int score = 0;
        for (SearchableColumn column : columns) {
            String columnName = column.getColumnName().toLowerCase();
            String columnValue = StringUtils.trimToEmpty(column.getColumnValue()).toLowerCase();

            for (String s : badWords) {
                if (columnValue.contains(s)) {
                    score = SCORE_MISMATCH;
                    // The break leaves only the negated-word loop. The remaining checks for this
                    // column still run but can no longer change the score.
                    break;
                }
            }

            // A column word whose column is not in the list neither adds to nor fails the score.
            for (String s : columnWords.keySet()) {
                if (columnName.equals(s.toLowerCase())) {
                    String columnWord = columnWords.get(s);
                    if (!columnValue.contains(columnWord.toLowerCase())) {
                        score = SCORE_MISMATCH;
                        break;
                    } else {
                        if (score >= 0) {
                            score++;
                        }
                    }

                }
            }

            if (score != SCORE_MISMATCH) {
                if (keyWords.isEmpty()) {
                    // Overwrites any count from matched column words. With no keywords, any
                    // positive score passes the same way.
                    score = SCORE_NO_KEYWORDS;
                } else {
                    for (String s : keyWords) {
                        if (columnValue.contains(s)) {
                            score++;
                            foundKeywords.add(s);
                        }
                    }
                }
            }
        }
        return score > 0 && foundKeywords.size() == keyWords.size();

    }

    /**
     * Returns true for a blank search string. Otherwise it takes the first character of each
     * space-separated word, skips words that start with a non-letter, and compares ignoring case.
     * For example, Red Green blue gives RGb, which matches rgb, while Red 2nd Blue gives RB.
     */
    public boolean matchesByFirstLetters(String s) {
        // Matches if the first letters of the words in s spell the search string
        if (StringUtils.isBlank(searchString)) {

            return true;

        } else {

            StringBuilder sb = new StringBuilder();

            String[] words = s.split(" +");

            for (String word : words) {

                if (word.isEmpty()) {
                    continue;
                }

                char firstLetter = word.charAt(0);

                if (Character.isAlphabetic(firstLetter)) {

                    sb.append(firstLetter);
                }
            }

            String firstLetters = sb.toString();

            return firstLetters.equalsIgnoreCase(searchString);
        }

    }

    /**
     * Pairs a column name with its value for matches(List). A null value counts as empty, but the
     * name is lowercased, so it must not be null.
     */
    public static class SearchableColumn {

        private final String columnName;
        private final String columnValue;
        private boolean checkStartsWith;

        public SearchableColumn(String columnName, String columnValue) {
            this.columnName = columnName;
            this.columnValue = columnValue;
        }

        public String getColumnName() {
            return columnName;
        }

        public String getColumnValue() {
            return columnValue;
        }

        public boolean isCheckStartsWith() {
            return checkStartsWith;
        }

        public void markCheckStartsWith() {
            this.checkStartsWith = true;
        }

    }

    /**
     * Splits on spaces outside quotes. A quote opens a group only when none is open, and the group
     * closes only at the same quote character, so an apostrophe inside double quotes is kept. A
     * backslash makes the next character literal, so a\ b gives the single segment a b. Quote
     * marks are never kept, and an unclosed quote runs to the end.
     */
    private static Collection<String> split(String input) {

        Collection<String> split = new ArrayList<>();

        // a very special split method where ' and " counts as one group.
        // and escaping is supported (e.g. '\''
        boolean isQuote = false;
        boolean isEscape = false;
        // quoteChar is read only while isQuote is true, so this initial value is never compared.
        char quoteChar = (char) 0;

        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (!isEscape) {
                if (c == ESCAPE) {
                    isEscape = true;
                    continue;
                }

                if (!isQuote && (c == SINGLE_QUOTE || c == DOUBLE_QUOTE)) {
                    quoteChar = c;
                    isQuote = true;
                    continue;
                } else if (isQuote && quoteChar == c) {
                    isQuote = false;
                    continue;
                }

                if (isQuote) {
                    tmp.append(c);
                    continue;
                }

                if (c == SPACE) {
                    if (tmp.length() > 0) {
                        split.add(tmp.toString());
                        tmp = new StringBuilder();
                    }
                    continue;
                }

            }

            // Reached for escaped characters and for ordinary non-space characters outside quotes.
            // Resetting isEscape here ends the escape after one character.
            tmp.append(c);
            isEscape = false;

        }

        if (tmp.length() > 0) {
            split.add(tmp.toString());
        }

        return split;
    }

}
