/*
 * Decides whether annotation values have the expected format for tax ids, GO, EC, Pfam, COG, KO,
 * TIGRFAM, virulence, GenBank, ARO and PubMed terms. Each isValid method returns a boolean, and
 * its checkValid partner returns null on success or an error message quoting the value. The checks
 * go through matches, which needs the whole string to fit, or matchesStart, which only needs a
 * prefix to fit.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import com.zalvevio.api.base.util.StringTools;

import java.util.regex.Pattern;

/**
 Regular expression definitions used for checking valid format of known annotation format types.
 */
public class SequenceKnownAnnotationPatterns {

  private static final Pattern EC = Pattern.compile("^([0-9]*|-)\\.([0-9]*|-)\\.([0-9]*|-)\\.([0-9]*|-)");
  /**
   * This pattern is used with matchesStart, so "PF00069.12" passes on its first seven characters.
   */
  private static final Pattern PFAM = Pattern.compile("^PF\\d{5}");
  private static final Pattern COG = Pattern.compile("^COG[0-9]{4}$");
  /**
   * KO goes through matchesStart, but the $ anchor still requires the input to end after the five
   * digits, so "K00001x" fails.
   */
  private static final Pattern KO = Pattern.compile("^K\\d{5}$");
  private static final Pattern TIGRFAM = Pattern.compile("^TIGR\\d{5}$");
  private static final Pattern VIRULENCE_FACTOR = Pattern.compile("[a-zA-Z_0-9]+");
  private static final Pattern VIRULENCE_GENE = Pattern.compile("VFG\\d+");
  private static final Pattern VIRULENCE_CATEGORY = Pattern.compile("[a-zA-Z_0-9]+");
  private static final Pattern GENBANK = Pattern.compile("[a-zA-Z_0-9/\\-\\.']+");

  /**
   Checks if the value is a valid tax id.

   @param value Tax id as string.

   @return True if valid tax id.
   */
  public static boolean isValidTaxId(String value) {
    // A value passes only if it matches StringTools.DIGITS and does not begin with a hyphen.
    if (!isDigits(value)) return false;
    if (value.charAt(0) == '-') return false;
    return true;
  }

  /**
   Check valid tax id.
   @param value tax id.
   @return error message or null if no error.
    */
  public static String checkValidTaxId(String value) {
    return !isValidTaxId(value) ? "Not a valid TaxId: " + value : null;
  }

  public static boolean isValidGo(String s) {
    // A null argument throws NullPointerException here. Otherwise "GO:" is required, and for
    // "GO:0008150" the rest "0008150" must match DIGITS in full.
    if (!s.startsWith("GO:")) return false;
    String rest = s.substring("GO:".length());
    return matches(StringTools.DIGITS, rest);
  }

  public static String checkValidGo(String s) {
    return !isValidGo(s) ? "Not a valid GO term: " + s : null;
  }

  public static boolean isValidEc(String s) {
    return matchesStart(EC, s);
  }

  public static String checkValidEc(String s) {
    return !isValidEc(s) ? "Not a valid EC term: " + s : null;
  }

  public static boolean isValidPfam(String s) {
    return matchesStart(PFAM, s);
  }

  public static String checkValidPfam(String s) {
    return !isValidPfam(s) ? "Not a valid PFAM term: " + s : null;
  }

  public static boolean isValidCog(String s) {
    return matches(COG, s);
  }

  public static String checkValidCog(String s) {
    // For "COG12" this returns "Not a valid COG term: COG12", because COG needs exactly four
    // digits.
    return !isValidCog(s) ? "Not a valid COG term: " + s : null;
  }

  public static boolean isValidKo(String s) {
    return matchesStart(KO, s);
  }

  public static String checkValidKo(String s) {
    return !isValidKo(s) ? "Not a valid KO term: " + s : null;
  }

  public static boolean isValidTigrFam(String s) {
    return matches(TIGRFAM, s);
  }

  public static String checkValidTigrFam(String s) {
    return !isValidTigrFam(s) ? "Not a valid TigrFam term: " + s : null;
  }

  public static boolean isValidVirulenceFactor(String s) {
    // Requires a whole-string match of letters, digits and underscore, so "VF0001" passes and
    // "VF-1" fails.
    return matches(VIRULENCE_FACTOR, s);
  }

  public static String checkValidVirulenceFactor(String s) {
    return !isValidVirulenceFactor(s) ? "Not a valid virulence factor term: " + s : null;
  }

  public static boolean isValidVirulenceGene(String s) {
    return matches(VIRULENCE_GENE, s);
  }

  public static String checkValidVirulenceGene(String s) {
    return !isValidVirulenceGene(s) ? "Not a valid virulence gene term: " + s : null;
  }

  public static boolean isValidVirulenceCategory(String s) {
    return matches(VIRULENCE_CATEGORY, s);
  }

  public static String checkValidVirulenceCategory(String s) {
    return !isValidVirulenceCategory(s) ? "Not a valid virulence category term: " + s : null;
  }

  public static boolean isValidGenbank(String s) {
    // Allows letters, digits, underscore, slash, hyphen, dot and apostrophe across the whole
    // value, so "NC_000913.3" passes and any value containing a space fails.
    return matches(GENBANK, s);
  }

  public static String checkValidGenbank(String s) {
    return !isValidGenbank(s) ? "Not a valid GenBank term: " + s : null;
  }

  public static boolean isValidAro(String s) {
    return isDigits(s);
  }

  public static String checkValidAro(String s) {
    return !isValidAro(s) ? "Not a valid ARO term: " + s : null;
  }

  public static boolean isValidPubMed(String s) {
    return isDigits(s);
  }

  public static String checkValidPubMed(String s) {
    return !isValidPubMed(s) ? "Not a valid PubMed term: " + s : null;
  }

  public static boolean isDigits(String s) {
    return matches(StringTools.DIGITS, s);
  }

  public static boolean matches(Pattern pattern, String s) {
    return pattern.matcher(s).matches();
  }

  public static boolean matchesStart(Pattern pattern, String s) {
    return pattern.matcher(s).lookingAt();
  }

}
