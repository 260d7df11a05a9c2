/*
 * Holds, as static tables filled once when the class loads, the fixed string and number option
 * sets plus two database lists. Most string constants are decoded by passing a literal through
 * unmaskChars and then unmaskString. The static initializer assigns the fields in an order that
 * later steps depend on. The two database lists are read from classpath resources by
 * loadDatabases, which writes the default entry's position into a shared one-element array that
 * the two getters read. Database pairs a name with a description and orders names part by part as
 * numbers when they differ only in separators.
 */
package com.zalvevio.api.progene.algorithms.blast.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NCBIBlastDefinitions
{

    public static final String[][] BLASTNUC_GAP_COST_STRINGS;
    public static final int[][][] BLASTN_GAP_COST_VALUES;
    public static final int[] BLASTNUC_CAP_COST_DEFAULT;
    public static final String[] MATRIX;
    public static final String[][] MATRIX_GAP_COST_STRINGS;
    public static final int[][][] MATRIX_GAP_COST_VALUES;
    public static final int[] MATRIX_CAP_COST_DEFAULT;
    /**
     * One-element array, so loadDatabases can write the default position back through its
     * parameter; it starts at 0, so when no entry is marked the first entry is the default.
     */
    private static int[] proteinDbDefaultIndex;
    private static int[] nucleotideDbDefaultIndex;
    public static Database[] PROTEIN_DATABASE;
    public static Database[] DNA_DATABASE;

    /**
     * Returns the position loadDatabases stored for PROTEIN_DATABASE, or 0 if no entry was marked;
     * it is not checked against the array length, so an empty list still reports 0.
     */
    public static int getProteinDbDefaultIndex()
    {
        return proteinDbDefaultIndex[0];
    }

    public static int getNucleotideDbDefaultIndex()
    {
        return nucleotideDbDefaultIndex[0];
    }

    /**
     * Reads the resource named by s line by line, builds one Database per usable line in file
     * order, then strips the default marker and records the marked entry's position in
     * defaultIndex[0]; any failure while reading returns an empty array and leaves defaultIndex
     * unchanged.
     */
    protected static Database[] loadDatabases(String s, final int[] defaultIndex)
    {
    	ArrayList arraylist = new ArrayList();
        try
        {
            // A missing resource makes getResourceAsStream return null, and the InputStreamReader
            // constructor then throws NullPointerException, which the outer handler catches, so a
            // missing file gives an empty array rather than an error.
            Object obj = Thread.currentThread().getContextClassLoader().getResourceAsStream(s);
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader((InputStream)obj));
            for(String s1 = bufferedreader.readLine(); s1 != null; s1 = bufferedreader.readLine())
            {
                String as[] = s1.split("");
                try
                {
	                // Lines that split into fewer than two pieces are skipped; only the first two
	                // pieces are kept, each trimmed, and any further pieces are ignored.
	                if(as.length > 1)
	                {
	                	String name=as[0].trim();
	                	String description=as[1].trim();
	                	arraylist.add(new Database(name, description));
	                }
                }
                catch(NullPointerException e)
                {
                	throw e;
                }
            }

        }
        catch(NullPointerException nullpointerexception)
        {
        	// Entries gathered before the failure are discarded; the caller only sees an empty
        	// array.
        	nullpointerexception.printStackTrace();
            return new Database[0];
        }
        catch(IOException ioexception)
        {
        	ioexception.printStackTrace();
            return new Database[0];
        }
        // Passing a zero-length Database array makes toArray allocate a result of the right
        // runtime type, so the cast succeeds.
        Database adatabase[] = (Database[])arraylist.toArray(new Database[0]);
        // an entry whose name carries the default marker becomes the default; the marker is cut off
        for(int i = 0; i < adatabase.length; i++)
		{
        	Database database;
        	try
        	{
				if (adatabase[i].name.lastIndexOf(DEFAULT_SUFFIX) != -1)
				{
                     // The index refers to the order as loaded; if a caller later sorts the
                     // returned array, this position no longer follows the entry.
                     defaultIndex[0] = i;
                     database = adatabase[i];
                     int nameLength=database.name.length();
                     int suffixLength=DEFAULT_SUFFIX.length();
                     String s3 = database.name.substring(0, nameLength - suffixLength);
                     // The enclosing class writes the private field directly, which is the only
                     // way a Database name changes after construction.
                     adatabase[i].name = s3;
				}
			}
        	catch(NullPointerException e)
        	{
        		throw e;
        	}
		}
        return adatabase;
    }

    /**
     * An alias of PROTEIN_PROGRAM_STRINGS[1], taken by position rather than by measuring lengths.
     */
    public static final String LONGEST_PROGRAM_STRING;
    public static final String DNA_PROGRAM[];
    public static final String PROTEIN_PROGRAM[];
    public static final String DNA_PROGRAM_STRINGS[];
    public static final String PROTEIN_PROGRAM_STRINGS[];
    public static final String COMPOSITION_BASED_STATISTICS[];
    public static final String DNA_WORD_SIZE[];
    public static final String PROTEIN_WORD_SIZE[];
    public static final String MATCHANDMISMATCHENTRIES[];
    /**
     * Compile-time constants are inlined into callers, so changing 3 or 2 requires recompiling the
     * code that uses them.
     */
    public static final int MATRIX_DEFAULT = 3;
    public static final int MATCH_DEFAULT = 2;
    public static final String PREDEFINED_FASTA_QUERIES[];
    public static final String BLASTN_GAP_COST_STRINGS[][];
    public static final int BLASTN_MATCH_MISMATCH_VALUES[][][];
    /**
     * Read by loadDatabases, so the static block assigns it before either database list is loaded.
     */
    private static final String DEFAULT_SUFFIX;

    public static class Database implements Comparable
    {

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * A non-Database argument always gives -1. When both names are equal after removing
         * SEPARATORS[1], and each stripped name is shorter than its owner's toString, the names
         * are split on SEPARATORS[2] and compared part by part as integers; otherwise plain String
         * order applies.
         */
        public int compareTo(Object obj)
        {
            if(!(obj instanceof Database))
                return -1;
            Database database = (Database)obj;
            // replaceAll and split treat their first argument as a regular expression, so
            // separator characters with regex meaning act as patterns rather than literals.
            String s = getName().replaceAll(SEPARATORS[1], "");
            String s1 = database.getName().replaceAll(SEPARATORS[1], "");

            // names that differ only in separators are compared part by part as numbers
	         if(s.equals(s1) && s.length() < toString().length())
	        		 if(s1.length() < obj.toString().length())
	        		 {
	        			 String as[] = getName().split(SEPARATORS[2]);
	        			 String as1[] = database.getName().split(SEPARATORS[2]);
	        			 for(int i = 0; i < as.length && i < as1.length; i++)
	        			 {
	        				 // Only empty parts of this name are skipped. Every other part on
	        				 // either side must be a decimal int, or parseInt throws
	        				 // NumberFormatException out of compareTo.
	        				 if("".equals(as[i]))
	        					 continue;
	        				 int l = Integer.parseInt(as[i]);
	        				 int i1 = Integer.parseInt(as1[i]);
	        				 // Numeric rather than text order: parts 10 and 9 give 10 - 9 = 1, so
	        				 // 10 sorts after 9, whereas as text "10" comes first.
	        				 if(l != i1)
	        					 return l - i1;
	        			 }
	        			 // When all shared parts are equal, the name with fewer parts comes first:
	        			 // parts 4,7 against 4,7,1 give 2 - 3 = -1.
	        			 return as.length - as1.length;
	        		 }
            // Case-sensitive comparison by UTF-16 code unit on the names as they are, including
            // separators.
            return getName().compareTo(database.getName());
        }

        public String toString()
        {
            // Description first, then SEPARATORS[0], then the name; compareTo also relies on this
            // length when it decides whether to compare numerically.
            return description + SEPARATORS[0] + name + "";
        }
        private String name;
        private String description;
        /**
         * Filled in the static block below: index 0 joins the fields in toString, index 1 is
         * removed before the equality test, and index 2 splits names into numeric parts.
         */
        private static final String SEPARATORS[];
        	        
        public Database(String name,String description)
        {
        	this.name=name;
        	this.description=description;
        }
        /**
         * Each of the three strings is decoded by XOR with a key picked by the character's
         * position modulo 5, and the results are stored in SEPARATORS in the order they are
         * decoded.
         */
        static
        {
            char ac[];
            ac = "".toCharArray();
            int i = 0;
            for(int j = ac.length; i < j;)
            {
                int k;
                switch(i % 5)
                {
                case 0:
                    k = 114;
                    break;

                case 1:
                    k = 85;
                    break;

                case 2:
                    k = 54;
                    break;

                case 3:
                    k = 27;
                    break;

                default:
                    k = 58;
                    break;
                }
                // The left-hand ac[i] is evaluated before the i++ on the right, so each character
                // is rewritten in its own slot. That increment is the only thing that advances the
                // loop, since the for header has none.
                ac[i] = (char)(ac[i++] ^ k);
            }
            
            String s = (new String(ac)).intern();
            
            ac = "".toCharArray();
            i = 0;
            for(int l = ac.length; i < l;)
            {
                int i1;
                switch(i % 5)
                {
                case 0:
                    i1 = 114;
                    break;

                case 1:
                    i1 = 85;
                    break;

                case 2:
                    i1 = 54;
                    break;

                case 3:
                    i1 = 27;
                    break;

                default:
                    i1 = 58;
                    break;
                }
                ac[i] = (char)(ac[i++] ^ i1);
            }
            
            String s1 = (new String(ac)).intern();
            
            ac = "".toCharArray();
            i = 0;
            for(int j1 = ac.length; i < j1;)
            {
                int k1;
                switch(i % 5)
                {
                case 0:
                    k1 = 114;
                    break;

                case 1:
                    k1 = 85;
                    break;

                case 2:
                    k1 = 54;
                    break;

                case 3:
                    k1 = 27;
                    break;

                default:
                    k1 = 58;
                    break;
                }
                ac[i] = (char)(ac[i++] ^ k1);
            }
            
            String s2 = (new String(ac)).intern();
            String as[] = new String[3];
            as[0] = s;
            as[1] = s1;
            as[2] = s2;
            SEPARATORS = as;
        }
    }

  // first decoding step: a single character carries an extra mask
  private static char[] unmaskChars(final String s)
  {
    // toCharArray returns a new array, so unmaskString can change it in place without affecting
    // the literal.
    char[] unmaskedChars = s.toCharArray();
    // A one-character string is XORed twice at position 0, first with 64 here and then with 58, a
    // combined mask of 64 ^ 58 = 122.
    if (unmaskedChars.length == 1)
        unmaskedChars[0] = (char) (unmaskedChars[0] ^ 64);
    return unmaskedChars;
  }

  // second decoding step: every character is masked by its position
  private static String unmaskString(final char chars[]) {
    for(int i = 0; i < chars.length; i++){
        // No case matches position 4, so it keeps this initial 64; for example, position 9 gives 9
        // % 5 = 4 and mask 64, and position 7 gives mask 73.
        int mask = 64;
        switch(i%5){
            case 0:
                mask = 58;
                break;
            case 1:
                mask = 64;
                break;
            case 2:
                mask = 73;
                break;
            case 3:
                mask = 44;
                break;
        }
        // XOR with the same mask is its own inverse, so running this step twice on the same array
        // restores the input.
        chars[i] = (char)(chars[i]^mask);
    }
    // Interning makes equal decoded values share one instance across all tables.
    return new String(chars).intern();
  }

    static
    {
        DEFAULT_SUFFIX = unmaskString(unmaskChars(""));
        DNA_PROGRAM=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        DNA_PROGRAM_STRINGS=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        PROTEIN_PROGRAM=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        PROTEIN_PROGRAM_STRINGS=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        LONGEST_PROGRAM_STRING=PROTEIN_PROGRAM_STRINGS[1];
        proteinDbDefaultIndex = new int[] { 0, };
        nucleotideDbDefaultIndex = new int[] { 0, };
        // A failed or missing resource leaves this list empty; PROTEIN_DATABASE and DNA_DATABASE
        // are not final, so other code can replace them later.
        PROTEIN_DATABASE=loadDatabases(unmaskString(unmaskChars("")), proteinDbDefaultIndex);
        DNA_DATABASE=loadDatabases(unmaskString(unmaskChars("")), nucleotideDbDefaultIndex);
        COMPOSITION_BASED_STATISTICS=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        // The first DNA word size and both protein word sizes are plain literals and are used
        // without decoding.
        DNA_WORD_SIZE=(new String[] {
            "", unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        PROTEIN_WORD_SIZE=(new String[] {
            "", ""
        });
        MATRIX=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        // Five rows, four of six entries and the last of twelve, so callers must bound loops by
        // each row's own length.
        MATRIX_GAP_COST_STRINGS = (new String[][] {
            {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }
        });
        MATRIX_GAP_COST_VALUES = new int[][][] {};
        BLASTN_GAP_COST_STRINGS = (new String[][] {
            {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }
        });
        MATCHANDMISMATCHENTRIES=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
        });
        BLASTN_MATCH_MISMATCH_VALUES = new int[][][] {};
        // Nine rows of lengths 5, 5, 5, 5, 6, 9, 8, 3 and 5, so no fixed column count holds across
        // rows.
        BLASTNUC_GAP_COST_STRINGS = (new String[][] {
            {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }, {
                unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
                unmaskString(unmaskChars("")), unmaskString(unmaskChars(""))
            }
        });
        BLASTN_GAP_COST_VALUES = new int[][][] {};
        BLASTNUC_CAP_COST_DEFAULT = new int[0];
        // Five entries, the same count as MATRIX and as the rows of MATRIX_GAP_COST_STRINGS.
        MATRIX_CAP_COST_DEFAULT = (new int[] {
            4, 4, 4, 4, 4
        });
        // Each query string is decoded separately at class load, so all of this work happens
        // before any field of the class can be used.
        PREDEFINED_FASTA_QUERIES=(new String[] {
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")), unmaskString(unmaskChars("")), unmaskString(unmaskChars("")),
            unmaskString(unmaskChars(""))
        });
    }
}
