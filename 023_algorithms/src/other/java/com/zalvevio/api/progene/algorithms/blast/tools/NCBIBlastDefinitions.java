/*
 * Builds static tables of BLAST program names, database lists, word sizes, scoring matrices,
 * gap-cost choices and predefined queries, all filled once by the static initializer. Most string
 * entries pass through decode, which XORs each character with a repeating five-value key and
 * interns the result. The two database arrays are read line by line from classpath resources by
 * loadDatabases, which writes the position of the marked default entry into a one-element array
 * that the two getters later read. Database pairs a name with a description and gives its own
 * compareTo ordering.
 */
package com.zalvevio.api.progene.algorithms.blast.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Definitions of the NCBI BLAST programs, databases and parameter choices.
 */
public class NCBIBlastDefinitions {
		
	public static final String[] DNA_PROGRAM;
	public static final String[] DNA_PROGRAM_STRINGS;
	public static final String[] PROTEIN_PROGRAM;
	public static final String[] PROTEIN_PROGRAM_STRINGS;
	
	/**
	 * Taken directly as PROTEIN_PROGRAM_STRINGS[1] in the static block rather than computed from
	 * string lengths.
	 */
	public static final String LONGEST_PROGRAM_STRING;
	
	/**
	 * One-element arrays so loadDatabases can hand the default position back through its out
	 * parameter; both start at 0, so a list with no marked entry reports index 0.
	 */
	private static int[] proteinDbDefaultIndex;     
	private static int[] nucleotideDbDefaultIndex;
	
	public static Database[] PROTEIN_DATABASE; // The array position for the default database is saved in proteinDbDefaultIndex.
    public static Database[] DNA_DATABASE;     // The array position for the default database is saved in nucleotideDbDefaultIndex.
	
	public static final String[] COMPOSITION_BASED_STATISTICS;
	
	public static final String[] DNA_WORD_SIZE;
	public static final String[] PROTEIN_WORD_SIZE;
	
	public static final String[] MATRIX;
	
	/**
	 * The default value index for the Matrix. use this number in the MATRIX array to get the default
	 */
	public static final int MATRIX_DEFAULT = 3;		
	public static final String[][] MATRIX_GAP_COST_STRINGS;
	/**
	 * This array and the other two int[][][] VALUES tables are created with no rows in the static
	 * block, so callers must check their length before indexing.
	 */
	public static final int[][][] MATRIX_GAP_COST_VALUES;
		
	public static final String[][] BLASTN_GAP_COST_STRINGS;
	public static final String[] MATCHANDMISMATCHENTRIES;
	public static final int[][][] BLASTN_MATCH_MISMATCH_VALUES;
	public static final int MATCH_DEFAULT = 2;
	/**
	 * Nine rows, as many as MATCHANDMISMATCHENTRIES has entries, with row lengths from three to
	 * nine, so a column valid in one row may be out of range in another.
	 */
	public static final String[][] BLASTNUC_GAP_COST_STRINGS;
	public static final int[][][] BLASTN_GAP_COST_VALUES;
	public static final int[] BLASTNUC_CAP_COST_DEFAULT;
	/**
	 * Five entries, one per row of MATRIX_GAP_COST_STRINGS and one per MATRIX entry, each 4; every
	 * row there has at least six entries, so index 4 lies inside each row.
	 */
	public static final int[] MATRIX_CAP_COST_DEFAULT;
	
	/**
	 * Forty-three entries.
	 */
	public static final String[] PREDEFINED_FASTA_QUERIES;
	
	// Suffix marking the default entry in a database list resource
    private static final String defaultMarker;
	
	static {
		// Must be assigned before the loadDatabases calls below, because loadDatabases reads
		// defaultMarker and static initialization runs in textual order.
		defaultMarker = decode("");
		DNA_PROGRAM = new String[]{decode(""), decode(""), decode("")};
		DNA_PROGRAM_STRINGS = new String[]{decode(""), decode(""), decode("")};
		PROTEIN_PROGRAM = new String[]{decode(""), decode("")};
		PROTEIN_PROGRAM_STRINGS = new String[]{decode(""), decode("")};
		// Depends on PROTEIN_PROGRAM_STRINGS being filled on the line before.
		LONGEST_PROGRAM_STRING = PROTEIN_PROGRAM_STRINGS[1];
		// Reset to 0 before loading, so the default falls back to the first entry when no line
		// carries the marker.
		proteinDbDefaultIndex = new int[]{0};
		nucleotideDbDefaultIndex = new int[]{0};
		PROTEIN_DATABASE = loadDatabases(decode(""), proteinDbDefaultIndex);
		DNA_DATABASE = loadDatabases(decode(""), nucleotideDbDefaultIndex);
		COMPOSITION_BASED_STATISTICS = new String[]{decode(""), decode("")};
		DNA_WORD_SIZE = new String[]{"", decode(""), decode("")};
		PROTEIN_WORD_SIZE = new String[]{"", ""};
		MATRIX = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
		MATRIX_GAP_COST_STRINGS = new String[][]{
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				 decode(""), decode(""), decode(""), decode(""), decode(""), decode("")}
		};
		MATRIX_GAP_COST_VALUES = new int[][][]{};
		BLASTN_GAP_COST_STRINGS = new String[][]{
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				 decode(""), decode(""), decode(""), decode(""), decode(""), decode("")}
		};
		MATCHANDMISMATCHENTRIES = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode("")};
		BLASTN_MATCH_MISMATCH_VALUES = new int[][][]{};
		BLASTNUC_GAP_COST_STRINGS = new String[][]{
				{decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				 decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				 decode(""), decode("")},
				{decode(""), decode(""), decode("")},
				{decode(""), decode(""), decode(""), decode(""), decode("")}
		};
		BLASTN_GAP_COST_VALUES = new int[][][]{};
		BLASTNUC_CAP_COST_DEFAULT = new int[]{};
		MATRIX_CAP_COST_DEFAULT = new int[]{4, 4, 4, 4, 4};
		PREDEFINED_FASTA_QUERIES = new String[]{
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode("")
		};
	}
	
	/**
	 * Returns 0 when the resource is missing, because loadDatabases then returns an empty array
	 * without writing out[0]; index 0 is then not valid in PROTEIN_DATABASE.
	 */
	public static int getProteinDbDefaultIndex() {
        return proteinDbDefaultIndex[0];
    }
	
	public static int getNucleotideDbDefaultIndex() {
        return nucleotideDbDefaultIndex[0];
    }
	
	
	/**
	 * Reads one database per resource line, keeps only lines that split into at least two fields,
	 * then strips the default marker and records that entry's index in out[0].
	 */
	protected static Database[] loadDatabases(String filename, int[] out){
        InputStream is = null;
        BufferedReader br = null;
        ArrayList<Database> dbs = new ArrayList<Database>();
        try{
        	is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
        	br = new BufferedReader(new InputStreamReader(is));
        	String line = br.readLine();
        	while(line != null){
        		String[] args = line.split("");
        		try {
                    if (args.length > 1) {
                        dbs.add(new Database(args[0].trim(), args[1].trim()));
                    }
                } catch (NullPointerException e) {
                    // The rethrown exception reaches the outer catch, which drops every entry read
                    // so far and returns an empty array.
                    throw e;
                }
        		line = br.readLine();
        	}
        }catch(NullPointerException e){
            e.printStackTrace();
            return new Database[0];
        }catch(IOException e){
        	e.printStackTrace();
        	return new Database[0];
        }
        
        Database[] retVal = dbs.toArray(new Database[0]);
        for(int i = 0; i < retVal.length; i++) {
        	Database db = retVal[i];
			try {
		        // If several names carry the marker, each later match overwrites out[0], so the
		        // last one wins; the marker's length is then cut from the end of the name.
		        if(db.name.lastIndexOf(defaultMarker) != -1){
		            out[0] = i;
		            db.name = db.name.substring(0, db.name.length() - defaultMarker.length());
		        }				
			} catch (NullPointerException e) {
				throw e;
			}
        }
		return retVal;
    }

    /**
     * Applies the one-character step first, then the position-keyed XOR; for a single character
     * the two XORs combine to 4 ^ 59 = 63.
     */
    private static String decode(String encoded) {
        return decodeString(decodeChars(encoded));
    }

    /**
     * Strings of two or more characters are returned unchanged; only a one-character string gets
     * its character XORed with 4.
     */
    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 4;
        return chars;
    }

    private static String decodeString(char[] chars) {
        int i = 0;
        do {
            int xorKey;
            // The key cycles every five positions, so position 5 reuses 59 and position 9 reuses
            // 4.
            switch (i % 5) {
                case 0: xorKey = 59; break;
                case 1: xorKey = 45; break;
                case 2: xorKey = 47; break;
                case 3: xorKey = 61; break;
                default: xorKey = 4; break;
            }
            chars[i] = (char) (chars[i] ^ xorKey);
            i++;
        } while (i < chars.length);
        // intern returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

			
	/**
	 * Class encapsulating the database name and description. 
	 *
	 */
	public static class Database implements Comparable
	{
		/**
		 * Not final because loadDatabases trims the default marker from the name after
		 * construction.
		 */
		private String name;
		private String description;
		
		/**
		 * Uses decodeLiteral, whose key cycle differs from the outer decode.
		 */
		private static final String[] literals = {decodeLiteral(""), decodeLiteral(""), decodeLiteral("")};
		
		public Database(String name, String description) 
		{
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
		
		/**
		 * Gives the description first, then literals[0], then the name.
		 */
		public String toString() {
			return description + literals[0] + name + "";
		}

		/**
		 * When mode is non-zero, the result is 1 for names equal after the literals[2] removal and
		 * 0 otherwise, not a signed order.
		 */
		public int compareTo(Object obj) {
			int mode = NCBIBlastParameters.a;
			if (mode == 0 && !(obj instanceof Database)) {
				return -1;
			}

            // Reaching here with a non-Database obj requires a non-zero mode, and the cast then
            // throws ClassCastException.
            Database other = (Database)obj;

	        // replaceAll treats literals[2] as a regular expression, not as plain text.
	        String s1 = this.getName().replaceAll(literals[2], "");
	        String s2 = other.getName().replaceAll(literals[2], "");

	        if (mode != 0) {
	            return s1.equals(s2) ? 1 : 0;
	        }

	        // Names that only differ in their numeric parts are ordered by those numbers
	        if(s1.equals(s2) && s1.length() < this.toString().length() && s2.length() < obj.toString().length()) {
		        String[] arr1 = this.getName().split(literals[1]);
		        String[] arr2 = other.getName().split(literals[1]);

		    	for(int i = 0; i < arr1.length && i < arr2.length; i++) {
		    		// A leading delimiter makes the first piece empty, so that position is
		    		// skipped.
		    		if("".equals(arr1[i])) {
		    			continue;
		    		}
		    		// Throws NumberFormatException for any non-empty piece that is not an integer.
		    		int n1 = Integer.parseInt(arr1[i]);
		    		int n2 = Integer.parseInt(arr2[i]);
		    		if(n1 != n2) {
		    			// Pieces [1, 10] against [1, 9] give 10 - 9 = 1, placing this entry after
		    			// the other.
		    			return n1 - n2;
		    		}
		    	}

		    	// With all shared pieces equal, the shorter list comes first: two pieces against
		    	// three gives -1.
		    	return arr1.length - arr2.length;
	        }

	        // Falls back to plain lexicographic order of the full names.
	        return this.getName().compareTo(other.getName());
		}

		/**
		 * Same position-keyed XOR as decodeString but with keys 102, 21, 33, 7, 107, so position 5
		 * reuses 102.
		 */
		private static String decodeLiteral(String input) {
			char[] chars = input.toCharArray();
			int i = 0;
			do {
				int xorKey;
				switch (i % 5) {
					case 0: xorKey = 102; break;
					case 1: xorKey = 21; break;
					case 2: xorKey = 33; break;
					case 3: xorKey = 7; break;
					default: xorKey = 107; break;
				}
				chars[i] = (char) (chars[i] ^ xorKey);
				i++;
			} while (i < chars.length);
			return new String(chars).intern();
		}
	}
}
