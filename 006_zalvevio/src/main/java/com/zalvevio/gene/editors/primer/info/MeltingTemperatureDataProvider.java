/*
 * Estimates the melting temperature of every primer window of a given length in an interval. It
 * uses a SantaLucia98ThermoModel built from the primer engine's salt, magnesium, dNTP, DMSO and
 * primer concentrations. For each window it builds a primer array of synonym symbols, padded with
 * -1 markers where a neighbouring base exists, and a template of complemented symbols that also
 * spans those neighbours. The model then returns the melting temperature for that primer and
 * template pair. Normal bounds and special bounds both come from the side panel, within an
 * absolute range of 0 to 120.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.gene.base.algo.primer.thermodynamics.SantaLucia98ThermoModel;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.util.Arrays;

/**
 * This class provides information about the melting temperature of primer candidates.
 */
public class MeltingTemperatureDataProvider extends AbstractLimitedDataProvider implements SpecialLimitedDataProvider {

   public MeltingTemperatureDataProvider(PrimerEditorCommonModel editorModel) {
      super(editorModel);
   }

   public double getMinimumLimit(Sequence sequence) {
      return 0.0;
   }

   public double getMaximumLimit(Sequence sequence) {
      return 120.0;
   }

   public double getMinimum() {
      return editorModel.getPrimerSidePanelModel().getMinMeltTemp();
   }

   public double getMaximum() {
      return editorModel.getPrimerSidePanelModel().getMaxMeltTemp();
   }

   public String getName() {
      return "Melt. temp.";
   }

   public String getShortName() {
      return "Tm";
   }

   public String getId() {
      return "MeltingTemperatureDataProvider";
   }

   /**
    * The model is built once per call and reused for each window. Windows that would run past end
    * keep NaN.
    */
   protected double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
      double[] res = new double[end - start];
      Arrays.fill(res, Double.NaN);
      double magnesiumConc = editorModel.getPrimerEngine().getMagnesiumConc();
      double saltConc = editorModel.getPrimerEngine().getSaltConc();
      double dmsoVolPercent = editorModel.getPrimerEngine().getDmsoVolPercent();
      double conc = editorModel.getPrimerEngine().getDNTPConc();
      double dntpConcMolar = conc / 1000.0;
      // The salt, magnesium and dNTP values are divided by 1000 and the primer concentration by
      // 1e9 before being passed to the model.
      SantaLucia98ThermoModel tm = new SantaLucia98ThermoModel(saltConc / 1000.0, editorModel.getPrimerEngine().getPrimerConc() / 1.0E9, magnesiumConc / 1000.0, dntpConcMolar, dmsoVolPercent);
      Alphabet alpha = sequence.getAlphabet();
      for (int i = 0; i <= res.length - length; i++) {
         int pos = start + i;
         byte[] symbols = sequence.getSymbols(pos, pos + length);
         // Count the neighbouring positions on either side that form dangling ends.
         int numDanglers = 0;
         // A neighbour exists before the window unless it starts at 0, and after it unless it ends
         // at the sequence end. Example: with sequence length 100 and length 20, pos 0 has only a
         // 3' neighbour, and pos 80 has only a 5' neighbour.
         boolean dangling5end = pos > 0;
         boolean dangling3end = pos < sequence.getLength() - length;
         int tmpStart = pos;
         int tmpEnd = pos + length;
         if (dangling5end) {
            numDanglers++;
            tmpStart--;
         }
         if (dangling3end) {
            numDanglers++;
            tmpEnd++;
         }
         // Example: pos 0 with a 3' neighbour gives 21 slots, with the 20 primer symbols at
         // indexes 0 to 19 and -1 at index 20.
         byte[] primer = new byte[symbols.length + numDanglers];
         // Dangling ends are marked with -1 in the primer; the template covers the neighbouring bases.
         int startOffset = 0;
         int endOffset = 0;
         if (dangling5end) {
            startOffset = 1;
            primer[0] = -1;
         }
         if (dangling3end) {
            endOffset = 1;
            primer[primer.length - 1] = -1;
         }
         int symbolIndex = 0;
         for (int j = startOffset; j < primer.length - endOffset; j++)
            primer[j] = alpha.getSynonym(symbols[symbolIndex++]);
         // The template is re-read over the widened range, so it lines up slot for slot with the
         // padded primer.
         symbols = sequence.getSymbols(tmpStart, tmpEnd);
         byte[] template = new byte[symbols.length];
         for (int j = 0; j < symbols.length; j++)
            template[j] = alpha.getComplement(alpha.getSynonym(symbols[j]));
         res[i] = tm.getMeltTempMismatches(primer, template);
      }
      return res;
   }

   public double getSpecialMinimum(Sequence sequence) {
      return editorModel.getPrimerSidePanelModel().getSpecialMinMeltTemp();
   }

   public double getSpecialMaximum(Sequence sequence) {
      return editorModel.getPrimerSidePanelModel().getSpecialMaxMeltTemp();
   }
}
