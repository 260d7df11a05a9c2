package com.zalvevio.api.progene.algorithms.blast.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class contains the hard-coded parameters for running NCBI Blast
 */

public class NCBIBlastDefinitions {

	// Marks the default database in the database resource files
	private static final String suffix = "";

	/** The choice of blast programs related to searching for dna sequences**/
	public static final String[] DNA_PROGRAM = {
		"",
		"",
		""};

	/** The choice of blast programs related to searching for dna sequences as string entities **/
	public static final String[] DNA_PROGRAM_STRINGS = {
		"",
		"",
		""};

	/** The choice of blast programs related to searching for protein sequences **/
	public static final String[] PROTEIN_PROGRAM = {
		"",
		""};

	/** The choice of blast programs related to searching for protein sequences as string entities **/
	public static final String[] PROTEIN_PROGRAM_STRINGS = {
		"", ""};

	/** The name of the program as string entity with the longest name **/
	public static final String LONGEST_PROGRAM_STRING = PROTEIN_PROGRAM_STRINGS[1];

	private static int[] proteinDbDefaultIndex = new int[1];

	private static int[] nucleotideDbDefaultIndex = new int[1];
	
	public static class Database implements Comparable {
		private String name;

		public String getName() {
			return name;
		}


		public String getDescription() {
			return description;
		}

		private String description;
		private static final String parts[] = {
			"", "",""
		};

		public Database(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String toString() {
			return description + parts[2] + name + "";
		}

		public int compareTo(Object o) {
			if (!(o instanceof Database)) {
				return -1;
			}

			// Compare names with the characters matched by parts[0] removed
			String aName = getName().replaceAll(parts[0], "");
			String bName = ((Database) o).getName().replaceAll(parts[0], "");

			if(aName.equals(bName)){
				// Compare from left side

				if(aName.length() < toString().length() &&
						bName.length() < o.toString().length() ){

					String[] aFields = getName().split(parts[1]);
					String[] bFields = ((Database)o).getName().split(parts[1]);

					for(int i = 0; i < aFields.length && i < bFields.length; i++){

						// Empty fields are skipped
						if("".equals(aFields[i])){
							continue;
						}

						int aInt = Integer.parseInt(aFields[i]);
						int bInt = Integer.parseInt(bFields[i]);

						if(aInt != bInt){
							return aInt - bInt;
						}
					}

					return aFields.length - bFields.length;
				}
			}

			return getName().compareTo(((Database) o).getName());
		}
	}

	public static int getProteinDbDefaultIndex(){

		return proteinDbDefaultIndex[0];
	}

	public static int getNucleotideDbDefaultIndex(){
		return nucleotideDbDefaultIndex[0];
	}

	protected static Database[] loadDatabases(String urlString, int[] defaultDBIndex) {

		ArrayList databaseList = new ArrayList();

		try {
			// A missing resource surfaces as a NullPointerException below
			InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(urlString);

			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String nextLine = br.readLine();
			while (nextLine != null) {
				String[] tokens = nextLine.split("");
				try {
					if (tokens.length > 1) {
						Database database = new Database(tokens[0].trim(),
								tokens[1].trim());
						databaseList.add(database);
					}

				} catch (NullPointerException e) {
					throw e;
				}

				nextLine = br.readLine();

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return new Database[0];
		} catch (IOException e) {
			e.printStackTrace();
			return new Database[0];
		}

		Database[] dbs = (Database[]) databaseList.toArray(new Database[0]);
		for(int i = 0; i < dbs.length; i++ ){
			final Database db = dbs[i];

			try {
				// A marked database becomes the default and loses its marker
				if (db.name.lastIndexOf(suffix) != -1) {
					defaultDBIndex[0] = i;
					db.name = db.name.substring(0, db.name.length() - suffix.length());
				}
			} catch (NullPointerException e) {
				throw e;
			}
		}

		return dbs;
	}


	/** The choice of databases for protein blasts **/
	public static Database[] PROTEIN_DATABASE = loadDatabases("",
			proteinDbDefaultIndex);

	/** The choice of databases for dna blasts **/
	public static Database[] DNA_DATABASE = loadDatabases("",
			nucleotideDbDefaultIndex);

	/** The choice of scoring schemes that apply when using C(ompositionally) B(ased) S(coring) adjustment **/
	public static final String[] COMPOSITION_BASED_STATISTICS =
		new String[] {
		"",
		""
	};

	/** The choice of word sizes for dna blasts **/
	public static final String[] DNA_WORD_SIZE = new String[]{
		"",
		"",
		""
	};

	/** The choice of word sizes for protein blasts **/
	public static final String[] PROTEIN_WORD_SIZE = new String[] {
			"",
			""
	};

	/**
	 * The choice of Matrices related to blasting with protein sequences
	 */
	public static final String[] MATRIX = {
		"",
		"",
		"",
		"",
		""
	};

	public static final int MATRIX_DEFAULT = 3;

	public static final String[][] MATRIX_GAP_COST_STRINGS =
	{
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", "",
			"", "", "", "", "", ""
		}
	};

	public static final int[][][] MATRIX_GAP_COST_VALUES = {};

	public static final String BLASTN_GAP_COST_STRINGS[][] =
	{
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", "",
			"", "", "", "", "", ""
		}
	};

	/** Match and Mismatch values related to CBS **/
	public static final String [] MATCHANDMISMATCHENTRIES =
		new String[] {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};

	public static final int BLASTN_MATCH_MISMATCH_VALUES[][][] = {};

	public static final int MATCH_DEFAULT = 2;

	/**
	 * The different combinations of gap penalties.
	 */
	public static final String BLASTNUC_GAP_COST_STRINGS[][] =
	{
		{
			"", "", "", "", ""
		},
		{
			"", "", "", "", ""
		},
		{
			"", "", "", "", ""
		},
		{
			"", "", "", "", ""
		},
		{
			"", "", "", "", "", ""
		},
		{
			"", "", "", "", "", "", "", "", ""
		},
		{
			"", "", "", "", "", "", "", ""
		},
		{
			"", "", ""
		},
		{
			"", "", "", "", ""
		}
	};

	public static final int BLASTN_GAP_COST_VALUES[][][] = {};

	public  static final int[] BLASTNUC_CAP_COST_DEFAULT = new int[] {};

	public  static final int[] MATRIX_CAP_COST_DEFAULT = new int[] {4,4,4,4,4};

	/**
	 * A list of names of predefined FASTA query sequences.
	 */
	public static final String[] PREDEFINED_FASTA_QUERIES = {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", ""
	};
}
