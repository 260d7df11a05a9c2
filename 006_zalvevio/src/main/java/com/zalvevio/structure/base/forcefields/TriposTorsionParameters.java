/*
 * Supplies torsion parameters for a four-atom dihedral typed with Tripos atom types. The first
 * lookup loads a table from a CSV resource under a class lock. Each lookup then scores every entry
 * against the query read forward and reversed, and keeps the best entry whose central pair
 * matches. When no entry matches, it falls back to a default.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.TriposAtomType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TriposTorsionParameters {

	/**
	 * Null until the first lookup, then holds only the single-bond rows, in file order.
	 */
	private static List<ParameterEntry> parameters;
	
	private TriposTorsionParameters() {
		
	}
	
	public static TorsionParameter getTorsionParameter(TriposAtomType iType, TriposAtomType jType, TriposAtomType kType, TriposAtomType lType) {
		
		synchronized (TriposTorsionParameters.class) {
			if (parameters == null) {
				parameters = new ArrayList<ParameterEntry>();
				loadFromCSV("/Data/TorsionalParameters.csv");
			}	
		}

		// An exact outer match counts 1, an OTHER wildcard in an outer position counts 0.5, and
		// each central match counts 1. An entry competes only if both central types match, so any
		// candidate scores at least 2. For example, query (A, B, C, D) against entry (OTHER, B, C,
		// D) scores 3.5, beating (E, B, C, E) at 2.
		double maxMatches = 0;
		int maxMatchIndex = -1;
		int i;
		
		// normal lookup
		for (i = 0; i < parameters.size(); i++) {
			double currentMatches = 0;
			ParameterEntry e = parameters.get(i);
			
			boolean innerPairMatch = false;
			// first check if central atoms match 
			if (e.jType == jType && e.kType == kType) {
				innerPairMatch = true;
			}
			if (e.iType == iType) {
				currentMatches += 1.0;
			} else if (e.iType == TriposAtomType.OTHER) {
				currentMatches += 0.5;
			}
			if (e.jType == jType) {
				currentMatches += 1.0;
			} 
			if (e.kType == kType) {
				currentMatches += 1.0;
			} 
			if (e.lType == lType) {
				currentMatches += 1.0;
			} else if (e.lType == TriposAtomType.OTHER) {
				currentMatches += 0.5;
			}
			
			// The strict comparison keeps the earliest entry on a tie. Because the forward pass
			// runs first, a forward match wins a tie with a reversed one.
			if (currentMatches > maxMatches && innerPairMatch) {
				maxMatches = currentMatches;
				maxMatchIndex = i;
			}
		}
		
		// reverse lookup
		for (i = 0; i < parameters.size(); i++) {
			// This pass reads the query from l back to i, so an entry stored as (D, C, B, A) also
			// serves the query (A, B, C, D).
			double currentMatches = 0;
			ParameterEntry e = parameters.get(i);
			
			boolean innerPairMatch = false;
			// first check if central atoms match 
			if (e.jType == kType && e.kType == jType) {
				innerPairMatch = true;
			}
			if (e.iType == lType) {
				currentMatches += 1.0;
			} else if (e.iType == TriposAtomType.OTHER) {
				currentMatches += 0.5;
			}
			if (e.jType == kType) {
				currentMatches += 1.0;
			} 
			if (e.kType == jType) {
				currentMatches += 1.0;
			} 
			if (e.lType == iType) {
				currentMatches += 1.0;
			} else if (e.lType == TriposAtomType.OTHER) {
				currentMatches += 0.5;
			}
			
			if (currentMatches > maxMatches && innerPairMatch) {
				maxMatches = currentMatches;
				maxMatchIndex = i;
			}
		}
		
		
		// Zero means no entry matched the central pair, and then k 0.2 and s 3 are returned.
		if (maxMatches == 0.0) {
			return new TorsionParameter(0.2, 3);
		}else {
			return new TorsionParameter(parameters.get(maxMatchIndex).k, parameters.get(maxMatchIndex).s);
		}
	}
	
	/**
	 * Any read or parse failure, including a missing resource, is rethrown as an AssertionError.
	 */
	private static void loadFromCSV(String resName) {
		
		InputStream is = TriposTorsionParameters.class.getResourceAsStream(resName);
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = "";  
			StringTokenizer token = null;
			int lineNum = 0;
			while ((line = br.readLine()) != null) {
				lineNum++;
				// The first line is a header and is skipped.
				if (lineNum == 1) {
					// title
				} else {	
					token = new StringTokenizer (line,",");
					// Each pass consumes seven fields: four atom types, a bond type, k and s. A
					// line with fewer fields throws NoSuchElementException, which becomes the
					// AssertionError below.
					while(token.hasMoreTokens()) {
						
						String atomI = token.nextElement().toString();
						String atomJ = token.nextElement().toString();
						String atomK = token.nextElement().toString();
						String atomL = token.nextElement().toString();
						String bondType = token.nextElement().toString();
						double k = Double.parseDouble(token.nextElement().toString());
						int s = Integer.parseInt(token.nextElement().toString());
						
						// stick to simple bond support
						if (bondType.equals("1")) {
							// Only rows whose bond-type field is exactly "1" are kept.
							parameters.add(new ParameterEntry(TriposAtomType.getTypeFromString(atomI), TriposAtomType.getTypeFromString(atomJ), 
									TriposAtomType.getTypeFromString(atomK), TriposAtomType.getTypeFromString(atomL), k, s));
						}
					}
				}
			}
			br.close();
		} catch (Exception e) {
			throw(new AssertionError("Unable to read Torsion Parameters from resource: " + e.getMessage()));
		}
	}
	
	/**
	 * One immutable row of the table, built from the four type columns and the last two columns.
	 */
	private static class ParameterEntry {
		
		public final TriposAtomType iType;
		public final TriposAtomType jType;
		public final TriposAtomType kType;
		public final TriposAtomType lType;
		public final double k;
		public final int s;
		
		public ParameterEntry(TriposAtomType iType, TriposAtomType jType, TriposAtomType kType, TriposAtomType lType, double k, int s) {
			this.iType = iType;
			this.jType = jType;
			this.kType = kType;
			this.lType = lType;
			this.k = k;
			this.s = s;
		}
	}
	
	/**
	 * The pair handed to callers, either copied from the best entry or the default.
	 */
	public static class TorsionParameter {
		
		public final double k;
		public final int s;
		
		public TorsionParameter(double k, int s) {
			this.k = k;
			this.s = s;
		}
	}
}
