/*
 * Looks up torsion parameters for four Tripos atom types from a CSV resource that is loaded on the
 * first query. getTorsionParameters scores every stored entry against the types in forward order
 * and then in reverse order, and returns the barrier and periodicity of the best match. When no
 * entry matches the central pair, it returns a fixed default of 0.2 and 3. Entries are held in a
 * static list that the loader fills, and that list is the only shared state.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.TriposAtomType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Looks up torsional parameters for a Tripos forcefield.
 */
public class TorsionParameters {
    private TorsionParameters() {
        
    }
    
    /**
     * Null until the first getTorsionParameters call, which creates it before loadTorsionData
     * appends to it.
     */
    private static List<TorsionEntry> torsionEntries;
    
    private static void loadTorsionData(String filename) {
        
        InputStream ir;
        try {            
            ir = TorsionParameters.class.getResourceAsStream(filename);
        } catch(Exception ex) {
            throw ex;
        }
        
        try {
            String line = "";
            BufferedReader sr = new BufferedReader(new InputStreamReader(ir));
            int lineIndex = 0;
            List<String> lines = new ArrayList<String>();
            while((line = sr.readLine()) != null) {
                lineIndex++;  // the first line is a header, the data starts on line 2
                // The first line is skipped as a header.
                if(lineIndex > 1) {
                    lines.add(line);
                }
            }
            for (String str:lines) {
                
                // Each group of seven comma-separated fields makes one entry: four atom types, an
                // option, a barrier and a periodicity. StringTokenizer drops empty fields, so an
                // empty field shifts every later field in the line. A line with fourteen fields
                // yields two entries.
                StringTokenizer lt = new StringTokenizer(str, ",");
                while (lt.hasMoreTokens()) {
                    String atomType1 = lt.nextElement().toString();
                    String atomType2 = lt.nextElement().toString();
                    String atomType3 = lt.nextElement().toString();
                    String atomType4 = lt.nextElement().toString();
                    // only entries with option "1" are used
                    String torsionOption = lt.nextElement().toString();
                    double torsionBarrier = Double.parseDouble(lt.nextElement().toString());
                    int torsionPeriodicity = Integer.parseInt(lt.nextElement().toString());
                    
                    try {
                        // An option other than "1" skips only this seven-field group; the loop
                        // then goes on to the rest of the line.
                        if(!torsionOption.equals("1")) {
                          continue;
                        }
                    } catch(Exception ex2) {
                         throw ex2;
                    }
                    
                    
                    torsionEntries.add(new TorsionEntry(
                            TriposAtomType.getTypeFromString(atomType1), 
                            TriposAtomType.getTypeFromString(atomType2), 
                            TriposAtomType.getTypeFromString(atomType3), 
                            TriposAtomType.getTypeFromString(atomType4), 
                            torsionBarrier,
                            torsionPeriodicity));
                }
            }
            sr.close();
        } catch(Exception ex) {
            // Parse errors, short lines and a missing resource all end up here and are rethrown as
            // an AssertionError.
            throw new AssertionError("Unable to read Torsion Parameters from resource: "+ex.getMessage());
        }
    }
    
    /**
     * 
     * @param atomType1 the first atom type
     * @param atomType2 the second atom type
     * @param atomType3 the third atom type
     * @param atomType4 the fourth atom type
     * @return a TorsionResult corresponding to torsional force parameters for the given types
     */
    public static TorsionResult getTorsionParameters(TriposAtomType atomType1, TriposAtomType atomType2, TriposAtomType atomType3, TriposAtomType atomType4) {
        // Rank the parameters
        double matchRank = 0.0;
        int ranking = -1;
        
        // The class lock makes only one caller create the list and load the file.
        synchronized (TorsionParameters.class) {
            if (torsionEntries==null) {
                  torsionEntries = new ArrayList<>();
                  loadTorsionData("/Data/TorsionalParameters.csv");
            }
        }
            
        // Forward pass: an entry is valid only if its two central types equal atomType2 and
        // atomType3 exactly. It scores 1.0 for each matching position, and 0.5 when an outer
        // position holds the wildcard OTHER.
        for (int i = 0; i < torsionEntries.size(); i++) {
            double currentRank = 0.0;
            TorsionEntry entry = torsionEntries.get(i);
            boolean isValid = false;
            if (entry.atomType2 == atomType2 && entry.atomType3 == atomType3) {
                isValid = true;
            }

            if (entry.atomType1 == atomType1) {
                currentRank += 1.0;
            } else if (entry.atomType1 == TriposAtomType.OTHER) {
                currentRank += 0.5;
            }
            if (entry.atomType2 == atomType2) {
                currentRank += 1.0;
            }
            if (entry.atomType3 == atomType3) {
                currentRank += 1.0;
            }
            if (entry.atomType4 == atomType4) {
                currentRank += 1.0;
            } else if (entry.atomType4 == TriposAtomType.OTHER) {
                currentRank += 0.5;
            }

            // Because the test is a strict greater-than, the earliest entry wins a tie. For a
            // query (A,B,C,D), an entry (OTHER,B,C,OTHER) scores 3.0, but a later (A,B,C,OTHER)
            // scores 3.5 and replaces it.
            if (currentRank > matchRank && isValid) {
                matchRank = currentRank;
                ranking = i;
            }
        }

        // Reverse pass: scores the query read as (atomType4, atomType3, atomType2, atomType1). It
        // starts from the forward best, so a reversed match wins only by scoring strictly higher.
        for (int i = 0; i < torsionEntries.size(); i++) {
            double currentRank = 0.0;
            TorsionEntry entry = torsionEntries.get(i);
            boolean isValid = false;
            if (entry.atomType2 == atomType3 && entry.atomType3 == atomType2) {
                isValid = true;
            }
            if (entry.atomType1 == atomType4) {
                currentRank += 1.0;
            } else if (entry.atomType1 == TriposAtomType.OTHER) {
                currentRank += 0.5;
            }
            if (entry.atomType2 == atomType3) {
                currentRank += 1.0;
            }
            if (entry.atomType3 == atomType2) {
                currentRank += 1.0;
            }
            if (entry.atomType4 == atomType1) {
                currentRank += 1.0;
            } else if (entry.atomType4 == TriposAtomType.OTHER) {
                currentRank += 0.5;
            }

            if (currentRank > matchRank && isValid) {
                matchRank = currentRank;
                ranking = i;
            }
        }

        // A valid entry always scores at least 2.0, so 0.0 here means no entry matched the central
        // pair and ranking is still -1.
        if (matchRank == 0.0) {
            return new TorsionResult(0.2, 3);
        } else {
            return new TorsionResult(torsionEntries.get(ranking).barrier, torsionEntries.get(ranking).periodicity);
        }
    }

    /**
     * Contains the result of a torsion parameter call.
     */
    public static class TorsionResult {
        /**
         * Constructor
         * @param energy the full torsional equation energy for the given set of atoms (without angles)
         * @param multiplicity the multiplicity that should be multiplied against the dot product of the vectors in the equation
         */
        public TorsionResult(double energy, int multiplicity) {
            this.energy = energy;
            this.multiplicity = multiplicity;
        }
        
        /**
         * the full torsional equation energy for the given set of atoms (without angles)
         */
        public final double energy;
        
        /**
         * the multiplicity that should be multiplied against the dot product of the vectors in the equation
         */
        public final int multiplicity;
    }

    /**
     * One parsed row: four atom types in bond order plus the barrier and periodicity returned in
     * TorsionResult.
     */
    private static class TorsionEntry {
        public TorsionEntry(TriposAtomType atomType1, TriposAtomType atomType2, TriposAtomType atomType3, TriposAtomType atomType4, double barrier, int periodicity) {
            this.atomType1 = atomType1;
            this.atomType2 = atomType2;
            this.atomType3 = atomType3;
            this.atomType4 = atomType4;
            this.barrier = barrier;
            this.periodicity = periodicity;
        }
        public final TriposAtomType atomType1;
        public final TriposAtomType atomType2;
        public final TriposAtomType atomType3;
        public final TriposAtomType atomType4;
        public final double barrier;
        public final int periodicity;
    }
}
