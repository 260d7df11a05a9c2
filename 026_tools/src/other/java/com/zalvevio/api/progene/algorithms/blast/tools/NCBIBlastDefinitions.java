/*
 * Builds static tables of option strings and two database lists when the class loads, producing
 * most strings with a position-keyed character XOR routine. Each database list is read from a
 * classpath resource, one entry per line, and the index of the entry carrying the marker suffix is
 * stored in a one-element array that the getters read back. Static fields initialize in textual
 * order, so the marker and the index holders must be set before loadDatabases runs. The nested
 * Database type pairs a name with a description and orders entries by name, comparing numeric name
 * parts by value when the names match otherwise.
 */
package com.zalvevio.api.progene.algorithms.blast.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NCBIBlastDefinitions {

    // Suffix that marks the default entry in a database list file; decoded first, as loadDatabases needs it.
    private static final String marker = decode("");

    public static final String[] DNA_PROGRAM =
            new String[] {
            decode(""),
            decode(""),
            decode("")
            };

    public static final String[] DNA_PROGRAM_STRINGS =
            new String[] {
            decode(""),
            decode(""),
            decode("")
            };

    public static final String[] PROTEIN_PROGRAM =
            new String[] {
            decode(""),
            decode("")
            };

    public static final String[] PROTEIN_PROGRAM_STRINGS =
            new String[] {
            decode(""),
            decode("")
            };

    /**
     * Copies the second of the two PROTEIN_PROGRAM_STRINGS entries, so it must stay declared after
     * that array or it would read a null array during class initialization.
     */
    public static final String LONGEST_PROGRAM_STRING = NCBIBlastDefinitions.PROTEIN_PROGRAM_STRINGS[1];

    /**
     * One-element arrays serve as out-parameters: loadDatabases writes the default index into slot
     * 0, and they must be initialized before the database fields below.
     */
    private static int[] proteinDbDefaultIndex = new int[] { 0 };
    private static int[] nucleotideDbDefaultIndex = new int[] { 0 };

    /**
     * Loaded once during class initialization; an unreadable resource leaves an empty array here
     * and the default index at 0.
     */
    public static Database[] PROTEIN_DATABASE = loadDatabases(decode(""), proteinDbDefaultIndex);
    public static Database[] DNA_DATABASE = loadDatabases(decode(""), nucleotideDbDefaultIndex);

    public static final String[] COMPOSITION_BASED_STATISTICS =
            new String[] {
            decode(""),
            decode("")
            };

    public static final String[] DNA_WORD_SIZE =
            new String[] {
            "",
            decode(""),
            decode("")
            };

    public static final String[] PROTEIN_WORD_SIZE =
            new String[] {
            "",
            ""
            };

    public static final String[] MATRIX = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public static final int MATRIX_DEFAULT = 3;

    public static final String[][] MATRIX_GAP_COST_STRINGS = new String[][]{
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
    };

    public static final int[][][] MATRIX_GAP_COST_VALUES = new int[][][] {};

    public static final String[][] BLASTN_GAP_COST_STRINGS = new String[][]{
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
        {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
    };

    public static final String[] MATCHANDMISMATCHENTRIES = new String[] {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")};

	public static final int[][][] BLASTN_MATCH_MISMATCH_VALUES = new int[][][] {};

	public static final int MATCH_DEFAULT = 2;

	public static final String[][] BLASTNUC_GAP_COST_STRINGS = new String[][]{
		{decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode("")},
		{decode(""), decode(""), decode(""), decode(""), decode("")},
	};

	public static final int[][][] BLASTN_GAP_COST_VALUES = new int[][][] {};

	public static final int[] BLASTNUC_CAP_COST_DEFAULT = new int[] {};
	/**
	 * Holds five entries, the same count as MATRIX and as the rows of MATRIX_GAP_COST_STRINGS.
	 */
	public static final int[] MATRIX_CAP_COST_DEFAULT = new int[] {4,4,4,4,4};

    public static final String[] PREDEFINED_FASTA_QUERIES = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /**
     * Returns the index set while PROTEIN_DATABASE was loaded; it stays 0 when no line carries the
     * marker or the resource could not be read, in which case the array is empty.
     */
    public static int getProteinDbDefaultIndex() {
        return proteinDbDefaultIndex[0];
    }

    public static int getNucleotideDbDefaultIndex() {
        return nucleotideDbDefaultIndex[0];
    }

    /**
     * Parses each line of the named resource into a Database from its first two trimmed tokens,
     * then scans the result for the marker, records the marked position in indexs[0] and strips
     * the marker from that name; indexs must have at least one slot.
     */
    protected static Database[] loadDatabases(String fileName, int[] indexs) {
        java.util.List list = new ArrayList();
        try {
            String lineString = null;
            // getResourceAsStream returns null for a missing resource, which makes the
            // InputStreamReader constructor throw the NullPointerException handled below.
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            lineString = reader.readLine();
            while (lineString != null) {

                String[] tokens = lineString.split("");
                try {
                    // Lines that yield fewer than two tokens are skipped, so they consume no
                    // index.
                    if (tokens.length > 1) {
                        list.add(new Database(
                                tokens[0].trim(),
                                tokens[1].trim()));
                    }
                } catch (NullPointerException e) {
                    throw e;
                }
                lineString = reader.readLine();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return new Database[0];
        } catch (IOException e) {
            e.printStackTrace();
            return new Database[0];
        }

        // The marker scan runs on the array, so each index written to indexs[0] is a position in
        // the returned array.
        Database[] databases = (Database[]) list.toArray(new Database[]{});
        try {
            for (int i = 0; i < databases.length; i++) {
                // The entry carrying the marker becomes the default; the marker is cut off its name.
                if (databases[i].name.lastIndexOf(marker) != -1) {
                    // Every marked entry overwrites the slot, so with several marked lines the
                    // last one wins.
                    indexs[0] = i;
                    // Drops the last marker.length() characters, e.g. a name of length 10 with a
                    // marker of length 2 keeps its first 8.
                    databases[i].name = databases[i].name.substring(0, databases[i].name.length() - marker.length());
                }
            }
        } catch (NullPointerException e) {
            throw e;
        }
        return databases;
    }

    // Reverses the encoding of the string constants in this class.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character input is XORed with 0x15 before the loop and then again with the
        // position-0 key.
        if (chars.length == 1) {
            chars[0] ^= 0x15;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with a period of five over the position, e.g. position 7 gives 7 % 5
            // = 2 and key 58, the same key as position 2.
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance, so equal decoded constants share one String
        // object.
        return new String(chars).intern();
    }


    /**
     * Holds one database entry; the outer class reads and rewrites its private name directly after
     * loading.
     */
    public static class Database implements Comparable {

        public Database(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Joins the description and the name with a separator constant from texts.
            return description + texts[2] + name + "";
        }

        /**
         * Returns -1 for anything that is not a Database; otherwise it strips texts[0] matches
         * from both names and, when the stripped names are equal and shorter than each object's
         * toString, compares the parts of the names split on texts[1] as integers.
         */
        public int compareTo(Object o) {
            if (!(o instanceof Database)) {
                return -1;
            }
            Database other = (Database) o;
            // replaceAll and split both treat the texts entries as regular expressions, not
            // literal text.
            String nameNoNumbers = this.getName().replaceAll(texts[0], "");
            String otherNameNoNumbers = other.getName().replaceAll(texts[0], "");
            if (nameNoNumbers.equals(otherNameNoNumbers) && nameNoNumbers.length() < toString().length() && otherNameNoNumbers.length() < o.toString().length()) {
                // Names are equal apart from the stripped parts: compare the split parts as numbers.
                String[] s1 = this.getName().split(texts[1]);
                String[] s2 = other.getName().split(texts[1]);

                // Walks only as far as the shorter split array, skipping positions where this
                // name's part is empty; a non-numeric part makes parseInt throw
                // NumberFormatException.
                for (int i = 0; i < s1.length && i < s2.length; i++) {
                    if ("".equals(s1[i])) {
                        continue;
                    }
                    int e1 = Integer.parseInt(s1[i]);
                    int i2 = Integer.parseInt(s2[i]);
                    if (e1 != i2) {
                        // Numeric order differs from string order here: parts 4 and 12 give 4 - 12
                        // = -8, putting this entry first, where a string compare would put "12"
                        // first.
                        return e1 - i2;
                    }
                }
                // When all shared parts match, the name with fewer parts sorts first.
                return s1.length - s2.length;
            } else {
                // Names that differ beyond the stripped parts fall back to plain lexicographic
                // order.
                return getName().compareTo(other.getName());
            }
        }

        // Reverses the encoding of the string constants in this class.
        private static String decodeText(String encoded) {
            // Applies the same five-position XOR cycle as the outer decode with its own keys, but
            // has no special case for single-character input.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 69;
                        break;
                    case 2:
                        key = 45;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        /**
         * Not final because loadDatabases removes the marker from it after construction.
         */
        private String name;
        private String description;
        private static final String[] texts = new String[] {
            decodeText(""),
            decodeText(""),
            decodeText("")
        };
    }
}
