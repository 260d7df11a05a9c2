/*
 * Extends Primer with a reference to a stored Alignment, the indices of template sequences within
 * it, and summary statistics such as minimum and average melting temperature, GC content and
 * mismatch count. The alignment is held only as a persistence id and is fetched through the
 * PersistenceModelManager singleton on each request. writeReplace and restoreState move part of
 * this state through an AlignmentPrimerValue, and Primer handles the inherited fields in both
 * directions.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.AlignmentPrimerValue;

import java.io.ObjectStreamException;
import java.util.List;

public class AlignmentPrimer extends Primer implements Replaceable
{
   private String alignmentTemplateId = null;

   private int[] templateSequences = null; // indices to sequence in alignment

   /**
    * Statistic fields start at -1, so -1 from a getter means no value was set or -1 was set
    * explicitly.
    */
   private double minMeltTemp = -1, avgMeltTemp = -1;

   private int avgSelfAnneal = -1, avgSelfEndAnneal = -1, avgSecondaryStructureScore = -1;

   private int numMismatches = -1;

   private double minGcContent = -1, avgGcContent = -1;

   /**
    * These three lists are transient and not copied by writeReplace, and restoreState leaves them
    * untouched.
    */
   private transient List containedPrimers = null;

   private transient List gcContents = null;

   private transient List meltingTemperatures = null;

   public int[] getTemplateSequences()
   {
      return this.templateSequences;
   }

   public void setTemplateSequences(int[] templateSequences)
   {
      this.templateSequences = templateSequences;
   }

   /**
    * Only the id is kept, so every getTemplateAlignment call fetches the alignment again.
    */
   public void setTemplateAlignment(Alignment templateAlignment)
   {
      this.alignmentTemplateId = templateAlignment.getId();
   }

   /**
    * Returns null both when nothing is stored under the id and when the fetch throws
    * PersistenceException, so callers cannot tell the two cases apart.
    */
   public Alignment getTemplateAlignment()
   {
      try
      {
         PersistenceStructure structure = PersistenceModelManager.getInstance().fetch(this.alignmentTemplateId);
         if (structure == null)
            return null;

         // Throws ClassCastException, which is not caught here, if the object stored under the id
         // is not an Alignment.
         Alignment align = (Alignment) structure.getObject();
         return align;
      }
      catch (PersistenceException ex)
      {
      }
      return null;
   }

   public double getMinMeltTemp()
   {
      return this.minMeltTemp;
   }

   public void setMinMeltTemp(double minMeltTemp)
   {
      this.minMeltTemp = minMeltTemp;
   }

   public double getAvgMeltTemp()
   {
      return this.avgMeltTemp;
   }

   public void setAvgMeltTemp(double avgMeltTemp)
   {
      this.avgMeltTemp = avgMeltTemp;
   }

   public int getAvgSelfEndAnneal()
   {
      return this.avgSelfEndAnneal;
   }

   public void setAvgSelfEndAnneal(int avgSelfEndAnneal)
   {
      this.avgSelfEndAnneal = avgSelfEndAnneal;
   }

   public double getAvgGcContent()
   {
      return this.avgGcContent;
   }

   public void setAvgGcContent(double avgGcContent)
   {
      this.avgGcContent = avgGcContent;
   }

   public int getAvgSelfAnneal()
   {
      return this.avgSelfAnneal;
   }

   public void setAvgSelfAnneal(int avgSelfAnneal)
   {
      this.avgSelfAnneal = avgSelfAnneal;
   }

   public int getAvgSecondaryStructureScore()
   {
      return this.avgSecondaryStructureScore;
   }

   public void setAvgSecondaryStructureScore(int avgSecondaryStructureScore)
   {
      this.avgSecondaryStructureScore = avgSecondaryStructureScore;
   }

   public double getMinGcContent()
   {
      return this.minGcContent;
   }

   public void setMinGcContent(double minGcContent)
   {
      this.minGcContent = minGcContent;
   }

   public int getNumMismatches()
   {
      return this.numMismatches;

   }

   public void setNumMismatches(int numMismatches)
   {
      this.numMismatches = numMismatches;

   }

   public List getContainedPrimers()
   {
      return this.containedPrimers;
   }

   public void setContainedPrimers(List containedPrimers)
   {
      this.containedPrimers = containedPrimers;
   }

   public List getGcContents()
   {
      return this.gcContents;
   }

   public void setGcContents(List gcContents)
   {
      this.gcContents = gcContents;
   }

   public List getMeltingTemperatures()
   {
      return this.meltingTemperatures;
   }

   public void setMeltingTemperatures(List meltingTemperatures)
   {
      this.meltingTemperatures = meltingTemperatures;
   }

   /**
    * Primer.writeReplace fills the inherited fields first. Of this class's own fields, only the
    * id, the sequence indices, both melting temperatures and the mismatch count are copied; the
    * anneal, secondary-structure and GC statistics are not.
    */
   public Object writeReplace() throws ObjectStreamException
   {
      AlignmentPrimerValue value = new AlignmentPrimerValue();
      super.writeReplace(value);
      value.alignmentTemplateId = this.alignmentTemplateId;
      value.templateSequences = this.templateSequences;
      value.minMeltTemp = this.minMeltTemp;
      value.avgMeltTemp = this.avgMeltTemp;
      value.numMismatches = this.numMismatches;
      return value;
   }

   /**
    * The state must be an AlignmentPrimerValue. The five own fields are set before
    * Primer.restoreState reads the inherited ones from the same object.
    */
   public void restoreState(final Object state)
   {
      AlignmentPrimerValue value = (AlignmentPrimerValue) state;
      this.alignmentTemplateId = value.alignmentTemplateId;
      this.templateSequences = value.templateSequences;
      this.minMeltTemp = value.minMeltTemp;
      this.avgMeltTemp = value.avgMeltTemp;
      this.numMismatches = value.numMismatches;
      super.restoreState(state);
   }
}
