/*
 * Holds a fixed set of thirty-two text attributes describing where a molecule comes from and
 * renders them as readable text. The full constructor stores each value and then swaps any null
 * for a shared "not stated" marker. The marker and every label come from a static string table
 * built when the class loads. toString joins the labels and values of fields that are not the
 * marker into one separated line, and makeText writes them as indented lines. writeReplace and
 * restoreState copy every field to and from a SourceValue. Rendering reads the static
 * StructureNode.controlFlag, so fields must be non-null before toString or makeText runs.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.SourceValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Value holder with one String field per attribute. Adding an attribute means touching the
 * constructor, assureNotStated, toString, makeText, writeReplace, restoreState and SourceValue
 * together, because each of them lists every field by hand.
 */
public class Source implements Replaceable {
   /**
    * Instance initializers run after the static block, so strings[0] is already filled here.
    * Because entries are interned, this marker is the same object that toString and makeText
    * compare against with equals.
    */
   private final String NOT_STATED = strings[0];
   /**
    * Each of the thirty-two fields below holds a single attribute. After the full constructor has
    * run with the flag cleared, none is null: an absent value holds NOT_STATED instead.
    */
   private String MOL_ID;
   private String SYNTHETIC;
   private String FRAGMENT;
   private String ORGANISM_SCIENTIFIC;
   private String ORGANISM_COMMON;
   private String ATCC;
   private String STRAIN;
   private String VARIANT;
   private String CELL_LINE;
   private String ORGAN;
   private String TISSUE;
   private String CELL;
   private String ORGANELLE;
   private String SECRETION;
   private String CELLULAR_LOCATION;
   private String PLASMID;
   private String GENE;
   private String EXPRESSION_SYSTEM;
   private String EXPRESSION_SYSTEM_STRAIN;
   private String EXPRESSION_SYSTEM_VARIANT;
   private String EXPRESSION_SYSTEM_CELL_LINE;
   private String EXPRESSION_SYSTEM_ATCC_NUMBER;
   private String EXPRESSION_SYSTEM_ORGAN;
   private String EXPRESSION_SYSTEM_TISSUE;
   private String EXPRESSION_SYSTEM_CELL;
   private String EXPRESSION_SYSTEM_ORGANELLE;
   private String EXPRESSION_SYSTEM_CELLULAR_LOCATION;
   private String EXPRESSION_SYSTEM_VECTOR_TYPE;
   private String EXPRESSION_SYSTEM_VECTOR;
   private String EXPRESSION_SYSTEM_PLASMID;
   private String EXPRESSION_SYSTEM_GENE;
   private String OTHER_DETAILS;
   /**
    * Filled once by the static block. Index 0 is the absent-value marker and 33 the toString
    * header. Index 14 is the makeText header, 34 the separator used by commaSeparate, and 1 the
    * label before OTHER_DETAILS. The remaining indexes are per-field labels shared by both
    * renderers.
    */
   private static final String[] strings;

   /**
    * Parameter order does not follow field declaration order: strain, variant and cellLine come
    * before atcc here. Callers must pass arguments in this signature's order, or values land in
    * the wrong fields without any error.
    */
   public Source(String moleculeId, String synthetic, String fragment, String scientific, String common, String strain, String variant, String cellLine, String atcc, String organ, String tissue, String cell, String organelle, String secretion, String cellularLocation, String plasmid, String gene, String expressionSystem, String expSysStrain, String expSysVariant, String expSysCellLine, String expSysAtcc, String expSysOrgan, String expSysTissue, String expSysCell, String expSysOrganelle, String expSysCellLocation, String expSysVectorType, String expSysVector, String expSysPlasmid, String expSysGene, String otherDetails) {
      this.MOL_ID = moleculeId;
      this.SYNTHETIC = synthetic;
      this.FRAGMENT = fragment;
      this.ORGANISM_SCIENTIFIC = scientific;
      this.ORGANISM_COMMON = common;
      this.STRAIN = strain;
      this.VARIANT = variant;
      this.CELL_LINE = cellLine;
      this.ATCC = atcc;
      this.ORGAN = organ;
      this.TISSUE = tissue;
      this.CELL = cell;
      this.ORGANELLE = organelle;
      this.SECRETION = secretion;
      this.CELLULAR_LOCATION = cellularLocation;
      this.PLASMID = plasmid;
      this.GENE = gene;
      this.EXPRESSION_SYSTEM = expressionSystem;
      this.EXPRESSION_SYSTEM_STRAIN = expSysStrain;
      this.EXPRESSION_SYSTEM_VARIANT = expSysVariant;
      this.EXPRESSION_SYSTEM_CELL_LINE = expSysCellLine;
      this.EXPRESSION_SYSTEM_ATCC_NUMBER = expSysAtcc;
      this.EXPRESSION_SYSTEM_ORGAN = expSysOrgan;
      this.EXPRESSION_SYSTEM_TISSUE = expSysTissue;
      this.EXPRESSION_SYSTEM_CELL = expSysCell;
      this.EXPRESSION_SYSTEM_ORGANELLE = expSysOrganelle;
      this.EXPRESSION_SYSTEM_CELLULAR_LOCATION = expSysCellLocation;
      this.EXPRESSION_SYSTEM_VECTOR_TYPE = expSysVectorType;
      this.EXPRESSION_SYSTEM_VECTOR = expSysVector;
      this.EXPRESSION_SYSTEM_PLASMID = expSysPlasmid;
      this.EXPRESSION_SYSTEM_GENE = expSysGene;
      this.OTHER_DETAILS = otherDetails;
      // Must run after every assignment above, so that every null argument is seen and replaced by
      // the marker.
      this.assureNotStated();
   }

   /**
    * Returns the same field as getMOL_ID.
    */
   public String getMoleculeId() {
      return this.MOL_ID;
   }

   /**
    * Leaves every attribute null. restoreState must supply non-null values before toString or
    * makeText is called, because both call equals on each field.
    */
   public Source() {
   }

   public String getATCC() {
      return this.ATCC;
   }

   public String getCELL() {
      return this.CELL;
   }

   public String getCELL_LINE() {
      return this.CELL_LINE;
   }

   public String getCELLULAR_LOCATION() {
      return this.CELLULAR_LOCATION;
   }

   public String getEXPRESSION_SYSTEM() {
      return this.EXPRESSION_SYSTEM;
   }

   public String getEXPRESSION_SYSTEM_ATCC_NUMBER() {
      return this.EXPRESSION_SYSTEM_ATCC_NUMBER;
   }

   public String getEXPRESSION_SYSTEM_CELL() {
      return this.EXPRESSION_SYSTEM_CELL;
   }

   public String getEXPRESSION_SYSTEM_CELL_LINE() {
      return this.EXPRESSION_SYSTEM_CELL_LINE;
   }

   public String getEXPRESSION_SYSTEM_CELLULAR_LOCATION() {
      return this.EXPRESSION_SYSTEM_CELLULAR_LOCATION;
   }

   public String getEXPRESSION_SYSTEM_GENE() {
      return this.EXPRESSION_SYSTEM_GENE;
   }

   public String getEXPRESSION_SYSTEM_ORGAN() {
      return this.EXPRESSION_SYSTEM_ORGAN;
   }

   public String getEXPRESSION_SYSTEM_ORGANELLE() {
      return this.EXPRESSION_SYSTEM_ORGANELLE;
   }

   public String getEXPRESSION_SYSTEM_PLASMID() {
      return this.EXPRESSION_SYSTEM_PLASMID;
   }

   public String getEXPRESSION_SYSTEM_STRAIN() {
      return this.EXPRESSION_SYSTEM_STRAIN;
   }

   public String getEXPRESSION_SYSTEM_TISSUE() {
      return this.EXPRESSION_SYSTEM_TISSUE;
   }

   public String getEXPRESSION_SYSTEM_VARIANT() {
      return this.EXPRESSION_SYSTEM_VARIANT;
   }

   public String getEXPRESSION_SYSTEM_VECTOR() {
      return this.EXPRESSION_SYSTEM_VECTOR;
   }

   public String getEXPRESSION_SYSTEM_VECTOR_TYPE() {
      return this.EXPRESSION_SYSTEM_VECTOR_TYPE;
   }

   public String getFRAGMENT() {
      return this.FRAGMENT;
   }

   public String getGENE() {
      return this.GENE;
   }

   public String getMOL_ID() {
      return this.MOL_ID;
   }

   public String getORGAN() {
      return this.ORGAN;
   }

   public String getORGANELLE() {
      return this.ORGANELLE;
   }

   public String getORGANISM_COMMON() {
      return this.ORGANISM_COMMON;
   }

   public String getORGANISM_SCIENTIFIC() {
      return this.ORGANISM_SCIENTIFIC;
   }

   public String getOTHER_DETAILS() {
      return this.OTHER_DETAILS;
   }

   public String getPLASMID() {
      return this.PLASMID;
   }

   public String getSECRETION() {
      return this.SECRETION;
   }

   public String getSTRAIN() {
      return this.STRAIN;
   }

   public String getSYNTHETIC() {
      return this.SYNTHETIC;
   }

   public String getTISSUE() {
      return this.TISSUE;
   }

   public String getVARIANT() {
      return this.VARIANT;
   }

   /**
    * Builds a list of words and hands it to commaSeparate. The first word is the strings[33]
    * header. Then comes one label-plus-value word for each field that is not the marker, in a
    * fixed order, and finally OTHER_DETAILS. Example: if only the scientific and common names are
    * set, the list is header, strings[17]+scientific, strings[6]+common. The result is those three
    * joined with two separators.
    */
   @Override
   public String toString() {
      boolean flag = StructureNode.controlFlag;
      ArrayList words = new ArrayList();
      words.add(strings[33]);
      // notStated first tracks the scientific name. It is reused for OTHER_DETAILS further down.
      boolean notStated = this.ORGANISM_SCIENTIFIC.equals(strings[0]);
      if(!flag) {
         if(!notStated) {
            words.add(strings[17] + this.ORGANISM_SCIENTIFIC);
         }

         if(!this.ORGANISM_COMMON.equals(strings[0])) {
            words.add(strings[6] + this.ORGANISM_COMMON);
         }

         if(!this.SYNTHETIC.equals(strings[0])) {
            words.add(strings[5] + this.SYNTHETIC);
         }

         if(!this.FRAGMENT.equals(strings[0])) {
            words.add(strings[9] + this.FRAGMENT);
         }

         if(!this.ATCC.equals(strings[0])) {
            words.add(strings[12] + this.ATCC);
         }

         if(!this.STRAIN.equals(strings[0])) {
            words.add(strings[15] + this.STRAIN);
         }

         if(!this.VARIANT.equals(strings[0])) {
            words.add(strings[26] + this.VARIANT);
         }

         if(!this.CELL_LINE.equals(strings[0])) {
            words.add(strings[21] + this.CELL_LINE);
         }

         if(!this.ORGAN.equals(strings[0])) {
            words.add(strings[29] + this.ORGAN);
         }

         if(!this.TISSUE.equals(strings[0])) {
            words.add(strings[20] + this.TISSUE);
         }

         if(!this.CELL.equals(strings[0])) {
            words.add(strings[2] + this.CELL);
         }

         if(!this.ORGANELLE.equals(strings[0])) {
            words.add(strings[19] + this.ORGANELLE);
         }

         if(!this.SECRETION.equals(strings[0])) {
            words.add(strings[27] + this.SECRETION);
         }

         if(!this.CELLULAR_LOCATION.equals(strings[0])) {
            words.add(strings[7] + this.CELLULAR_LOCATION);
         }

         if(!this.PLASMID.equals(strings[0])) {
            words.add(strings[11] + this.PLASMID);
         }

         if(!this.GENE.equals(strings[0])) {
            words.add(strings[24] + this.GENE);
         }

         if(!this.EXPRESSION_SYSTEM.equals(strings[0])) {
            words.add(strings[32] + this.EXPRESSION_SYSTEM);
         }

         if(!this.EXPRESSION_SYSTEM_STRAIN.equals(strings[0])) {
            words.add(strings[4] + this.EXPRESSION_SYSTEM_STRAIN);
         }

         if(!this.EXPRESSION_SYSTEM_VARIANT.equals(strings[0])) {
            words.add(strings[30] + this.EXPRESSION_SYSTEM_VARIANT);
         }

         if(!this.EXPRESSION_SYSTEM_CELL_LINE.equals(strings[0])) {
            words.add(strings[8] + this.EXPRESSION_SYSTEM_CELL_LINE);
         }

         if(!this.EXPRESSION_SYSTEM_ATCC_NUMBER.equals(strings[0])) {
            words.add(strings[22] + this.EXPRESSION_SYSTEM_ATCC_NUMBER);
         }

         if(!this.EXPRESSION_SYSTEM_ORGAN.equals(strings[0])) {
            words.add(strings[28] + this.EXPRESSION_SYSTEM_ORGAN);
         }

         if(!this.EXPRESSION_SYSTEM_TISSUE.equals(strings[0])) {
            words.add(strings[16] + this.EXPRESSION_SYSTEM_TISSUE);
         }

         if(!this.EXPRESSION_SYSTEM_CELL.equals(strings[0])) {
            words.add(strings[3] + this.EXPRESSION_SYSTEM_CELL);
         }

         if(!this.EXPRESSION_SYSTEM_ORGANELLE.equals(strings[0])) {
            words.add(strings[10] + this.EXPRESSION_SYSTEM_ORGANELLE);
         }

         if(!this.EXPRESSION_SYSTEM_CELLULAR_LOCATION.equals(strings[0])) {
            words.add(strings[31] + this.EXPRESSION_SYSTEM_CELLULAR_LOCATION);
         }

         if(!this.EXPRESSION_SYSTEM_VECTOR_TYPE.equals(strings[0])) {
            words.add(strings[23] + this.EXPRESSION_SYSTEM_VECTOR_TYPE);
         }

         if(!this.EXPRESSION_SYSTEM_VECTOR.equals(strings[0])) {
            words.add(strings[13] + this.EXPRESSION_SYSTEM_VECTOR);
         }

         if(!this.EXPRESSION_SYSTEM_PLASMID.equals(strings[0])) {
            words.add(strings[18] + this.EXPRESSION_SYSTEM_PLASMID);
         }

         if(!this.EXPRESSION_SYSTEM_GENE.equals(strings[0])) {
            words.add(strings[25] + this.EXPRESSION_SYSTEM_GENE);
         }

         // Reassigning here makes the check below test OTHER_DETAILS rather than the scientific
         // name. Moving this line or the check would change which field decides the last word.
         notStated = this.OTHER_DETAILS.equals(strings[0]);
      }

      if(!notStated) {
         words.add(strings[1] + this.OTHER_DETAILS);
      }

      // commaSeparate clears the list as it finishes, so the list must not be used after this
      // call.
      String text = this.commaSeparate(words);
      return text;
   }

   /**
    * Concatenates the words in iteration order with strings[34] between neighbours, never after
    * the last one. For example, [a, b, c] becomes a + sep + b + sep + c. With no words the loop
    * never runs and the starting text is returned as it is.
    */
   private String commaSeparate(ArrayList words) {
      boolean flag = StructureNode.controlFlag;
      String text = "";
      Iterator i = words.iterator();

      while(i.hasNext()) {
         text = text + i.next();
         // Skipping the separator only when no further word follows is what keeps a trailing
         // separator off the end.
         if(!i.hasNext()) {
            continue;
         }

         text = text + strings[34];
         if(flag) {
            return text;
         }
      }

      // Empties the caller's list as a side effect, so the list cannot be reused by the caller
      // after joining.
      words.clear();
      return text;
   }

   /**
    * Copies all thirty-two fields one by one into a new SourceValue without replacing nulls. A
    * later restoreState given that object rebuilds the same field values. Any field added to the
    * class must also be copied here.
    */
   public Object writeReplace() throws ObjectStreamException {
      SourceValue sv = new SourceValue();
      sv.MOL_ID = this.MOL_ID;
      sv.SYNTHETIC = this.SYNTHETIC;
      sv.FRAGMENT = this.FRAGMENT;
      sv.ORGANISM_SCIENTIFIC = this.ORGANISM_SCIENTIFIC;
      sv.ORGANISM_COMMON = this.ORGANISM_COMMON;
      sv.ATCC = this.ATCC;
      sv.STRAIN = this.STRAIN;
      sv.VARIANT = this.VARIANT;
      sv.CELL_LINE = this.CELL_LINE;
      sv.ORGAN = this.ORGAN;
      sv.TISSUE = this.TISSUE;
      sv.CELL = this.CELL;
      sv.ORGANELLE = this.ORGANELLE;
      sv.SECRETION = this.SECRETION;
      sv.CELLULAR_LOCATION = this.CELLULAR_LOCATION;
      sv.PLASMID = this.PLASMID;
      sv.GENE = this.GENE;
      sv.EXPRESSION_SYSTEM = this.EXPRESSION_SYSTEM;
      sv.EXPRESSION_SYSTEM_STRAIN = this.EXPRESSION_SYSTEM_STRAIN;
      sv.EXPRESSION_SYSTEM_VARIANT = this.EXPRESSION_SYSTEM_VARIANT;
      sv.EXPRESSION_SYSTEM_CELL_LINE = this.EXPRESSION_SYSTEM_CELL_LINE;
      sv.EXPRESSION_SYSTEM_ATCC_NUMBER = this.EXPRESSION_SYSTEM_ATCC_NUMBER;
      sv.EXPRESSION_SYSTEM_ORGAN = this.EXPRESSION_SYSTEM_ORGAN;
      sv.EXPRESSION_SYSTEM_TISSUE = this.EXPRESSION_SYSTEM_TISSUE;
      sv.EXPRESSION_SYSTEM_CELL = this.EXPRESSION_SYSTEM_CELL;
      sv.EXPRESSION_SYSTEM_ORGANELLE = this.EXPRESSION_SYSTEM_ORGANELLE;
      sv.EXPRESSION_SYSTEM_CELLULAR_LOCATION = this.EXPRESSION_SYSTEM_CELLULAR_LOCATION;
      sv.EXPRESSION_SYSTEM_VECTOR_TYPE = this.EXPRESSION_SYSTEM_VECTOR_TYPE;
      sv.EXPRESSION_SYSTEM_VECTOR = this.EXPRESSION_SYSTEM_VECTOR;
      sv.EXPRESSION_SYSTEM_PLASMID = this.EXPRESSION_SYSTEM_PLASMID;
      sv.EXPRESSION_SYSTEM_GENE = this.EXPRESSION_SYSTEM_GENE;
      sv.OTHER_DETAILS = this.OTHER_DETAILS;
      return sv;
   }

   /**
    * The cast throws ClassCastException for anything that is not a SourceValue. Values are copied
    * as they are and assureNotStated is not called, so a null held in the SourceValue stays null
    * here.
    */
   public void restoreState(Object sourceValue) throws ObjectStreamException {
      SourceValue sv = (SourceValue)sourceValue;
      this.MOL_ID = sv.MOL_ID;
      this.SYNTHETIC = sv.SYNTHETIC;
      this.FRAGMENT = sv.FRAGMENT;
      this.ORGANISM_SCIENTIFIC = sv.ORGANISM_SCIENTIFIC;
      this.ORGANISM_COMMON = sv.ORGANISM_COMMON;
      this.ATCC = sv.ATCC;
      this.STRAIN = sv.STRAIN;
      this.VARIANT = sv.VARIANT;
      this.CELL_LINE = sv.CELL_LINE;
      this.ORGAN = sv.ORGAN;
      this.TISSUE = sv.TISSUE;
      this.CELL = sv.CELL;
      this.ORGANELLE = sv.ORGANELLE;
      this.SECRETION = sv.SECRETION;
      this.CELLULAR_LOCATION = sv.CELLULAR_LOCATION;
      this.PLASMID = sv.PLASMID;
      this.GENE = sv.GENE;
      this.EXPRESSION_SYSTEM = sv.EXPRESSION_SYSTEM;
      this.EXPRESSION_SYSTEM_STRAIN = sv.EXPRESSION_SYSTEM_STRAIN;
      this.EXPRESSION_SYSTEM_VARIANT = sv.EXPRESSION_SYSTEM_VARIANT;
      this.EXPRESSION_SYSTEM_CELL_LINE = sv.EXPRESSION_SYSTEM_CELL_LINE;
      this.EXPRESSION_SYSTEM_ATCC_NUMBER = sv.EXPRESSION_SYSTEM_ATCC_NUMBER;
      this.EXPRESSION_SYSTEM_ORGAN = sv.EXPRESSION_SYSTEM_ORGAN;
      this.EXPRESSION_SYSTEM_TISSUE = sv.EXPRESSION_SYSTEM_TISSUE;
      this.EXPRESSION_SYSTEM_CELL = sv.EXPRESSION_SYSTEM_CELL;
      this.EXPRESSION_SYSTEM_ORGANELLE = sv.EXPRESSION_SYSTEM_ORGANELLE;
      this.EXPRESSION_SYSTEM_CELLULAR_LOCATION = sv.EXPRESSION_SYSTEM_CELLULAR_LOCATION;
      this.EXPRESSION_SYSTEM_VECTOR_TYPE = sv.EXPRESSION_SYSTEM_VECTOR_TYPE;
      this.EXPRESSION_SYSTEM_VECTOR = sv.EXPRESSION_SYSTEM_VECTOR;
      this.EXPRESSION_SYSTEM_PLASMID = sv.EXPRESSION_SYSTEM_PLASMID;
      this.EXPRESSION_SYSTEM_GENE = sv.EXPRESSION_SYSTEM_GENE;
      this.OTHER_DETAILS = sv.OTHER_DETAILS;
   }

   // replaces every null field with the "not stated" marker
   private void assureNotStated() {
      // Replacement happens only while the static flag is false. When it is true, no field is
      // touched and only Resolver.counter is incremented, so nulls can survive construction. Each
      // of the thirty-two fields is checked. A field gets the marker object itself, which later
      // equals checks recognise.
      boolean flag = StructureNode.controlFlag;
      if(!flag) {
         if(this.MOL_ID == null) {
            this.MOL_ID = this.NOT_STATED;
         }

         if(this.SYNTHETIC == null) {
            this.SYNTHETIC = this.NOT_STATED;
         }

         if(this.FRAGMENT == null) {
            this.FRAGMENT = this.NOT_STATED;
         }

         if(this.ORGANISM_SCIENTIFIC == null) {
            this.ORGANISM_SCIENTIFIC = this.NOT_STATED;
         }

         if(this.ORGANISM_COMMON == null) {
            this.ORGANISM_COMMON = this.NOT_STATED;
         }

         if(this.STRAIN == null) {
            this.STRAIN = this.NOT_STATED;
         }

         if(this.VARIANT == null) {
            this.VARIANT = this.NOT_STATED;
         }

         if(this.CELL_LINE == null) {
            this.CELL_LINE = this.NOT_STATED;
         }

         if(this.ATCC == null) {
            this.ATCC = this.NOT_STATED;
         }

         if(this.ORGAN == null) {
            this.ORGAN = this.NOT_STATED;
         }

         if(this.TISSUE == null) {
            this.TISSUE = this.NOT_STATED;
         }

         if(this.CELL == null) {
            this.CELL = this.NOT_STATED;
         }

         if(this.ORGANELLE == null) {
            this.ORGANELLE = this.NOT_STATED;
         }

         if(this.SECRETION == null) {
            this.SECRETION = this.NOT_STATED;
         }

         if(this.CELLULAR_LOCATION == null) {
            this.CELLULAR_LOCATION = this.NOT_STATED;
         }

         if(this.PLASMID == null) {
            this.PLASMID = this.NOT_STATED;
         }

         if(this.GENE == null) {
            this.GENE = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM == null) {
            this.EXPRESSION_SYSTEM = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_STRAIN == null) {
            this.EXPRESSION_SYSTEM_STRAIN = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_VARIANT == null) {
            this.EXPRESSION_SYSTEM_VARIANT = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_CELL_LINE == null) {
            this.EXPRESSION_SYSTEM_CELL_LINE = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_ATCC_NUMBER == null) {
            this.EXPRESSION_SYSTEM_ATCC_NUMBER = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_ORGAN == null) {
            this.EXPRESSION_SYSTEM_ORGAN = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_TISSUE == null) {
            this.EXPRESSION_SYSTEM_TISSUE = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_CELL == null) {
            this.EXPRESSION_SYSTEM_CELL = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_ORGANELLE == null) {
            this.EXPRESSION_SYSTEM_ORGANELLE = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_CELLULAR_LOCATION == null) {
            this.EXPRESSION_SYSTEM_CELLULAR_LOCATION = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_VECTOR_TYPE == null) {
            this.EXPRESSION_SYSTEM_VECTOR_TYPE = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_VECTOR == null) {
            this.EXPRESSION_SYSTEM_VECTOR = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_PLASMID == null) {
            this.EXPRESSION_SYSTEM_PLASMID = this.NOT_STATED;
         }

         if(this.EXPRESSION_SYSTEM_GENE == null) {
            this.EXPRESSION_SYSTEM_GENE = this.NOT_STATED;
         }

         if(this.OTHER_DETAILS == null) {
            this.OTHER_DETAILS = this.NOT_STATED;
         }
      }

      if(flag) {
         ++Resolver.counter;
      }

   }

   /**
    * Produces a multi-line form of the same data as toString. The header line carries one indent,
    * and every field line carries the indent twice and ends with a newline. Fields follow the same
    * order and labels as toString. Example: with indent of two spaces, each field line begins with
    * four spaces. Empty or marker-valued fields produce no line.
    */
   public String makeText(String indent) {
      boolean flag = StructureNode.controlFlag;
      StringBuffer buffer = new StringBuffer();
      // No newline is added after the header here. Any line break after it has to come from the
      // strings[14] entry.
      buffer.append(indent + strings[14]);
      boolean notStated = this.ORGANISM_SCIENTIFIC.equals(strings[0]);
      if(!flag) {
         if(!notStated) {
            buffer.append(indent + indent + strings[17] + this.ORGANISM_SCIENTIFIC + "\n");
         }

         if(!this.ORGANISM_COMMON.equals(strings[0])) {
            buffer.append(indent + indent + strings[6] + this.ORGANISM_COMMON + "\n");
         }

         if(!this.SYNTHETIC.equals(strings[0])) {
            buffer.append(indent + indent + strings[5] + this.SYNTHETIC + "\n");
         }

         if(!this.FRAGMENT.equals(strings[0])) {
            buffer.append(indent + indent + strings[9] + this.FRAGMENT + "\n");
         }

         if(!this.ATCC.equals(strings[0])) {
            buffer.append(indent + indent + strings[12] + this.ATCC + "\n");
         }

         if(!this.STRAIN.equals(strings[0])) {
            buffer.append(indent + indent + strings[15] + this.STRAIN + "\n");
         }

         if(!this.VARIANT.equals(strings[0])) {
            buffer.append(indent + indent + strings[26] + this.VARIANT + "\n");
         }

         if(!this.CELL_LINE.equals(strings[0])) {
            buffer.append(indent + indent + strings[21] + this.CELL_LINE + "\n");
         }

         if(!this.ORGAN.equals(strings[0])) {
            buffer.append(indent + indent + strings[29] + this.ORGAN + "\n");
         }

         if(!this.TISSUE.equals(strings[0])) {
            buffer.append(indent + indent + strings[20] + this.TISSUE + "\n");
         }

         if(!this.CELL.equals(strings[0])) {
            buffer.append(indent + indent + strings[2] + this.CELL + "\n");
         }

         if(!this.ORGANELLE.equals(strings[0])) {
            buffer.append(indent + indent + strings[19] + this.ORGANELLE + "\n");
         }

         if(!this.SECRETION.equals(strings[0])) {
            buffer.append(indent + indent + strings[27] + this.SECRETION + "\n");
         }

         if(!this.CELLULAR_LOCATION.equals(strings[0])) {
            buffer.append(indent + indent + strings[7] + this.CELLULAR_LOCATION + "\n");
         }

         if(!this.PLASMID.equals(strings[0])) {
            buffer.append(indent + indent + strings[11] + this.PLASMID + "\n");
         }

         if(!this.GENE.equals(strings[0])) {
            buffer.append(indent + indent + strings[24] + this.GENE + "\n");
         }

         if(!this.EXPRESSION_SYSTEM.equals(strings[0])) {
            buffer.append(indent + indent + strings[32] + this.EXPRESSION_SYSTEM + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_STRAIN.equals(strings[0])) {
            buffer.append(indent + indent + strings[4] + this.EXPRESSION_SYSTEM_STRAIN + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_VARIANT.equals(strings[0])) {
            buffer.append(indent + indent + strings[30] + this.EXPRESSION_SYSTEM_VARIANT + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_CELL_LINE.equals(strings[0])) {
            buffer.append(indent + indent + strings[8] + this.EXPRESSION_SYSTEM_CELL_LINE + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_ATCC_NUMBER.equals(strings[0])) {
            buffer.append(indent + indent + strings[22] + this.EXPRESSION_SYSTEM_ATCC_NUMBER + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_ORGAN.equals(strings[0])) {
            buffer.append(indent + indent + strings[28] + this.EXPRESSION_SYSTEM_ORGAN + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_TISSUE.equals(strings[0])) {
            buffer.append(indent + indent + strings[16] + this.EXPRESSION_SYSTEM_TISSUE + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_CELL.equals(strings[0])) {
            buffer.append(indent + indent + strings[3] + this.EXPRESSION_SYSTEM_CELL + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_ORGANELLE.equals(strings[0])) {
            buffer.append(indent + indent + strings[10] + this.EXPRESSION_SYSTEM_ORGANELLE + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_CELLULAR_LOCATION.equals(strings[0])) {
            buffer.append(indent + indent + strings[31] + this.EXPRESSION_SYSTEM_CELLULAR_LOCATION + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_VECTOR_TYPE.equals(strings[0])) {
            buffer.append(indent + indent + strings[23] + this.EXPRESSION_SYSTEM_VECTOR_TYPE + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_VECTOR.equals(strings[0])) {
            buffer.append(indent + indent + strings[13] + this.EXPRESSION_SYSTEM_VECTOR + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_PLASMID.equals(strings[0])) {
            buffer.append(indent + indent + strings[18] + this.EXPRESSION_SYSTEM_PLASMID + "\n");
         }

         if(!this.EXPRESSION_SYSTEM_GENE.equals(strings[0])) {
            buffer.append(indent + indent + strings[25] + this.EXPRESSION_SYSTEM_GENE + "\n");
         }

         // Reassigned for the same reason as in toString: the block below must test OTHER_DETAILS,
         // not the scientific name.
         notStated = this.OTHER_DETAILS.equals(strings[0]);
      }

      if(!notStated) {
         buffer.append(indent + indent + strings[1] + this.OTHER_DETAILS + "\n");
      }

      String text = buffer.toString();
      if(Resolver.counter != 0) {
         StructureNode.controlFlag = !flag;
      }

      return text;
   }

   static {
      // Thirty-five entries, one for each index from 0 to 34 that the rest of the class reads.
      String[] encoded = new String[]{
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", ""
      };
      // Same length as the source table, so every index used elsewhere maps to exactly one decoded
      // entry.
      String[] decoded = new String[encoded.length];

      // each string is XOR-ed with a repeating five-value key
      for(int n = 0; n < encoded.length; ++n) {
         char[] chars = encoded[n].toCharArray();
         for(int pos = 0; pos < chars.length; ++pos) {
            int mask;
            // The character's position modulo 5 picks the mask. For example, position 7 gives 7 %
            // 5 = 2 and so mask 52, and position 10 wraps back to case 0 and mask 4.
            switch(pos % 5) {
            case 0:
               mask = 4;
               break;
            case 1:
               mask = 57;
               break;
            case 2:
               mask = 52;
               break;
            case 3:
               mask = 50;
               break;
            default:
               mask = 86;
               break;
            }

            // XOR with a mask below 128 changes only the low seven bits of the char. Applying the
            // same mask again would give back the input char.
            chars[pos] = (char)(chars[pos] ^ mask);
         }

         // Interning makes equal strings share one instance, which is why NOT_STATED and
         // strings[0] are the same object.
         decoded[n] = new String(chars).intern();
      }

      // The static field is set only after every entry is decoded, so instance code never sees a
      // half-filled table.
      strings = decoded;
   }
}
