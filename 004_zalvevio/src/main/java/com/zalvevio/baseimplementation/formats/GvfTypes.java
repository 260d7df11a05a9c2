/*
 * Lists the variant type names with a flag marking insertion types. fromName matches a constant's
 * name ignoring case and returns null when none matches.
 */
package com.zalvevio.baseimplementation.formats;

public class GvfTypes {
  public static enum GvfVariantKind  {
    SNP(false), SNV(false), insertion(true), ins(true), deletion(false), del(false), substitution(false),
    sub(false), sequence_alteration(false), indel(false), variant(false), MNP(false);

    public boolean isInsertion = false;

     GvfVariantKind(boolean isInsertion){
      this.isInsertion = isInsertion;
    }

    public static GvfVariantKind fromName(String name){
      for (GvfVariantKind t : GvfVariantKind.values()) {
        if (t.name().equalsIgnoreCase(name)){
          return t;
        }
      }
      return null;
    }
  }
}
