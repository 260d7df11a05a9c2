/*
 * Rebuilds a plain report that carries a help ID and help set name, and converts between it and
 * serializable value objects. writeReplace stores the element list through AbstractReport and
 * copies only helpId, while restoreState accepts either that value type or one of several older
 * statistics or sequence report values and maps each onto a SimpleReportValue. Comparative
 * statistics inputs also get the left column of every nested table fixed. Constant strings come
 * from a static table filled by the local decode method when the class loads.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.DNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.DNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.ProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SequenceReportValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleDNAStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinComparativeStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleProteinStatisticsValue;
import com.zalvevio.data.bioinformatics.report.SimpleReportValue;

import java.io.ObjectStreamException;
import java.util.List;

  public final class SimpleReport extends AbstractReport
    implements Replaceable {

// =========================================================================
//               I N S T A N C E    F I E L D S
// =========================================================================

  private String helpId = null;
  private String helpSetName = null;

// =========================================================================
//               P U B L I C    C O N S T R U C T O R S
// =========================================================================

  public SimpleReport(List<? extends ReportElement> elements,
                      String helpId) {
    // This constructor leaves helpSetName null, so getHelpSetName returns null for reports built
    // this way.
    super(elements);
    this.helpId     = helpId;
  }
  
  /**
  * @param helpId The <code>String</code> ID that belong to the <code>String</code> helpSetName
  */
    public SimpleReport(List<? extends ReportElement> elements,
                      String helpId, 
                      String helpSetName) {
      super(elements);
      this.helpId     = helpId;
      this.helpSetName = helpSetName;    
    }

  public String getHelpSetName(){
    return this.helpSetName;
  }

  /**
   * Returns the helpId field, the same value the constructors take as helpId.
   */
  public String getHelpSetId(){
    return this.helpId;
  }

  /**
   * Leaves helpId and helpSetName null, so restoreState is the only way such an instance gets its
   * state.
   */
  @Deprecated
  public SimpleReport() { 
  }

// =========================================================================
//               P U B L I C    I N S T A N C E    M E T H O D S
// =========================================================================

  public String getClassKey() {
    // Every instance returns the same first table entry, fixed when the class is loaded.
    return stringTable[0];
  }


  @Deprecated
  public Object writeReplace() throws ObjectStreamException {
    SimpleReportValue v = new SimpleReportValue();
      // The parent fills the shared report state into the value first, and then helpId is added.
      // helpSetName is not copied into the value.
      super.writeReplaceAbstractReport(v);
    v.helpId = this.helpId;
    return v;
  }

  @Deprecated
  public void restoreState(Object target) { 
      SimpleReportValue value;
      // A value of the class's own type is used as it is, keeping its elements and helpId.
      if (target instanceof SimpleReportValue) {
          value = (SimpleReportValue) target;
      }
      else {
          value = new SimpleReportValue();
          // For a value of another type, a fresh SimpleReportValue takes over that value's
          // elements and is given a help ID from the table.
          if (target instanceof SequenceReportValue) {
              value.elements = ((SequenceReportValue) target).elements;
              value.helpId = stringTable[2];
          }
          // This chain is separate from the sequence check above, so a target matching both would
          // end with the elements and help ID set here.
          if (target instanceof DNAStatisticsValue) {
              value.elements = ((DNAStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
          }
          else if (target instanceof DNAComparativeStatisticsValue) {
              value.elements = ((DNAComparativeStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
              // Comparative inputs have their table elements marked with a fixed left column,
              // searched for at any depth by patchFixedLeftTableColumns.
              patchFixedLeftTableColumns(value.elements);          
          }
          else if (target instanceof ProteinStatisticsValue) {
              value.elements = ((ProteinStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
          }
          else if (target instanceof ProteinComparativeStatisticsValue) {
              value.elements = ((ProteinComparativeStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
              patchFixedLeftTableColumns(value.elements);
          }          
          else if (target instanceof SimpleDNAStatisticsValue) {
              value.elements = ((SimpleDNAStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
          }
          else if (target instanceof SimpleDNAComparativeStatisticsValue) {
              value.elements = ((SimpleDNAComparativeStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
              patchFixedLeftTableColumns(value.elements);         
          }
          else if (target instanceof SimpleProteinStatisticsValue) {
              value.elements = ((SimpleProteinStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
          }
          else if (target instanceof SimpleProteinComparativeStatisticsValue) {
              value.elements = ((SimpleProteinComparativeStatisticsValue) target).reportElements;
              value.helpId = stringTable[1];
              patchFixedLeftTableColumns(value.elements);
          }          
      }
         
      // helpSetName is not set here, so it keeps whatever value it had before the restore.
      this.helpId = value.helpId;
      super.restoreStateAbstractReport(value);
  }
  
  /**
   * Descends into each composite element's own list, so tables at any nesting depth get a fixed
   * left column; other element kinds are skipped.
   */
  private final void patchFixedLeftTableColumns(List<ReportElement> list) {
      for (ReportElement element : list) {
          if (element instanceof ReportTableElement) {
              ((ReportTableElement) element).setLeftColumnFixed(true);
          }
          else if (element instanceof ReportCompositeElement) {
              patchFixedLeftTableColumns(((ReportCompositeElement) element).getReportElementList());
          }
      }
  }


// =========================================================================
//               S T A T I C    C L A S S    B I N D I N G    D A T A
// =========================================================================

  private static final String stringTable[] = new String[3];
  static {
   stringTable[0] = decode("");
   stringTable[1] = decode("");
   stringTable[2] = decode("");
  }

  /**
   * reverses the XOR obfuscation of a string constant
   */
  private static String decode(String s) {
   // Each char is XORed with one of five keys picked by its position mod 5; for example, position
   // 7 gives 7 % 5 = 2 and key 70. Applying the same XOR twice returns the input, and the result
   // is interned so equal strings share one instance.
   char[] cOut = s.toCharArray();
   for (int j = 0; j < cOut.length; j++) {
    int key;
    switch (j % 5) {
     case 0:
      key = 45;
      break;
     case 1:
      key = 22;
      break;
     case 2:
      key = 70;
      break;
     case 3:
      key = 104;
      break;
     default:
      key = 2;
      break;
    }
    cOut[j] = (char)(cOut[j] ^ key);
   }
   return (new String(cOut)).intern();
  }

   /**
    * Fixes the serialization stream identity of this class, so it must stay the same for stored
    * instances to keep reading back.
    */
   private static final long serialVersionUID = -6439117318277796813L;
}
