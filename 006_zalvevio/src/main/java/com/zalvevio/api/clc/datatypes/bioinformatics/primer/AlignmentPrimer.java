/*
 * Primer designed against an alignment, holding the template alignment's id, the indices of its
 * template sequences and summary statistics. Numeric statistics start at -1 until a setter fills
 * them. The per-primer lists are transient and never copied into AlignmentPrimerValue.
 * writeReplace and restoreState carry the template id, template sequences, minimum and average
 * melting temperature and mismatch count, and delegate the inherited Primer fields to the
 * superclass. The self-annealing, GC-content and secondary-structure averages are not stored, so a
 * restored primer reports -1 for them.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.AlignmentPrimerValue;

import java.io.ObjectStreamException;
import java.util.List;

import org.slf4j.Logger;

public class AlignmentPrimer extends Primer implements Replaceable 
{
    private final static Logger LOGGER=ClcLogger.getLogger(ClcLogger.Algo,"AlignmentPrimer");
    /**
     * Only the id is kept; getTemplateAlignment resolves it through the persistence model on each
     * call.
     */
    private String alignmentTemplateId = null;
    private int[] templateSequences = null;
    private double minMeltTemp = -1;
    private double avgMeltTemp = -1;
    private int avgSelfAnneal = -1;
    private int avgSelfEndAnneal = -1;
    private int avgSecondaryStructureScore = -1;
    private int numMismatches = -1;
    private double minGcContent = -1;
    private double avgGcContent = -1;
    /**
     * Transient: left out of Java serialization and of the value object, so these lists are null
     * after restore until set again.
     */
    private transient List<byte[]> containedPrimers;
    private transient List<Double> meltingTemperatures;
    private transient List<Double> gcContents;
    public AlignmentPrimer() {
    }

    public int[] getTemplateSequences() {
        return templateSequences;
    }

    public void setTemplateSequences(int[] templateSequences)
    {
        this.templateSequences = templateSequences;
    }

    public void setTemplateAlignment(Alignment alignment)
    {
        alignmentTemplateId = alignment.getId();
    }

    /**
     * Returns null when the id is unknown or the fetch fails; the failure is only logged.
     */
    public Alignment getTemplateAlignment()
    {
        try {
            PersistenceStructure pe = PersistenceModelManager.getInstance().fetch(alignmentTemplateId);
            if( pe == null ) return null;
            return (Alignment)pe.getObject();
        } catch (PersistenceException e) {
            LOGGER.error("",e);
        }
        return null;
    }
    
    public double getMinMeltTemp() {
        return minMeltTemp;
    }

    public void setMinMeltTemp(double minMeltTemp) {
        this.minMeltTemp = minMeltTemp;
    }

    public double getAvgMeltTemp() {
        return avgMeltTemp;
    }

    public void setAvgMeltTemp(double avgMeltTemp) {
        this.avgMeltTemp = avgMeltTemp;
    }

    public int getAvgSelfEndAnneal() {
        return avgSelfEndAnneal;
    }

    public void setAvgSelfEndAnneal(int acgSea) {
        avgSelfEndAnneal = acgSea;
    }

    public double getAvgGcContent() {
        return avgGcContent;
    }

    public void setAvgGcContent(double avgGcContent) {
        this.avgGcContent = avgGcContent;
    }

    public int getAvgSelfAnneal() {
        return avgSelfAnneal;
    }

    public void setAvgSelfAnneal(int avgSa) {
        avgSelfAnneal = avgSa;
    }

    public int getAvgSecondaryStructureScore() {
        return avgSecondaryStructureScore;
    }

    public void setAvgSecondaryStructureScore(int avgSecondaryStructureScore) {
        this.avgSecondaryStructureScore = avgSecondaryStructureScore;
    }

    public double getMinGcContent() {
        return minGcContent;
    }

    public void setMinGcContent(double minGcContent) {
        this.minGcContent = minGcContent;
    }

    public int getNumMismatches()
    {
      return numMismatches;
    }

    public void setNumMismatches(int numMismatches)
    {
      this.numMismatches = numMismatches;
    }

    public List<byte[]> getContainedPrimers()
    {
        return containedPrimers;
    }

    public void setContainedPrimers(List<byte[]> containedPrimers)
    {
        this.containedPrimers = containedPrimers;
    }

    public List<Double> getGcContents()
    {
        return gcContents;
    }

    public void setGcContents(List<Double> gcContents)
    {
        this.gcContents = gcContents;
    }

    public List<Double> getMeltingTemperatures()
    {
        return meltingTemperatures;
    }

    public void setMeltingTemperatures(List<Double> meltingTemperatures)
    {
        this.meltingTemperatures = meltingTemperatures;
    }

   /**
    * The inherited writeReplace fills the Primer fields of the same value object before this class
    * adds its own.
    */
   public Object writeReplace() throws ObjectStreamException {
        AlignmentPrimerValue apv= new AlignmentPrimerValue();
        writeReplace(apv);
        apv.alignmentTemplateId = alignmentTemplateId;
        apv.templateSequences = templateSequences;
        apv.minMeltTemp = minMeltTemp;
        apv.avgMeltTemp = avgMeltTemp;
        apv.numMismatches = numMismatches;
        return apv;
    }  
    
    /**
     * Sets this class's fields first, then passes the same value to Primer so it can restore the
     * inherited ones.
     */
    public void restoreState(Object value) {
        AlignmentPrimerValue apv=(AlignmentPrimerValue)value;
        alignmentTemplateId = apv.alignmentTemplateId;
        templateSequences = apv.templateSequences;
        minMeltTemp = apv.minMeltTemp;
        avgMeltTemp = apv.avgMeltTemp;
        numMismatches = apv.numMismatches;
        super.restoreState(value);
    }
}
