/*
 * Holds a sequence cutter: a recognition pattern, paired cut positions on the plus and minus
 * strands, and descriptive text such as organism, suppliers, methylation, overhang and star
 * activity. The constructor works out once whether the pattern is palindromic, and the cut arrays
 * drive overhang classification, the min/max position queries and the two-line rendering in
 * getHtmlPattern. Equality, hashing and ordering use the name alone. Serialization goes through
 * writeReplace, which copies every field into a SequenceCutterValue, and restoreState, which reads
 * them back and fills some null fields with defaults. Display strings come from a static table
 * that decode builds at class load.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SequenceCutter implements Replaceable, Comparable<SequenceCutter> {
   private String name;
   private boolean isPalindromic;
   private String pattern;
   /**
    * Parallel to cutsOnMinusStrand: index i of both arrays describes one cut. The canYield methods
    * loop over the minus array's length, so the plus array must be at least that long.
    */
   private int[] cutsOnPlusStrand;
   private int[] cutsOnMinusStrand;
   private int popularity = 1;
   private int numCuts;
   private String organism = "";
   /**
    * setSuppliers refills this same instance in place, while restoreState swaps in the stored list
    * itself.
    */
   private List<String> suppliers = new ArrayList<String>();
   private String reference = "";
   private String source = "";
   private int methylationBase_3 = 0;
   private int methylationBase_5 = 0;
   private String methylationType_3 = "";
   private String methylationType_5 = "";
   private String isos = "";
   /**
    * literalTable is filled by the static initializer before any instance exists, so this default
    * is always set. getHtmlPattern treats this exact value as meaning the plain pattern is
    * returned unchanged.
    */
   private String overhang = literalTable[4];
   private String starActivity = literalTable[6];
   private String starActivityReferences = literalTable[7];
   public static final String OVERHANG_TYPE_BLUNT;
   private static final String[] literalTable;
   public static final String OVERHANG_TYPE_THREE_PRIME;
   public static final String OVERHANG_TYPE_FIVE_PRIME;

   public static int guardFlag = 0;

   static {
      // The three overhang constants are decoded from their own literals rather than from
      // literalTable. Because decode interns its result, equal decoded strings share one object.
      OVERHANG_TYPE_BLUNT = decode("");
      OVERHANG_TYPE_THREE_PRIME = decode("");
      OVERHANG_TYPE_FIVE_PRIME = decode("");
      // Sixteen entries, and indices 0 to 15 are each read somewhere in this class.
      String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      literalTable = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         literalTable[i] = decode(encoded[i]);
      }
   }

   public SequenceCutter() {
   }

   /**
    * The arrays are stored by reference, so later changes by the caller show through here.
    * isPalindromic is computed only in this constructor, so setPattern does not refresh it.
    */
   public SequenceCutter(String name, String pattern, int[] cutsOnPlusStrand, int[] cutsOnMinusStrand, int numCuts) {
      this.name = name;
      this.pattern = pattern;
      this.cutsOnPlusStrand = cutsOnPlusStrand;
      this.cutsOnMinusStrand = cutsOnMinusStrand;
      this.numCuts = numCuts;
      // True when the DNA reverse complement matches the pattern, ignoring case. A pattern whose
      // reverse complement differs from it gives false.
      this.isPalindromic = AlphabetTools.getReverseComplement(pattern, AlphabetTools.getDnaAlphabet()).equalsIgnoreCase(pattern);
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof SequenceCutter)) return false;

      SequenceCutter that = (SequenceCutter) o;

      // Only the name decides equality, so two cutters with the same name but different patterns
      // are equal. A null name throws NullPointerException here.
      return name.equals(that.name);
   }

   @Override
   public int hashCode() {
      // Consistent with equals because both use only the name.
      return name.hashCode();
   }

   public void setStarActivityReferences(String starActivityReferences) {
      this.starActivityReferences = starActivityReferences;
   }

   public String getStarActivityReferences() {
      return starActivityReferences;
   }

   public void setStarActivity(String starActivity) {
      this.starActivity = starActivity;
   }

   public String getStarActivity() {
      return starActivity;
   }

   public void setOverhang(String overhang) {
      this.overhang = overhang;
   }

   public String getOverhang() {
      return overhang;
   }

   public int[] getCutsOnMinusStrand() {
      return cutsOnMinusStrand;
   }

   public void setCutsOnMinusStrand(int[] cutsOnMinusStrand) {
      this.cutsOnMinusStrand = cutsOnMinusStrand;
   }

   public int[] getCutsOnPlusStrand() {
      return cutsOnPlusStrand;
   }

   public void setCutsOnPlusStrand(int[] cutsOnPlusStrand) {
      this.cutsOnPlusStrand = cutsOnPlusStrand;
   }

   public String getOrganism() {
      return organism;
   }

   public void setOrganism(String organism) {
      this.organism = organism;
   }

   public List<String> getSuppliers() {
      return suppliers;
   }

   /**
    * Puts literalTable[15] between entries, with none after the last. For example, [A, B, C]
    * yields A, separator, B, separator, C. An empty list yields "" because neither the loop nor
    * the final append runs.
    */
   public String getSuppliersAsString() {
      String str = "";
      for (int i = 0; i < suppliers.size() - 1; i++) {
         str += suppliers.get(i) + literalTable[15];
      }
      if (suppliers.size() > 0) {
         str += suppliers.get(suppliers.size() - 1);
      }
      return str;
   }

   public void setSuppliers(List<String> suppliers) {
      // The list is cleared and refilled in place, so a reference taken earlier from getSuppliers
      // sees the new contents.
      this.suppliers.clear();
      this.suppliers.addAll(suppliers);
   }

   public void setReference(String reference) {
      this.reference = reference;
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public String getIsos() {
      return isos;
   }

   public void setIsos(String isos) {
      this.isos = isos;
   }

   /**
    * Only type codes 4, 5 and 6 set a description. Any other code still updates the base but
    * leaves the previous 5' type unchanged.
    */
   public void setMethylation_5(int base, int methylationType) {
      this.methylationBase_5 = base;
      switch (methylationType) {
         case 4:
            methylationType_5 = literalTable[10];
            break;
         case 5:
            methylationType_5 = literalTable[8];
            break;
         case 6:
            methylationType_5 = literalTable[9];
            break;
      }
   }

   public void setMethylation_3(int base, int methylationType) {
      this.methylationBase_3 = base;
      switch (methylationType) {
         case 4:
            methylationType_3 = literalTable[10];
            break;
         case 5:
            methylationType_3 = literalTable[8];
            break;
         case 6:
            methylationType_3 = literalTable[9];
            break;
      }
   }

   /**
    * Any strand value other than 3 returns the 5' base, not an error.
    */
   public int getMethylationBase(int strand) {
      return strand == 3 ? methylationBase_3 : methylationBase_5;
   }

   /**
    * The 3' part comes first, prefixed by literalTable[12], then the 5' part, prefixed by
    * literalTable[11]. A space separates them only when both are present. The result is "" when
    * neither type is set.
    */
   public String getMethylationDescription() {
      StringBuilder sb = new StringBuilder();
      if (methylationType_3 != null && methylationType_3.length() > 0) {
         sb.append(literalTable[12]).append(methylationType_3);
      }
      if (methylationType_5 != null && methylationType_5.length() > 0) {
         if (sb.length() > 0) {
            sb.append(" ");
         }
         sb.append(literalTable[11]).append(methylationType_5);
      }
      return sb.toString();
   }

   public String getMethylationType(int strand) {
      return strand == 3 ? methylationType_3 : methylationType_5;
   }

   public int getNumCuts() {
      return numCuts;
   }

   public void setNumCuts(int numCuts) {
      this.numCuts = numCuts;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getPattern() {
      return pattern;
   }

   /**
    * When overhang equals its default, the raw pattern is returned. Otherwise the pattern is split
    * at the first plus-strand cut and its complement at the first minus-strand cut. Example:
    * pattern length 6, plus cut 1, minus cut 5 gives before1 = pattern[0,1), after1 =
    * pattern[1,6), before2 = complement[0,5), after2 = complement[5,6). Cut values outside 0 to
    * pattern length make substring throw.
    */
   public String getHtmlPattern() {
      String pattern2 = pattern;
      if (!overhang.equals(literalTable[4])) {
         String before1 = "";
         String after1 = "";
         String before2 = "";
         String after2 = "";
         boolean threeOverhang = getOverhangType().equals(OVERHANG_TYPE_THREE_PRIME);
         if (threeOverhang) {
            before1 = pattern.substring(0, getCutsOnPlusStrand()[0]);
            after1 = pattern.substring(before1.length());
            String seq = AlphabetTools.getComplement(pattern, AlphabetTools.getDnaAlphabet());
            before2 = seq.substring(0, getCutsOnMinusStrand()[0]);
            after2 = seq.substring(getCutsOnMinusStrand()[0]);
         } else if (getOverhangType().equals(OVERHANG_TYPE_FIVE_PRIME)) {
            before1 = pattern.substring(0, getCutsOnPlusStrand()[0]);
            after1 = pattern.substring(before1.length());
            String seq = AlphabetTools.getComplement(pattern, AlphabetTools.getDnaAlphabet());
            before2 = seq.substring(0, getCutsOnMinusStrand()[0]);
            after2 = seq.substring(getCutsOnMinusStrand()[0]);
         } else {
            before1 = pattern.substring(0, getCutsOnPlusStrand()[0]);
            after1 = pattern.substring(before1.length());
            String seq = AlphabetTools.getComplement(pattern, AlphabetTools.getDnaAlphabet());
            before2 = seq.substring(0, getCutsOnMinusStrand()[0]);
            after2 = seq.substring(getCutsOnMinusStrand()[0]);
         }

         // literalTable[1] marks the cut point in both lines, and the other entries wrap the top
         // and bottom lines.
         pattern2 = literalTable[2] + before1 + literalTable[1] + after1 + literalTable[0] +
               literalTable[3] + before2 + literalTable[1] + after2 + literalTable[5];
      }
      return pattern2;
   }

   public void setPattern(String pattern) {
      this.pattern = pattern;
   }

   public int getPopularity() {
      return popularity;
   }

   public void setPopularity(int popularity) {
      this.popularity = popularity;
   }

   public boolean isPalindromic() {
      return isPalindromic;
   }

   /**
    * The checks run in a fixed order: 3', then 5', then blunt. A cutter whose cut pairs differ in
    * kind therefore reports 3' if any pair is 3'. Empty cut arrays give "".
    */
   public String getOverhangType() {
      if (canYield3Overhang()) {
         return OVERHANG_TYPE_THREE_PRIME;
      }
      if (canYield5Overhang()) {
         return OVERHANG_TYPE_FIVE_PRIME;
      }
      if (canYieldBluntEnd()) {
         return OVERHANG_TYPE_BLUNT;
      }
      return "";
   }

   public boolean canYieldBluntEnd() {
      for (int i = 0; i < cutsOnMinusStrand.length; i++) {
         if (cutsOnMinusStrand[i] == cutsOnPlusStrand[i]) {
            return true;
         }
      }
      return false;
   }

   /**
    * A pair counts as a 3' overhang when its minus cut lies before its plus cut. For example, plus
    * 4 and minus 0 qualifies.
    */
   public boolean canYield3Overhang() {
      for (int i = 0; i < cutsOnMinusStrand.length; i++) {
         if (cutsOnMinusStrand[i] < cutsOnPlusStrand[i]) {
            return true;
         }
      }
      return false;
   }

   public boolean canYield3OverhangOfLength(int length) {
      for (int i = 0; i < cutsOnMinusStrand.length; i++) {
         // The length is plus minus minus. For plus 4 and minus 0 this is 4, and a length of 0
         // matches a blunt pair.
         int diff = cutsOnPlusStrand[i] - cutsOnMinusStrand[i];
         if (diff == length) {
            return true;
         }
      }
      return false;
   }

   public boolean canYield5Overhang() {
      for (int i = 0; i < cutsOnMinusStrand.length; i++) {
         if (cutsOnMinusStrand[i] > cutsOnPlusStrand[i]) {
            return true;
         }
      }
      return false;
   }

   public boolean canYield5OverhangOfLength(int length) {
      for (int i = 0; i < cutsOnMinusStrand.length; i++) {
         // The length is minus minus plus. For plus 1 and minus 5 this is 4.
         int diff = cutsOnMinusStrand[i] - cutsOnPlusStrand[i];
         if (diff == length) {
            return true;
         }
      }
      return false;
   }

   public void restoreState(Object o) throws ObjectStreamException {
      // Any object other than a SequenceCutterValue causes a ClassCastException.
      SequenceCutterValue value = (SequenceCutterValue) o;
      cutsOnMinusStrand = value.cutsOnMinusStrand;
      cutsOnPlusStrand = value.cutsOnPlusStrand;
      name = value.name;
      isPalindromic = value.isPalindromic;
      pattern = value.pattern;
      popularity = value.popularity;
      numCuts = value.numCuts;
      organism = value.organism;
      // The stored list is shared rather than copied.
      suppliers = value.suppliers;
      reference = value.reference;
      source = value.source;
      methylationBase_3 = value.methylationBase_3;
      methylationBase_5 = value.methylationBase_5;
      methylationType_3 = value.methylationType_3;
      methylationType_5 = value.methylationType_5;
      // A null isos or starActivityReferences keeps the current value. A null overhang becomes "",
      // which differs from the default, so getHtmlPattern will then split the pattern. A null
      // starActivity becomes literalTable[4].
      if (value.isos != null) {
         isos = value.isos;
      }
      if (value.overhang != null) {
         overhang = value.overhang;
      } else {
         overhang = "";

      }
      if (value.starActivity != null) {
         starActivity = value.starActivity;
      } else {
         starActivity = literalTable[4];
      }
      if (value.starActivityReferences != null) {
         starActivityReferences = value.starActivityReferences;
      }
   }

   public Object writeReplace() throws ObjectStreamException {
      // Fields are copied by reference, including the cut arrays.
      SequenceCutterValue s = new SequenceCutterValue();
      s.cutsOnMinusStrand = cutsOnMinusStrand;
      s.cutsOnPlusStrand = cutsOnPlusStrand;
      s.name = name;
      s.isPalindromic = isPalindromic;
      s.pattern = pattern;
      s.popularity = popularity;
      s.numCuts = numCuts;
      s.organism = organism;
      // The cast needs the held list to be an ArrayList. The field starts as one, and setSuppliers
      // keeps that same instance.
      s.suppliers = (ArrayList<String>) suppliers;
      s.reference = reference;
      s.source = source;
      s.methylationBase_3 = methylationBase_3;
      s.methylationBase_5 = methylationBase_5;
      s.methylationType_3 = methylationType_3;
      s.methylationType_5 = methylationType_5;
      s.isos = isos;
      s.overhang = overhang;
      s.starActivity = starActivity;
      s.starActivityReferences = starActivityReferences;
      return s;
   }

   /**
    * Returns the smallest cut over both strands. If both arrays are empty, the sentinel
    * Integer.MAX_VALUE comes back.
    */
   public int getMinPosition() {
      int minPlus = getMinPlusPosition();
      int minMinus = getMinMinusPosition();
      return minPlus < minMinus ? minPlus : minMinus;
   }

   /**
    * With both arrays empty, this returns Integer.MIN_VALUE.
    */
   public int getMaxPosition() {
      int maxPlus = getMaxPlusPosition();
      int maxMinus = getMaxMinusPosition();
      return maxPlus > maxMinus ? maxPlus : maxMinus;
   }

   public int getMinPlusPosition() {
      int[] positions = getCutsOnPlusStrand();
      return getMinPosition(positions);
   }

   public int getMaxPlusPosition() {
      int[] positions = getCutsOnPlusStrand();
      return getMaxPosition(positions);
   }

   public int getMinMinusPosition() {
      int[] positions = getCutsOnMinusStrand();
      return getMinPosition(positions);
   }

   public int getMaxMinusPosition() {
      int[] positions = getCutsOnMinusStrand();
      return getMaxPosition(positions);
   }

   private int getMinPosition(int[] positions) {
      // The sentinel is returned unchanged for an empty array, so callers must treat MAX_VALUE as
      // meaning no cuts.
      int min = Integer.MAX_VALUE;
      for (int i = 0; i < positions.length; i++) {
         if (positions[i] < min) {
            min = positions[i];
         }
      }
      return min;
   }

   private int getMaxPosition(int[] positions) {
      // Likewise, MIN_VALUE is the result for an empty array.
      int max = Integer.MIN_VALUE;
      for (int i = 0; i < positions.length; i++) {
         if (positions[i] > max) {
            max = positions[i];
         }
      }
      return max;
   }

   @Override
   public int compareTo(SequenceCutter o) {
      // Ordering uses the name only, in keeping with equals. A null name on either side throws
      // NullPointerException.
      return name.compareTo(o.getName());
   }

   @Override
   public String toString() {
      // Starts with literalTable[14], then lists name, pattern, cut count and both cut arrays
      // (formatted by Arrays.toString), separated by literalTable[13].
      String s = literalTable[14];
      s += name;
      s += literalTable[13];
      s += pattern;
      s += literalTable[13];
      s += numCuts;
      s += literalTable[13];
      s += Arrays.toString(cutsOnPlusStrand);
      s += literalTable[13];
      s += Arrays.toString(cutsOnMinusStrand);
      s += "";
      return s;
   }

   // XORs each character with a repeating five-value key
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int k;
         // The key is chosen by the character index modulo 5, so characters 0 and 5 use the same
         // key. Applying XOR twice with the same key restores the character, so this one routine
         // both encodes and decodes.
         switch (i % 5) {
            case 0:
               k = 109;
               break;
            case 1:
               k = 53;
               break;
            case 2:
               k = 94;
               break;
            case 3:
               k = 99;
               break;
            default:
               k = 127;
               break;
         }
         chars[i] = (char) (chars[i] ^ k);
      }
      // Interning makes identical decoded strings the same object.
      return new String(chars).intern();
   }
}
