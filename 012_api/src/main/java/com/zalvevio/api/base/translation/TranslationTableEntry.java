package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.util.Mapper;

import java.util.List;

/**
 * A translation table entry, i.e. one entry in the codon translation table.
 */

public class TranslationTableEntry {

   /**
    * all the names under which this table is known
    */
   public String[] names;

   /**
    * the number by which this table is referenced
    */
   public int number;

   /**
    * The characters representing the amino acid of each triplet.
    */
   public char[] aminos;


   /**
    * The start markers of each triplet.
    */
   public char[] starts;

   /**
    * The translator performing the translation of this table.
    */
   public Translator translator;

   /**
    * A list of start codons (bytes)
    */
   public List<byte[]> startCodons;


   /**
    * A readable description of the translation table
    */
   public String toString() {
      // names must hold at least one element. For example, number 2 with first name "Alt" gives "2
      // Alt".
      return number + " " + names[0];
   }


   /**
    * A mapper which yields the first name of the translation table.
    */

   public static final Mapper<TranslationTableEntry, String> FIRST_NAME_MAPPER = new Mapper<TranslationTableEntry, String>() {
      public String getMappingOf(TranslationTableEntry source) {
         // An entry whose names array is empty throws here when mapped.
         return source.names[0];
      }
   };

}
